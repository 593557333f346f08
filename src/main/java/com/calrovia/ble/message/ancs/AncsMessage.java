package com.calrovia.ble.message.ancs;

/**
 * A phone notification (Apple Notification Center style) that a BasePushMessage carries to a
 * pedometer. No code reads its content yet; it travels with the push as it is.
 */
public class AncsMessage
{
}
