package com.calrovia.ble.packet;

import com.a.a.eb;
import com.a.a.fb;
import com.a.a.fy;
import com.a.a.m;

/** Parser of BaseRequest. */
final class BaseRequestParser implements fy {
    @Override
    public BaseRequest a(m input, eb registry) throws fb {
        return new BaseRequest(input, registry);
    }
}
