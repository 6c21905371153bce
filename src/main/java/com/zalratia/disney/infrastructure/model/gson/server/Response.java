/*
 * Result code shared by the response classes.
 */
package com.zalratia.disney.infrastructure.model.gson.server;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused") // Loaded automatically by GSON.
public class Response {
    public static final String RESULT_SUCCESS = "0";

    @SerializedName("result_code") public String result;

    /**
     * Only the exact string "0" counts as success; a missing result_code leaves result null, which
     * gives false.
     */
    public boolean isSuccess() {
        return RESULT_SUCCESS.equals(this.result);
    }
}
