package com.calrovia.ble.packet;

/** Read side of the SessionKeyResponse message (marker; the message declares the getters). */
public interface SessionKeyResponseOrBuilder {
}
