/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

/** GeneratedMessage.Builder: h() getUnknownFields, a(hf) mergeUnknownFields. */
public abstract class eh implements fn {
    private hf unknownFields = hf.e();

    protected eh() {
    }

    protected eh(ej parent) {
    }

    public final hf h() {
        return unknownFields;
    }

    protected final void a(hf other) {
        unknownFields = hf.c().a(unknownFields).a(other).b();
    }

    /** build(): buildPartial() checked for required fields. */
    protected static <T extends fm> T a(T message) {
        if (!message.a()) {
            throw new com.google.protobuf.UninitializedMessageException(java.util.Collections.<String>emptyList());
        }
        return message;
    }
}
