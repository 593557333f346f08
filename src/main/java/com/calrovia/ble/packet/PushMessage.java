/*
 * Reads, checks and writes the three fields of a device push by hand with the protobuf stream
 * classes. PARSER feeds the stream constructor, which starts from the defaults of initFields and
 * sets one presence bit per field read. PushMessageBuilder instead fills the package-private
 * fields directly after the builder constructor. writeTo and getSerializedSize walk the same three
 * bits, so only present fields reach the output, followed by the unknown fields.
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

public final class PushMessage extends
		DescriptorlessMessage implements
		PushMessageOrBuilder {
	// Use PushMessage.newBuilder() to construct.
	PushMessage(GeneratedMessage.Builder<?> builder) {
		super(builder);
		this.unknownFields = builder.getUnknownFields();
	}

	/**
	 * Leaves every field null; the static block then calls initFields to give the default instance
	 * its empty values.
	 */
	private PushMessage(boolean noInit) {
		this.unknownFields = UnknownFieldSet.getDefaultInstance();
	}

	private static final PushMessage defaultInstance;

	public static PushMessage getDefaultInstance() {
		return defaultInstance;
	}

	public PushMessage getDefaultInstanceForType() {
		return defaultInstance;
	}

	private final UnknownFieldSet unknownFields;

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	PushMessage(CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		// Fields are reset to their defaults first, so any field missing from the input keeps its
		// default while its has-bit stays clear.
		initFields();
		UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
		try {
			boolean done = false;
			while (!done) {
				// Each tag packs the field number and a wire type: 10 = 1<<3 | 2, 18 = 2<<3 | 2,
				// 24 = 3<<3 | 0.
				int tag = input.readTag();
				switch (tag) {
				// Tag 0 marks the end of the input.
				case 0:
					done = true;
					break;
				default: {
					// Unrecognised tags are kept in unknownFields; a false return stops parsing.
					if (!parseUnknownField(input, unknownFields,
							extensionRegistry, tag)) {
						done = true;
					}
					break;
				}
				case 10: {
					// Merge into an already present basePush instead of replacing it
					EmptyMessageBuilder subBuilder = null;
					if (((bitField0 & 0x00000001) == 0x00000001)) {
						subBuilder = basePush.toBuilder();
					}
					// readMessage parses the bytes of field 1 as a length-delimited EmptyMessage.
					basePush = input.readMessage(
							EmptyMessage.PARSER,
							extensionRegistry);
					// Example: field 1 appearing twice yields one basePush holding the unknown
					// fields of both occurrences.
					if (subBuilder != null) {
						subBuilder.mergeFrom(basePush);
						basePush = subBuilder.buildPartial();
					}
					bitField0 |= 0x00000001;
					break;
				}
				case 18: {
					// A repeated field 2 or 3 overwrites the earlier value, so the last occurrence
					// wins.
					bitField0 |= 0x00000002;
					data = input.readBytes();
					break;
				}
				case 24: {
					bitField0 |= 0x00000004;
					type = input.readUInt32();
					break;
				}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			// Either failure path attaches this partly filled message to the exception.
			throw e.setUnfinishedMessage(this);
		} catch (java.io.IOException e) {
			throw new InvalidProtocolBufferException(
					e.getMessage()).setUnfinishedMessage(this);
		} finally {
			// This runs even when parsing throws, so the partial message attached to the exception
			// still carries the unknown fields read so far.
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}


	public static Parser<PushMessage> PARSER = new PushMessageParser();

	@Override
	public Parser<PushMessage> getParserForType() {
		return PARSER;
	}

	/**
	 * Bit 0x1 marks basePush, 0x2 marks data and 0x4 marks type as present.
	 */
	int bitField0;

	public static final int BASEPUSH_FIELD_NUMBER = 1;

	/**
	 * Package-private, like data and type, so PushMessageBuilder.buildPartial can write them
	 * directly; after the builder constructor they are null until it does.
	 */
	EmptyMessage basePush;

	public boolean hasBasePush() {
		return ((bitField0 & 0x00000001) == 0x00000001);
	}

	public EmptyMessage getBasePush() {
		// Returns the default empty message when field 1 was absent from parsed input, because
		// initFields set it first.
		return basePush;
	}

	public static final int DATA_FIELD_NUMBER = 2;

	ByteString data;

	public boolean hasData() {
		return ((bitField0 & 0x00000002) == 0x00000002);
	}

	public ByteString getData() {
		return data;
	}

	public static final int TYPE_FIELD_NUMBER = 3;

	int type;

	public boolean hasType() {
		return ((bitField0 & 0x00000004) == 0x00000004);
	}

	public int getType() {
		return type;
	}

	private void initFields() {
		basePush = EmptyMessage
				.getDefaultInstance();
		data = ByteString.EMPTY;
		type = 0;
	}

	/**
	 * -1 means not yet checked, 0 means incomplete and 1 means complete.
	 */
	private byte memoizedIsInitialized = -1;

	@Override
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		// A cached answer is returned without checking the bits again.
		if (isInitialized != -1)
			return isInitialized == 1;

		// basePush and data are both required, but type is not.
		if (!hasBasePush()) {
			memoizedIsInitialized = 0;
			return false;
		}
		if (!hasData()) {
			memoizedIsInitialized = 0;
			return false;
		}
		memoizedIsInitialized = 1;
		return true;
	}

	@Override
	public void writeTo(CodedOutputStream output)
			throws java.io.IOException {
		// The size is computed and cached before any bytes are written.
		getSerializedSize();
		// Fields are always written in number order 1, 2, 3 and then the unknown fields, whatever
		// order they arrived in.
		if (((bitField0 & 0x00000001) == 0x00000001)) {
			output.writeMessage(1, basePush);
		}
		if (((bitField0 & 0x00000002) == 0x00000002)) {
			output.writeBytes(2, data);
		}
		if (((bitField0 & 0x00000004) == 0x00000004)) {
			output.writeUInt32(3, type);
		}
		getUnknownFields().writeTo(output);
	}

	/**
	 * -1 means not yet computed. After the first call the value is never recomputed in this class.
	 */
	private int memoizedSerializedSize = -1;

	@Override
	public int getSerializedSize() {
		int size = memoizedSerializedSize;
		if (size != -1)
			return size;

		size = 0;
		if (((bitField0 & 0x00000001) == 0x00000001)) {
			// Example: an empty basePush with no unknown fields costs 2 bytes (tag and zero
			// length), 3 data bytes cost 5 (tag, length and content), and type 5 costs 2, giving 9
			// in all.
			size += CodedOutputStream.computeMessageSize(1, basePush);
		}
		if (((bitField0 & 0x00000002) == 0x00000002)) {
			size += CodedOutputStream.computeBytesSize(2, data);
		}
		if (((bitField0 & 0x00000004) == 0x00000004)) {
			size += CodedOutputStream.computeUInt32Size(3, type);
		}
		size += getUnknownFields().getSerializedSize();
		memoizedSerializedSize = size;
		return size;
	}

	public static PushMessageBuilder newBuilder() {
		return PushMessageBuilder.create();
	}

	public PushMessageBuilder newBuilderForType() {
		return newBuilder();
	}

	public static PushMessageBuilder newBuilder(
			PushMessage prototype) {
		// Starts from an empty builder; mergeFrom leaves it empty when given the default instance.
		return newBuilder().mergeFrom(prototype);
	}

	public PushMessageBuilder toBuilder() {
		return newBuilder(this);
	}

	/**
	 * There are no nested field builders, so parent-linked builders are refused.
	 */
	protected PushMessageBuilder newBuilderForType(BuilderParent parent) {
		throw new UnsupportedOperationException("PushMessage has no field builders");
	}

	static {
		// This uses the constructor that reads no input, so the default instance has no has-bits
		// set.
		defaultInstance = new PushMessage(
				true);
		defaultInstance.initFields();
	}

}
