package com.calrovia.ble.packet;

import com.a.a.eh;
import com.a.a.ej;

/** Builder of TimeRequestFactory, the init reply. */
public final class TimeRequestBuilder extends eh {
    private int bitField;
    private PacketMessage baseResponse = PacketMessage.getDefaultInstance();
    private final int[] values = new int[4];

    TimeRequestBuilder() {
    }

    TimeRequestBuilder(ej parent) {
        super(parent);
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
        a(other.h());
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
    public TimeRequestFactory j() {
        return a(buildPartial());
    }
}
