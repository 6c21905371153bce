package com.zalratia.disney.infrastructure.model.gson.server.app;

@SuppressWarnings("unused") // Loaded automatically by GSON.
public class GuestRegisterResponse {
    /**
     * The guest id, which the data calls take as their cid.
     */
    public String cid;
}
