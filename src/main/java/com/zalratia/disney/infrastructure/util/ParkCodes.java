/*
 * Maps "TDL" to park 1 and any other value, null included, to park 2.
 */
package com.zalratia.disney.infrastructure.util;

public class ParkCodes {

    public static int toParkId(String parkType) {
        return ("TDL".equals(parkType)) ? 1 : 2;
    }
}
