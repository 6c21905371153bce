/*
 * Gson mapping of a show's detail entry: reservation link, must-book and lottery booleans (false
 * when absent), images and a map image.
 */
package com.zalratia.disney.infrastructure.model.gson.server;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused") // Loaded automatically by GSON.
public class ShowDetails {
    public String name;
    @SerializedName("reservation_url") public String reservationUrl;
    @SerializedName("is_must_book") public boolean isMustBook;
    @SerializedName("is_lottery") public boolean isLottery;
    @SerializedName("main_visual_urls") public List<String> images;
    /**
     * Same two-level shape as the attraction details: maps, then key 1, then image_url.
     */
    @SerializedName("maps") public MapWrapper map;

    public static class MapWrapper {
        @SerializedName("1") public MapInfo info;
    }

    public static class MapInfo {
        @SerializedName("image_url") public String url;
    }
}
