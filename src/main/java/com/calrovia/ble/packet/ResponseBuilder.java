package com.calrovia.ble.packet;

import com.a.a.eh;
import com.a.a.ej;
import com.a.a.i;

/** Builder of ResponseFactory: field 1 the base push (EmptyMessage), field 2 the bytes, field 3 the type. */
public final class ResponseBuilder extends eh {
    private int bitField;
    private EmptyMessage basePush = EmptyMessage.getDefaultInstance();
    private i data = i.EMPTY;
    private int type;

    private ResponseBuilder() {
    }

    ResponseBuilder(ej parent) {
        super(parent);
    }

    static ResponseBuilder create() {
        return new ResponseBuilder();
    }

    public ResponseBuilder setEmptyMessage(EmptyMessageBuilder value) {
        basePush = value.j();
        bitField |= 1;
        return this;
    }

    public ResponseBuilder setData(i value) {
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
        a(other.h());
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
    public ResponseFactory j() {
        return a(buildPartial());
    }
}
