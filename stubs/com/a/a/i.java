/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;

/** ByteString: EMPTY, a(String) copyFromUtf8, a(String, String) copyFrom, e() toByteArray, f() toStringUtf8. */
public final class i {
    public static final i EMPTY = new i(ByteString.EMPTY);
    final ByteString bytes;

    i(ByteString bytes) {
        this.bytes = bytes;
    }

    public static i a(String text) {
        return new i(ByteString.copyFromUtf8(text));
    }

    public static i a(String text, String charsetName) throws UnsupportedEncodingException {
        return new i(ByteString.copyFrom(text, charsetName));
    }

    public byte[] e() {
        return bytes.toByteArray();
    }

    public String f() {
        return bytes.toStringUtf8();
    }
}
