package com.calrovia.ble.packet;

import com.a.a.eb;
import com.a.a.fb;
import com.a.a.fy;
import com.a.a.m;

/** Parser of BleResponse. */
final class BleResponseParser implements fy {
    @Override
    public BleResponse a(m input, eb registry) throws fb {
        return new BleResponse(input, registry);
    }
}
