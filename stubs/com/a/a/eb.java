/*
 * Stand-in: the protobuf-java runtime under the obfuscated names that com.calrovia.ble.packet calls
 * (com.a.a.*). Only a name bridge: the wire work is done by protobuf-java (on the class path).
 */
package com.a.a;

/** ExtensionRegistryLite: handed through the parsers; the messages here have no extensions. */
public final class eb {
    eb() {
    }
}
