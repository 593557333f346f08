package com.calrovia.ble.packet;

import com.a.a.ep;

/** Field accessor table of the push message (ResponseFactory). */
public final class PushMessageProtos {
    static final ep responseFactoryFieldAccessorTable = new ep();

    private PushMessageProtos() {
    }
}
