/*
 * Assembles a SessionKeyResponse from a base response and a byte string, and copies them into a
 * new message in buildPartial. bitField records what was set or merged: bit 1 for the base
 * response, bit 2 for the bytes. mergeFrom folds another message in field by field, and
 * buildPartial hands both the values and those bits to the message.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;

/** Builder of SessionKeyResponse: field 1 the base response (PacketMessage), field 2 the bytes. */
public final class SessionKeyResponseBuilder extends DescriptorlessBuilder<SessionKeyResponseBuilder, SessionKeyResponse> {
    /**
     * Copied unchanged into the message by buildPartial, so the message's presence bits match
     * exactly what was set or merged here.
     */
    private int bitField;
    /**
     * Stays the shared default until it is set or merged, and its bit stays clear until then.
     */
    private PacketMessage baseResponse = PacketMessage.getDefaultInstance();
    private ByteString data = ByteString.EMPTY;

    private SessionKeyResponseBuilder() {
    }

    static SessionKeyResponseBuilder create() {
        return new SessionKeyResponseBuilder();
    }

    public SessionKeyResponseBuilder setPacketMessage(PacketMessage value) {
        if (value == null) {
            throw new NullPointerException();
        }
        baseResponse = value;
        bitField |= 1;
        return this;
    }

    public SessionKeyResponseBuilder setData(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        data = value;
        bitField |= 2;
        return this;
    }

    public SessionKeyResponseBuilder mergeFrom(SessionKeyResponse other) {
        // This is only an identity check. Merging the shared empty instance changes nothing, while
        // an equal non-default message still goes through the field checks below.
        if (other == SessionKeyResponse.getDefaultInstance()) {
            return this;
        }
        if (other.hasBaseResponse()) {
            // When a base response is already set, the two are merged into a new partial message,
            // and other's set fields win. Otherwise other's base response is taken as it is.
            baseResponse = (bitField & 1) == 1 ? PacketMessage.newBuilder(baseResponse).mergeFrom(other.getBaseResponse()).buildPartial() : other.getBaseResponse();
            bitField |= 1;
        }
        if (other.hasAesSessionKey()) {
            // The bytes are replaced, not appended.
            data = other.getAesSessionKey();
            bitField |= 2;
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    public SessionKeyResponse buildPartial() {
        // There is no isInitialized check, so a result without its base response is still
        // returned.
        SessionKeyResponse result = new SessionKeyResponse(this);
        result.bitField = bitField;
        result.baseResponse = baseResponse;
        result.aesSessionKey = data;
        return result;
    }

    @Override
    public SessionKeyResponse getDefaultInstanceForType() {
        return SessionKeyResponse.getDefaultInstance();
    }
}
