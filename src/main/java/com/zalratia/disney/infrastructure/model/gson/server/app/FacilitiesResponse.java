package com.zalratia.disney.infrastructure.model.gson.server.app;

import java.util.List;

/**
 * Facilities of both parks. Each item names its park in parkType ("TDL" or "TDS").
 */
@SuppressWarnings("unused") // Loaded automatically by GSON.
public class FacilitiesResponse {
    public List<Attraction> attractions;
    public List<Entertainment> entertainments;

    public static class Attraction {
        public String facilityCode;
        public String parkType;
        public String name;
        public String thumbnail;
        /**
         * Null when the key is absent.
         */
        public Area area;
        public boolean fastpass;
    }

    public static class Entertainment {
        public String facilityCode;
        public String parkType;
        public String name;
        public String thumbnail;
        /**
         * Null when the key is absent.
         */
        public Area area;
        public boolean lottery;
        /**
         * Shows are listed by weight, highest first.
         */
        public int weight;
    }

    public static class Area {
        public int id;
        public String name;
    }
}
