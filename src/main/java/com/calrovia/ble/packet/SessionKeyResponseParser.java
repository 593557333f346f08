package com.calrovia.ble.packet;

import com.a.a.eb;
import com.a.a.fb;
import com.a.a.fy;
import com.a.a.m;

/** Parser of SessionKeyResponse. */
final class SessionKeyResponseParser implements fy {
    @Override
    public SessionKeyResponse a(m input, eb registry) throws fb {
        return new SessionKeyResponse(input, registry);
    }
}
