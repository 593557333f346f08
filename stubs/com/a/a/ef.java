/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

/**
 * GeneratedMessage: a() isInitialized, b() getSerializedSize, a(o) writeTo, e() toByteArray, h()
 * getUnknownFields, j() getParserForType, A() getDefaultInstanceForType, y() newBuilderForType, z()
 * toBuilder, b(ej) newBuilderForType(parent), a_() internalGetFieldAccessorTable, a(m, hh, eb, int)
 * parseUnknownField, O() makeExtensionsImmutable.
 */
public abstract class ef implements fm {

    protected ef() {
    }

    protected ef(eh builder) {
    }

    public abstract boolean a();

    public abstract int b();

    public abstract void a(o output) throws IOException;

    public abstract hf h();

    public abstract fy j();

    public abstract fm A();

    public abstract fn y();

    public abstract fp z();

    protected abstract fn b(ej parent);

    protected abstract ep a_();

    public final byte[] e() {
        try {
            byte[] result = new byte[b()];
            CodedOutputStream output = CodedOutputStream.newInstance(result);
            a(new o(output));
            output.checkNoSpaceLeft();
            return result;
        } catch (IOException e) {
            throw new RuntimeException("Serializing to a byte array threw an IOException (should never happen).", e);
        }
    }

    protected boolean a(m input, hh unknownFields, eb registry, int tag) throws IOException {
        return unknownFields.mergeFieldFrom(tag, input);
    }

    protected void O() {
    }
}
