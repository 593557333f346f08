package com.calrovia.ble.packet;

import com.google.protobuf.UninitializedMessageException;

/** Builder of BaseRequest, a message whose content is only unknown fields. */
public final class BaseRequestBuilder extends DescriptorlessBuilder<BaseRequestBuilder> {

    private BaseRequestBuilder() {
    }

    static BaseRequestBuilder create() {
        return new BaseRequestBuilder();
    }

    public BaseRequestBuilder mergeFrom(BaseRequest other) {
        if (other != BaseRequest.getDefaultInstance()) {
            mergeUnknownFields(other.getUnknownFields());
        }
        return this;
    }

    public BaseRequest buildPartial() {
        return new BaseRequest(this);
    }

    @Override
    public BaseRequest build() {
        BaseRequest result = buildPartial();
        if (!result.isInitialized()) {
            throw new UninitializedMessageException(result);
        }
        return result;
    }

    @Override
    public BaseRequest getDefaultInstanceForType() {
        return BaseRequest.getDefaultInstance();
    }

}
