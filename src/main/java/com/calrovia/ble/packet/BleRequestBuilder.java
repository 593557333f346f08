/*
 * Gathers a base request, a byte payload and a numeric type for a BleRequest, and marks each
 * present in bitField as bit 1, 2 or 4. buildPartial copies the values and bits straight into the
 * message's package-private fields.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;

/** Builder of BleRequest. */
public final class BleRequestBuilder extends DescriptorlessBuilder<BleRequestBuilder, BleRequest> {
    private int bitField;
    private BaseRequest baseRequest = BaseRequest.getDefaultInstance();
    private ByteString data = ByteString.EMPTY;
    private int type;

    private BleRequestBuilder() {
    }

    static BleRequestBuilder create() {
        return new BleRequestBuilder();
    }

    public BleRequestBuilder mergeFrom(BleRequest other) {
        if (other == BleRequest.getDefaultInstance()) {
            return this;
        }
        if (other.hasBaseRequest()) {
            // If a base request is already set, the incoming one is merged into it through
            // BaseRequest's builder; otherwise it simply replaces the default.
            baseRequest = (bitField & 1) == 1 ? BaseRequest.newBuilder(baseRequest).mergeFrom(other.getBaseRequest()).buildPartial() : other.getBaseRequest();
            bitField |= 1;
        }
        if (other.hasData()) {
            // data and type are overwritten, so the last merged message wins.
            data = other.getData();
            bitField |= 2;
        }
        if (other.hasType()) {
            type = other.getType();
            bitField |= 4;
        }
        mergeUnknownFields(other.getUnknownFields());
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
    public BleRequest getDefaultInstanceForType() {
        return BleRequest.getDefaultInstance();
    }
}
