/*
 * Gson mapping of an attraction's detail entry: video and image links, fast-pass status, a list of
 * integer restrictions and a map image.
 */
package com.zalratia.disney.infrastructure.model.gson.server;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused") // Loaded automatically by GSON.
public class AttractionDetails {
    /**
     * There is no annotation, so Gson reads the JSON key name.
     */
    public String name;
    @SerializedName("youtube_url") public String youtubeUrl;
    @SerializedName("is_fastpass") public boolean isFastPass;
    @SerializedName("main_visual_urls") public List<String> images;
    @SerializedName("limited_availabilities") public List<Integer> restrictions;
    /**
     * The map image sits two levels down, under maps and then key 1; either level stays null when
     * absent.
     */
    @SerializedName("maps") public MapWrapper map;

    public static class MapWrapper {
        @SerializedName("1") public MapInfo info;
    }

    public static class MapInfo {
        @SerializedName("image_url") public String url;
    }
}
