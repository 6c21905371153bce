/*
 * Detail response: the result code plus one show detail object under entries.
 */
package com.zalratia.disney.infrastructure.model.gson.server;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused") // Loaded automatically by GSON.
public class ShowDetailsResponse extends Response {
    @SerializedName("entries") public ShowDetails details;
}
