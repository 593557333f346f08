/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

import com.google.protobuf.InvalidProtocolBufferException;

/** InvalidProtocolBufferException: a(fm) setUnfinishedMessage. */
public class fb extends InvalidProtocolBufferException {
    private fm unfinishedMessage;

    public fb(String description) {
        super(description);
    }

    public fb a(fm message) {
        this.unfinishedMessage = message;
        return this;
    }
}
