/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

import com.google.protobuf.ExtensionRegistryLite;

/** ExtensionRegistryLite. */
public final class eb {
    final ExtensionRegistryLite registry;

    eb(ExtensionRegistryLite registry) {
        this.registry = registry;
    }

    static eb empty() {
        return new eb(ExtensionRegistryLite.getEmptyRegistry());
    }
}
