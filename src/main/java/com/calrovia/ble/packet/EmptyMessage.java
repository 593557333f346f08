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
 * Message with no fields of its own. Everything read ends up in the unknown fields.
 */
public final class EmptyMessage extends ef implements EmptyMessageOrBuilder {
    public static fy PARSER = new EmptyMessageParser();
    /**
     * Built without initFields. The static block calls it afterwards, although it sets nothing.
     */
    private static final EmptyMessage DEFAULT_INSTANCE = new EmptyMessage(true);
    private final hf unknownFields;
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;

    EmptyMessage(eh extendableBuilder) {
        super(extendableBuilder);
        this.unknownFields = extendableBuilder.h();
    }

    // Reads the message tag by tag; every tag goes to the unknown fields.
    EmptyMessage(m codedInputStream, eb extensionRegistryLite) throws fb {
        initFields();
        hh unknownFieldsBuilder = hf.c();
        try {
            boolean done = false;
            while (!done) {
                int tag = codedInputStream.a();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default:
                        if (!a(codedInputStream, unknownFieldsBuilder, extensionRegistryLite, tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (fb e) {
            throw e.a(this);
        } catch (IOException e) {
            throw new fb(e.getMessage()).a(this);
        } finally {
            // Assigned in finally so that the final field is set even when reading fails.
            this.unknownFields = unknownFieldsBuilder.b();
            O();
        }
    }

    private EmptyMessage(boolean z) {
        this.unknownFields = hf.e();
    }

    public static EmptyMessageBuilder newBuilder(EmptyMessage emptyMessage) {
        return newBuilder().mergeFrom(emptyMessage);
    }

    public static EmptyMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public EmptyMessage getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public fm A() {
        return getDefaultInstanceForType();
    }

    public static EmptyMessageBuilder newBuilder() {
        return EmptyMessageBuilder.create();
    }

    private void initFields() {
    }

    @Override
    public final boolean a() {
        byte b = this.memoizedIsInitialized;
        if (b == (byte) -1) {
            this.memoizedIsInitialized = (byte) 1;
            return true;
        } else if (b == (byte) 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int b() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0 + h().b();
        this.memoizedSerializedSize = size;
        return size;
    }

    protected EmptyMessageBuilder newBuilderForType(ej builderParent) {
        return new EmptyMessageBuilder(builderParent);
    }

    @Override
    protected fn b(ej builderParent) {
        return newBuilderForType(builderParent);
    }

    public EmptyMessageBuilder newBuilderForType() {
        return newBuilder();
    }

    @Override
    public fn y() {
        return newBuilderForType();
    }

    public EmptyMessageBuilder toBuilder() {
        return newBuilder(this);
    }

    @Override
    public fp z() {
        return toBuilder();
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
    protected ep a_() {
        return PacketProto.emptyMessageAccessorTable.a(EmptyMessage.class, EmptyMessageBuilder.class);
    }

    @Override
    public void a(o codedOutputStream) throws IOException {
        // Fills the size cache before the unknown fields are written.
        b();
        h().a(codedOutputStream);
    }

    static {
        DEFAULT_INSTANCE.initFields();
    }
}
