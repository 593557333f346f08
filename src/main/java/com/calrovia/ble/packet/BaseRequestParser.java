/*
 * Hands the input stream to BaseRequest's reading constructor; the byte-array parseFrom comes from
 * MessageParser and rejects uninitialized results.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

/** Parser of BaseRequest. */
final class BaseRequestParser extends MessageParser<BaseRequest> {
    @Override
    public BaseRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new BaseRequest(input, registry);
    }
}
