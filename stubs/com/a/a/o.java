/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * CodedOutputStream: static e(int, fm) computeMessageSize, c(int, i) computeBytesSize, g(int, int)
 * computeUInt32Size; b(int, fm) writeMessage, a(int, i) writeBytes, c(int, int) writeUInt32.
 */
public final class o {
    final CodedOutputStream out;

    o(CodedOutputStream out) {
        this.out = out;
    }

    public static int e(int fieldNumber, fm message) {
        int size = message.b();
        return CodedOutputStream.computeTagSize(fieldNumber) + CodedOutputStream.computeUInt32SizeNoTag(size) + size;
    }

    public static int c(int fieldNumber, i value) {
        return CodedOutputStream.computeBytesSize(fieldNumber, value.bytes);
    }

    public static int g(int fieldNumber, int value) {
        return CodedOutputStream.computeUInt32Size(fieldNumber, value);
    }

    public void b(int fieldNumber, ef message) throws IOException {
        out.writeTag(fieldNumber, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        out.writeUInt32NoTag(message.b());
        message.a(this);
    }

    public void a(int fieldNumber, i value) throws IOException {
        out.writeBytes(fieldNumber, value.bytes);
    }

    public void c(int fieldNumber, int value) throws IOException {
        out.writeUInt32(fieldNumber, value);
    }
}
