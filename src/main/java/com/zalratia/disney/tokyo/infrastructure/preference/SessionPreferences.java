/*
 * Stores per-install state in the private "session" SharedPreferences file: refresh times,
 * per-park favourite and visited ids, ad and guide flags, device and guest ids, and a JSON list of
 * attraction alerts. Id lists are kept as one ";"-joined string per park key. Each add or remove
 * reads the list, changes it and writes it back whole. Alert lists go through a Gson instance
 * whose runtime type adapter turns each entry back into its concrete Notifiable subclass. Every
 * write uses apply(), so the in-memory value changes at once and reaches disk later.
 */
package com.zalratia.disney.tokyo.infrastructure.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalratia.disney.infrastructure.model.gson.notify.AttractionNotifiable;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionReopenNotify;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionWaitTimeNotify;
import com.zalratia.disney.infrastructure.model.gson.notify.Notifiable;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.bosphere.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SessionPreferences implements PrefsHolder.PrefsStore {
    private final static String logTag = "a";

    private final SharedPreferences preferences;
    /**
     * Configured in the constructor so that lists of Notifiable keep their concrete types through
     * toJson and fromJson.
     */
    private final Gson gson;

    public SessionPreferences(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        // The "type" JSON field names the subtype, and only the two registered subclasses can be
        // decoded. Any other label makes fromJson throw, which getNotifiables catches.
        RuntimeTypeAdapterFactory<Notifiable> polymorphicAdapterFactory = RuntimeTypeAdapterFactory
                .of(Notifiable.class, "type", true)
                .registerSubtype(AttractionReopenNotify.class, Notifiable.TYPE_ATTRACTION_REOPEN)
                .registerSubtype(AttractionWaitTimeNotify.class, Notifiable.TYPE_ATTRACTION_WAIT_TIME);
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(polymorphicAdapterFactory)
                .create();
    }

    /**
     * Listeners hear about every key in this file. SharedPreferences keeps only a weak reference
     * to a listener, so the caller must hold on to it.
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Both refresh times read 0 until the matching setter has stored a value.
     */
    @Override
    public int getConditionRefreshTime() {
        return preferences.getInt("FACILITIES_CONDITION_REFRESH_TIME", 0);
    }

    @Override
    public void setConditionRefreshTime(int time) {
        preferences.edit()
                .putInt("FACILITIES_CONDITION_REFRESH_TIME", time)
                .apply();
    }

    @Override
    public int getFacilitiesRefreshTime() {
        return preferences.getInt("FACILITIES_REFRESH_TIME", 0);
    }

    @Override
    public void setFacilitiesRefreshTime(int time) {
        preferences.edit()
                .putInt("FACILITIES_REFRESH_TIME", time)
                .apply();
    }

    /**
     * Appends realId once. A duplicate returns without writing, so stored "a;b" plus "b" stays
     * "a;b", and plus "c" becomes "a;b;c".
     */
    @Override
    public void addFavourite(int park, String realId) {
        List<String> ids = getFavourites(park);
        if (ids.contains(realId)) {
            return;
        }
        ids.add(realId);
        String idString = TextUtils.join(";", ids);
        preferences.edit()
                .putString("FAVOURITE_ATTRACTIONS_" + park, idString)
                .apply();
    }

    /**
     * Writes only when realId was present. Removing the last id stores "", which getFavourites
     * reads as an empty list.
     */
    @Override
    public void removeFavourite(int park, String realId) {
        List<String> ids = getFavourites(park);
        if (ids.remove(realId)) {
            String idString = TextUtils.join(";", ids);
            preferences.edit()
                    .putString("FAVOURITE_ATTRACTIONS_" + park, idString)
                    .apply();
        }
    }

    /**
     * Returns a new mutable list on each call, so callers may change it without touching storage.
     * A missing or empty value gives an empty list, and "a;b" gives [a, b].
     */
    @Override
    public List<String> getFavourites(int park) {
        List<String> ids = new ArrayList<>();
        String idString = preferences.getString("FAVOURITE_ATTRACTIONS_" + park, "");
        if (TextUtils.isEmpty(idString)) {
            return ids;
        }

        Collections.addAll(ids, idString.split(";"));
        return ids;
    }

    @Override
    public int getLastPark() {
        // Defaults to park 1 until setLastPark stores a choice.
        return preferences.getInt("LAST_SELECTED_PARK", 1);
    }

    @Override
    public void setLastPark(int park) {
        preferences.edit()
                .putInt("LAST_SELECTED_PARK", park)
                .apply();
    }

    @Override
    public void setParkClosed(int park, boolean isClosed) {
        preferences.edit()
                .putBoolean("PARK_CLOSED_" + park, isClosed)
                .apply();
    }

    /**
     * Reads the PAID_REMOVE_ADS flag, which stays false until setEnabled(true) stores it;
     * StatsReporter.reportVisitor sends it as "Removed Ads".
     */
    @Override
    public boolean hasData() {
        return preferences.getBoolean("PAID_REMOVE_ADS", false);
    }

    @Override
    public void setEnabled(boolean b) {
        preferences.edit()
                .putBoolean("PAID_REMOVE_ADS", b)
                .apply();
    }

    @Override
    public long getTotalSessionTime() {
        return preferences.getLong("TOTAL_SESSION_TIME", 0);
    }

    @Override
    public void addSessionTime(long elapsed) {
        // Adds to the stored total instead of replacing it, so 5000 followed by addSessionTime(300)
        // gives 5300.
        long total = getTotalSessionTime() + elapsed;
        preferences.edit()
                .putLong("TOTAL_SESSION_TIME", total)
                .apply();
    }

    /**
     * Same ";"-joined format and empty handling as getFavourites, under one VISITED_ATTRACTIONS_
     * key per park.
     */
    @Override
    public List<String> getFootprints(int park) {
        List<String> ids = new ArrayList<>();
        String idString = preferences.getString("VISITED_ATTRACTIONS_" + park, "");
        if (TextUtils.isEmpty(idString)) {
            return ids;
        }

        Collections.addAll(ids, idString.split(";"));
        return ids;
    }

    /**
     * Replaces the whole stored list; unlike addFootprint it does not drop duplicates.
     */
    @Override
    public void setFootprints(int park, Collection<String> ids) {
        String idString = null;
        // A null or empty collection stores null, which removes the key, so getFootprints then
        // returns an empty list.
        if (ids != null && !ids.isEmpty()) {
            idString = TextUtils.join(";", ids);
        }
        preferences.edit()
                .putString("VISITED_ATTRACTIONS_" + park, idString)
                .apply();
    }

    /**
     * Same duplicate and write rules as addFavourite, applied to the visited list.
     */
    @Override
    public void addFootprint(int park, String realId) {
        List<String> ids = getFootprints(park);
        if (ids.contains(realId)) {
            return;
        }
        ids.add(realId);
        String idString = TextUtils.join(";", ids);
        preferences.edit()
                .putString("VISITED_ATTRACTIONS_" + park, idString)
                .apply();
    }

    /**
     * Writes only when realId was present, as removeFavourite does.
     */
    @Override
    public void removeFootprint(int park, String realId) {
        List<String> ids = getFootprints(park);
        if (ids.remove(realId)) {
            String idString = TextUtils.join(";", ids);
            preferences.edit()
                    .putString("VISITED_ATTRACTIONS_" + park, idString)
                    .apply();
        }
    }

    @Override
    public void setFootprintPhotoUri(String uri) {
        preferences.edit()
                .putString("FOOTPRINT_PHOTO_URI", uri)
                .apply();
    }

    /**
     * Null until setFootprintPhotoUri stores a value.
     */
    @Override
    public String getFootprintPhotoUri() {
        return preferences.getString("FOOTPRINT_PHOTO_URI", null);
    }

    @Override
    public void setFootprintDate(long time) {
        preferences.edit()
                .putLong("FOOTPRINT_DATE", time)
                .apply();
    }

    @Override
    public long getFootprintDate() {
        return preferences.getLong("FOOTPRINT_DATE", 0);
    }

    @Override
    public void setFootprintGuideShown(boolean shown) {
        preferences.edit()
                .putBoolean("GUIDE_FOOTPRINT_SHOWN", shown)
                .apply();
    }

    @Override
    public boolean isFootprintGuideShown() {
        return preferences.getBoolean("GUIDE_FOOTPRINT_SHOWN", false);
    }

    /**
     * Shares its key with getLastUpdate, which returns this value, or 0 if it was never set.
     */
    @Override
    public void setExpiry(long l) {
        preferences.edit()
                .putLong("LAST_REMIND_UNLOCK_FOOTPRINT_TIME", l)
                .apply();
    }

    @Override
    public long getLastUpdate() {
        return preferences.getLong("LAST_REMIND_UNLOCK_FOOTPRINT_TIME", 0);
    }

    /**
     * Keeps at most one alert per attraction. If this park and id already have a wait-time alert
     * with the same targetWaitTime, nothing changes, not even prevWaitTimeMins. Otherwise every
     * alert for that attraction is dropped and the new one is appended. For example, a target-30
     * alert for park 1, id "x", followed by a call with target 20, leaves only the target-20
     * alert.
     */
    @Override
    public void addWaitTimeNotify(int park, String id, int prevWaitTimeMins, int targetWaitTime) {
        String key = "NOTIFY_ITEMS_v2";
        // The literal is interned, so this method and the other notify methods lock the same
        // object, and each read-modify-write of the list runs alone within the process. The nested
        // call to getNotifiables re-enters the monitor, which Java allows.
        synchronized(key) {
            List<Notifiable> notifyItems = getNotifiables();
            for (Iterator<Notifiable> it = notifyItems.iterator(); it.hasNext();) {
                Notifiable notifiable = it.next();

                if (notifiable instanceof AttractionNotifiable) {
                    AttractionNotifiable attractionNotifiable = (AttractionNotifiable) notifiable;
                    if (attractionNotifiable.park == park && TextUtils.equals(attractionNotifiable.id, id)) {
                        if (notifiable instanceof AttractionWaitTimeNotify
                                && ((AttractionWaitTimeNotify) notifiable).targetWaitTime == targetWaitTime) {
                            // Returning here leaves storage untouched, even if earlier entries
                            // were already removed from the local copy.
                            return;
                        }

                        it.remove();
                    }
                }
            }

            AttractionWaitTimeNotify notify = new AttractionWaitTimeNotify(park, id, prevWaitTimeMins, targetWaitTime);
            notifyItems.add(notify);

            // apply() updates the in-memory value before the lock is released, so the next locked
            // read sees this list.
            String text = gson.toJson(notifyItems);
            preferences.edit()
                    .putString(key, text)
                    .apply();
        }
    }

    /**
     * A reopen alert replaces any wait-time alert for the same attraction, and an existing reopen
     * alert makes this a no-op.
     */
    @Override
    public void addReopenNotify(int park, String id) {
        String key = "NOTIFY_ITEMS_v2";
        synchronized(key) {
            List<Notifiable> notifyItems = getNotifiables();
            for (Iterator<Notifiable> it = notifyItems.iterator(); it.hasNext();) {
                Notifiable notifiable = it.next();

                if (notifiable instanceof AttractionNotifiable) {
                    AttractionNotifiable attractionNotifiable = (AttractionNotifiable) notifiable;
                    if (attractionNotifiable.park == park && TextUtils.equals(attractionNotifiable.id, id)) {
                        if (attractionNotifiable instanceof AttractionReopenNotify) {
                            return;
                        }

                        it.remove();
                    }
                }
            }

            AttractionReopenNotify notify = new AttractionReopenNotify(park, id);
            notifyItems.add(notify);

            String text = gson.toJson(notifyItems);
            preferences.edit()
                    .putString(key, text)
                    .apply();
        }
    }

    /**
     * Drops every alert for this park and id and rewrites the list even when nothing matched;
     * entries that are not AttractionNotifiable stay.
     */
    @Override
    public void removeNotify(int park, String id) {
        String key = "NOTIFY_ITEMS_v2";
        synchronized(key) {
            List<Notifiable> notifyItems = getNotifiables();
            for (Iterator<Notifiable> it = notifyItems.iterator(); it.hasNext();) {
                Notifiable notifiable = it.next();

                if (notifiable instanceof AttractionNotifiable) {
                    AttractionNotifiable attractionNotifiable = (AttractionNotifiable) notifiable;
                    if (attractionNotifiable.park == park && TextUtils.equals(attractionNotifiable.id, id)) {
                        it.remove();
                    }
                }
            }

            String text = gson.toJson(notifyItems);
            preferences.edit()
                    .putString(key, text)
                    .apply();
        }
    }

    /**
     * Returns a fresh list on each call, so callers that change it must write it back, as the add
     * and remove methods do.
     */
    @Override
    public List<Notifiable> getNotifiables() {
        String key = "NOTIFY_ITEMS_v2";
        synchronized(key) {
            String text = preferences.getString(key, null);
            // The TypeToken keeps the element type, so Gson applies the runtime adapter to each
            // entry instead of building plain maps.
            Type type = new TypeToken<List<Notifiable>>() {
            }.getType();

            List<Notifiable> items = null;
            if (!TextUtils.isEmpty(text)) {
                // Any decoding failure is logged and treated as no alerts. The next add then
                // overwrites the stored text with only its new entry.
                try {
                    items = gson.fromJson(text, type);
                } catch (Throwable e) {
                    Logger.error(logTag, e, "failed to decode notify items");
                }
            }
            if (items == null) {
                items = new ArrayList<>();
            }

            return items;
        }
    }

    @Override
    public void setWaitTimeAlertGuideShown(boolean shown) {
        preferences.edit()
                .putBoolean("GUIDE_WAIT_TIME_ALERT_SHOWN", shown)
                .apply();
    }

    @Override
    public boolean isWaitTimeAlertGuideShown() {
        return preferences.getBoolean("GUIDE_WAIT_TIME_ALERT_SHOWN", false);
    }

    @Override
    public void setReopenAlertGuideShown(boolean shown) {
        preferences.edit()
                .putBoolean("GUIDE_REOPEN_ALERT_SHOWN", shown)
                .apply();
    }

    @Override
    public boolean isReopenAlertGuideShown() {
        return preferences.getBoolean("GUIDE_REOPEN_ALERT_SHOWN", false);
    }

    /**
     * Null until setDeviceId stores an id. The guest id behaves the same way, and
     * getGuestIdRegisterTime defaults to 0.
     */
    @Override
    public String getDeviceId() {
        return preferences.getString("DEVICE_ID", null);
    }

    @Override
    public void setDeviceId(String id) {
        preferences.edit()
                .putString("DEVICE_ID", id)
                .apply();
    }

    @Override
    public void setDeviceIdRegisterTime(int time) {
        preferences.edit()
                .putInt("LAST_DEVICE_ID_REGISTER_TIME", time)
                .apply();
    }

    @Override
    public String getGuestId() {
        return preferences.getString("GUEST_ID", null);
    }

    @Override
    public void setGuestId(String id) {
        preferences.edit()
                .putString("GUEST_ID", id)
                .apply();
    }

    @Override
    public int getGuestIdRegisterTime() {
        return preferences.getInt("LAST_GUEST_ID_REGISTER_TIME", 0);
    }

    @Override
    public void setGuestIdRegisterTime(int time) {
        preferences.edit()
                .putInt("LAST_GUEST_ID_REGISTER_TIME", time)
                .apply();
    }
}
