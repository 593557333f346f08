/*
 * Models a response that carries a nested PacketMessage and a byte-string field aesSessionKey.
 * Decoding sets each field and its presence bit and keeps unknown tags. getSerializedSize and
 * writeTo cover only the present fields, in field order, followed by the unknown fields. A message
 * is valid only when both fields are present and the nested message is itself valid. Size and
 * validity are computed once and cached.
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

/**
 * Message with two fields marked in bitField: bit 1 for baseResponse and bit 2 for aesSessionKey.
 * Its builder type is SessionKeyResponseBuilder.
 */
public final class SessionKeyResponse extends DescriptorlessMessage implements SessionKeyResponseOrBuilder {
    /**
     * Field 2 is length-delimited, so its tag is 2×8+2 = 18; field 1 likewise gives 1×8+2 = 10.
     */
    public static final int AESSESSIONKEY_FIELD_NUMBER = 2;
    public static final int BASERESPONSE_FIELD_NUMBER = 1;
    public static Parser<SessionKeyResponse> PARSER = new SessionKeyResponseParser();
    private static final SessionKeyResponse DEFAULT_INSTANCE = new SessionKeyResponse(true);
    private final UnknownFieldSet unknownFields;
    // Bit mask of the fields that are present.
    int bitField;
    /**
     * The defaults from initFields are PacketMessage's default instance and ByteString.EMPTY. The
     * getters return these while the presence bits are clear.
     */
    PacketMessage baseResponse;
    ByteString aesSessionKey;
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;

    SessionKeyResponse(GeneratedMessage.Builder<?> extendableBuilder) {
        super(extendableBuilder);
        this.unknownFields = extendableBuilder.getUnknownFields();
    }

    // Reads the message tag by tag; unrecognised tags go to the unknown fields.
    SessionKeyResponse(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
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
                        // A second field 1 is merged into the first: the earlier value becomes a
                        // builder, the newly read message is merged in, and buildPartial produces
                        // the result without a required-field check.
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
                        // The presence bit is set before reading. If readBytes throws, the bit
                        // stays set while aesSessionKey keeps its previous value.
                        this.bitField |= 2;
                        this.aesSessionKey = codedInputStream.readBytes();
                        break;
                    default:
                        // A false return from parseUnknownField ends decoding, as tag 0 does.
                        if (!parseUnknownField(codedInputStream, unknownFieldsBuilder, extensionRegistryLite, tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly decoded message goes with the exception, for callers that want what was
            // read.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs whether decoding succeeded or threw, so unknownFields is always assigned.
            this.unknownFields = unknownFieldsBuilder.build();
            makeExtensionsImmutable();
        }
    }

    private SessionKeyResponse(boolean z) {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    public static SessionKeyResponseBuilder newBuilder(SessionKeyResponse sessionKeyResponse) {
        return newBuilder().mergeFrom(sessionKeyResponse);
    }

    public static SessionKeyResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public SessionKeyResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    public static SessionKeyResponseBuilder newBuilder() {
        return SessionKeyResponseBuilder.create();
    }

    private void initFields() {
        this.baseResponse = PacketMessage.getDefaultInstance();
        this.aesSessionKey = ByteString.EMPTY;
    }

    @Override
    public final boolean isInitialized() {
        byte b = this.memoizedIsInitialized;
        if (b != (byte) -1) {
            return b == (byte) 1;
        } else {
            // Three checks run in order: field 1 present, field 2 present, then the nested message
            // valid; any failure caches 0. For example, a message with a key but no baseResponse
            // fails the first check without consulting the nested message.
            if (!hasBaseResponse()) {
                this.memoizedIsInitialized = (byte) 0;
                return false;
            } else if (hasAesSessionKey()) {
                if (getBaseResponse().isInitialized()) {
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
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField & 1) == 1) {
            size += CodedOutputStream.computeMessageSize(1, this.baseResponse);
        }
        // A 16-byte key adds 1 tag byte, 1 length byte and 16 data bytes, 18 in total.
        if ((this.bitField & 2) == 2) {
            size += CodedOutputStream.computeBytesSize(2, this.aesSessionKey);
        }
        size += getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    protected SessionKeyResponseBuilder newBuilderForType(BuilderParent builderParent) {
        // Parent-linked builders are unsupported here; use newBuilderForType() or toBuilder().
        throw new UnsupportedOperationException("SessionKeyResponse has no field builders");
    }

    public SessionKeyResponseBuilder newBuilderForType() {
        return newBuilder();
    }

    public SessionKeyResponseBuilder toBuilder() {
        return newBuilder(this);
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    @Override
    public Parser<SessionKeyResponse> getParserForType() {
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

    public ByteString getAesSessionKey() {
        return this.aesSessionKey;
    }


    @Override
    public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
        // The result is discarded. Computing it caches this message's size and, through
        // computeMessageSize, the nested message's size before any bytes are written.
        getSerializedSize();
        if ((this.bitField & 1) == 1) {
            codedOutputStream.writeMessage(1, this.baseResponse);
        }
        if ((this.bitField & 2) == 2) {
            codedOutputStream.writeBytes(2, this.aesSessionKey);
        }
        // Unknown fields trail the known ones, so tags this class does not decode survive a
        // decode-then-write round trip.
        getUnknownFields().writeTo(codedOutputStream);
    }

    static {
        DEFAULT_INSTANCE.initFields();
    }
}
