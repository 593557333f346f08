/*
 * Turns a protobuf byte stream into a SessionKeyResponse by passing it to the message's stream
 * constructor; required fields are not checked here.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

/** Parser of SessionKeyResponse. */
final class SessionKeyResponseParser extends MessageParser<SessionKeyResponse> {
    @Override
    public SessionKeyResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return new SessionKeyResponse(input, registry);
    }
}
