package com.calrovia.ble.packet;

import com.a.a.eh;
import com.a.a.ej;
import com.a.a.i;

/** Builder of BleRequest. */
public final class BleRequestBuilder extends eh {
    private int bitField;
    private BaseRequest baseRequest = BaseRequest.getDefaultInstance();
    private i data = i.EMPTY;
    private int type;

    private BleRequestBuilder() {
    }

    BleRequestBuilder(ej parent) {
        super(parent);
    }

    static BleRequestBuilder create() {
        return new BleRequestBuilder();
    }

    public BleRequestBuilder mergeFrom(BleRequest other) {
        if (other == BleRequest.getDefaultInstance()) {
            return this;
        }
        if (other.hasBaseRequest()) {
            baseRequest = (bitField & 1) == 1 ? BaseRequest.newBuilder(baseRequest).mergeFrom(other.getBaseRequest()).buildPartial() : other.getBaseRequest();
            bitField |= 1;
        }
        if (other.hasData()) {
            data = other.getData();
            bitField |= 2;
        }
        if (other.hasType()) {
            type = other.getType();
            bitField |= 4;
        }
        a(other.h());
        return this;
    }

    public BleRequest buildPartial() {
        BleRequest result = new BleRequest(this);
        result.bitField = bitField;
        result.baseRequest = baseRequest;
        result.data = data;
        result.type = type;
        return result;
    }

    @Override
    public BleRequest j() {
        return a(buildPartial());
    }
}
