/*
 * Builds EmptyMessage values; the constructor is private, so instances come only from the
 * package-private create().
 */
package com.calrovia.ble.packet;

/** Builder of EmptyMessage, a message whose content is only unknown fields. */
public final class EmptyMessageBuilder extends DescriptorlessBuilder<EmptyMessageBuilder, EmptyMessage> {

    private EmptyMessageBuilder() {
    }

    static EmptyMessageBuilder create() {
        return new EmptyMessageBuilder();
    }

    public EmptyMessageBuilder mergeFrom(EmptyMessage other) {
        // Only the shared default instance is skipped, by reference; the unknown fields of any
        // other message are added to this builder's.
        if (other != EmptyMessage.getDefaultInstance()) {
            mergeUnknownFields(other.getUnknownFields());
        }
        return this;
    }

    public EmptyMessage buildPartial() {
        return new EmptyMessage(this);
    }

    @Override
    public EmptyMessage getDefaultInstanceForType() {
        return EmptyMessage.getDefaultInstance();
    }
}
