package com.zalratia.disney.infrastructure.model.gson.server.app;

import java.util.List;

@SuppressWarnings("unused") // Loaded automatically by GSON.
public class ParksConditionsResponse {
    public List<Schedule> schedules;

    public static class Schedule {
        /**
         * "TDL" or "TDS".
         */
        public String parkType;
        public boolean open;
    }
}
