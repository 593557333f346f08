package com.calrovia.ble.packet;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;
import com.google.protobuf.UninitializedMessageException;

/** Builder of TimeRequestFactory, the init reply. */
public final class TimeRequestBuilder extends GeneratedMessage.Builder<TimeRequestBuilder> {
    private int bitField;
    private PacketMessage baseResponse = PacketMessage.getDefaultInstance();
    private final int[] values = new int[4];

    TimeRequestBuilder() {
    }

    public TimeRequestBuilder setPacketMessage(PacketMessage value) {
        if (value == null) {
            throw new NullPointerException();
        }
        baseResponse = value;
        bitField |= 1;
        return this;
    }

    public TimeRequestBuilder setType(int value) {
        return set(2, value);
    }

    public TimeRequestBuilder setMode(int value) {
        return set(3, value);
    }

    public TimeRequestBuilder setTimeZone(int value) {
        return set(4, value);
    }

    public TimeRequestBuilder setTimestamp(int value) {
        return set(5, value);
    }

    private TimeRequestBuilder set(int fieldNumber, int value) {
        values[fieldNumber - 2] = value;
        bitField |= 1 << (fieldNumber - 1);
        return this;
    }

    TimeRequestBuilder mergeFrom(TimeRequestFactory other) {
        bitField |= other.bitField;
        baseResponse = other.baseResponse;
        System.arraycopy(other.values, 0, values, 0, values.length);
        mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    public TimeRequestFactory buildPartial() {
        TimeRequestFactory result = new TimeRequestFactory(this);
        result.bitField = bitField;
        result.baseResponse = baseResponse;
        System.arraycopy(values, 0, result.values, 0, values.length);
        return result;
    }

    @Override
    public TimeRequestFactory build() {
        TimeRequestFactory result = buildPartial();
        if (!result.isInitialized()) {
            throw new UninitializedMessageException(result);
        }
        return result;
    }

    @Override
    public TimeRequestFactory getDefaultInstanceForType() {
        return TimeRequestFactory.getDefaultInstance();
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        throw new UnsupportedOperationException("TimeRequestFactory has no descriptor");
    }
}
