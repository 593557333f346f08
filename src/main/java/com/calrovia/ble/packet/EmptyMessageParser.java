/*
 * Hands the input stream to EmptyMessage's reading constructor; the byte-array parseFrom from
 * MessageParser checks the result.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

/** Parser of EmptyMessage. */
final class EmptyMessageParser extends MessageParser<EmptyMessage> {
    @Override
    public EmptyMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new EmptyMessage(input, registry);
    }
}
