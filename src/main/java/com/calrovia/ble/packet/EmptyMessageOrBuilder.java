package com.calrovia.ble.packet;

/** Read side of the EmptyMessage message (marker; the message declares the getters). */
public interface EmptyMessageOrBuilder {
}
