/*
 * Int bit-mask helpers; hasFlags needs every target bit, so hasFlags(6, 2) is true and hasFlags(6,
 * 3) is false.
 */
package com.zalratia.disney.infrastructure.util;

public class BitFlags {

    public static int combine(int flagA, int flagB) {
        return flagA | flagB;
    }

    public static boolean hasFlags(int flags, int targetFlags) {
        return (flags & targetFlags) == targetFlags;
    }
}
