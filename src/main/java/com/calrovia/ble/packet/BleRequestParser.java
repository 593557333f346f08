package com.calrovia.ble.packet;

import com.a.a.eb;
import com.a.a.fb;
import com.a.a.fy;
import com.a.a.m;

/** Parser of BleRequest. */
final class BleRequestParser implements fy {
    @Override
    public BleRequest a(m input, eb registry) throws fb {
        return new BleRequest(input, registry);
    }
}
