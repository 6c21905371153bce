/*
 * Process-wide access point for a preferences store, held in one static field. That field starts
 * as a do-nothing store and can be replaced through setStore, which ignores null, so getStore
 * never returns null. The store interface covers session time, last park, guest and device ids
 * with their register times, per-park favourites, footprints and notifications, guide-shown flags,
 * refresh times and expiry. Until a real store is installed, reads return fixed defaults and
 * writes are dropped.
 */
package com.zalratia.disney.infrastructure.prefs;

import com.zalratia.disney.infrastructure.model.gson.notify.Notifiable;

import java.util.Collection;
import java.util.List;

public class PrefsHolder {

    /**
     * Install the real store before code reads or writes preferences; anything written earlier
     * goes to the no-op store and is lost.
     */
    private static PrefsStore store;

    static {
        store = new NoOpPrefsStore();
    }

    /**
     * Null keeps the current store, so a store once set can be replaced but never cleared.
     */
    public static void setStore(PrefsStore store) {
        if (store != null) {
            PrefsHolder.store = store;
        }
    }

    public static PrefsStore getStore() {
        return store;
    }


    /**
     * Park-scoped methods take the numeric park id alongside a string item id, which keeps
     * favourites, footprints and notifications apart per park.
     */
    public interface PrefsStore {

        long getTotalSessionTime();

        void addSessionTime(long elapsed);

        int getLastPark();

        int getGuestIdRegisterTime();

        void setLastPark(int park);

        void setFootprints(int park, Collection<String> ids);

        void addReopenNotify(int park, String id);

        void addFootprint(int park, String id);

        void removeNotify(int park, String id);

        void addWaitTimeNotify(int park, String id, int prevWaitTimeMins, int targetWaitTime);

        void setParkClosed(int park, boolean closed);

        String getGuestId();

        void setGuestId(String guestId);

        String getDeviceId();

        void setExpiry(long newExpiry);

        String getFootprintPhotoUri();

        void setFootprintPhotoUri(String uri);

        boolean hasData();

        long getLastUpdate();

        boolean isFootprintGuideShown();

        void setEnabled(boolean enabled);

        int getFacilitiesRefreshTime();

        boolean isReopenAlertGuideShown();

        void setWaitTimeAlertGuideShown(boolean shown);

        long getFootprintDate();

        void setFootprintGuideShown(boolean shown);

        boolean isWaitTimeAlertGuideShown();

        void removeFavourite(int park, String id);

        void setDeviceId(String deviceId);

        void setFootprintDate(long date);

        void setReopenAlertGuideShown(boolean shown);

        void setFacilitiesRefreshTime(int time);

        void setGuestIdRegisterTime(int time);

        void addFavourite(int park, String id);

        void setDeviceIdRegisterTime(int time);

        void removeFootprint(int park, String id);

        List<String> getFavourites(int park);

        List<String> getFootprints(int park);

        List<Notifiable> getNotifiables();

        int getConditionRefreshTime();

        void setConditionRefreshTime(int time);
    }

    /**
     * Null-object default: every setter is empty and every getter returns a constant, so nothing
     * survives between calls. For example, setFootprints(1, ids) followed by getFootprints(1)
     * returns null, not ids.
     */
    private static class NoOpPrefsStore implements PrefsStore {

        @Override
        public long getTotalSessionTime() {
            return 0;
        }

        @Override
        public void addSessionTime(long elapsed) {
        }

        /**
         * This is the only non-zero numeric default: the last park reads as 1 rather than 0.
         */
        @Override
        public int getLastPark() {
            return 1;
        }

        @Override
        public int getGuestIdRegisterTime() {
            return 0;
        }

        @Override
        public void setLastPark(int park) {
        }

        @Override
        public void setFootprints(int park, Collection<String> ids) {
        }

        @Override
        public void addReopenNotify(int park, String id) {
        }

        @Override
        public void addFootprint(int park, String id) {
        }

        @Override
        public void removeNotify(int park, String id) {
        }

        @Override
        public void addWaitTimeNotify(int park, String id, int prevWaitTimeMins, int targetWaitTime) {
        }

        @Override
        public void setParkClosed(int park, boolean closed) {
        }

        /**
         * Guest id, device id and footprint photo uri all read as null here, so callers must null-check them.
         */
        @Override
        public String getGuestId() {
            return null;
        }

        @Override
        public void setGuestId(String guestId) {
        }

        @Override
        public String getDeviceId() {
            return null;
        }

        @Override
        public void setExpiry(long newExpiry) {
        }

        @Override
        public String getFootprintPhotoUri() {
            return null;
        }

        @Override
        public void setFootprintPhotoUri(String uri) {
        }

        /**
         * Reports no data, and getLastUpdate and getFootprintDate read as 0, as if nothing had
         * ever been saved.
         */
        @Override
        public boolean hasData() {
            return false;
        }

        @Override
        public long getLastUpdate() {
            return 0;
        }

        @Override
        public boolean isFootprintGuideShown() {
            return false;
        }

        @Override
        public void setEnabled(boolean enabled) {
        }

        @Override
        public int getFacilitiesRefreshTime() {
            return 0;
        }

        @Override
        public boolean isReopenAlertGuideShown() {
            return false;
        }

        @Override
        public void setWaitTimeAlertGuideShown(boolean shown) {
        }

        @Override
        public long getFootprintDate() {
            return 0;
        }

        @Override
        public void setFootprintGuideShown(boolean shown) {
        }

        @Override
        public boolean isWaitTimeAlertGuideShown() {
            return false;
        }

        @Override
        public void removeFavourite(int park, String id) {
        }

        @Override
        public void setDeviceId(String deviceId) {
        }

        @Override
        public void setFootprintDate(long date) {
        }

        @Override
        public void setReopenAlertGuideShown(boolean shown) {
        }

        @Override
        public void setFacilitiesRefreshTime(int time) {
        }

        @Override
        public void setGuestIdRegisterTime(int time) {
        }

        @Override
        public void addFavourite(int park, String id) {
        }

        @Override
        public void setDeviceIdRegisterTime(int time) {
        }

        @Override
        public void removeFootprint(int park, String id) {
        }

        /**
         * The three list getters return null rather than empty lists, so callers that iterate them
         * must null-check first.
         */
        @Override
        public List<String> getFavourites(int park) {
            return null;
        }

        @Override
        public List<String> getFootprints(int park) {
            return null;
        }

        @Override
        public List<Notifiable> getNotifiables() {
            return null;
        }

        @Override
        public int getConditionRefreshTime() {
            return 0;
        }

        @Override
        public void setConditionRefreshTime(int time) {
        }
    }
}
