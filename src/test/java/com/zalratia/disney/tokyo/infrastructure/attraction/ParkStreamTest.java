package com.zalratia.disney.tokyo.infrastructure.attraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalratia.disney.infrastructure.model.Area;
import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.model.Show;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionWaitTimeNotify;
import com.zalratia.disney.infrastructure.network.ApiHeaderInterceptor;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.testing.TestServer;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.observers.BaseTestConsumer;
import io.reactivex.observers.TestObserver;

/** ParkStream against the stand-in server and its data file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParkStreamTest {
    private Application ctx;
    private SessionPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // This must run before the stream is first fetched; otherwise StreamProvider would return
        // the previous test's stream along with what it already published.
        TestServer.freshStart();
        ctx = RuntimeEnvironment.getApplication();
        prefs = new SessionPreferences(ctx);
        // The store is swapped before any load, so reminders and session times are read from these
        // prefs.
        PrefsHolder.setStore(prefs);
    }

    @Test
    public void liveLoadPublishesWaitTimesStatusesFastPassAndShowTimes() {
        // The reminder is saved before loading, so the load is expected to attach it to attraction
        // 151 as its notify with a target of 30.
        prefs.addWaitTimeNotify(1, "151", 45, 30);
        ParkStream stream = reload(true);
        ParkData park = park(stream);
        assertTrue(park.isOpen());
        // A live load is flagged as not cached.
        assertFalse(park.cached);

        Attraction a = find(park, "151");
        assertEquals(45, a.waitTimeMins);
        assertEquals(2, a.status);
        assertEquals("10:30", a.fastPassStartTime.toString());
        assertEquals("11:30", a.fastPassEndTime.toString());
        assertEquals("Sky Coaster", a.displayName);
        assertEquals(30, ((AttractionWaitTimeNotify) a.notify).targetWaitTime);
        assertEquals(4, find(park, "155").status);
        assertTrue(find(park, "153").isFastPassFinished());

        // The show list is read the same way as the park, from the value given to a new
        // subscriber, and the first show is 912 with its two times.
        List<Show> shows = stream.showObservable().test().values().get(0).payload.getShows();
        assertEquals("912", shows.get(0).id);
        assertEquals("[11:00, 15:30]", shows.get(0).times.toString());
        // "Name (Night)" keeps the name and moves the bracket into the sub name.
        assertEquals("Starlight Parade", shows.get(1).displayName);
        assertEquals("Night", shows.get(1).subDisplayName);
    }

    @Test
    public void closedParkInTheFileGivesTheClosedState() throws Exception {
        JsonObject data = TestServer.readData();
        // Setting open to false on the first schedule entry turns this load into a closed-park
        // load.
        data.getAsJsonObject("parks").getAsJsonArray("schedules").get(0).getAsJsonObject().addProperty("open", false);
        TestServer.writeData(data);

        ParkStream stream = reload(true);
        ParkData park = park(stream);
        assertFalse(park.isOpen());
        assertFalse(stream.stateObservable().test().values().get(0).payload.first);
        Attraction a = find(park, "151");
        // In the closed state, attraction 151 has status 6, zero wait and no fast-pass time, and
        // the closed flag for park 1 is written to the "session" prefs.
        assertEquals(6, a.status);
        assertEquals(0, a.waitTimeMins);
        assertNull(a.fastPassStartTime);
        assertTrue(ctx.getSharedPreferences("session", 0).getBoolean("PARK_CLOSED_1", false));
    }

    @Test
    public void secondLoadWithTheServerStoppedComesFromTheCacheFile() {
        // The first, live load writes the cache file that the later load falls back to.
        reload(true);
        TestServer.setRunning(false);
        try {
            // With the server stopped, a non-forced load must publish the cached park with no
            // error, including the four shows.
            ParkStream stream = reload(false);
            ParkData park = park(stream);
            assertTrue(park.cached);
            assertEquals(45, find(park, "151").waitTimeMins);
            assertEquals(4, stream.showObservable().test().values().get(0).payload.getShows().size());

            // saved data older than 5 minutes is published too, before the live load fails
            prefs.setConditionRefreshTime((int) (System.currentTimeMillis() / 1000L) - 301);
            TestObserver<ParkUpdate> parks = stream.parkObservable().test();
            TestObserver<ErrorUpdate> errors = stream.errorObservable().test();
            stream.reloadAsync(false);
            // The error marks the end of this load. By then two park values are expected: the one
            // handed over on subscribe, and the one republished from the cache.
            errors.awaitCount(1, BaseTestConsumer.TestWaitStrategy.SLEEP_10MS, 20000);
            assertEquals(2, parks.valueCount());
            assertTrue(parks.values().get(1).payload.cached);
            assertEquals(45, find(parks.values().get(1).payload, "151").waitTimeMins);
        } finally {
            // Restarting in finally keeps the server up for later tests even when an assertion
            // above fails.
            TestServer.setRunning(true);
        }
    }

    @Test
    public void brokenCacheFileIsReplacedByTheLiveLoad() throws Exception {
        reload(true);
        // The cache sits in the external cache directory when there is one, and in the internal
        // one otherwise.
        File dir = ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir();
        File cache = new File(dir, "facilities_conditions");
        // A truncated JSON array makes the cache unreadable. The non-forced load must still
        // succeed from the server and rewrite the file as a complete object with attractions.
        Files.write(cache.toPath(), "{\"attractions\": [".getBytes(StandardCharsets.UTF_8));

        ParkStream stream = reload(false);
        assertEquals(45, find(park(stream), "151").waitTimeMins);
        assertTrue(new JsonParser().parse(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().has("attractions"));
    }

    @Test
    public void guestIdYoungerThan15MinutesIsReusedOlderIsRenewed() {
        // The first forced load registers a guest id that differs from the device id.
        reload(true);
        String guest = prefs.getGuestId();
        String device = prefs.getDeviceId();
        assertNotNull(guest);
        assertNotEquals(guest, device);

        // Clearing the header's static device id shows that the next load sets it again from the
        // saved device id.
        ApiHeaderInterceptor.deviceId = null;
        reload(true);
        assertEquals(guest, prefs.getGuestId());
        assertEquals(device, ApiHeaderInterceptor.deviceId);

        // One second past 15 minutes since registration makes the next load register both a new
        // guest id and a new device id.
        prefs.setGuestIdRegisterTime((int) (System.currentTimeMillis() / 1000L) - 15 * 60 - 1);
        reload(true);
        assertNotEquals(guest, prefs.getGuestId());
        assertNotEquals(device, prefs.getDeviceId());
    }

    @Test
    public void joinDropsUnknownCodesAndOtherParksAndResetsFacilitiesTime() throws Exception {
        JsonObject data = TestServer.readData();
        JsonObject conditions = data.getAsJsonObject("conditions");
        JsonObject unknown = new JsonObject();
        unknown.addProperty("facilityCode", "999");
        unknown.addProperty("standbyTime", 5);
        // The same object with the unknown code 999 goes into both condition lists. The join must
        // drop it, so no attraction or extra show appears.
        conditions.getAsJsonArray("attractions").add(unknown);
        conditions.getAsJsonArray("entertainments").add(unknown);
        TestServer.writeData(data);

        ParkStream stream = reload(true);
        List<String> ids = new ArrayList<>();
        for (Area area : park(stream).areas) {
            for (Attraction a : area.attractions) {
                ids.add(a.id);
            }
        }
        // The ids are collected area by area, in the areas' order.
        assertEquals("[151, 152, 153, 155, 158, 160, 164, 166]", ids.toString());
        assertEquals(4, stream.showObservable().test().values().get(0).payload.getShows().size());
        // The test expects the join to leave the facilities refresh time at 0.
        assertEquals(0, prefs.getFacilitiesRefreshTime());
    }

    @Test
    public void areasComeInIdOrderAndShowsByWeightHighestFirst() throws Exception {
        JsonObject data = TestServer.readData();
        JsonArray conditions = data.getAsJsonObject("conditions").getAsJsonArray("attractions");
        JsonArray reversed = new JsonArray();
        // Reversing the attraction conditions checks that area order follows the area ids and not
        // the order of the list.
        for (int i = conditions.size() - 1; i >= 0; i--) {
            reversed.add(conditions.get(i));
        }
        data.getAsJsonObject("conditions").add("attractions", reversed);
        for (JsonElement e : data.getAsJsonObject("facilities").getAsJsonArray("entertainments")) {
            if (e.getAsJsonObject().get("facilityCode").getAsString().equals("919")) {
                // Weight 100 on show 919 must put it ahead of 912, which leads the list when the
                // file is unchanged.
                e.getAsJsonObject().addProperty("weight", 100);
            }
        }
        TestServer.writeData(data);

        ParkStream stream = reload(true);
        List<Area> areas = park(stream).areas;
        assertEquals(3, areas.size());
        assertEquals(2, areas.get(0).id);
        assertEquals(4, areas.get(2).id);
        assertEquals("Frontier Gulch", areas.get(2).name);
        // Within an area the attractions keep the conditions' order.
        assertEquals("152", areas.get(0).attractions.get(0).id);
        List<Show> shows = stream.showObservable().test().values().get(0).payload.getShows();
        assertEquals("919", shows.get(0).id);
        assertEquals("912", shows.get(1).id);
    }

    @Test
    public void repositoryListsOneParkWithInfoAndMovesBracketsToTheSubName() throws Exception {
        JsonObject data = TestServer.readData();
        JsonObject ride = new JsonObject();
        ride.addProperty("facilityCode", "900");
        ride.addProperty("parkType", "TDS");
        // The name has two bracket pairs, one ASCII and one full-width. Both move into the sub
        // name, joined as "A. B", and the plain name keeps only "Ride".
        ride.addProperty("name", "Ride (A)\uff08B\uff09");
        data.getAsJsonObject("facilities").getAsJsonArray("attractions").add(ride);
        TestServer.writeData(data);

        // The repository for park 2 is read once through blockingFirst, separately from the
        // ParkStream.
        List<Attraction> list = new AttractionsRepository(ctx, 2, false, new AttractionExtraInfoStream(ctx)).observe().blockingFirst();
        List<String> ids = new ArrayList<>();
        for (Attraction a : list) {
            ids.add(a.id);
        }
        // The added 900 comes last and has no info, while a listed attraction such as 218 has info
        // with its own id and a detail URL.
        assertEquals("[218, 220, 221, 222, 223, 224, 226, 900]", ids.toString());
        assertEquals("Canal Boats", list.get(0).displayName);
        assertEquals("218", list.get(0).info.id);
        assertTrue(list.get(0).url.endsWith("/tds/attraction/detail/218/"));
        assertNull(list.get(7).info);
        assertEquals("Ride", list.get(7).displayName);
        assertEquals("A. B", list.get(7).subDisplayName);
    }

    /**
     * A forced load emits one more loading value than a non-forced one. The target is therefore
     * the count already handed over on subscribe plus 2 or 1; for example, with one value already
     * there, a forced load waits for 3. The last value must be false, marking the end, and no
     * error may have appeared.
     */
    private ParkStream reload(boolean force) {
        ParkStream stream = StreamProvider.get(ctx).getStream(1);
        TestObserver<FlagUpdate> loading = stream.loadingObservable().test();
        int expected = loading.valueCount() + (force ? 2 : 1);
        TestObserver<ErrorUpdate> errors = stream.errorObservable().test();
        stream.reloadAsync(force);
        // Waits up to 20 seconds, polling every 10 ms.
        loading.awaitCount(expected, BaseTestConsumer.TestWaitStrategy.SLEEP_10MS, 20000);
        assertEquals(expected, loading.valueCount());
        assertFalse(loading.values().get(expected - 1).payload);
        errors.assertNoValues();
        return stream;
    }

    private static ParkData park(ParkStream stream) {
        return stream.parkObservable().test().values().get(0).payload;
    }

    /**
     * Fails the test instead of returning null when the id is in no area.
     */
    private static Attraction find(ParkData park, String id) {
        for (Area area : park.areas) {
            for (Attraction a : area.attractions) {
                if (a.id.equals(id)) {
                    return a;
                }
            }
        }
        throw new AssertionError("no attraction " + id);
    }

}
