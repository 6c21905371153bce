package com.zalratia.disney.infrastructure.model.gson.server.app;

import java.util.List;

/**
 * Current conditions of the facilities of both parks, joined to FacilitiesResponse by
 * facilityCode.
 */
@SuppressWarnings("unused") // Loaded automatically by GSON.
public class FacilitiesConditionsResponse {
    public List<AttractionCondition> attractions;
    public List<EntertainmentCondition> entertainments;

    public static class AttractionCondition {
        public String facilityCode;
        /**
         * Standby wait in minutes.
         */
        public int standbyTime;
        /**
         * "FIXED", "HIDE" or anything else for normal.
         */
        public String standbyTimeDisplayType;
        /**
         * "OPEN", "STANDBY", "CLOSE", "CANCEL", "CLOSE_NOTICE" or "OPEN_NOTICE".
         */
        public String operatingStatus;
        /**
         * "TICKETING_END" and "NOT_TICKETING_TODAY" mark FastPass as finished for the day.
         */
        public String fastPassStatus;
        /**
         * "HH:mm" or "HH:mm:ss".
         */
        public String fastPassStartAt;
        public String fastPassEndAt;
    }

    public static class EntertainmentCondition {
        public int id;
        public String facilityCode;
        public List<EntertainmentOperating> operatings;
    }

    public static class EntertainmentOperating {
        /**
         * ISO-8601 date-time, as read by DateUtil.parse.
         */
        public String startAt;
    }
}
