/*
 * Models a response carrying a nested PacketMessage (field 1) and a byte payload (field 2).
 * Decoding fills these fields and marks them in bitField, keeping unrecognised tags as unknown
 * fields. Size and output cover only the fields whose bit is set, followed by the unknown fields.
 * It is valid only when field 1 is present and the nested PacketMessage is itself valid; data is
 * optional. Validity and size are cached on first use, with -1 meaning not yet computed.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class BleResponse extends DescriptorlessMessage implements BleResponseOrBuilder {
    /**
     * The tags in the parsing constructor derive from these numbers: 1×8+2 = 10 and 2×8+2 = 18,
     * both length-delimited.
     */
    public static final int BASERESPONSE_FIELD_NUMBER = 1;
    public static final int DATA_FIELD_NUMBER = 2;
    public static Parser<BleResponse> PARSER = new BleResponseParser();
    private static final BleResponse DEFAULT_INSTANCE = new BleResponse(true);
    private final UnknownFieldSet unknownFields;
    // Bit mask of the fields that are present.
    int bitField;
    /**
     * Set by initFields to PacketMessage's default instance, and data to ByteString.EMPTY. The
     * getters return those values, not null, when the has method reports false.
     */
    PacketMessage baseResponse;
    ByteString data;
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;

    BleResponse(GeneratedMessage.Builder<?> extendableBuilder) {
        super(extendableBuilder);
        this.unknownFields = extendableBuilder.getUnknownFields();
    }

    // Reads the message tag by tag; unrecognised tags go to the unknown fields.
    BleResponse(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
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
                    case 10: {
                        // When field 1 appears twice, the earlier PacketMessage goes into a
                        // builder and the new one is merged onto it, so fields from both
                        // occurrences survive. buildPartial skips any required-field check on the
                        // result.
                        PacketBuilder subBuilder = (this.bitField & 1) == 1 ? this.baseResponse.toBuilder() : null;
                        this.baseResponse = codedInputStream.readMessage(PacketMessage.PARSER, extensionRegistryLite);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(this.baseResponse);
                            this.baseResponse = subBuilder.buildPartial();
                        }
                        this.bitField |= 1;
                        break;
                    }
                    case 18:
                        // A second field 2 replaces the first; the bytes are not concatenated.
                        this.bitField |= 2;
                        this.data = codedInputStream.readBytes();
                        break;
                    default:
                        // Stops the loop when parseUnknownField returns false, the same as
                        // reaching tag 0.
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
            // Executed on both success and failure, so the partial message attached to the
            // exception has its unknown fields set.
            this.unknownFields = unknownFieldsBuilder.build();
            makeExtensionsImmutable();
        }
    }

    private BleResponse(boolean z) {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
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

    public static BleResponseBuilder newBuilder() {
        return BleResponseBuilder.create();
    }

    private void initFields() {
        this.baseResponse = PacketMessage.getDefaultInstance();
        this.data = ByteString.EMPTY;
    }

    @Override
    public final boolean isInitialized() {
        byte b = this.memoizedIsInitialized;
        if (b != (byte) -1) {
            return b == (byte) 1;
        } else {
            // Field 1 must be present and the nested message must pass its own check; field 2 is
            // never required. For example, a response holding only data caches 0 and returns
            // false.
            if (!hasBaseResponse()) {
                this.memoizedIsInitialized = (byte) 0;
                return false;
            } else if (getBaseResponse().isInitialized()) {
                this.memoizedIsInitialized = (byte) 1;
                return true;
            } else {
                this.memoizedIsInitialized = (byte) 0;
                return false;
            }
        }
    }

    @Override
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        // computeMessageSize counts the tag, the length prefix and the nested message's size. For
        // example, a nested message of 3 bytes adds 1+1+3 = 5.
        if ((this.bitField & 1) == 1) {
            size += CodedOutputStream.computeMessageSize(1, this.baseResponse);
        }
        if ((this.bitField & 2) == 2) {
            size += CodedOutputStream.computeBytesSize(2, this.data);
        }
        // Unknown fields are included so the cached size matches what writeTo emits.
        size += getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    protected BleResponseBuilder newBuilderForType(BuilderParent builderParent) {
        // No parent-linked builder exists; use newBuilderForType() or toBuilder() instead.
        throw new UnsupportedOperationException("BleResponse has no field builders");
    }

    public BleResponseBuilder newBuilderForType() {
        return newBuilder();
    }

    public BleResponseBuilder toBuilder() {
        return newBuilder(this);
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    @Override
    public Parser<BleResponse> getParserForType() {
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

    public ByteString getData() {
        return this.data;
    }


    @Override
    public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
        // The return value is ignored. The call fills this message's size cache and, through
        // computeMessageSize, baseResponse's cache before writing starts.
        getSerializedSize();
        if ((this.bitField & 1) == 1) {
            codedOutputStream.writeMessage(1, this.baseResponse);
        }
        if ((this.bitField & 2) == 2) {
            codedOutputStream.writeBytes(2, this.data);
        }
        // Unknown fields go out after the known ones, preserving tags this class does not decode.
        getUnknownFields().writeTo(codedOutputStream);
    }

    static {
        DEFAULT_INSTANCE.initFields();
    }
}
