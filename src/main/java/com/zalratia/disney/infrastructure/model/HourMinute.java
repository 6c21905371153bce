/*
 * Immutable hour-and-minute pair with value equality, read from and written as colon-separated
 * text. parse returns null rather than throwing for empty, colon-less or non-numeric text, and
 * toString pads both parts to two digits.
 */
package com.zalratia.disney.infrastructure.model;

import com.zalratia.disney.infrastructure.util.Logger;
import com.zalratia.disney.infrastructure.util.StringUtils;

import java.util.Locale;

public class HourMinute {
    public final int hour;
    public final int minute;

    public static HourMinute parse(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        // Only the first two pieces are read, so "10:30:15" parses as 10:30, while "10:" splits to
        // one piece and gives null.
        String[] pieces = text.split(":");
        if (pieces.length < 2) {
            return null;
        }
        try {
            // No range check is made, so "25:99" is accepted as is.
            return new HourMinute(Integer.parseInt(pieces[0]), Integer.parseInt(pieces[1]));
        } catch (NumberFormatException e) {
            Logger.error("HourMinute", e);
            return null;
        }
    }

    public HourMinute(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }


    @Override
    public String toString() {
        // An English locale keeps ASCII digits whatever the default locale; hour 9 and minute 5
        // print as 09:05.
        return String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        HourMinute rhs = (HourMinute) obj;
        if (hour != rhs.hour) {
            return false;
        }
        return minute == rhs.minute;
    }

    @Override
    public int hashCode() {
        int result = hour;
        result = 31 * result + minute;
        return result;
    }

}
