/*
 * Reads and writes one required uint32 field by hand with the protobuf stream classes. Input goes
 * through PARSER into the stream constructor, which records the id and its presence bit and keeps
 * every other field as an unknown field. PacketBuilder fills the package-private fields of
 * messages built in code. Serialization asks getSerializedSize first and reuses its cached size.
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

/**
 * The base response carried as field 1 of every reply: one required varint field, the id (error
 * code, 0 or 1 here). Other fields are kept as unknown fields.
 */
public final class PacketMessage extends DescriptorlessMessage {
    public static final int ID_FIELD_NUMBER = 1;
    public static final Parser<PacketMessage> PARSER = new MessageParser<PacketMessage>() {
        @Override
        public PacketMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return new PacketMessage(input, registry);
        }
    };
    /**
     * Made by the no-input constructor, so its id is 0, its bit is clear and isInitialized is
     * false.
     */
    private static final PacketMessage DEFAULT_INSTANCE = new PacketMessage();
    private final UnknownFieldSet unknownFields;
    /**
     * Bit 1 marks the id present; the field is package-private so PacketBuilder can set it
     * directly.
     */
    int bitField;
    int id;
    /**
     * Stays -1 until the first size computation; after that the size is never recomputed.
     */
    private int memoizedSerializedSize = -1;

    PacketMessage(GeneratedMessage.Builder<?> builder) {
        super(builder);
        this.unknownFields = builder.getUnknownFields();
    }

    private PacketMessage() {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    private PacketMessage(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                if (tag == 0) {
                    done = true;
                } else if (tag == 8) {
                    this.bitField |= 1;
                    // readUInt32 returns an int, so values above Integer.MAX_VALUE read back
                    // negative from getId.
                    this.id = input.readUInt32();
                } else if (!parseUnknownField(input, unknownFieldsBuilder, registry, tag)) {
                    done = true;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // On either failure path the exception carries this partial message.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // The assignment sits in finally so the final field is set on every path, including
            // the exceptions above.
            this.unknownFields = unknownFieldsBuilder.build();
        }
    }

    public static PacketMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static PacketBuilder newBuilder() {
        return PacketBuilder.create();
    }

    public static PacketBuilder newBuilder(PacketMessage prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public PacketBuilder toBuilder() {
        return newBuilder(this);
    }

    public boolean hasId() {
        return (this.bitField & 1) == 1;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public final boolean isInitialized() {
        // Not memoized, since it is a single bit test.
        return hasId();
    }

    @Override
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        // Example: id 1 costs 2 bytes, one for tag 8 and one for the varint.
        if ((this.bitField & 1) == 1) {
            size += CodedOutputStream.computeUInt32Size(1, this.id);
        }
        size += getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Computing the size first leaves it cached before output starts.
        getSerializedSize();
        if ((this.bitField & 1) == 1) {
            output.writeUInt32(1, this.id);
        }
        getUnknownFields().writeTo(output);
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    @Override
    public Parser<PacketMessage> getParserForType() {
        return PARSER;
    }

    @Override
    public PacketMessage getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public PacketBuilder newBuilderForType() {
        return newBuilder();
    }

    @Override
    protected PacketBuilder newBuilderForType(BuilderParent parent) {
        // There are no sub-message fields here, so parent-linked builders are refused.
        throw new UnsupportedOperationException("PacketMessage has no field builders");
    }

}
