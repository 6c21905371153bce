/*
 * Starts the App named in the manifest under Robolectric. It checks that App installs
 * SessionPreferences as the shared store, and that the store's reminder changes drive tracking:
 * the first reminder starts ContinuousTrackingService and schedules BPRefreshWaitTimeJob, and
 * removing it cancels the job.
 */
package com.zalratia.disney.tokyo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo.ui.notify.ContinuousTrackingService;
import com.evernote.android.job.JobManager;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/** The Application named in the manifest, as the system starts it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppTest {

    /**
     * The Application is made on first use (lazy), after Picasso's singleton, which outlives a test
     * in Robolectric's sandbox, is cleared: App.onCreate installs its own.
     */
    @Before
    public void setUp() throws Exception {
        // The singleton is a private static field, so it is set to null by reflection.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // With lazy loading, this first call creates the Application and runs App.onCreate, only
        // after the reset above.
        RuntimeEnvironment.getApplication();
    }

    @Test
    public void startSetsUpTheStoreWhoseReminderChangesStartAndStopTracking() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertTrue(PrefsHolder.getStore() instanceof SessionPreferences);
        assertNull(shadowOf(app).getNextStartedService());   // no reminders: nothing tracked

        // Adding through the store alone, with no other call, must start the service and schedule
        // the refresh job.
        PrefsHolder.getStore().addWaitTimeNotify(1, "151", 45, 30);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ContinuousTrackingService.class.getName(), started.getComponent().getClassName());
        assertFalse(JobManager.instance().getAllJobRequestsForTag("BPRefreshWaitTimeJob").isEmpty());

        PrefsHolder.getStore().removeNotify(1, "151");   // the reminder is deleted
        // With its only reminder gone, no job with that tag remains scheduled.
        assertTrue(JobManager.instance().getAllJobRequestsForTag("BPRefreshWaitTimeJob").isEmpty());
    }
}
