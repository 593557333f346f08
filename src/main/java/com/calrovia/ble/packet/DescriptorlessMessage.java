/*
 * Shared base of the messages. It keeps GeneratedMessage's hand-off from a builder and turns off
 * descriptor reflection for every subclass.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.GeneratedMessage;

/**
 * Base of the messages of this package. They are written without protobuf descriptors, so the
 * reflection that needs one (field access through a descriptor, and so toString, which protobuf
 * keeps final) is unsupported, and equality and hash code are Object's.
 */
abstract class DescriptorlessMessage extends GeneratedMessage {

    DescriptorlessMessage() {
    }

    DescriptorlessMessage(GeneratedMessage.Builder<?> builder) {
        super(builder);
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no descriptor");
    }

    @Override
    public boolean equals(Object other) {
        // Equality is by identity only: two messages parsed from the same bytes are unequal, and a
        // hash set keeps both.
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
