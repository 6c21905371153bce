/*
 * Mutable model of one attraction in a park area, filled in field by field from raw data. Three
 * setters turn text codes into small numbers: setStatus maps a status word to 1 to 5,
 * updateFastPassFinished turns a fast-pass status into a finished flag, and setWaitTimeType maps a
 * wait-time word to 0 to 2. equals and hashCode take in the ids, names, urls, fast-pass times,
 * wait and status codes, the favourite and footprinted flags, info and notify. So an attraction
 * stops being equal to an earlier copy once any of those changes.
 */
package com.zalratia.disney.infrastructure.model;

import com.zalratia.disney.infrastructure.model.gson.gen.AttractionInfo;
import com.zalratia.disney.infrastructure.model.gson.notify.Notifiable;
import com.zalratia.disney.infrastructure.util.Logger;

public class Attraction {

    public int parkId;
    public int areaId;
    public String areaName;
    public String id;
    public String name;
    public String displayName;
    public String subDisplayName;
    public String thumbUrl;
    public String url;
    /**
     * Fast-pass window bounds; each may be null, and toString prints them under the fpEntrance
     * labels.
     */
    public HourMinute fastPassStartTime;
    public HourMinute fastPassEndTime;
    public int waitTimeMins;
    /**
     * 0 unknown, 1 fixed, 2 hidden, as written by setWaitTimeType.
     */
    public int waitTimeType;
    /**
     * 1 standby, 2 open, 3 closed or cancelled, 4 close notice, 5 open notice, as written by
     * setStatus.
     */
    public int status;
    public boolean flagged;
    public boolean fastPassFinished;
    public boolean favourite;
    public boolean footprinted;
    public AttractionInfo info;
    public Notifiable notify;

    public boolean isFastPassFinished() {
        return fastPassFinished;
    }

    /**
     * Starts from 3, so null and any unmatched word both end as closed. For example "OPEN_NOTICE"
     * gives 5, while "PAUSED" is logged and stays 3.
     */
    public void setStatus(String status) {
        this.status = 3;
        if (status != null) {
            switch (status) {
                case "STANDBY":
                    this.status = 1;
                    break;
                case "OPEN":
                    this.status = 2;
                    break;
                case "CLOSE":
                case "CANCEL":
                    this.status = 3;
                    break;
                case "CLOSE_NOTICE":
                    this.status = 4;
                    break;
                case "OPEN_NOTICE":
                    this.status = 5;
                    break;
                default:
                    Logger.debug("Attraction", "unknown status: %s", status);
                    break;
            }
        }
    }

    /**
     * Resets to false first, so null or any status other than the two end-of-ticketing words
     * clears an earlier true value.
     */
    public void updateFastPassFinished(String fastPassStatus) {
        this.fastPassFinished = false;
        if (fastPassStatus != null) {
            switch (fastPassStatus) {
                case "TICKETING_END":
                case "NOT_TICKETING_TODAY":
                    this.fastPassFinished = true;
                    break;
            }
        }
    }

    /**
     * Unlike setStatus, unmatched words are not logged; null and any other word leave 0.
     */
    public void setWaitTimeType(String waitTimeType) {
        this.waitTimeType = 0; // unknown
        if (waitTimeType != null) {
            switch (waitTimeType) {
                case "FIXED":
                    this.waitTimeType = 1; // fixed
                    break;
                case "HIDE":
                    this.waitTimeType = 2; // hidden
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return "Attraction{" +
                "park=" + parkId +
                ", area=" + areaId +
                ", areaName='" + areaName + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", subDisplayName='" + subDisplayName + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", url='" + url + '\'' +
                ", fpEntranceStartTime=" + fastPassStartTime +
                ", fpEntranceEndTime=" + fastPassEndTime +
                ", waitTimeMins=" + waitTimeMins +
                ", waitTimeType=" + waitTimeType +
                ", status=" + status +
                ", isFastPassFinished=" + fastPassFinished +
                ", isFavourite=" + favourite +
                ", isFootprinted=" + footprinted +
                ", info=" + info +
                ", notify=" + notify +
                '}';
    }

    /**
     * Checks the primitives first, then each nullable reference with a null-safe equals that
     * treats two nulls as equal. info and notify depend on their own equals.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Attraction rhs = (Attraction) obj;
        if (parkId != rhs.parkId) {
            return false;
        }

        if (areaId != rhs.areaId) {
            return false;
        }

        if (waitTimeMins != rhs.waitTimeMins) {
            return false;
        }

        if (waitTimeType != rhs.waitTimeType) {
            return false;
        }

        if (status != rhs.status) {
            return false;
        }

        if (fastPassFinished != rhs.fastPassFinished) {
            return false;
        }

        if (favourite != rhs.favourite) {
            return false;
        }

        if (footprinted != rhs.footprinted) {
            return false;
        }

        if (areaName != null ? !areaName.equals(rhs.areaName) : rhs.areaName != null) {
            return false;
        }

        if (id != null ? !id.equals(rhs.id) : rhs.id != null) {
            return false;
        }

        if (name != null ? !name.equals(rhs.name) : rhs.name != null) {
            return false;
        }

        if (displayName != null ? !displayName.equals(rhs.displayName) : rhs.displayName != null) {
            return false;
        }

        if (subDisplayName != null ? !subDisplayName.equals(rhs.subDisplayName) : rhs.subDisplayName != null) {
            return false;
        }

        if (thumbUrl != null ? !thumbUrl.equals(rhs.thumbUrl) : rhs.thumbUrl != null) {
            return false;
        }

        if (url != null ? !url.equals(rhs.url) : rhs.url != null) {
            return false;
        }

        if (fastPassStartTime != null ? !fastPassStartTime.equals(rhs.fastPassStartTime) : rhs.fastPassStartTime != null) {
            return false;
        }

        if (fastPassEndTime != null ? !fastPassEndTime.equals(rhs.fastPassEndTime) : rhs.fastPassEndTime != null) {
            return false;
        }

        if (info != null ? !info.equals(rhs.info) : rhs.info != null) {
            return false;
        }

        // Reached only when every earlier comparison matched, so notify alone decides the result
        // here.
        return notify != null ? notify.equals(rhs.notify) : rhs.notify == null;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier chain over the same fields equals compares, so equal
        // attractions hash alike; int overflow simply wraps.
        int result = 31 * parkId + areaId;
        result = 31 * result + (areaName != null ? areaName.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (subDisplayName != null ? subDisplayName.hashCode() : 0);
        result = 31 * result + (thumbUrl != null ? thumbUrl.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (fastPassStartTime != null ? fastPassStartTime.hashCode() : 0);
        result = 31 * result + (fastPassEndTime != null ? fastPassEndTime.hashCode() : 0);
        result = 31 * result + waitTimeMins;
        result = 31 * result + waitTimeType;
        result = 31 * result + status;
        result = 31 * result + (fastPassFinished ? 1 : 0);
        result = 31 * result + (favourite ? 1 : 0);
        result = 31 * result + (footprinted ? 1 : 0);
        result = 31 * result + (info != null ? info.hashCode() : 0);
        result = 31 * result + (notify != null ? notify.hashCode() : 0);
        return result;
    }
}
