package com.calrovia.ble.packet;

/** Read side of the PushMessage message (marker; the message declares the getters). */
public interface PushMessageOrBuilder {
}
