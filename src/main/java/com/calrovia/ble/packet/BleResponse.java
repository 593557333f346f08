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
import com.a.a.i;
import com.a.a.m;
import com.a.a.o;

import java.io.IOException;

/**
 * Message with two optional fields marked in bitField: bit 1 for baseResponse and bit 2 for data.
 * It has no field 3, so tag 24 goes to the unknown fields.
 */
public final class BleResponse extends ef implements BleResponseOrBuilder {
    public static final int BASERESPONSE_FIELD_NUMBER = 1;
    public static final int DATA_FIELD_NUMBER = 2;
    public static fy PARSER = new BleResponseParser();
    /**
     * This constructor skips initFields, and the static block fills in the defaults afterwards.
     */
    private static final BleResponse DEFAULT_INSTANCE = new BleResponse(true);
    private final hf unknownFields;
    // Bit mask of the fields that are present.
    int bitField;
    PacketMessage baseResponse;
    i data;
    /**
     * -1 means not yet computed, 0 means false and 1 means true. The value is cached for the life
     * of the instance.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * -1 means not yet computed. The cache is never cleared, so fields must stay fixed once the
     * size has been read.
     */
    private int memoizedSerializedSize = -1;

    BleResponse(eh extendableBuilder) {
        super(extendableBuilder);
        this.unknownFields = extendableBuilder.h();
    }

    // Reads the message tag by tag; unrecognised tags go to the unknown fields.
    BleResponse(m codedInputStream, eb extensionRegistryLite) throws fb {
        // Defaults first, so fields that never appear in the input are not null.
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
                    // Tag 10 is field 1 with wire type 2 (1 << 3 | 2). A second occurrence is
                    // merged into the first one.
                    case 10: {
                        PacketBuilder subBuilder = (this.bitField & 1) == 1 ? this.baseResponse.toBuilder() : null;
                        this.baseResponse = (PacketMessage) codedInputStream.a(PacketMessage.PARSER, extensionRegistryLite);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(this.baseResponse);
                            this.baseResponse = subBuilder.buildPartial();
                        }
                        this.bitField |= 1;
                        break;
                    }
                    // Tag 18 is field 2 with wire type 2. A later value replaces the earlier one.
                    case 18:
                        this.bitField |= 2;
                        this.data = codedInputStream.m();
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
            // Assigned in finally so that the final field is set even when reading throws.
            this.unknownFields = unknownFieldsBuilder.b();
            O();
        }
    }

    private BleResponse(boolean z) {
        this.unknownFields = hf.e();
    }

    public static BleResponseBuilder newBuilder(BleResponse bleResponse) {
        return newBuilder().mergeFrom(bleResponse);
    }

    public static BleResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public BleResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public fm A() {
        return getDefaultInstanceForType();
    }

    public static BleResponseBuilder newBuilder() {
        return BleResponseBuilder.create();
    }

    private void initFields() {
        this.baseResponse = PacketMessage.getDefaultInstance();
        this.data = i.EMPTY;
    }

    @Override
    public final boolean a() {
        byte b = this.memoizedIsInitialized;
        if (b != (byte) -1) {
            return b == (byte) 1;
        } else {
            if (!hasBaseResponse()) {
                this.memoizedIsInitialized = (byte) 0;
                return false;
            } else if (getBaseResponse().a()) {
                this.memoizedIsInitialized = (byte) 1;
                return true;
            } else {
                this.memoizedIsInitialized = (byte) 0;
                return false;
            }
        }
    }

    @Override
    public int b() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField & 1) == 1) {
            size = 0 + o.e(1, this.baseResponse);
        }
        if ((this.bitField & 2) == 2) {
            size += o.c(2, this.data);
        }
        size += h().b();
        this.memoizedSerializedSize = size;
        return size;
    }

    protected BleResponseBuilder newBuilderForType(ej builderParent) {
        return new BleResponseBuilder(builderParent);
    }

    @Override
    protected fn b(ej builderParent) {
        return newBuilderForType(builderParent);
    }

    public BleResponseBuilder newBuilderForType() {
        return newBuilder();
    }

    @Override
    public fn y() {
        return newBuilderForType();
    }

    public BleResponseBuilder toBuilder() {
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

    public boolean hasBaseResponse() {
        return (this.bitField & 1) == 1;
    }

    public PacketMessage getBaseResponse() {
        return this.baseResponse;
    }

    public boolean hasData() {
        return (this.bitField & 2) == 2;
    }

    public i getData() {
        return this.data;
    }

    @Override
    protected ep a_() {
        return PacketProto.bleResponseAccessorTable.a(BleResponse.class, BleResponseBuilder.class);
    }

    @Override
    public void a(o codedOutputStream) throws IOException {
        // Fills the size cache before writing.
        b();
        // Fields are written in field-number order, and unknown fields come last.
        if ((this.bitField & 1) == 1) {
            codedOutputStream.b(1, this.baseResponse);
        }
        if ((this.bitField & 2) == 2) {
            codedOutputStream.a(2, this.data);
        }
        h().a(codedOutputStream);
    }

    static {
        DEFAULT_INSTANCE.initFields();
    }
}
