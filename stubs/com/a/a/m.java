/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/** CodedInputStream: a() readTag, a(fy, eb) readMessage, m() readBytes, n() readUInt32. */
public final class m {
    final CodedInputStream in;

    m(CodedInputStream in) {
        this.in = in;
    }

    public int a() throws IOException {
        return in.readTag();
    }

    public fm a(fy parser, eb registry) throws IOException {
        int length = in.readRawVarint32();
        int oldLimit = in.pushLimit(length);
        fm message = parser.a(this, registry);
        in.checkLastTagWas(0);
        in.popLimit(oldLimit);
        return message;
    }

    public i m() throws IOException {
        return new i(in.readBytes());
    }

    public int n() throws IOException {
        return in.readUInt32();
    }
}
