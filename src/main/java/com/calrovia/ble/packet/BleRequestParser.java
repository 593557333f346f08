/*
 * Hands the input stream to BleRequest's reading constructor; the byte-array parseFrom inherited
 * from MessageParser adds the initialization check.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

/** Parser of BleRequest. */
final class BleRequestParser extends MessageParser<BleRequest> {
    @Override
    public BleRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new BleRequest(input, registry);
    }
}
