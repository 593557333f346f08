package com.lormetro.vuioht;

/**
 * Vuiht Manager version info
 */
public class VUManagerInfo {

    /**
     * Not final, so this is not a compile-time constant and any runtime assignment is seen by
     * every reader.
     */
    public static String version = "1.2.0.48";

}
