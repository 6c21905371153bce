/*
 * Detail response: the result code from Response plus one attraction detail object under entries.
 */
package com.zalratia.disney.infrastructure.model.gson.server;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused") // Loaded automatically by GSON.
public class AttractionDetailsResponse extends Response {
    @SerializedName("entries") public AttractionDetails details;
}
