package com.calrovia.ble.packet;

import com.a.a.ep;

/** Field accessor tables of the request and response messages. */
public final class PacketProto {
    static final ep baseRequestAccessorTable = new ep();
    static final ep bleRequestAccessorTable = new ep();
    static final ep bleResponseAccessorTable = new ep();
    static final ep emptyMessageAccessorTable = new ep();
    static final ep sessionKeyResponseAccessorTable = new ep();
    static final ep packetMessageAccessorTable = new ep();
    static final ep timeRequestAccessorTable = new ep();

    private PacketProto() {
    }
}
