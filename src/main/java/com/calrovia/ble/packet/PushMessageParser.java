package com.calrovia.ble.packet;

import com.a.a.eb;
import com.a.a.fb;
import com.a.a.fy;
import com.a.a.m;

/** Parser of ResponseFactory. */
final class PushMessageParser implements fy {
    @Override
    public ResponseFactory a(m input, eb registry) throws fb {
        return new ResponseFactory(input, registry);
    }
}
