package com.calrovia.ble.packet;

import com.a.a.eb;
import com.a.a.fb;
import com.a.a.fy;
import com.a.a.m;

/** Parser of EmptyMessage. */
final class EmptyMessageParser implements fy {
    @Override
    public EmptyMessage a(m input, eb registry) throws fb {
        return new EmptyMessage(input, registry);
    }
}
