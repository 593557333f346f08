/*
 * Shared base of the builders. Subclasses supply buildPartial, and build adds the initialization
 * check, so an incomplete message can only come out of buildPartial.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;
import com.google.protobuf.UninitializedMessageException;

/**
 * Base of the builders of this package's messages, which have no protobuf descriptors: the
 * reflection that needs one is unsupported. build() fails on a message that is not initialized.
 */
abstract class DescriptorlessBuilder<B extends DescriptorlessBuilder<B, M>, M extends DescriptorlessMessage>
        extends GeneratedMessage.Builder<B> {

    @Override
    public abstract M buildPartial();

    @Override
    public M build() {
        M result = buildPartial();
        if (!result.isInitialized()) {
            // The exception is built from the message alone, so it carries no list of the missing
            // fields.
            throw new UninitializedMessageException(result);
        }
        return result;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no descriptor");
    }
}
