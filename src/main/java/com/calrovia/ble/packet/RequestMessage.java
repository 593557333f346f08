package com.calrovia.ble.packet;

import com.a.a.eh;
import com.a.a.ej;
import com.a.a.i;

/** Builder of SessionKeyResponse: field 1 the base response (PacketMessage), field 2 the bytes. */
public final class RequestMessage extends eh {
    private int bitField;
    private PacketMessage baseResponse = PacketMessage.getDefaultInstance();
    private i data = i.EMPTY;

    private RequestMessage() {
    }

    RequestMessage(ej parent) {
        super(parent);
    }

    static RequestMessage create() {
        return new RequestMessage();
    }

    public RequestMessage setPacketMessage(PacketMessage value) {
        if (value == null) {
            throw new NullPointerException();
        }
        baseResponse = value;
        bitField |= 1;
        return this;
    }

    public RequestMessage setData(i value) {
        if (value == null) {
            throw new NullPointerException();
        }
        data = value;
        bitField |= 2;
        return this;
    }

    public RequestMessage mergeFrom(SessionKeyResponse other) {
        if (other == SessionKeyResponse.getDefaultInstance()) {
            return this;
        }
        if (other.hasBaseResponse()) {
            baseResponse = (bitField & 1) == 1 ? PacketMessage.newBuilder(baseResponse).mergeFrom(other.getBaseResponse()).buildPartial() : other.getBaseResponse();
            bitField |= 1;
        }
        if (other.hasAesSessionKey()) {
            data = other.getAesSessionKey();
            bitField |= 2;
        }
        a(other.h());
        return this;
    }

    public SessionKeyResponse buildPartial() {
        SessionKeyResponse result = new SessionKeyResponse(this);
        result.bitField = bitField;
        result.baseResponse = baseResponse;
        result.aesSessionKey = data;
        return result;
    }

    @Override
    public SessionKeyResponse j() {
        return a(buildPartial());
    }
}
