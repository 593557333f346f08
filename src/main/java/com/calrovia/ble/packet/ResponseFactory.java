package com.calrovia.ble.packet;

import com.a.a.eb;
import com.a.a.ef;
import com.a.a.eh;
import com.a.a.ej;
import com.a.a.ep;
import com.a.a.fb;
import com.a.a.fm;
import com.a.a.fn;
import com.a.a.fp;
import com.a.a.fy;
import com.a.a.hf;
import com.a.a.hh;
import com.a.a.i;
import com.a.a.m;
import com.a.a.o;

public final class ResponseFactory extends
		ef implements
		PushMessageOrBuilder {
	// Use ResponseFactory.newBuilder() to construct.
	ResponseFactory(eh builder) {
		super(builder);
		this.unknownFields = builder.h();
	}

	private ResponseFactory(boolean noInit) {
		this.unknownFields = hf.e();
	}

	private static final ResponseFactory defaultInstance;

	public static ResponseFactory getDefaultInstance() {
		return defaultInstance;
	}

	public ResponseFactory getDefaultInstanceForType() {
		return defaultInstance;
	}

	@Override
	public fm A() {
		return getDefaultInstanceForType();
	}

	private final hf unknownFields;

	@Override
	public final hf h() {
		return this.unknownFields;
	}

	ResponseFactory(m input,
			eb extensionRegistry)
			throws fb {
		// Fields are reset to their defaults first, so any field missing from the input keeps its
		// default while its has-bit stays clear.
		initFields();
		hh unknownFields = hf.c();
		try {
			boolean done = false;
			while (!done) {
				// Each tag packs the field number and a wire type: 10 = 1<<3 | 2, 18 = 2<<3 | 2,
				// 24 = 3<<3 | 0.
				int tag = input.a();
				switch (tag) {
				// Tag 0 marks the end of the input.
				case 0:
					done = true;
					break;
				default: {
					// Unrecognised tags are kept in unknownFields; a false return stops parsing.
					if (!a(input, unknownFields,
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
					basePush = (EmptyMessage) input.a(
							EmptyMessage.PARSER,
							extensionRegistry);
					if (subBuilder != null) {
						subBuilder.mergeFrom(basePush);
						basePush = subBuilder.buildPartial();
					}
					bitField0 |= 0x00000001;
					break;
				}
				case 18: {
					bitField0 |= 0x00000002;
					data = input.m();
					break;
				}
				case 24: {
					bitField0 |= 0x00000004;
					type = input.n();
					break;
				}
				}
			}
		} catch (fb e) {
			throw e.a(this);
		} catch (java.io.IOException e) {
			throw new fb(
					e.getMessage()).a(this);
		} finally {
			// This runs even when parsing throws, so the partial message attached to the exception
			// still carries the unknown fields read so far.
			this.unknownFields = unknownFields.b();
			O();
		}
	}

	@Override
	protected ep a_() {
		return PushMessageProtos.responseFactoryFieldAccessorTable.a(
				ResponseFactory.class,
				ResponseBuilder.class);
	}

	public static fy PARSER = new PushMessageParser();

	@Override
	public fy j() {
		return PARSER;
	}

	/**
	 * Bit 0x1 marks basePush, 0x2 marks data and 0x4 marks type as present.
	 */
	int bitField0;

	public static final int BASEPUSH_FIELD_NUMBER = 1;

	EmptyMessage basePush;

	public boolean hasBasePush() {
		return ((bitField0 & 0x00000001) == 0x00000001);
	}

	public EmptyMessage getBasePush() {
		return basePush;
	}

	public static final int DATA_FIELD_NUMBER = 2;

	i data;

	public boolean hasData() {
		return ((bitField0 & 0x00000002) == 0x00000002);
	}

	public i getData() {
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
		data = i.EMPTY;
		type = 0;
	}

	/**
	 * -1 means not yet checked, 0 means incomplete and 1 means complete.
	 */
	private byte memoizedIsInitialized = -1;

	@Override
	public final boolean a() {
		byte isInitialized = memoizedIsInitialized;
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
	public void a(o output)
			throws java.io.IOException {
		// The size is computed and cached before any bytes are written.
		b();
		if (((bitField0 & 0x00000001) == 0x00000001)) {
			output.b(1, basePush);
		}
		if (((bitField0 & 0x00000002) == 0x00000002)) {
			output.a(2, data);
		}
		if (((bitField0 & 0x00000004) == 0x00000004)) {
			output.c(3, type);
		}
		h().a(output);
	}

	/**
	 * -1 means not yet computed. After the first call the value is never recomputed in this class.
	 */
	private int memoizedSerializedSize = -1;

	@Override
	public int b() {
		int size = memoizedSerializedSize;
		if (size != -1)
			return size;

		size = 0;
		if (((bitField0 & 0x00000001) == 0x00000001)) {
			size += o.e(1, basePush);
		}
		if (((bitField0 & 0x00000002) == 0x00000002)) {
			size += o.c(2, data);
		}
		if (((bitField0 & 0x00000004) == 0x00000004)) {
			size += o.g(3, type);
		}
		size += h().b();
		memoizedSerializedSize = size;
		return size;
	}

	public static ResponseBuilder newBuilder() {
		return ResponseBuilder.create();
	}

	public ResponseBuilder newBuilderForType() {
		return newBuilder();
	}

	public static ResponseBuilder newBuilder(
			ResponseFactory prototype) {
		return newBuilder().mergeFrom(prototype);
	}

	public ResponseBuilder toBuilder() {
		return newBuilder(this);
	}

	protected ResponseBuilder newBuilderForParent(ej parent) {
		return new ResponseBuilder(parent);
	}

	@Override
	protected fn b(ej parent) {
		return newBuilderForParent(parent);
	}

	@Override
	public fn y() {
		return newBuilderForType();
	}

	@Override
	public fp z() {
		return toBuilder();
	}

	static {
		// This uses the constructor that reads no input, so the default instance has no has-bits
		// set.
		defaultInstance = new ResponseFactory(
				true);
		defaultInstance.initFields();
	}

}
