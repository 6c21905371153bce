/*
 * Gson mapping of one attraction entry in the server's list response. The annotations tie each
 * field to its JSON key, and the nested Tags is what AttractionInfo.parseTags reads.
 */
package com.zalratia.disney.infrastructure.model.gson.server;

import com.google.gson.annotations.SerializedName;

public class AttractionBasics {
    @SerializedName("str_id") public String id;
    @SerializedName("name") public String name;
    @SerializedName("url_pc") public String url;
    @SerializedName("thum_url_pc") public String thumbUrl;
    @SerializedName("tag_ids") public Tags tags;
    @SerializedName("park_kind") public String parkId;
    @SerializedName("m_areas_id") public String areaId;
    @SerializedName("area_name") public String areaName;

    /**
     * The tag object is keyed by numeric strings. The fields are Integer, so a missing key stays
     * null, and parseTags looks only at whether a field is null, not at the number.
     */
    public static class Tags {
        @SerializedName("25") public Integer babies;
        @SerializedName("26") public Integer childrenUnder3;
        @SerializedName("27") public Integer notForExpectantMother;
        @SerializedName("28") public Integer parentChildGrandParents;
        @SerializedName("51") public Integer singleRiders;
        @SerializedName("58") public Integer okOnRainyDays;
        @SerializedName("64") public Integer heightOver90Cm;
        @SerializedName("65") public Integer heightOver102Cm;
        @SerializedName("66") public Integer heightOver117Cm;
    }
}
