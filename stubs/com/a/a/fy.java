/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/** Parser: a(m, eb) parsePartialFrom, b(byte[]) parseFrom (fails on missing required fields). */
public interface fy {
    fm a(m input, eb registry) throws fb;

    default fm b(byte[] data) throws fb {
        m input = new m(CodedInputStream.newInstance(data));
        fm message = a(input, new eb());
        try {
            input.in.checkLastTagWas(0);
        } catch (IOException e) {
            throw new fb(e.getMessage()).a(message);
        }
        if (!message.a()) {
            throw new fb("Message missing required fields").a(message);
        }
        return message;
    }
}
