/*
 * Holds the init reply as a protobuf message without a descriptor: a required nested PacketMessage
 * plus four optional unsigned varints kept in one array. One presence bit per field lives in
 * bitField: bit 0 for the base response and bit (field - 1) for fields 2 to 5. The same bits drive
 * parsing, size computation and writing, so a field round-trips only when its bit is set.
 * Instances come from PARSER's stream constructor or from TimeResponseBuilder.buildPartial, which
 * fills the package-private fields directly.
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
 * The init reply (20003): field 1 the base response (required), then the varint fields type (2),
 * mode (3), time zone in hours (4) and UTC seconds (5), numbered in the order the builder sets
 * them.
 */
public final class TimeResponse extends DescriptorlessMessage {
    /**
     * Each call parses a fresh message; the anonymous subclass only supplies the stream
     * constructor.
     */
    public static final Parser<TimeResponse> PARSER = new MessageParser<TimeResponse>() {
        @Override
        public TimeResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
            return new TimeResponse(input, registry);
        }
    };
    /**
     * The shared empty message has no bits set, all four values 0 and no unknown fields.
     */
    private static final TimeResponse DEFAULT_INSTANCE = new TimeResponse();
    private final UnknownFieldSet unknownFields;
    /**
     * Package-private so the builder can set it after construction. A change after
     * getSerializedSize has run would leave the memoized size stale.
     */
    int bitField;
    PacketMessage baseResponse = PacketMessage.getDefaultInstance();
    /** type, mode, timeZone, timestamp: fields 2 to 5, present when bit (1 << field - 1) is set. */
    final int[] values = new int[4];
    /**
     * -1 means the size is not computed yet; any real size is 0 or more.
     */
    private int memoizedSerializedSize = -1;

    TimeResponse(GeneratedMessage.Builder<?> builder) {
        super(builder);
        this.unknownFields = builder.getUnknownFields();
    }

    private TimeResponse() {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    private TimeResponse(CodedInputStream input, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        // Unknown tags are kept rather than dropped, so writeTo emits them again.
        UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                if (tag == 0) {
                    done = true;
                } else if (tag == 10) {
                    // Tag 10 is field 1 with wire type 2 (length-delimited). A second field 1
                    // replaces the first instead of merging with it.
                    this.baseResponse = input.readMessage(PacketMessage.PARSER, registry);
                    this.bitField |= 1;
                } else if ((tag & 7) == 0 && tag >> 3 >= 2 && tag >> 3 <= 5) {
                    // Example: tag 40 is field 5 with wire type 0, so it is stored in values[3]
                    // with bit 1 << 4 = 16. A field 2 to 5 sent with another wire type fails this
                    // test and ends up among the unknown fields.
                    this.values[(tag >> 3) - 2] = input.readUInt32();
                    this.bitField |= 1 << ((tag >> 3) - 1);
                } else if (!parseUnknownField(input, unknownFieldsBuilder, registry, tag)) {
                    // parseUnknownField returns false on an end-group tag, which ends this
                    // message.
                    done = true;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message travels with the exception, so callers can see what was
            // read.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Done in finally so the unknown fields are set on the partial message even when
            // parsing fails. The field is final, so it must be assigned on every path.
            this.unknownFields = unknownFieldsBuilder.build();
        }
    }

    public static TimeResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static TimeResponseBuilder newBuilder() {
        return new TimeResponseBuilder();
    }

    /**
     * The getters return 0 for an absent field; presence is recorded only in bitField.
     */
    public int getType() {
        return values[0];
    }

    public int getMode() {
        return values[1];
    }

    public int getTimeZone() {
        return values[2];
    }

    public int getTimestamp() {
        return values[3];
    }

    @Override
    public final boolean isInitialized() {
        // Only field 1 is required, so the default instance is not initialized.
        return (bitField & 1) == 1 && baseResponse.isInitialized();
    }

    @Override
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField & 1) == 1) {
            size += CodedOutputStream.computeMessageSize(1, baseResponse);
        }
        // 2 << k is the bit of field k + 2: k = 0 gives 2 (field 2) and k = 3 gives 16 (field 5).
        // This matches the parser's 1 << (field - 1).
        for (int k = 0; k < values.length; k++) {
            if ((bitField & (2 << k)) != 0) {
                size += CodedOutputStream.computeUInt32Size(k + 2, values[k]);
            }
        }
        size += getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Computes and memoizes the sizes, the nested base response's included, before anything is
        // written. writeMessage prefixes field 1 with that nested size.
        getSerializedSize();
        if ((bitField & 1) == 1) {
            output.writeMessage(1, baseResponse);
        }
        for (int k = 0; k < values.length; k++) {
            if ((bitField & (2 << k)) != 0) {
                output.writeUInt32(k + 2, values[k]);
            }
        }
        getUnknownFields().writeTo(output);
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    @Override
    public Parser<TimeResponse> getParserForType() {
        return PARSER;
    }

    @Override
    public TimeResponse getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public TimeResponseBuilder newBuilderForType() {
        return newBuilder();
    }

    @Override
    public TimeResponseBuilder toBuilder() {
        TimeResponseBuilder builder = newBuilder();
        // Copies the fields and bits into a fresh builder.
        builder.mergeFrom(this);
        return builder;
    }

    @Override
    protected TimeResponseBuilder newBuilderForType(BuilderParent parent) {
        // Only the parentless builder exists; a request for a parented one gets this exception.
        throw new UnsupportedOperationException("TimeResponse has no field builders");
    }

}
