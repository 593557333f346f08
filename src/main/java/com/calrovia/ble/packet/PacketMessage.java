package com.calrovia.ble.packet;

import com.a.a.eb;
import com.a.a.ef;
import com.a.a.eh;
import com.a.a.ej;
import com.a.a.ep;
import com.a.a.fb;
import com.a.a.fm;
import com.a.a.fn;
import com.a.a.fp;
import com.a.a.fy;
import com.a.a.hf;
import com.a.a.hh;
import com.a.a.m;
import com.a.a.o;

import java.io.IOException;

/**
 * The base response carried as field 1 of every reply: one required varint field, the id (error
 * code, 0 or 1 here). Other fields are kept as unknown fields.
 */
public final class PacketMessage extends ef {
    public static final int ID_FIELD_NUMBER = 1;
    public static final fy PARSER = new fy() {
        @Override
        public PacketMessage a(m input, eb registry) throws fb {
            return new PacketMessage(input, registry);
        }
    };
    private static final PacketMessage DEFAULT_INSTANCE = new PacketMessage();
    private final hf unknownFields;
    int bitField;
    int id;
    private int memoizedSerializedSize = -1;

    PacketMessage(eh builder) {
        super(builder);
        this.unknownFields = builder.h();
    }

    private PacketMessage() {
        this.unknownFields = hf.e();
    }

    private PacketMessage(m input, eb registry) throws fb {
        hh unknownFieldsBuilder = hf.c();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.a();
                if (tag == 0) {
                    done = true;
                } else if (tag == 8) {
                    this.bitField |= 1;
                    this.id = input.n();
                } else if (!a(input, unknownFieldsBuilder, registry, tag)) {
                    done = true;
                }
            }
        } catch (fb e) {
            throw e.a(this);
        } catch (IOException e) {
            throw new fb(e.getMessage()).a(this);
        } finally {
            this.unknownFields = unknownFieldsBuilder.b();
        }
    }

    public static PacketMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static PacketBuilder newBuilder() {
        return PacketBuilder.create();
    }

    public static PacketBuilder newBuilder(PacketMessage prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public PacketBuilder toBuilder() {
        return newBuilder(this);
    }

    public boolean hasId() {
        return (this.bitField & 1) == 1;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public final boolean a() {
        return hasId();
    }

    @Override
    public int b() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField & 1) == 1) {
            size += o.g(1, this.id);
        }
        size += h().b();
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void a(o output) throws IOException {
        b();
        if ((this.bitField & 1) == 1) {
            output.c(1, this.id);
        }
        h().a(output);
    }

    @Override
    public final hf h() {
        return this.unknownFields;
    }

    @Override
    public fy j() {
        return PARSER;
    }

    @Override
    public fm A() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public fn y() {
        return newBuilder();
    }

    @Override
    public fp z() {
        return toBuilder();
    }

    @Override
    protected fn b(ej parent) {
        return new PacketBuilder(parent);
    }

    @Override
    protected ep a_() {
        return PacketProto.packetMessageAccessorTable.a(PacketMessage.class, PacketBuilder.class);
    }
}
