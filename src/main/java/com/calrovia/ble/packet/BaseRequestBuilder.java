package com.calrovia.ble.packet;

import com.a.a.eh;
import com.a.a.ej;

/** Builder of BaseRequest, a message whose content is only unknown fields. */
public final class BaseRequestBuilder extends eh {

    private BaseRequestBuilder() {
    }

    BaseRequestBuilder(ej parent) {
        super(parent);
    }

    static BaseRequestBuilder create() {
        return new BaseRequestBuilder();
    }

    public BaseRequestBuilder mergeFrom(BaseRequest other) {
        if (other != BaseRequest.getDefaultInstance()) {
            a(other.h());
        }
        return this;
    }

    public BaseRequest buildPartial() {
        return new BaseRequest(this);
    }

    @Override
    public BaseRequest j() {
        return a(buildPartial());
    }
}
