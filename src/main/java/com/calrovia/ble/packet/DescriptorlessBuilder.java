package com.calrovia.ble.packet;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

/**
 * Base of the builders of this package's messages, which have no protobuf descriptors: the
 * reflection that needs one is unsupported.
 */
abstract class DescriptorlessBuilder<B extends DescriptorlessBuilder<B>> extends GeneratedMessage.Builder<B> {

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no descriptor");
    }
}
