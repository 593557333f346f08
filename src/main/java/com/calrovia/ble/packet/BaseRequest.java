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
 * Message with no fields of its own. Whatever is read is kept only as unknown fields and written
 * back unchanged.
 */
public final class BaseRequest extends ef implements BaseRequestOrBuilder {
    public static fy PARSER = new BaseRequestParser();
    /**
     * This constructor skips initFields, and the static block calls it afterwards, although it
     * sets nothing here.
     */
    private static final BaseRequest DEFAULT_INSTANCE = new BaseRequest(true);
    private final hf unknownFields;
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;

    BaseRequest(eh extendableBuilder) {
        super(extendableBuilder);
        this.unknownFields = extendableBuilder.h();
    }

    // Reads the message tag by tag; every tag goes to the unknown fields.
    BaseRequest(m codedInputStream, eb extensionRegistryLite) throws fb {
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
            // Assigned in finally so the final field is set on both success and failure.
            this.unknownFields = unknownFieldsBuilder.b();
            O();
        }
    }

    private BaseRequest(boolean z) {
        this.unknownFields = hf.e();
    }

    public static BaseRequestBuilder newBuilder(BaseRequest baseRequest) {
        return newBuilder().mergeFrom(baseRequest);
    }

    public static BaseRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public BaseRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public fm A() {
        return getDefaultInstanceForType();
    }

    public static BaseRequestBuilder newBuilder() {
        return BaseRequestBuilder.create();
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

    protected BaseRequestBuilder newBuilderForType(ej builderParent) {
        return new BaseRequestBuilder(builderParent);
    }

    @Override
    protected fn b(ej builderParent) {
        return newBuilderForType(builderParent);
    }

    public BaseRequestBuilder newBuilderForType() {
        return newBuilder();
    }

    @Override
    public fn y() {
        return newBuilderForType();
    }

    public BaseRequestBuilder toBuilder() {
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
        return PacketProto.baseRequestAccessorTable.a(BaseRequest.class, BaseRequestBuilder.class);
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
