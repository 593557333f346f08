package com.calrovia.ble.packet;

import com.a.a.eh;
import com.a.a.ej;

/** Builder of PacketMessage. */
public final class PacketBuilder extends eh {
    private int bitField;
    private int id;

    private PacketBuilder() {
    }

    PacketBuilder(ej parent) {
        super(parent);
    }

    static PacketBuilder create() {
        return new PacketBuilder();
    }

    public PacketBuilder setId(int value) {
        id = value;
        bitField |= 1;
        return this;
    }

    public PacketBuilder mergeFrom(PacketMessage other) {
        if (other == PacketMessage.getDefaultInstance()) {
            return this;
        }
        if (other.hasId()) {
            setId(other.getId());
        }
        a(other.h());
        return this;
    }

    public PacketMessage buildPartial() {
        PacketMessage result = new PacketMessage(this);
        result.bitField = bitField;
        result.id = id;
        return result;
    }

    @Override
    public PacketMessage j() {
        return a(buildPartial());
    }
}
