/*
 * Models a request with three fields: a nested BaseRequest (field 1), a byte payload (field 2) and
 * an unsigned 32-bit type (field 3). The stream constructor decodes tags into these fields and
 * sets their presence bits in bitField, keeping any other tags as unknown fields.
 * getSerializedSize and writeTo then emit only the fields whose bit is set, in field-number order,
 * followed by the unknown fields. isInitialized demands fields 1 and 2, so type may be absent.
 * Size and validity results are cached after the first call.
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

public final class BleRequest extends DescriptorlessMessage implements BleRequestOrBuilder {
    /**
     * Field numbers 1 to 3 match the tag cases in the parsing constructor, where tag = field
     * number × 8 + wire type. For example, 1×8+2 = 10, 2×8+2 = 18 and 3×8+0 = 24.
     */
    public static final int BASEREQUEST_FIELD_NUMBER = 1;
    public static final int DATA_FIELD_NUMBER = 2;
    public static Parser<BleRequest> PARSER = new BleRequestParser();
    public static final int TYPE_FIELD_NUMBER = 3;
    private static final BleRequest DEFAULT_INSTANCE = new BleRequest(true);
    private final UnknownFieldSet unknownFields;
    // Bit mask of the fields that are present.
    int bitField;
    /**
     * Set by initFields, together with data and type, to BaseRequest's default instance,
     * ByteString.EMPTY and 0. The getters return these defaults while the matching has method is
     * false.
     */
    BaseRequest baseRequest;
    ByteString data;
    int type;
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;

    BleRequest(GeneratedMessage.Builder<?> extendableBuilder) {
        super(extendableBuilder);
        this.unknownFields = extendableBuilder.getUnknownFields();
    }

    // Reads the message tag by tag; unrecognised tags go to the unknown fields.
    BleRequest(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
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
                        // If field 1 was already read, the earlier value is held in a builder so
                        // that a repeated field 1 is merged into it rather than replacing it. For
                        // a first occurrence subBuilder is null and the new message is used as
                        // read.
                        BaseRequestBuilder subBuilder = (this.bitField & 1) == 1 ? this.baseRequest.toBuilder() : null;
                        this.baseRequest = codedInputStream.readMessage(BaseRequest.PARSER, extensionRegistryLite);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(this.baseRequest);
                            // buildPartial produces the merged message without a required-field
                            // check.
                            this.baseRequest = subBuilder.buildPartial();
                        }
                        this.bitField |= 1;
                        break;
                    }
                    case 18:
                        // A repeated field 2 or 3 simply overwrites the earlier value, so the last
                        // occurrence wins.
                        this.bitField |= 2;
                        this.data = codedInputStream.readBytes();
                        break;
                    case 24:
                        this.bitField |= 4;
                        // The varint is read as unsigned 32-bit but stored in a Java int, so
                        // values above 2147483647 appear negative.
                        this.type = codedInputStream.readUInt32();
                        break;
                    default:
                        if (!parseUnknownField(codedInputStream, unknownFieldsBuilder, extensionRegistryLite, tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message rides along on the exception, so callers can inspect what
            // was decoded.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are rethrown as InvalidProtocolBufferException, so callers only have
            // to handle one exception type.
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Placed in finally so the unknown fields read so far are kept on the partly built
            // message even when decoding throws.
            this.unknownFields = unknownFieldsBuilder.build();
            makeExtensionsImmutable();
        }
    }

    private BleRequest(boolean z) {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    public static BleRequestBuilder newBuilder(BleRequest bleRequest) {
        return newBuilder().mergeFrom(bleRequest);
    }

    /**
     * Decodes through the shared PARSER; a malformed buffer surfaces as
     * InvalidProtocolBufferException.
     */
    public static BleRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static BleRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public BleRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public static BleRequestBuilder newBuilder() {
        return BleRequestBuilder.create();
    }

    private void initFields() {
        this.baseRequest = BaseRequest.getDefaultInstance();
        this.data = ByteString.EMPTY;
        this.type = 0;
    }

    @Override
    public final boolean isInitialized() {
        byte b = this.memoizedIsInitialized;
        // Cached values are 1 for valid and 0 for invalid; -1 means this is the first check.
        if (b != (byte) -1) {
            return b == (byte) 1;
        } else {
            // Both baseRequest and data must be present; type is not checked. For example, a
            // message holding only tags 10 and 24 caches 0 and returns false.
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
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        // Each present field adds its tag, any length prefix and its value. For example, type 5
        // costs 2 bytes (tag 24, then varint 5), and a 4-byte data costs 6 bytes (tag 18, length
        // 4, then the four bytes).
        if ((this.bitField & 1) == 1) {
            size += CodedOutputStream.computeMessageSize(1, this.baseRequest);
        }
        if ((this.bitField & 2) == 2) {
            size += CodedOutputStream.computeBytesSize(2, this.data);
        }
        if ((this.bitField & 4) == 4) {
            size += CodedOutputStream.computeUInt32Size(3, this.type);
        }
        size += getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    protected BleRequestBuilder newBuilderForType(BuilderParent builderParent) {
        throw new UnsupportedOperationException("BleRequest has no field builders");
    }

    public BleRequestBuilder newBuilderForType() {
        return newBuilder();
    }

    public BleRequestBuilder toBuilder() {
        return newBuilder(this);
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    @Override
    public Parser<BleRequest> getParserForType() {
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

    public ByteString getData() {
        return this.data;
    }

    public boolean hasType() {
        return (this.bitField & 4) == 4;
    }

    public int getType() {
        return this.type;
    }


    @Override
    public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
        // The result is discarded. Computing it also fills baseRequest's cached size through
        // computeMessageSize, which writeMessage uses for the length prefix of field 1.
        getSerializedSize();
        if ((this.bitField & 1) == 1) {
            codedOutputStream.writeMessage(1, this.baseRequest);
        }
        if ((this.bitField & 2) == 2) {
            codedOutputStream.writeBytes(2, this.data);
        }
        if ((this.bitField & 4) == 4) {
            codedOutputStream.writeUInt32(3, this.type);
        }
        // Unknown fields kept from parsing are written last, so a parse-then-write round trip
        // keeps tags this class does not decode.
        getUnknownFields().writeTo(codedOutputStream);
    }

    static {
        DEFAULT_INSTANCE.initFields();
    }
}
