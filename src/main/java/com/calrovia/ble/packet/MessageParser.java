/*
 * Subclasses only read a stream into a message. This base adds the required-field check to the
 * byte-array parseFrom, the one overload it replaces.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.UninitializedMessageException;

/**
 * Parser of the messages of this package. parseFrom fails on a missing required field as
 * AbstractParser does, but without naming the field: finding its name takes the descriptor
 * reflection that these messages do not have.
 */
abstract class MessageParser<T extends MessageLite> extends AbstractParser<T> {
    @Override
    public T parseFrom(byte[] data) throws InvalidProtocolBufferException {
        T message = parsePartialFrom(data);
        if (!message.isInitialized()) {
            // The partial message rides on the exception, so a caller can still inspect what was
            // read.
            throw new UninitializedMessageException(message).asInvalidProtocolBufferException().setUnfinishedMessage(message);
        }
        return message;
    }
}
