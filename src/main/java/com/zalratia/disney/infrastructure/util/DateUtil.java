package com.zalratia.disney.infrastructure.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server times are ISO-8601 date-times such as "2026-12-16T10:30:00+09:00". Both ways use the
 * parks' time zone, so a server time of 10:30 is shown as "10:30" wherever the device is.
 */
public class DateUtil {
    private static final TimeZone PARK_TIME_ZONE = TimeZone.getTimeZone("Asia/Tokyo");

    /**
     * Accepts an offset written as "+09:00", "+0900" or "Z". Without an offset the time is taken
     * as park time. Null or text not in this form throws ParseException.
     */
    public static Date parse(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        // Fractional seconds are dropped: "10:30:00.500" reads as "10:30:00".
        String value = text.trim().replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1");
        String pattern = "yyyy-MM-dd'T'HH:mm:ss";
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1) + "+0000";
            pattern += "Z";
        } else if (value.matches(".*T.*[+-]\\d\\d:?\\d\\d$")) {
            // SimpleDateFormat's "Z" wants the offset without a colon.
            int colon = value.length() - 3;
            if (value.charAt(colon) == ':') {
                value = value.substring(0, colon) + value.substring(colon + 1);
            }
            pattern += "Z";
        }
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(PARK_TIME_ZONE);
        format.setLenient(false);
        return format.parse(value);
    }

    /**
     * "HH:mm" in park time, e.g. "09:05".
     */
    public static String toTimeString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(PARK_TIME_ZONE);
        return format.format(date);
    }
}
