/*
 * Builds BaseRequest values, which hold only unknown fields; the constructor is private, so
 * instances come only from the package-private create().
 */
package com.calrovia.ble.packet;

/** Builder of BaseRequest, a message whose content is only unknown fields. */
public final class BaseRequestBuilder extends DescriptorlessBuilder<BaseRequestBuilder, BaseRequest> {

    private BaseRequestBuilder() {
    }

    static BaseRequestBuilder create() {
        return new BaseRequestBuilder();
    }

    public BaseRequestBuilder mergeFrom(BaseRequest other) {
        // The test is by reference, so only the shared default instance is skipped; any other
        // request has its unknown fields merged in.
        if (other != BaseRequest.getDefaultInstance()) {
            mergeUnknownFields(other.getUnknownFields());
        }
        return this;
    }

    public BaseRequest buildPartial() {
        return new BaseRequest(this);
    }

    @Override
    public BaseRequest getDefaultInstanceForType() {
        return BaseRequest.getDefaultInstance();
    }
}
