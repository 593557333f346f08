/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/** UnknownFieldSet.Builder: b() build. */
public final class hh {
    final UnknownFieldSet.Builder builder;

    hh(UnknownFieldSet.Builder builder) {
        this.builder = builder;
    }

    public hf b() {
        return new hf(builder.build());
    }

    /** mergeFrom(UnknownFieldSet). */
    public hh a(hf other) {
        builder.mergeFrom(other.fields);
        return this;
    }

    boolean mergeFieldFrom(int tag, m input) throws IOException {
        return builder.mergeFieldFrom(tag, input.in);
    }
}
