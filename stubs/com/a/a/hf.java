/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/** UnknownFieldSet: c() newBuilder, e() getDefaultInstance, b() getSerializedSize, a(o) writeTo. */
public final class hf {
    private static final hf DEFAULT = new hf(UnknownFieldSet.getDefaultInstance());
    final UnknownFieldSet fields;

    hf(UnknownFieldSet fields) {
        this.fields = fields;
    }

    public static hh c() {
        return new hh(UnknownFieldSet.newBuilder());
    }

    public static hf e() {
        return DEFAULT;
    }

    public int b() {
        return fields.getSerializedSize();
    }

    public void a(o output) throws IOException {
        fields.writeTo(output.out);
    }
}
