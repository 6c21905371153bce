/*
 * Holds one show in app form: identity, localized names, links including a reservation link, park
 * and area, and a bit set of two tags. parseTags sets bits from the server's tag object, and
 * mustReserve and isLottery read them back.
 */
package com.zalratia.disney.infrastructure.model.gson.gen;

import com.zalratia.disney.infrastructure.model.gson.server.ShowBasics;
import com.zalratia.disney.infrastructure.util.BitFlags;

import java.util.List;

public class ShowInfo {
    public static final int FLAG_MUST_RESERVE = 1;
    public static final int FLAG_IS_LOTTERY = 2;

    public String id;
    public String name;
    public List<Translation> names;
    public String url;
    public String thumbUrl;
    public String mapUrl;
    public String reserveUrl;
    public int park;
    public int area;
    public String areaName;
    public int flags;

    public boolean mustReserve() {
        return BitFlags.hasFlags(flags, FLAG_MUST_RESERVE);
    }

    public boolean isLottery() {
        return BitFlags.hasFlags(flags, FLAG_IS_LOTTERY);
    }

    /**
     * Tags must be non-null. A tag counts when its field is non-null, whatever its value, and the
     * existing flags value is the starting point.
     */
    public void parseTags(ShowBasics.Tags tags) {
        if (tags.mustReserve != null) {
            this.flags = BitFlags.combine(this.flags, FLAG_MUST_RESERVE);
        }
        if (tags.isLottery != null) {
            this.flags = BitFlags.combine(this.flags, FLAG_IS_LOTTERY);
        }
    }
}
