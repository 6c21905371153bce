/*
 * Notification about an attraction's wait time, always of type TYPE_ATTRACTION_WAIT_TIME. It
 * carries the previous wait in minutes and a target wait, and both count in equality and hashing
 * on top of type, park and id.
 */
package com.zalratia.disney.infrastructure.model.gson.notify;

public class AttractionWaitTimeNotify extends AttractionNotifiable {
    public final int targetWaitTime;
    public final int prevWaitTimeMins; // Previous wait time in minutes.

    /**
     * Arguments come as previous then target, the reverse of the field order, so swapping them
     * still compiles.
     */
    public AttractionWaitTimeNotify(int park, String id, int prevWaitTimeMins, int targetWaitTime) {
        super(TYPE_ATTRACTION_WAIT_TIME, park, id);
        this.prevWaitTimeMins = prevWaitTimeMins;
        this.targetWaitTime = targetWaitTime;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        if (getClass() != o.getClass()) return false;

        AttractionWaitTimeNotify that = (AttractionWaitTimeNotify) o;

        if (targetWaitTime != that.targetWaitTime) return false;
        return prevWaitTimeMins == that.prevWaitTimeMins;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + targetWaitTime;
        result = 31 * result + prevWaitTimeMins;
        return result;
    }
}
