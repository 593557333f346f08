/*
 * Models a message with no declared fields. Everything read from the wire is kept in an
 * UnknownFieldSet and written back out unchanged, so its size and its bytes come from that set
 * alone. Instances come from a builder, from the stream-reading constructor, or are the shared
 * DEFAULT_INSTANCE. Validity and size are computed once and cached in the two memo fields, where
 * -1 means not yet computed.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class BaseRequest extends DescriptorlessMessage implements BaseRequestOrBuilder {
    public static Parser<BaseRequest> PARSER = new BaseRequestParser();
    /**
     * Built through the private constructor, which does not call initFields; the static block at
     * the end of the class calls it on this instance.
     */
    private static final BaseRequest DEFAULT_INSTANCE = new BaseRequest(true);
    private final UnknownFieldSet unknownFields;
    /**
     * Cache for isInitialized: -1 means unknown, 1 means valid and 0 means invalid.
     */
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;

    BaseRequest(GeneratedMessage.Builder<?> extendableBuilder) {
        super(extendableBuilder);
        this.unknownFields = extendableBuilder.getUnknownFields();
    }

    // Reads the message tag by tag; every tag goes to the unknown fields.
    BaseRequest(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        initFields();
        UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = codedInputStream.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default:
                        // A false return from parseUnknownField ends the loop, just as tag 0 (end
                        // of input) does. Otherwise the field's bytes are recorded in
                        // unknownFieldsBuilder.
                        if (!parseUnknownField(codedInputStream, unknownFieldsBuilder, extensionRegistryLite, tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs even when reading fails, so the unfinished message attached to the thrown
            // exception carries whatever fields were read before the error.
            this.unknownFields = unknownFieldsBuilder.build();
            makeExtensionsImmutable();
        }
    }

    private BaseRequest(boolean z) {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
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

    public static BaseRequestBuilder newBuilder() {
        return BaseRequestBuilder.create();
    }

    private void initFields() {
    }

    @Override
    public final boolean isInitialized() {
        byte b = this.memoizedIsInitialized;
        // With no required fields, the first call always stores 1 and returns true. The false
        // branch is reached only if the cache holds some value other than -1 or 1.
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
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        // Size is just the unknown fields' encoded length. For example, an empty set gives 0, and
        // that 0 is cached so later calls skip the computation.
        size = getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    protected BaseRequestBuilder newBuilderForType(BuilderParent builderParent) {
        // A builder linked to a parent is not supported; only the plain newBuilderForType below
        // works.
        throw new UnsupportedOperationException("BaseRequest has no field builders");
    }

    public BaseRequestBuilder newBuilderForType() {
        return newBuilder();
    }

    public BaseRequestBuilder toBuilder() {
        return newBuilder(this);
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    @Override
    public Parser<BaseRequest> getParserForType() {
        return PARSER;
    }


    @Override
    public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
        // The result is discarded; the call fills memoizedSerializedSize before the bytes are
        // written.
        getSerializedSize();
        getUnknownFields().writeTo(codedOutputStream);
    }

    static {
        DEFAULT_INSTANCE.initFields();
    }
}
