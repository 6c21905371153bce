/*
 * List response: the result code, the show entries under entries, and total_count and
 * count_per_page, which stay 0 when absent.
 */
package com.zalratia.disney.infrastructure.model.gson.server;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused") // Loaded automatically by GSON.
public class ShowListResponse extends Response {
    @SerializedName("total_count") public int total;
    @SerializedName("count_per_page") public int pageSize;
    @SerializedName("entries") public List<ShowBasics> items;
}
