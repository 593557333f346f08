/*
 * Collects the init reply's fields and presence bits, then copies them into a new TimeResponse in
 * buildPartial. The four int setters share set(), which maps a field number to its array slot and
 * bit the same way TimeResponse does, so the two classes must keep that mapping in step.
 */
package com.calrovia.ble.packet;

/** Builder of TimeResponse, the init reply. */
public final class TimeResponseBuilder extends DescriptorlessBuilder<TimeResponseBuilder, TimeResponse> {
    private int bitField;
    private PacketMessage baseResponse = PacketMessage.getDefaultInstance();
    private final int[] values = new int[4];

    TimeResponseBuilder() {
    }

    public TimeResponseBuilder setPacketMessage(PacketMessage value) {
        if (value == null) {
            throw new NullPointerException();
        }
        baseResponse = value;
        bitField |= 1;
        return this;
    }

    public TimeResponseBuilder setType(int value) {
        return set(2, value);
    }

    public TimeResponseBuilder setMode(int value) {
        return set(3, value);
    }

    public TimeResponseBuilder setTimeZone(int value) {
        return set(4, value);
    }

    public TimeResponseBuilder setTimestamp(int value) {
        return set(5, value);
    }

    /**
     * Example: field 4 goes to values[2] with bit 1 << 3 = 8. Only the four setters call this,
     * always with 2 to 5.
     */
    private TimeResponseBuilder set(int fieldNumber, int value) {
        values[fieldNumber - 2] = value;
        bitField |= 1 << (fieldNumber - 1);
        return this;
    }

    /**
     * Used by TimeResponse.toBuilder on a fresh builder.
     */
    TimeResponseBuilder mergeFrom(TimeResponse other) {
        bitField |= other.bitField;
        baseResponse = other.baseResponse;
        System.arraycopy(other.values, 0, values, 0, values.length);
        mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    public TimeResponse buildPartial() {
        // There is no isInitialized check, so a reply without a base response is still built.
        TimeResponse result = new TimeResponse(this);
        result.bitField = bitField;
        result.baseResponse = baseResponse;
        // The array is copied, so later setter calls on this builder do not change a message that
        // is already built.
        System.arraycopy(values, 0, result.values, 0, values.length);
        return result;
    }

    @Override
    public TimeResponse getDefaultInstanceForType() {
        return TimeResponse.getDefaultInstance();
    }
}
