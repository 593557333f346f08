package com.calrovia.ble.packet;

/** Read side of the BleRequest message (marker; the message declares the getters). */
public interface BleRequestOrBuilder {
}
