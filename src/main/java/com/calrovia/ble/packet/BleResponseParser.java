/*
 * Hands the input stream to BleResponse's reading constructor; MessageParser supplies the checked
 * byte-array parseFrom.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

/** Parser of BleResponse. */
final class BleResponseParser extends MessageParser<BleResponse> {
    @Override
    public BleResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new BleResponse(input, registry);
    }
}
