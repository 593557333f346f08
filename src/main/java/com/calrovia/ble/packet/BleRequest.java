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
 * Message with three optional fields, each marked present by one bit of bitField: 1 for
 * baseRequest, 2 for data, 4 for type. A field whose bit is clear still holds the value set by
 * initFields.
 */
public final class BleRequest extends ef implements BleRequestOrBuilder {
    public static final int BASEREQUEST_FIELD_NUMBER = 1;
    public static final int DATA_FIELD_NUMBER = 2;
    public static fy PARSER = new BleRequestParser();
    public static final int TYPE_FIELD_NUMBER = 3;
    /**
     * This constructor skips initFields, so the static block at the end of the class fills in the
     * default fields after the instance exists.
     */
    private static final BleRequest DEFAULT_INSTANCE = new BleRequest(true);
    private final hf unknownFields;
    // Bit mask of the fields that are present.
    int bitField;
    BaseRequest baseRequest;
    i data;
    int type;
    /**
     * -1 means not yet computed, 0 means false and 1 means true. The result is computed once and
     * never reset.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * -1 means not yet computed. The cached value is never cleared, so fields must not change
     * after the first size call.
     */
    private int memoizedSerializedSize = -1;

    BleRequest(eh extendableBuilder) {
        super(extendableBuilder);
        this.unknownFields = extendableBuilder.h();
    }

    // Reads the message tag by tag; unrecognised tags go to the unknown fields.
    BleRequest(m codedInputStream, eb extensionRegistryLite) throws fb {
        // Defaults are set first so that fields missing from the input read as empty values rather
        // than null.
        initFields();
        hh unknownFieldsBuilder = hf.c();
        try {
            boolean done = false;
            while (!done) {
                int tag = codedInputStream.a();
                switch (tag) {
                    // A tag of 0 marks the end of the input.
                    case 0:
                        done = true;
                        break;
                    // Tag 10 is field 1 shifted left by three (8) plus wire type 2, which means
                    // the value is length-delimited.
                    case 10: {
                        // If field 1 was already read, the new value is merged into the earlier
                        // one instead of replacing it.
                        BaseRequestBuilder subBuilder = (this.bitField & 1) == 1 ? this.baseRequest.toBuilder() : null;
                        this.baseRequest = (BaseRequest) codedInputStream.a(BaseRequest.PARSER, extensionRegistryLite);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(this.baseRequest);
                            this.baseRequest = subBuilder.buildPartial();
                        }
                        this.bitField |= 1;
                        break;
                    }
                    // Tag 18 is field 2 (16) plus wire type 2. A repeated occurrence replaces the
                    // earlier bytes.
                    case 18:
                        this.bitField |= 2;
                        this.data = codedInputStream.m();
                        break;
                    // Tag 24 is field 3 (24) plus wire type 0, which means the value is a varint.
                    case 24:
                        this.bitField |= 4;
                        this.type = codedInputStream.n();
                        break;
                    default:
                        // Any other tag is handed on together with the unknown-field builder, and
                        // a false result stops the loop.
                        if (!a(codedInputStream, unknownFieldsBuilder, extensionRegistryLite, tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (fb e) {
            throw e.a(this);
        } catch (IOException e) {
            // Plain I/O failures are rethrown as fb, so callers only have to handle one exception
            // type.
            throw new fb(e.getMessage()).a(this);
        } finally {
            // This runs on both success and failure, so the final unknownFields field is assigned
            // on every path.
            this.unknownFields = unknownFieldsBuilder.b();
            O();
        }
    }

    private BleRequest(boolean z) {
        this.unknownFields = hf.e();
    }

    public static BleRequestBuilder newBuilder(BleRequest bleRequest) {
        return newBuilder().mergeFrom(bleRequest);
    }

    public static BleRequest parseFrom(byte[] bArr) throws fb {
        return (BleRequest) PARSER.b(bArr);
    }

    public static BleRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public BleRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public fm A() {
        return getDefaultInstanceForType();
    }

    public static BleRequestBuilder newBuilder() {
        return BleRequestBuilder.create();
    }

    private void initFields() {
        this.baseRequest = BaseRequest.getDefaultInstance();
        this.data = i.EMPTY;
        this.type = 0;
    }

    @Override
    public final boolean a() {
        byte b = this.memoizedIsInitialized;
        if (b != (byte) -1) {
            return b == (byte) 1;
        } else {
            if (!hasBaseRequest()) {
                this.memoizedIsInitialized = (byte) 0;
                return false;
            } else if (hasData()) {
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
            size = 0 + o.e(1, this.baseRequest);
        }
        if ((this.bitField & 2) == 2) {
            size += o.c(2, this.data);
        }
        if ((this.bitField & 4) == 4) {
            size += o.g(3, this.type);
        }
        size += h().b();
        this.memoizedSerializedSize = size;
        return size;
    }

    protected BleRequestBuilder newBuilderForType(ej builderParent) {
        return new BleRequestBuilder(builderParent);
    }

    @Override
    protected fn b(ej builderParent) {
        return newBuilderForType(builderParent);
    }

    public BleRequestBuilder newBuilderForType() {
        return newBuilder();
    }

    @Override
    public fn y() {
        return newBuilderForType();
    }

    public BleRequestBuilder toBuilder() {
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

    public boolean hasBaseRequest() {
        return (this.bitField & 1) == 1;
    }

    public BaseRequest getBaseRequest() {
        return this.baseRequest;
    }

    public boolean hasData() {
        return (this.bitField & 2) == 2;
    }

    public i getData() {
        return this.data;
    }

    public boolean hasType() {
        return (this.bitField & 4) == 4;
    }

    public int getType() {
        return this.type;
    }

    @Override
    protected ep a_() {
        return PacketProto.bleRequestAccessorTable.a(BleRequest.class, BleRequestBuilder.class);
    }

    @Override
    public void a(o codedOutputStream) throws IOException {
        // Fills the size cache before any field is written.
        b();
        // Fields are written in field-number order, and the unknown fields are written last.
        if ((this.bitField & 1) == 1) {
            codedOutputStream.b(1, this.baseRequest);
        }
        if ((this.bitField & 2) == 2) {
            codedOutputStream.a(2, this.data);
        }
        if ((this.bitField & 4) == 4) {
            codedOutputStream.c(3, this.type);
        }
        h().a(codedOutputStream);
    }

    static {
        DEFAULT_INSTANCE.initFields();
    }
}
