/*
 * Holds one park's combined result for the UI: areas with their attractions, an open or closed
 * state code, and whether the park status came from cache.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction;

import com.zalratia.disney.infrastructure.model.Area;

import java.util.List;

public class ParkData {
    public int parkId;
    public int state;
    public List<Area> areas;
    public boolean cached;

    /**
     * 是否开放。
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isOpen() {
        // State 1 is the only open value; ParkStream sets 2 for a closed park.
        return state == 1;
    }

    /**
     * 只打印必要信息。
     */
    @Override
    public String toString() {
        return "Park{" +
                "park=" + parkId +
                ", state=" + state +
                ", areas=" + areas +
                '}';
    }

}
