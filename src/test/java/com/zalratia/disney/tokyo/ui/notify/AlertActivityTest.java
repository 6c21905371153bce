/*
 * Exercises the alert screens by calling AlertLauncher's static launchers, which only start an
 * intent. Each test takes that intent from the shadow application, builds the activity with it,
 * and checks the texts shown. It then checks what each button does: add or change a reminder in
 * PrefsHolder's store, open the home screen, or just finish. Other tests cover a notification that
 * an alert posts once it has gone 60 s without an answer, timed through an RxJava TestScheduler.
 * They also cover a second alert delivered to a running activity, and the guide activity's demo
 * alert with its hint.
 */
package com.zalratia.disney.tokyo.ui.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionReopenNotify;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionWaitTimeNotify;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The full-screen alert the tracking service opens, and the demo alert of the home hint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A SessionPreferences store is installed before every test, because the buttons write
        // reminders through PrefsHolder and the assertions read them back from
        // PrefsHolder.getStore().
        PrefsHolder.setStore(new SessionPreferences(app));
    }

    @After
    public void tearDown() {
        // Removes the TestScheduler handler installed by the 60-second test, so later tests get
        // the normal computation scheduler again.
        RxJavaPlugins.reset();
    }

    /**
     * Every test attraction is in park 1, which is why the expected reminders below, such as
     * AttractionWaitTimeNotify(1, "151", 25, 15), start with 1.
     */
    static Attraction attraction(String id, String name, int wait) {
        Attraction a = new Attraction();
        a.parkId = 1;
        a.id = id;
        a.displayName = name;
        a.waitTimeMins = wait;
        return a;
    }

    /** Starts the Intent that the launcher sent. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // getNextStartedActivity removes the oldest started intent, so each call to open consumes
        // exactly one launch; the class check fails early if the launcher started a different
        // activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the views are filled before the test reads them.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void waitTimeAlertShowsItsTextsAndKeepTrackingOpensTheEditDialog() {
        AlertActivity.AlertLauncher.launchWaitTimeAlert(app, attraction("151", "Sky Coaster", 25), 40);
        AlertActivity a = open(AlertActivity.class).get();
        assertEquals("Sky Coaster", text(a, R.id.tv_title));
        assertEquals(a.getString(R.string.wait_time_has_dropped_to, "40 mins"), text(a, R.id.tv_content_line_1));
        assertEquals("25 mins", text(a, R.id.tv_content_line_2));
        assertEquals(a.getString(R.string.continue_tracking), text(a, R.id.tv_btn_left));

        // keep tracking: the edit dialog offers a new threshold 10 below the current wait
        a.findViewById(R.id.tv_btn_left).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(a.isFinishing());
        dialog.findViewById(R.id.tv_btn_confirm).performClick();
        // The reminder is saved through work posted to the main looper, so the looper is idled
        // before the store is read.
        idle();
        // The expected 15 is the current wait of 25 minus 10, the threshold the dialog offered;
        // confirming also finishes the alert.
        assertEquals(new AttractionWaitTimeNotify(1, "151", 25, 15), PrefsHolder.getStore().getNotifiables().get(0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void lowWaitTimeShowsOnlyOk() {
        // With a current wait of 5 instead of 25, the keep-tracking button is gone and only OK
        // remains.
        AlertActivity.AlertLauncher.launchWaitTimeAlert(app, attraction("151", "Sky Coaster", 5), 40);
        AlertActivity a = open(AlertActivity.class).get();
        assertEquals(View.GONE, a.findViewById(R.id.tv_btn_left).getVisibility());
        assertEquals(a.getString(R.string.ok), text(a, R.id.tv_btn_right));
        a.findViewById(R.id.tv_btn_right).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void temporarilyClosedAlertAddsReopenReminder() {
        AlertActivity.AlertLauncher.launchTempClosedAlert(app, attraction("152", "Lantern Boat Ride", 0));
        AlertActivity a = open(AlertActivity.class).get();
        assertEquals(a.getString(R.string.temporarily_closed), text(a, R.id.tv_content_line_2));
        assertEquals(a.getString(R.string.confirm_get_notified_when_reopen), text(a, R.id.tv_action));
        a.findViewById(R.id.tv_btn_right).performClick();
        // contains is used here rather than get(0), so the check does not depend on where the
        // store puts the new reopen reminder.
        assertTrue(PrefsHolder.getStore().getNotifiables().contains(new AttractionReopenNotify(1, "152")));
        assertTrue(a.isFinishing());
    }

    @Test
    public void reopenedAlertOpensHome() {
        AlertActivity.AlertLauncher.launchAlert(app, attraction("153", "Haunted Mill", 10));
        AlertActivity a = open(AlertActivity.class).get();
        assertEquals(a.getString(R.string.this_attraction_has_reopened), text(a, R.id.tv_content_line_1));
        assertEquals(View.GONE, a.findViewById(R.id.tv_btn_left).getVisibility());
        a.findViewById(R.id.tv_btn_right).performClick();
        // The right button of a reopened alert starts HomeActivity with FLAG_ACTIVITY_CLEAR_TOP
        // and finishes the alert.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.zalratia.disney.tokyo.ui.home.HomeActivity", home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void unansweredAlertPostsHighlightNotificationAfter60s() {
        TestScheduler clock = new TestScheduler();
        // The handler must be set before the activity is opened, so the 60 s timer is created on
        // this TestScheduler and runs only when the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        AlertActivity.AlertLauncher.launchClosedAlert(app, attraction("155", "River Raft Run", 0));
        AlertActivity a = open(AlertActivity.class).get();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // At 59 s nothing has been posted and the alert is still open; one more second crosses the
        // 60 s mark.
        clock.advanceTimeBy(59, TimeUnit.SECONDS);
        idle();
        assertEquals(0, nm.getActiveNotifications().length);
        assertFalse(a.isFinishing());

        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        // The notification is posted with the attraction id as its tag and 4146 as its id, so
        // alerts for different attractions do not replace each other.
        Notification posted = shadowOf(nm).getNotification("155", 4146);
        assertNotNull(posted);
        assertEquals("River Raft Run", shadowOf(posted).getContentTitle().toString());
        assertEquals(a.getString(R.string.this_attraction_has_become) + ": " + a.getString(R.string.closed),
                shadowOf(posted).getContentText().toString());
        // Tapping the notification leads somewhere that highlights the attraction, whose id
        // travels in EXTRA_HIGHLIGHT_ATTRACTION_ID.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("155", tap.getStringExtra("EXTRA_HIGHLIGHT_ATTRACTION_ID"));
        assertTrue(a.isFinishing());

        // a second attraction's notification opens that attraction
        AlertActivity.AlertLauncher.launchClosedAlert(app, attraction("166", "Tumbleweed Carousel", 0));
        // The controller is not kept; setup alone starts the second alert's timer, and advancing
        // 60 s fires it.
        open(AlertActivity.class);
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        idle();
        Notification second = shadowOf(nm).getNotification("166", 4146);
        assertEquals("166", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("EXTRA_HIGHLIGHT_ATTRACTION_ID"));
        // The first notification must still carry 155 after the second is posted, so the second
        // pending intent has not overwritten the first one's extras.
        assertEquals("155", shadowOf(shadowOf(nm).getNotification("155", 4146).contentIntent).getSavedIntent()
                .getStringExtra("EXTRA_HIGHLIGHT_ATTRACTION_ID"));
    }

    @Test
    public void secondAlertShowsItsOwnContent() {
        AlertActivity.AlertLauncher.launchFpOnlyAlert(app, attraction("158", "Canopy Treehouse", 0));
        ActivityController<AlertActivity> c = open(AlertActivity.class);
        assertEquals(c.get().getString(R.string.fp_entrance_only), text(c.get(), R.id.tv_content_line_2));
        AlertActivity.AlertLauncher.launchWaitTimeAlert(app, attraction("160", "Copper Canyon Coaster", 15), 50);
        c.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("Copper Canyon Coaster", text(c.get(), R.id.tv_title));
        assertEquals("15 mins", text(c.get(), R.id.tv_content_line_2));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.tv_btn_left).getVisibility());
    }

    @Test
    public void guideShowsTheDemoAlertWithItsHintAndClosesOnTap() {
        // as the home screen's attraction hint opens it: the current wait plus 20 as the old wait
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The guide is launched through its companion object from a plain activity, not from the
        // application.
        AlertGuideActivity.Companion.launchWaitTimeAlert(home, attraction("151", "Sky Coaster", 30), 50);
        AlertGuideActivity a = open(AlertGuideActivity.class).get();
        assertEquals("Sky Coaster", text(a, R.id.tv_title));
        assertEquals(a.getString(R.string.wait_time_has_dropped_to, "50 mins"), text(a, R.id.tv_content_line_1));
        // The demo shows no action text and hides the whole button row, so it offers nothing to
        // answer.
        assertEquals("", text(a, R.id.tv_action));
        assertEquals(View.GONE, a.findViewById(R.id.layout_buttons).getVisibility());
        // The hint is taken as the first child of the root view's grandparent, which the test
        // treats as a mask over the alert; a click on the mask is handled and finishes the guide.
        ViewGroup mask = (ViewGroup) a.findViewById(R.id.root).getParent().getParent();
        TextView hint = (TextView) mask.getChildAt(0);
        assertEquals(a.getString(R.string.get_notified_when_wait_time_drops), hint.getText().toString());
        // After 3 s of main-looper time the hint's alpha is 1 within 0.01, so its fade-in has
        // finished by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1f, hint.getAlpha(), 0.01f);
        assertTrue(mask.performClick());
        assertTrue(a.isFinishing());
    }
}
