package com.zalratia.disney.infrastructure.model.gson.server.app;

@SuppressWarnings("unused") // Loaded automatically by GSON.
public class DeviceRegisterResponse {
    public String deviceId;
}
