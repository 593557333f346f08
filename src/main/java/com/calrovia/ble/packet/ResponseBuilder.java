package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;
import com.google.protobuf.UninitializedMessageException;

/** Builder of ResponseFactory: field 1 the base push (EmptyMessage), field 2 the bytes, field 3 the type. */
public final class ResponseBuilder extends GeneratedMessage.Builder<ResponseBuilder> {
    private int bitField;
    private EmptyMessage basePush = EmptyMessage.getDefaultInstance();
    private ByteString data = ByteString.EMPTY;
    private int type;

    private ResponseBuilder() {
    }

    static ResponseBuilder create() {
        return new ResponseBuilder();
    }

    public ResponseBuilder setEmptyMessage(EmptyMessageBuilder value) {
        basePush = value.build();
        bitField |= 1;
        return this;
    }

    public ResponseBuilder setData(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        data = value;
        bitField |= 2;
        return this;
    }

    public ResponseBuilder mergeFrom(ResponseFactory other) {
        if (other == ResponseFactory.getDefaultInstance()) {
            return this;
        }
        if (other.hasBasePush()) {
            basePush = (bitField & 1) == 1 ? EmptyMessage.newBuilder(basePush).mergeFrom(other.getBasePush()).buildPartial() : other.getBasePush();
            bitField |= 1;
        }
        if (other.hasData()) {
            data = other.getData();
            bitField |= 2;
        }
        if (other.hasType()) {
            type = other.getType();
            bitField |= 4;
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    public ResponseFactory buildPartial() {
        ResponseFactory result = new ResponseFactory(this);
        result.bitField0 = bitField;
        result.basePush = basePush;
        result.data = data;
        result.type = type;
        return result;
    }

    @Override
    public ResponseFactory build() {
        ResponseFactory result = buildPartial();
        if (!result.isInitialized()) {
            throw new UninitializedMessageException(result);
        }
        return result;
    }

    @Override
    public ResponseFactory getDefaultInstanceForType() {
        return ResponseFactory.getDefaultInstance();
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        throw new UnsupportedOperationException("ResponseFactory has no descriptor");
    }
}
