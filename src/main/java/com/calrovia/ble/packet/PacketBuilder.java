/*
 * Holds one id and its presence bit while a PacketMessage is assembled. buildPartial copies both
 * into the message's package-private fields, and build rejects a builder whose id was never set.
 */
package com.calrovia.ble.packet;

/** Builder of PacketMessage. */
public final class PacketBuilder extends DescriptorlessBuilder<PacketBuilder, PacketMessage> {
    private int bitField;
    private int id;

    private PacketBuilder() {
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
            // Merging goes through setId, so an incoming id overwrites the current one.
            setId(other.getId());
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    public PacketMessage buildPartial() {
        PacketMessage result = new PacketMessage(this);
        result.bitField = bitField;
        result.id = id;
        return result;
    }

    @Override
    public PacketMessage getDefaultInstanceForType() {
        return PacketMessage.getDefaultInstance();
    }
}
