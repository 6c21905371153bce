/*
 * Runs ContinuousTrackingService against the data held by TestServer, whose reminders are stored
 * in a fresh SessionPreferences. change edits that data, and the service picks the edit up on its
 * next reload: 5 minutes of main-looper time, or at once on a connectivity broadcast. The tests
 * check when a reminder that comes true is removed from the store and opens AlertActivity. They
 * also check when the service stops itself, including when the park closes.
 */
package com.zalratia.disney.tokyo.ui.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.testing.TestServer;
import com.zalratia.disney.tokyo.infrastructure.attraction.StreamProvider;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The tracking service against the stand-in server: reminders coming true open the alert. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingServiceTest {
    private Application app;
    private PrefsHolder.PrefsStore store;

    @Before
    public void setUp() throws Exception {
        TestServer.freshStart();
        app = RuntimeEnvironment.getApplication();
        store = new SessionPreferences(app);
        PrefsHolder.setStore(store);
    }

    /** Sets one field of an attraction's condition, or of the park's schedule, in the server's data file. */
    private static void change(String section, String key, String value, String field, String newValue) throws Exception {
        // Every matching entry is changed, and a value that matches none leaves the data as it
        // was; addProperty with a String stores a JSON string, so "25" is written as text, not as
        // a number.
        JsonObject data = TestServer.readData();
        JsonObject parent = data.getAsJsonObject(section);
        // Sections with an attractions array are searched there; any other section, such as parks,
        // is searched in its schedules array.
        for (JsonElement e : parent.getAsJsonArray(parent.has("attractions") ? "attractions" : "schedules")) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                e.getAsJsonObject().addProperty(field, newValue);
            }
        }
        TestServer.writeData(data);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Loading runs on other threads, so the loop idles the main looper between checks and
        // fails after 20 s of real time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private ServiceController<ContinuousTrackingService> startAndLoad() throws InterruptedException {
        ServiceController<ContinuousTrackingService> c =
                Robolectric.buildService(ContinuousTrackingService.class).create().startCommand(0, 1);
        // Each check subscribes anew with test(), and valueCount is above 0 once park 1's stream
        // has emitted at least one value.
        waitFor(() -> StreamProvider.get(app).getStream(1).parkObservable().test().valueCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The service's own 5-minute reload. */
    private static void nextReload() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    @Test
    public void waitTimeDropOnNextReloadOpensAlertAndRemovesReminder() throws Exception {
        store.addWaitTimeNotify(1, "151", 45, 30);
        ServiceController<ContinuousTrackingService> c = startAndLoad();
        // After the first load nothing is started and the reminder remains, so the server's
        // starting data does not meet the 45/30 reminder.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, store.getNotifiables().size());

        change("conditions", "facilityCode", "151", "standbyTime", "25");
        nextReload();
        waitFor(() -> store.getNotifiables().isEmpty());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        // The alert is started from a service, and the intent carries FLAG_ACTIVITY_NEW_TASK; with
        // its only reminder gone, the service has stopped itself.
        assertTrue((alert.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        AlertActivity a = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
        assertEquals(app.getString(R.string.attraction_151), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(a.getString(R.string.wait_time_has_dropped_to, "45 mins"),
                ((TextView) a.findViewById(R.id.tv_content_line_1)).getText().toString());
        assertEquals("25 mins", ((TextView) a.findViewById(R.id.tv_content_line_2)).getText().toString());
    }

    @Test
    public void reopenReminderWaitsThroughTemporaryClosureThenAlertsOnReopen() throws Exception {
        store.addReopenNotify(1, "155");
        store.addWaitTimeNotify(1, "151", 45, 30);
        ServiceController<ContinuousTrackingService> c = startAndLoad();
        assertNull(shadowOf(app).getNextStartedActivity());

        change("conditions", "facilityCode", "155", "operatingStatus", "OPEN");
        // the network coming back reloads at once
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The store shrinks from two reminders to one: the reopen reminder for 155 is removed
        // while the wait-time reminder for 151 stays.
        waitFor(() -> store.getNotifiables().size() == 1);
        Intent alert = shadowOf(app).getNextStartedActivity();
        BaseAlertActivity.AlertParam param = alert.getParcelableExtra("EXTRA_PARAM");
        // The alert is of type 2 for attraction 155, and the service keeps running because a
        // reminder is still stored.
        assertEquals(2, param.getType());
        assertEquals("155", param.getAttractionId());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void closedParkStopsTrackingWithoutAlert() throws Exception {
        store.addWaitTimeNotify(1, "151", 45, 30);
        ServiceController<ContinuousTrackingService> c = startAndLoad();
        // With the TDL park's open flag set to "false", the service stops itself at the next
        // reload, opens no alert and keeps the reminder in the store.
        change("parks", "parkType", "TDL", "open", "false");
        nextReload();
        waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(store.getNotifiables().get(0));
    }
}
