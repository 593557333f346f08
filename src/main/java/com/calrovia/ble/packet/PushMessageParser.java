/*
 * Turns a protobuf byte stream into a PushMessage by passing it to the message's stream
 * constructor; required fields are not checked here.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

/** Parser of PushMessage. */
final class PushMessageParser extends MessageParser<PushMessage> {
    @Override
    public PushMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new PushMessage(input, registry);
    }
}
