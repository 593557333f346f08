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
 * Message with two fields marked in bitField: bit 1 for baseResponse and bit 2 for aesSessionKey.
 * Its builder type is RequestMessage.
 */
public final class SessionKeyResponse extends ef implements SessionKeyResponseOrBuilder {
    public static final int AESSESSIONKEY_FIELD_NUMBER = 2;
    public static final int BASERESPONSE_FIELD_NUMBER = 1;
    public static fy PARSER = new SessionKeyResponseParser();
    /**
     * This constructor skips initFields, and the static block fills in the defaults once the
     * instance exists.
     */
    private static final SessionKeyResponse DEFAULT_INSTANCE = new SessionKeyResponse(true);
    private final hf unknownFields;
    // Bit mask of the fields that are present.
    int bitField;
    PacketMessage baseResponse;
    i aesSessionKey;
    /**
     * -1 means not yet computed, 0 means false and 1 means true. The result is computed once.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * -1 means not yet computed. The value is never reset, so the message must not change after
     * sizing.
     */
    private int memoizedSerializedSize = -1;

    SessionKeyResponse(eh extendableBuilder) {
        super(extendableBuilder);
        this.unknownFields = extendableBuilder.h();
    }

    // Reads the message tag by tag; unrecognised tags go to the unknown fields.
    SessionKeyResponse(m codedInputStream, eb extensionRegistryLite) throws fb {
        // Defaults first, so an absent key reads as empty bytes and not null.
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
                    // Tag 10 is field 1 with wire type 2 (8 + 2). A repeated occurrence is merged
                    // into the earlier one.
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
                    // Tag 18 is field 2 with wire type 2 (16 + 2). The last occurrence wins.
                    case 18:
                        this.bitField |= 2;
                        this.aesSessionKey = codedInputStream.m();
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
            // Runs on every path, so the final unknownFields field is always assigned.
            this.unknownFields = unknownFieldsBuilder.b();
            O();
        }
    }

    private SessionKeyResponse(boolean z) {
        this.unknownFields = hf.e();
    }

    public static RequestMessage newBuilder(SessionKeyResponse sessionKeyResponse) {
        return newBuilder().mergeFrom(sessionKeyResponse);
    }

    public static SessionKeyResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public SessionKeyResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public fm A() {
        return getDefaultInstanceForType();
    }

    public static RequestMessage newBuilder() {
        return RequestMessage.create();
    }

    private void initFields() {
        this.baseResponse = PacketMessage.getDefaultInstance();
        this.aesSessionKey = i.EMPTY;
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
            } else if (hasAesSessionKey()) {
                if (getBaseResponse().a()) {
                    this.memoizedIsInitialized = (byte) 1;
                    return true;
                }
                this.memoizedIsInitialized = (byte) 0;
                return false;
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
            size += o.c(2, this.aesSessionKey);
        }
        size += h().b();
        this.memoizedSerializedSize = size;
        return size;
    }

    protected RequestMessage newBuilderForType(ej builderParent) {
        return new RequestMessage(builderParent);
    }

    @Override
    protected fn b(ej builderParent) {
        return newBuilderForType(builderParent);
    }

    public RequestMessage newBuilderForType() {
        return newBuilder();
    }

    @Override
    public fn y() {
        return newBuilderForType();
    }

    public RequestMessage toBuilder() {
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

    public boolean hasAesSessionKey() {
        return (this.bitField & 2) == 2;
    }

    public i getAesSessionKey() {
        return this.aesSessionKey;
    }

    @Override
    protected ep a_() {
        return PacketProto.sessionKeyResponseAccessorTable.a(SessionKeyResponse.class, RequestMessage.class);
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
            codedOutputStream.a(2, this.aesSessionKey);
        }
        h().a(codedOutputStream);
    }

    static {
        DEFAULT_INSTANCE.initFields();
    }
}
