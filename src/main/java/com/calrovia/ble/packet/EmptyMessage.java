/*
 * Holds no declared fields. Whatever arrives on the wire is stored as unknown fields and written
 * back verbatim, so both its size and its bytes come only from that set. Instances come from a
 * builder, from the decoding constructor, or are the shared DEFAULT_INSTANCE. The first
 * isInitialized and getSerializedSize calls store their results in the memo fields, where -1 means
 * not computed.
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

public final class EmptyMessage extends DescriptorlessMessage implements EmptyMessageOrBuilder {
    public static Parser<EmptyMessage> PARSER = new EmptyMessageParser();
    /**
     * The private constructor skips initFields; the static block at the end calls it on this
     * instance.
     */
    private static final EmptyMessage DEFAULT_INSTANCE = new EmptyMessage(true);
    private final UnknownFieldSet unknownFields;
    private byte memoizedIsInitialized = -1;
    /**
     * Stays -1 until getSerializedSize runs once; after that the cached byte count is returned.
     */
    private int memoizedSerializedSize = -1;

    EmptyMessage(GeneratedMessage.Builder<?> extendableBuilder) {
        super(extendableBuilder);
        this.unknownFields = extendableBuilder.getUnknownFields();
    }

    // Reads the message tag by tag; every tag goes to the unknown fields.
    EmptyMessage(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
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
                        // Every non-zero tag lands here. parseUnknownField records the field in
                        // unknownFieldsBuilder, and a false return stops reading.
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
            // Placed in finally so the unknown fields gathered before a failure stay on the
            // unfinished message the exception carries.
            this.unknownFields = unknownFieldsBuilder.build();
            makeExtensionsImmutable();
        }
    }

    private EmptyMessage(boolean z) {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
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

    public static EmptyMessageBuilder newBuilder() {
        return EmptyMessageBuilder.create();
    }

    private void initFields() {
    }

    @Override
    public final boolean isInitialized() {
        byte b = this.memoizedIsInitialized;
        // No field is required, so the first call records 1 and returns true.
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
        // Only unknown fields contribute; an instance decoded from zero bytes reports and caches
        // 0.
        size = getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    protected EmptyMessageBuilder newBuilderForType(BuilderParent builderParent) {
        // Parent-linked builders are unsupported; callers get an exception instead.
        throw new UnsupportedOperationException("EmptyMessage has no field builders");
    }

    public EmptyMessageBuilder newBuilderForType() {
        return newBuilder();
    }

    public EmptyMessageBuilder toBuilder() {
        return newBuilder(this);
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    @Override
    public Parser<EmptyMessage> getParserForType() {
        return PARSER;
    }


    @Override
    public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
        // Called for its side effect of filling the size cache; the value itself is not used.
        getSerializedSize();
        getUnknownFields().writeTo(codedOutputStream);
    }

    static {
        DEFAULT_INSTANCE.initFields();
    }
}
