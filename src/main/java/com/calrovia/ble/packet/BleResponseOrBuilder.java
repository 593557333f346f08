package com.calrovia.ble.packet;

/** Read side of the BleResponse message (marker; the message declares the getters). */
public interface BleResponseOrBuilder {
}
