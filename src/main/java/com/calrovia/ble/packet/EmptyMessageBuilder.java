package com.calrovia.ble.packet;

import com.a.a.eh;
import com.a.a.ej;

/** Builder of EmptyMessage, a message whose content is only unknown fields. */
public final class EmptyMessageBuilder extends eh {

    private EmptyMessageBuilder() {
    }

    EmptyMessageBuilder(ej parent) {
        super(parent);
    }

    static EmptyMessageBuilder create() {
        return new EmptyMessageBuilder();
    }

    public EmptyMessageBuilder mergeFrom(EmptyMessage other) {
        if (other != EmptyMessage.getDefaultInstance()) {
            a(other.h());
        }
        return this;
    }

    public EmptyMessage buildPartial() {
        return new EmptyMessage(this);
    }

    @Override
    public EmptyMessage j() {
        return a(buildPartial());
    }
}
