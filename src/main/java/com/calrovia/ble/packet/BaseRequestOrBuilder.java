package com.calrovia.ble.packet;

/** Read side of the BaseRequest message (marker; the message declares the getters). */
public interface BaseRequestOrBuilder {
}
