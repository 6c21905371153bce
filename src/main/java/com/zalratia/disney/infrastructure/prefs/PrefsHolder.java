package com.zalratia.disney.infrastructure.prefs;

import com.zalratia.disney.infrastructure.model.gson.notify.Notifiable;

import java.util.Collection;
import java.util.List;

/**
 * Process-wide holder for the preferences store. It starts with a no-op store, so getStore() never
 * returns null, even before setStore has been called.
 */
public class PrefsHolder {

    private static PrefsStore store;

    static {
        store = new NoOpPrefsStore();
    }

    /**
     * A null argument is ignored and the current store is kept. Once a real store is set, it can't
     * be reset to the no-op one through this method.
     */
    public static void setStore(PrefsStore store) {
        if (store != null) {
            PrefsHolder.store = store;
        }
    }

    public static PrefsStore getStore() {
        return store;
    }


    public interface PrefsStore {

        long getTimestamp();

        void setTimestamp(long timestamp);

        int getCount();

        int getGuestIdRegisterTime();

        void resetSlot(int index);

        void setFootprints(int park, Collection<String> ids);

        void addReopenNotify(int park, String id);

        void addFootprint(int park, String id);

        void removeNotify(int park, String id);

        void addWaitTimeNotify(int park, String id, int prevWaitTimeMins, int targetWaitTime);

        void setFlag(int index, boolean visible);

        String getGuestId();

        void setGuestId(String guestId);

        String getDeviceId();

        void setExpiry(long newExpiry);

        String getToken();

        void setToken(String token);

        boolean hasData();

        long getLastUpdate();

        boolean isFootprintGuideShown();

        void setEnabled(boolean enabled);

        int getFacilitiesRefreshTime();

        boolean isReopenAlertGuideShown();

        void setWaitTimeAlertGuideShown(boolean shown);

        long getExpiry();

        void setFootprintGuideShown(boolean shown);

        boolean isWaitTimeAlertGuideShown();

        void removeFavourite(int park, String id);

        void setDeviceId(String deviceId);

        void removeTimestamp(long timestamp);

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
     * Fallback store used until setStore runs. Every setter discards its value and every getter
     * returns a neutral default, so anything written before a real store is installed is lost.
     */
    private static class NoOpPrefsStore implements PrefsStore {

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public void setTimestamp(long timestamp) {
        }

        /**
         * This is the only non-zero numeric default: the count reads as 1 rather than 0.
         */
        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public int getGuestIdRegisterTime() {
            return 0;
        }

        @Override
        public void resetSlot(int index) {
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
        public void setFlag(int index, boolean visible) {
        }

        /**
         * Guest id, device id and token all read as null here, so callers must null-check them.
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
        public String getToken() {
            return null;
        }

        @Override
        public void setToken(String token) {
        }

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
        public long getExpiry() {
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
        public void removeTimestamp(long timestamp) {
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
         * The list getters return null rather than empty lists. Callers that iterate the result
         * must null-check it until a real store is set.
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
