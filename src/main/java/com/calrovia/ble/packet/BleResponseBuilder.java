/*
 * Sets or merges a base response and a byte payload, recording them as bits 1 and 2 of bitField.
 * buildPartial then copies both values and the bits into a BleResponse.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;

/** Builder of BleResponse: field 1 the base response (PacketMessage), field 2 the bytes. */
public final class BleResponseBuilder extends DescriptorlessBuilder<BleResponseBuilder, BleResponse> {
    private int bitField;
    private PacketMessage baseResponse = PacketMessage.getDefaultInstance();
    private ByteString data = ByteString.EMPTY;

    private BleResponseBuilder() {
    }

    static BleResponseBuilder create() {
        return new BleResponseBuilder();
    }

    public BleResponseBuilder setPacketMessage(PacketMessage value) {
        // Null is rejected rather than taken as clearing the field; setData follows the same rule.
        if (value == null) {
            throw new NullPointerException();
        }
        baseResponse = value;
        bitField |= 1;
        return this;
    }

    public BleResponseBuilder setData(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        data = value;
        bitField |= 2;
        return this;
    }

    public BleResponseBuilder mergeFrom(BleResponse other) {
        if (other == BleResponse.getDefaultInstance()) {
            return this;
        }
        if (other.hasBaseResponse()) {
            // Example: a current base response with id 0 and an incoming one with id 1 go through
            // PacketMessage's builder, where setId overwrites. The result has id 1 and the unknown
            // fields of both.
            baseResponse = (bitField & 1) == 1 ? PacketMessage.newBuilder(baseResponse).mergeFrom(other.getBaseResponse()).buildPartial() : other.getBaseResponse();
            bitField |= 1;
        }
        if (other.hasData()) {
            data = other.getData();
            bitField |= 2;
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    public BleResponse buildPartial() {
        BleResponse result = new BleResponse(this);
        // The mask travels with the values, so the message knows which fields were set or merged
        // here.
        result.bitField = bitField;
        result.baseResponse = baseResponse;
        result.data = data;
        return result;
    }

    @Override
    public BleResponse getDefaultInstanceForType() {
        return BleResponse.getDefaultInstance();
    }
}
