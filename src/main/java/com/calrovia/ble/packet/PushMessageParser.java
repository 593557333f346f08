package com.calrovia.ble.packet;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

/** Parser of ResponseFactory. */
final class PushMessageParser extends MessageParser<ResponseFactory> {
    @Override
    public ResponseFactory parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new ResponseFactory(input, registry);
    }
}
