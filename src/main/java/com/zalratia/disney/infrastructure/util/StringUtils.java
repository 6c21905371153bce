/*
 * True for null or zero-length text; a string of only spaces counts as non-empty.
 */
package com.zalratia.disney.infrastructure.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
