/*
 * Collects basePush, data and type for a PushMessage with presence bits 1, 2 and 4, and
 * buildPartial copies the values and bits into the message's package-private fields. build then
 * requires basePush and data.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;

/** Builder of PushMessage: field 1 the base push (EmptyMessage), field 2 the bytes, field 3 the type. */
public final class PushMessageBuilder extends DescriptorlessBuilder<PushMessageBuilder, PushMessage> {
    private int bitField;
    private EmptyMessage basePush = EmptyMessage.getDefaultInstance();
    private ByteString data = ByteString.EMPTY;
    private int type;

    private PushMessageBuilder() {
    }

    static PushMessageBuilder create() {
        return new PushMessageBuilder();
    }

    public PushMessageBuilder setEmptyMessage(EmptyMessageBuilder value) {
        // The given builder is built here, so its own build check applies now; a null argument
        // throws NullPointerException on this call.
        basePush = value.build();
        bitField |= 1;
        return this;
    }

    public PushMessageBuilder setData(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        data = value;
        bitField |= 2;
        return this;
    }

    public PushMessageBuilder mergeFrom(PushMessage other) {
        if (other == PushMessage.getDefaultInstance()) {
            return this;
        }
        if (other.hasBasePush()) {
            // A base push already present absorbs the incoming one's unknown fields through
            // EmptyMessage's builder; otherwise the incoming one is taken as it is.
            basePush = (bitField & 1) == 1 ? EmptyMessage.newBuilder(basePush).mergeFrom(other.getBasePush()).buildPartial() : other.getBasePush();
            bitField |= 1;
        }
        if (other.hasData()) {
            data = other.getData();
            bitField |= 2;
        }
        if (other.hasType()) {
            // In this builder only a merge sets type; like data, it overwrites the earlier value.
            type = other.getType();
            bitField |= 4;
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    public PushMessage buildPartial() {
        PushMessage result = new PushMessage(this);
        result.bitField0 = bitField;
        result.basePush = basePush;
        result.data = data;
        result.type = type;
        return result;
    }

    @Override
    public PushMessage getDefaultInstanceForType() {
        return PushMessage.getDefaultInstance();
    }
}
