/*
 * Gson mapping of one show entry, using the same keys as the attraction entry; its Tags feeds
 * ShowInfo.parseTags.
 */
package com.zalratia.disney.infrastructure.model.gson.server;

import com.google.gson.annotations.SerializedName;

public class ShowBasics {
    @SerializedName("str_id") public String id;
    @SerializedName("name") public String name;
    @SerializedName("url_pc") public String url;
    @SerializedName("thum_url_pc") public String thumbUrl;
    @SerializedName("tag_ids") public Tags tags;
    @SerializedName("park_kind") public String parkId;
    @SerializedName("m_areas_id") public String areaId;
    @SerializedName("area_name") public String areaName;

    /**
     * Integer fields stay null when their numeric key is absent, which is what parseTags checks.
     */
    public static class Tags {
        @SerializedName("70") public Integer mustReserve;
        @SerializedName("71") public Integer isLottery;
    }
}
