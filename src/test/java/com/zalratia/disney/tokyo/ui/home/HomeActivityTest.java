/*
 * Runs HomeActivity under Robolectric with a lazily created application on a fixed 360 by 640 dp
 * screen, reading attraction data from TestServer's data file. setUp resets Picasso and the server
 * before each test. The tests then build the activity, drive the toolbar popup, tabs, list rows
 * and broadcasts, and check visible text through shows and findText. waitFor alternates looper
 * time with real sleeps so asynchronous loads can finish. idle advances the looper in 16 ms steps,
 * so a paused Choreographer draws one frame per step. The activity field holds whichever screen
 * was built most recently.
 */
package com.zalratia.disney.tokyo.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.testing.TestServer;
import com.zalratia.disney.tokyo.ui.ads.UnlockView;
import com.zalratia.disney.tokyo.ui.footprint.preview.PreviewFootprintActivity;
import com.zalratia.disney.tokyo3.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.Config;

/** The home screen as a user meets it, against the stand-in server's data file. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeActivityTest {

    private HomeActivity activity;

    /**
     * The Application is made on first use (lazy), after Picasso's singleton, which outlives a test
     * in Robolectric's sandbox, is cleared: App.onCreate installs its own.
     */
    @Before
    public void setUp() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        TestServer.freshStart();
        // Getting the application here creates it after the Picasso reset. This must happen before
        // getStore below, because this class never installs a store itself.
        RuntimeEnvironment.getApplication();
        PrefsHolder.getStore().setFootprintGuideShown(true);   // the footprint guide was seen: it won't cover the screen
    }

    @Test
    public void firstRunOpensLandWithTheServersAttractions() {
        start();
        // Nothing stored a park before, so Land opens and park 1 is recorded as the last park.
        assertEquals("Land", title());
        // In the server data Sky Coaster is a Land row and Volcano Drop a Sea row, so which one is
        // shown tells which park's list is on screen.
        assertTrue(waitFor(() -> shows("Sky Coaster")));
        assertFalse(shows("Volcano Drop"));
        assertEquals(1, PrefsHolder.getStore().getLastPark());
    }

    @Test
    public void parkPopupSwitchesToSeaAndBackAndTheNextStartOpensTheLastPark() {
        start();
        assertTrue(waitFor(() -> shows("Sky Coaster")));

        pickPark(R.id.tv_disney_sea);
        assertEquals("Sea", title());
        assertTrue(waitFor(() -> shows("Volcano Drop")));
        assertFalse(shows("Sky Coaster"));
        // The status bar shadow takes the selected park's dark theme color.
        assertEquals(color(R.color.theme_sea_dark), background(R.id.status_bar_shadow));
        assertEquals(2, PrefsHolder.getStore().getLastPark());

        // a new start opens the park picked last
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Sea", title());

        pickPark(R.id.tv_disney_land);
        assertEquals("Land", title());
        assertTrue(waitFor(() -> shows("Sky Coaster")));
        assertEquals(color(R.color.theme_land_dark), background(R.id.status_bar_shadow));
    }

    @Test
    public void refreshButtonReloadsAndShowsTheLastRefreshTime() throws Exception {
        start();
        TextView lastRefresh = activity.findViewById(R.id.tv_last_refresh);
        // Waits for the first load's "45 Mins" and for the last-refresh label to appear.
        assertTrue(waitFor(() -> shows("45 Mins") && lastRefresh.getVisibility() == View.VISIBLE));

        File data = TestServer.dataFile();
        String original = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        // The server's data file is edited in place and restored in finally, so later tests see
        // the original 45-minute value even if an assertion fails.
        try {
            Files.write(data.toPath(), original.replace("\"standbyTime\": 45", "\"standbyTime\": 50")
                    .getBytes(StandardCharsets.UTF_8));
            activity.findViewById(R.id.layout_refresh).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Right after the tap, before the reload lands, the last-refresh label is hidden.
            assertEquals(View.GONE, lastRefresh.getVisibility());
            assertTrue(waitFor(() -> shows("50 Mins") && lastRefresh.getVisibility() == View.VISIBLE));
        } finally {
            Files.write(data.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
        // getConditionRefreshTime is in seconds, hence the factor of 1000, and the label shows it
        // as 24-hour HH:mm.
        String expected = new SimpleDateFormat("HH:mm", Locale.ENGLISH)
                .format(new Date(PrefsHolder.getStore().getConditionRefreshTime() * 1000L));
        assertEquals(expected, lastRefresh.getText().toString());
    }

    @Test
    public void tabsSwitchPagesAndTheFootprintTabOpensTheFootprintScreen() {
        start();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        LinearLayout tabs = activity.findViewById(R.id.layout_tabs);
        assertEquals(5, tabs.getChildCount());
        // Tab index to pager page. The middle tab (index 2) has no page and starts
        // PreviewFootprintActivity instead, so tabs 3 and 4 map to pages 2 and 3.
        int[] pages = {0, 1, -1, 2, 3};
        // Walks from the last tab to the first; for index 2 it reads the started intent instead of
        // the pager.
        for (int i = tabs.getChildCount() - 1; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            if (pages[i] < 0) {
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(PreviewFootprintActivity.class.getName(), started.getComponent().getClassName());
            } else {
                assertEquals(pages[i], pager.getCurrentItem());
                assertTrue(tabs.getChildAt(i).isSelected());
            }
        }
        // the refresh button belongs to the attractions page only
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_refresh).getVisibility());
        // The loop ended on tab 0, so refresh is visible; tab 1 moves to page 1, where it is
        // hidden.
        tabs.getChildAt(1).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_refresh).getVisibility());
    }

    @Test
    public void lockedReminderOpensTheUnlockCardWhichBackClosesFirst() {
        // an unpaid user who already holds one reminder asks for another
        PrefsHolder.getStore().addWaitTimeNotify(1, "152", 10, 5);
        // The reminder stored above, for ride 152 in park 1, is the one an unpaid user already
        // holds, so asking again should hit the lock.
        start();
        assertTrue(waitFor(() -> shows("Sky Coaster")));
        // Climbs from the name's TextView through its parents until one holds a tv_reminder child,
        // which is the whole list row. A NullPointerException ends the climb if no ancestor has
        // one.
        View row = findText(activity.getWindow().getDecorView(), "Sky Coaster");
        while (row.findViewById(R.id.tv_reminder) == null) row = (View) row.getParent();
        row.findViewById(R.id.tv_reminder).performClick();
        // One second in 16 ms steps lets the posted UI work for the card run.
        idle(Duration.ofSeconds(1));

        UnlockView card = unlockCard();
        assertEquals(View.VISIBLE, card.getVisibility());
        TextView upgrade = card.findViewById(R.id.tv_btn_upgrade);
        assertEquals("Unlock", upgrade.getText().toString());   // the stand-in offers no price
        // The card shows the unlimited-reminder line in the unlock_highlight color.
        assertEquals(color(R.color.unlock_highlight),
                ((TextView) card.findViewById(R.id.tv_unlimited_time_drop_reminder)).getCurrentTextColor());

        upgrade.performClick();   // the stand-in answers: item unavailable
        idle(Duration.ofSeconds(1));
        // No purchase was recorded: hasData stays false and the card stays up.
        assertFalse(PrefsHolder.getStore().hasData());
        assertEquals(View.VISIBLE, card.getVisibility());

        // Back closes the card first and leaves the activity running.
        activity.onBackPressed();
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, card.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void footprintGuideShakesUntilBackDismissesIt() {
        PrefsHolder.getStore().setFootprintGuideShown(false);
        PrefsHolder.getStore().setWaitTimeAlertGuideShown(true);   // the list's reminder guides were seen
        PrefsHolder.getStore().setReopenAlertGuideShown(true);
        ShadowChoreographer.setPaused(true);   // frames wait for the clock, so the shake can't spin idle()
        start();
        // The guide container is added asynchronously. The test waits for it, then for its preview
        // to rotate, which shows the shake has started.
        assertTrue(waitFor(() -> activity.findViewById(R.id.view_id_guide_container) != null));
        View guide = activity.findViewById(R.id.view_id_guide_container);
        View preview = guide.findViewById(R.id.iv_preview);
        assertTrue(waitFor(() -> preview.getRotation() != 0f));

        activity.onBackPressed();
        idle(Duration.ofSeconds(1));
        // Back detaches the guide from its parent.
        assertNull(guide.getParent());
        // The rotation is frozen after dismissal and checked over 60 × 50 ms = 3 s, longer than a
        // 2.8 s shake round, so a shake that kept going would show.
        float rotation = preview.getRotation();
        for (int i = 0; i < 60; i++) {   // a shake round comes every 2.8 s
            idle(Duration.ofMillis(50));
            assertEquals(rotation, preview.getRotation(), 0f);
        }
    }

    @Test
    public void closedHomeNoLongerBouncesTheFootprintTab() {
        // Built through a controller so this same activity can later be paused, stopped and
        // destroyed.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Tab 2 is the footprint tab; its icon holds the running spring animation as a view tag.
        View icon = ((ViewGroup) controller.get().findViewById(R.id.layout_tabs)).getChildAt(2)
                .findViewById(R.id.iv_icon);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(controller.get());
        // sendBroadcastSync delivers on this thread before it returns, so the tag check right
        // after needs no looper run.
        broadcasts.sendBroadcastSync(new Intent("ACTION_ON_VISITED_ATTRACTION_ADDED"));
        assertNotNull(icon.getTag(R.id.tag_id_spring_anim));   // a bounce started

        // After destroy, a second broadcast must leave the tag holding the same object, showing
        // the receiver is gone.
        controller.pause().stop().destroy();
        Object bounce = icon.getTag(R.id.tag_id_spring_anim);
        broadcasts.sendBroadcastSync(new Intent("ACTION_ON_VISITED_ATTRACTION_ADDED"));
        assertSame(bounce, icon.getTag(R.id.tag_id_spring_anim));   // no new one
    }

    /**
     * Looks only at root's direct children and throws AssertionError if no UnlockView is attached.
     */
    private UnlockView unlockCard() {
        ViewGroup root = activity.findViewById(R.id.root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof UnlockView) return (UnlockView) root.getChildAt(i);
        }
        throw new AssertionError("no unlock card");
    }

    private void start() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString();
    }

    /**
     * Opens the park popup from the toolbar, taps the entry with the given id, expects the popup
     * to close, then runs 800 ms of looper time so the park switch settles.
     */
    private void pickPark(int id) {
        activity.findViewById(R.id.layout_toolbar).performClick();
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        assertFalse(popup.isShowing());
        idle(Duration.ofMillis(800));
    }

    /**
     * Casts the background to ColorDrawable, so a view with any other kind of background throws
     * here.
     */
    private int background(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    private boolean shows(String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Depth-first search that skips every subtree not shown, so text on hidden pages does not
     * count. It returns the first TextView whose text equals the string, or null.
     */
    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper while background loads finish; true once the condition holds. */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) {
        // Polls for up to 10 s of wall-clock time, each round giving 100 ms of looper time and a
        // 20 ms real sleep. An interrupt restores the flag and polling continues.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Runs the main looper for d, in frame-sized steps (a paused choreographer draws one frame a step). */
    private static void idle(Duration d) {
        // Steps of 16 ms with a shorter last one: 50 ms runs as 16, 16, 16, 2.
        for (long ms = 0; ms < d.toMillis(); ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, d.toMillis() - ms)));
        }
    }
}
