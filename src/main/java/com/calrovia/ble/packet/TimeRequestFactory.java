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
import com.a.a.m;
import com.a.a.o;

import java.io.IOException;

/**
 * The init reply (20003): field 1 the base response (required), then the varint fields type (2),
 * mode (3), time zone in hours (4) and UTC seconds (5), numbered in the order the builder sets
 * them.
 */
public final class TimeRequestFactory extends ef {
    public static final fy PARSER = new fy() {
        @Override
        public TimeRequestFactory a(m input, eb registry) throws fb {
            return new TimeRequestFactory(input, registry);
        }
    };
    private static final TimeRequestFactory DEFAULT_INSTANCE = new TimeRequestFactory();
    private final hf unknownFields;
    int bitField;
    PacketMessage baseResponse = PacketMessage.getDefaultInstance();
    /** type, mode, timeZone, timestamp: fields 2 to 5, present when bit (1 << field - 1) is set. */
    final int[] values = new int[4];
    private int memoizedSerializedSize = -1;

    TimeRequestFactory(eh builder) {
        super(builder);
        this.unknownFields = builder.h();
    }

    private TimeRequestFactory() {
        this.unknownFields = hf.e();
    }

    private TimeRequestFactory(m input, eb registry) throws fb {
        hh unknownFieldsBuilder = hf.c();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.a();
                if (tag == 0) {
                    done = true;
                } else if (tag == 10) {
                    this.baseResponse = (PacketMessage) input.a(PacketMessage.PARSER, registry);
                    this.bitField |= 1;
                } else if ((tag & 7) == 0 && tag >> 3 >= 2 && tag >> 3 <= 5) {
                    this.values[(tag >> 3) - 2] = input.n();
                    this.bitField |= 1 << ((tag >> 3) - 1);
                } else if (!a(input, unknownFieldsBuilder, registry, tag)) {
                    done = true;
                }
            }
        } catch (fb e) {
            throw e.a(this);
        } catch (IOException e) {
            throw new fb(e.getMessage()).a(this);
        } finally {
            this.unknownFields = unknownFieldsBuilder.b();
        }
    }

    public static TimeRequestBuilder newBuilder() {
        return new TimeRequestBuilder();
    }

    public int getType() {
        return values[0];
    }

    public int getMode() {
        return values[1];
    }

    public int getTimeZone() {
        return values[2];
    }

    public int getTimestamp() {
        return values[3];
    }

    @Override
    public final boolean a() {
        return (bitField & 1) == 1 && baseResponse.a();
    }

    @Override
    public int b() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((bitField & 1) == 1) {
            size += o.e(1, baseResponse);
        }
        for (int k = 0; k < values.length; k++) {
            if ((bitField & (2 << k)) != 0) {
                size += o.g(k + 2, values[k]);
            }
        }
        size += h().b();
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void a(o output) throws IOException {
        b();
        if ((bitField & 1) == 1) {
            output.b(1, baseResponse);
        }
        for (int k = 0; k < values.length; k++) {
            if ((bitField & (2 << k)) != 0) {
                output.c(k + 2, values[k]);
            }
        }
        h().a(output);
    }

    @Override
    public final hf h() {
        return this.unknownFields;
    }

    @Override
    public fy j() {
        return PARSER;
    }

    @Override
    public fm A() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public fn y() {
        return newBuilder();
    }

    @Override
    public fp z() {
        TimeRequestBuilder builder = newBuilder();
        builder.mergeFrom(this);
        return builder;
    }

    @Override
    protected fn b(ej parent) {
        return new TimeRequestBuilder(parent);
    }

    @Override
    protected ep a_() {
        return PacketProto.timeRequestAccessorTable.a(TimeRequestFactory.class, TimeRequestBuilder.class);
    }
}
