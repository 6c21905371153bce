/*
 * Tests the schedule broadcasts and the refresh job against reminders kept in a SessionPreferences
 * store. A boot broadcast with reminders starts ContinuousTrackingService, schedules one
 * RefreshWaitTimeJob and sets one refresh alarm flagged to schedule again. A boot without
 * reminders stops all three. Alarms are found in the shadow AlarmManager by their intent action
 * and fired by hand, and each firing may set the next alarm. Other tests cover the
 * unlock-footprint reminder, which depends on session time, a 12-hour gap and whether "unlock" was
 * bought, and one run of the job through the job library's own executor.
 */
package com.zalratia.disney.tokyo.ui.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.testing.TestServer;
import com.zalratia.disney.tokyo.infrastructure.attraction.StreamProvider;
import com.zalratia.disney.tokyo.infrastructure.billing.BillingManager;
import com.zalratia.disney.tokyo.infrastructure.job.RefreshJobCreator;
import com.zalratia.disney.tokyo.infrastructure.job.RefreshWaitTimeJob;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo.ui.ScheduleReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Boot broadcast, the refresh and unlock-footprint alarms, and the 15-minute job. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SchedulingTest {
    /**
     * The action of the refresh alarm's intent; refreshAlarm uses it to tell that alarm apart from
     * any other scheduled alarm.
     */
    private static final String REFRESH = "com.zalratia.disney.tokyo.ACTION_REFRESH_WAIT_TIME";
    private Application app;
    private PrefsHolder.PrefsStore store;
    private AlarmManager am;

    @Before
    public void setUp() throws Exception {
        TestServer.freshStart();
        app = RuntimeEnvironment.getApplication();
        am = app.getSystemService(AlarmManager.class);
        // what App.onCreate sets up for these parts; the process-wide singletons start afresh
        store = new SessionPreferences(app);
        PrefsHolder.setStore(store);
        // JobManager.create returns an existing instance if one is set, so the static field is
        // cleared first; otherwise this test would reuse a manager bound to an earlier test's
        // application.
        reset(JobManager.class, "instance");
        JobManager.create(app).addJobCreator(new RefreshJobCreator());
    }

    @After
    public void tearDown() {
        // Called with no SKUs, this clears the purchase set by the unlock test, so it does not
        // carry over into later tests.
        BillingClient.setPurchasedSkusForTest();
    }

    private static void reset(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        // Passing null as the target works only for static fields, which is all this helper is
        // used for.
        f.set(null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    private Set<JobRequest> jobs() {
        return JobManager.instance().getAllJobRequestsForTag(RefreshWaitTimeJob.TAG);
    }

    private ScheduledAlarm refreshAlarm() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (REFRESH.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        // At most one refresh alarm may be scheduled at any time; a second alarm with the same
        // action fails the test here.
        assertTrue(found.size() <= 1);
        return found.isEmpty() ? null : found.get(0);
    }

    private static boolean scheduleAgain(ScheduledAlarm alarm) {
        // The alarm set at boot carries true and rearms once after firing; the alarm it sets
        // carries false.
        return shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("EXTRA_SCHEDULE_AGAIN", false);
    }

    /** What the alarm manager does when the alarm goes off. */
    private void fire(ScheduledAlarm alarm) throws Exception {
        // A one-shot alarm that has gone off is no longer scheduled, so it is cancelled first;
        // refreshAlarm afterwards then sees only alarms the receiver set.
        am.cancel(alarm.operation);
        alarm.operation.send();
        idle();
    }

    private Intent startedTracking() {
        Intent i;
        // getNextStartedService removes each intent it returns, so this loop consumes other
        // services' starts as well and returns null once none is left.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (ContinuousTrackingService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void bootStartsTrackingJobAndAlarmsWithRemindersAndStopsThemWithout() {
        store.addWaitTimeNotify(1, "151", 45, 30);
        boot();
        assertNotNull(startedTracking());
        assertEquals(1, jobs().size());
        assertTrue(scheduleAgain(refreshAlarm()));

        store.removeNotify(1, "151");
        // The second boot, with no reminders, must start nothing and must stop the service started
        // by the first boot.
        boot();
        assertNull(startedTracking());
        assertEquals(ContinuousTrackingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(jobs().isEmpty());
        assertNull(refreshAlarm());
    }

    @Test
    public void refreshAlarmRefreshesAndRearmsOnce() throws Exception {
        store.addWaitTimeNotify(1, "151", 45, 30);
        boot();
        shadowOf(app).clearStartedServices();

        // Firing the boot alarm sends ACTION_REFRESH to the tracking service and sets a second
        // alarm that does not rearm; firing that one sets none, so one boot gives at most two
        // refreshes.
        fire(refreshAlarm());
        assertEquals("ContinuousTrackingService.ACTION_REFRESH", startedTracking().getAction());
        ScheduledAlarm second = refreshAlarm();
        assertFalse(scheduleAgain(second));

        fire(second);
        assertNotNull(startedTracking());
        assertNull(refreshAlarm());

        store.removeNotify(1, "151");
        // The same pending intent fired again once the reminder is gone starts nothing, so the
        // receiver checks the reminders on every firing, not only at boot.
        fire(second);
        assertNull(startedTracking());
    }

    /**
     * Sends the unlock action straight to ScheduleReceiver and returns the notification with id
     * 4145, or null; cancelAll clears it so the next call starts from nothing posted.
     */
    private Notification sendUnlockReminder() {
        Intent intent = new Intent(app, ScheduleReceiver.class);
        intent.setAction("com.zalratia.disney.tokyo.ACTION_SEND_UNLOCK_FOOTPRINT_NOTIFICATION");
        app.sendBroadcast(intent);
        idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(nm).getNotification(4145);
        nm.cancelAll();
        return posted;
    }

    @Test
    public void unlockFootprintReminderOnlyForUnpaidUsersWithAMinuteOfUseNotRemindedFor12h() {
        // 59,000 ms of session time gives no reminder; adding 1,000 ms reaches 60,000 ms, one
        // minute, and the reminder is posted.
        store.addSessionTime(59_000);
        assertNull(sendUnlockReminder());

        store.addSessionTime(1_000);
        Notification posted = sendUnlockReminder();
        assertNotNull(posted);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("com.zalratia.disney.tokyo.ui.footprint.preview.PreviewFootprintActivity",
                tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("EXTRA_FROM_NOTIFICATION", false));

        // A value 11 hours back gives no reminder while 13 hours back gives one, so the gap
        // between reminders lies between the two, about 12 hours.
        store.setExpiry(System.currentTimeMillis() - 11 * 3600_000L);
        assertNull(sendUnlockReminder());
        store.setExpiry(System.currentTimeMillis() - 13 * 3600_000L);
        assertNotNull(sendUnlockReminder());

        BillingClient.setPurchasedSkusForTest("unlock");
        // Refreshing the inventory through a BillingManager on a real activity records the
        // "unlock" purchase; after idling, no reminder is posted.
        new BillingManager(Robolectric.buildActivity(Activity.class).setup().get()).refreshInventory();
        idle();
        assertNull(sendUnlockReminder());
    }

    @Test
    public void refreshJobPingsTrackingRearmsAlarmsAndReloadsTheParks() throws Exception {
        // The reminder is in park 2, so the last assertion can show that the job reloads the park
        // of the stored reminders.
        store.addWaitTimeNotify(2, "201", 40, 20);
        boot();
        shadowOf(app).clearStartedServices();
        // The boot alarm is cancelled so that the check after the job sees only the alarm the job
        // itself sets, since refreshAlarm allows just one.
        am.cancel(refreshAlarm().operation);

        JobRequest request = jobs().iterator().next();
        // JobProxy.Common runs the pending request at once on this thread, the way the library
        // runs a job when it is due.
        JobProxy.Common common = new JobProxy.Common(app, new JobCat("test"), request.getJobId());
        Job.Result result = common.executeJobRequest(common.getPendingRequest(true, true), null);
        assertEquals(Job.Result.SUCCESS, result);
        assertNotNull(startedTracking());
        assertTrue(scheduleAgain(refreshAlarm()));
        // blockingFirst waits for park 2's first emission, whose payload must name park 2.
        assertEquals(2, StreamProvider.get(app).getStream(2).parkObservable().blockingFirst().payload.parkId);
    }
}
