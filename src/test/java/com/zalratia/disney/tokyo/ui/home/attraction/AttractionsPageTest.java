/*
 * Robolectric tests that drive the attractions page end to end. A test may first change the
 * server's JSON with editData; open then builds the page in a bare Activity and idles the main
 * looper until the tab lists are bound. Helpers then read a ViewPager tab's RecyclerView back as
 * strings: "#name" for area headers and ids for attractions. setUp runs Rx work on the calling
 * thread and installs the preference store that both the page and the assertions use; tearDown
 * undoes the Rx hooks. The listener installed in open collects unlock requests and first-shown
 * item views into events for later checks.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aigestudio.wheelpicker.WheelPicker;
import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionReopenNotify;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionWaitTimeNotify;
import com.zalratia.disney.infrastructure.model.gson.notify.Notifiable;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.testing.TestServer;
import com.zalratia.disney.tokyo.infrastructure.attraction.StreamProvider;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo.infrastructure.util.LocaleUrls;
import com.zalratia.disney.tokyo.ui.home.AttractionsView.OnAttractionsInteractListener;
import com.zalratia.disney.tokyo.ui.home.guide.HomeHints;
import com.zalratia.disney.tokyo.ui.map.MapActivity;
import com.zalratia.disney.tokyo.ui.web.WebActivity;
import com.zalratia.disney.tokyo3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;

/**
 * The attractions page (ui/home/AttractionsView with its four tabs) hosted in a plain Activity the
 * way HomePagerAdapter builds it, on the stand-in server's data. Rx work runs on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w480dp-h2400dp")
public class AttractionsPageTest {

    /**
     * Host for the page; replaced on every call to open, and used for getString and to read
     * intents it starts.
     */
    private Activity activity;
    /**
     * The outer page holding the ViewPager; it needs the qualified name because the unqualified
     * AttractionsView in this package is the tab page class that page() returns.
     */
    private com.zalratia.disney.tokyo.ui.home.AttractionsView home;
    /**
     * Holds Integer unlock sources from onUnlockRequested and Views from onAttractionItemShown, so
     * a test can check either kind by type or by equality.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.freshStart();
        // Trampoline runs scheduled work at once on the calling thread, so loads finish within the
        // calls that start them and idle() only has to drain Android looper messages.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // Tests read and change this same store through PrefsHolder.getStore(), so favourites,
        // footprints, reminders and guide flags set by the page are visible to the assertions.
        PrefsHolder.setStore(new SessionPreferences(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        // Resetting removes the trampoline handlers so they do not carry into other test classes
        // run in the same JVM.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** Builds the page as HomePagerAdapter does and lets it load. */
    private void open(int park) {
        // setup() takes the Activity through create, start and resume, so the page attaches to a
        // live window when set as content.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        home = new com.zalratia.disney.tokyo.ui.home.AttractionsView(activity, park,
                StreamProvider.get(activity).getStream(park));
        // The unlocked state is read once here, so a test that needs a different state must change
        // the store before it calls open.
        home.setUnlocked(PrefsHolder.getStore().hasData());
        // The listener must be set before the first layout, because the first-row hint fires while
        // the lists bind in idle().
        home.setOnAttractionsInteractListener(new OnAttractionsInteractListener() {
            @Override
            public void onUnlockRequested(int unlockFrom) {
                events.add(unlockFrom);
            }

            @Override
            public void onAttractionItemShown(RecyclerView recyclerView, View view, Attraction item) {
                events.add(view);
            }
        });
        activity.setContentView(home);
        idle(); // the tab pages and their presenters are built on the first layout
        home.setRefreshing(false);
        // The second idle lets the lists rebind and lay out after the refresh state changes,
        // before any test reads rows.
        idle();
    }

    private static void idle() {
        // Advances the paused main looper clock by 50 ms and runs every message due by then,
        // including posted layout passes and short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * ViewPager children are not kept in position order, but each page is laid out at left =
     * position × pager width, so page 2 on a 480-pixel-wide pager is the child at left 960.
     */
    private AttractionsView page(int position) {
        ViewPager pager = home.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Throws AssertionError when no child sits at the offset, for example when the pager
            // has not created that page.
            if (child.getLeft() == position * pager.getWidth()) return (AttractionsView) child;
        }
        throw new AssertionError("no page " + position);
    }

    /**
     * Only attached children are seen, which is why the class runs on a very tall screen that lets
     * every row fit; sorting by top restores screen order, which child order does not promise
     * after rebinds.
     */
    private static List<View> rowViews(AttractionsView page) {
        RecyclerView list = page.findViewById(R.id.recyclerview);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) views.add(list.getChildAt(i));
        Collections.sort(views, (a, b) -> a.getTop() - b.getTop());
        return views;
    }

    /** Area headers as "#name", attractions by id. */
    private static List<String> rows(AttractionsView page) {
        List<String> rows = new ArrayList<>();
        for (View v : rowViews(page)) {
            // Any row without an Attraction tag is taken to be an area header TextView; the cast
            // fails otherwise.
            rows.add(v.getTag() instanceof Attraction ? ((Attraction) v.getTag()).id : "#" + ((TextView) v).getText());
        }
        return rows;
    }

    private static List<String> ids(AttractionsView page) {
        List<String> ids = new ArrayList<>();
        for (String row : rows(page)) if (!row.startsWith("#")) ids.add(row);
        return ids;
    }

    private static View row(AttractionsView page, String id) {
        for (View v : rowViews(page)) {
            if (v.getTag() instanceof Attraction && ((Attraction) v.getTag()).id.equals(id)) return v;
        }
        // Searches only the rows currently on screen, like rowViews.
        throw new AssertionError("no row " + id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click lets posted work such as list rebinds, dialogs and broadcasts run
     * before the caller asserts.
     */
    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    private static View dialogView() {
        // The custom view holds the reminder dialog's controls; it is fetched again on each call
        // because a button can replace the showing dialog.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
    }

    private static TextView emptyView(AttractionsView page) {
        TextView empty = page.findViewById(R.id.empty_view);
        // Fails at once unless the empty view is visible, so callers read its text only in the
        // empty state.
        assertEquals(View.VISIBLE, empty.getVisibility());
        return empty;
    }

    @Test
    public void allTabSortsByAreaThenTogglesWaitTimeWithOpenFirstAndZeroWaitsLast() throws Exception {
        // A zero wait for 152 makes it sort among the attractions that are shown last in wait-time
        // order.
        editData("conditions.attractions[facilityCode=152].standbyTime", 0);
        open(1);
        AttractionsView all = page(0);
        assertEquals(asList("#Clocktower Square", "151", "152", "#Frontier Gulch", "164", "160", "166",
                "#Jungle Bend", "153", "158", "155"), rows(all));
        click(all, R.id.layout_sort_wait_time);
        // Wait-time order drops the area headers; 151, 153, 164 and 158 come first, while 152 and
        // the three others stay last in this order.
        assertEquals(asList("151", "153", "164", "158", "152", "155", "160", "166"), rows(all));
        click(all, R.id.layout_sort_wait_time);
        // The second click reverses only the leading four (158, 164, 153, 151); the trailing 152,
        // 155, 160, 166 keep their order.
        assertEquals(asList("158", "164", "153", "151", "152", "155", "160", "166"), rows(all));
        // Returning to theme order brings the area headers back.
        click(all, R.id.layout_sort_theme);
        assertEquals("#Clocktower Square", rows(all).get(0));
    }

    @Test
    public void fastPassHeaderTogglesByReturnWindowStart() {
        open(2);
        AttractionsView all = page(0);
        click(all, R.id.layout_sort_fp_avail);
        // Ordered by return-window start, 220 comes before 221; the repeat click flips them.
        assertEquals(asList("220", "221"), ids(all).subList(0, 2));
        click(all, R.id.layout_sort_fp_avail);
        assertEquals(asList("221", "220"), ids(all).subList(0, 2));
    }

    @Test
    public void sortingByFastPassWhenAllAreFinishedShowsTheFinishedStateAndFallsBackToArea() throws Exception {
        // These four are the attractions listed on the FastPass tab, so every FastPass is ended
        // before the page loads.
        for (String id : asList("151", "153", "155", "160")) {
            editData("conditions.attractions[facilityCode=" + id + "].fastPassStatus", "TICKETING_END");
        }
        open(1);
        AttractionsView all = page(0);
        click(all, R.id.layout_sort_fp_avail);
        assertEquals(activity.getString(R.string.all_fp_finished),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // With nothing to sort by FastPass, the selection falls back to sort type 1, which lists
        // rows by area, as the next check shows.
        assertEquals(1, all.getSelectedSortType());
        assertEquals("#Clocktower Square", rows(all).get(0));
    }

    @Test
    public void fastPassTabListsFastPassAttractionsAndFavouriteTabFollowsTheHeart() {
        open(1);
        AttractionsView fp = page(1);
        // Only the FastPass attractions appear, still grouped under their area headers; a header
        // appears only for areas that have such rows.
        assertEquals(asList("#Clocktower Square", "151", "#Frontier Gulch", "160", "#Jungle Bend", "153", "155"), rows(fp));
        assertEquals("10:30 - 11:30", text(row(fp, "151"), R.id.tv_fp_hours));
        // 153's window column shows the finished text instead of times, because its data marks its
        // FastPass as ended.
        assertEquals(activity.getString(R.string.finished), text(row(fp, "153"), R.id.tv_fp_hours));

        AttractionsView favourites = page(2);
        assertEquals(activity.getString(R.string.no_favorite), emptyView(favourites).getText().toString());
        // A heart tapped on the All tab updates the store and the favourites tab in the same pass,
        // so no extra refresh is needed.
        click(row(page(0), "151"), R.id.iv_favourite);
        assertEquals(asList("151"), PrefsHolder.getStore().getFavourites(1));
        assertEquals(asList("#Clocktower Square", "151"), rows(favourites));
        assertEquals(View.GONE, favourites.findViewById(R.id.empty_view).getVisibility());

        // A second tap removes the favourite, and the favourites tab returns to its empty text.
        click(row(page(0), "151"), R.id.iv_favourite);
        assertTrue(PrefsHolder.getStore().getFavourites(1).isEmpty());
        assertEquals(activity.getString(R.string.no_favorite), emptyView(favourites).getText().toString());
    }

    @Test
    public void moreTabFiltersByEachOfTheSevenRestrictions() {
        open(1);
        // Tab 3 is a FilterableListView, and its filter picker opens from the first child of
        // R.id.root.
        FilterableListView more = (FilterableListView) page(3);
        // The list before any filter is picked; ids are sorted because only membership is checked.
        assertEquals(asList("152", "153", "158", "164", "166"), sorted(ids(more)));
        // Each entry holds a filter number, then the ids expected on screen once that filter is
        // chosen.
        String[][] expected = {
                {"2", "152", "158", "164", "166"},
                {"3", "152", "153", "164", "166"},
                {"4", "152", "153", "158", "164"},
                {"5", "152", "153", "158", "164", "166"},
                {"6", "151", "152", "153", "160", "164"},
                {"7", "151", "155", "160"}};
        for (String[] filter : expected) {
            String label = com.zalratia.disney.tokyo.infrastructure.util.LocalizedLabels
                    .getFilterName(activity, Integer.parseInt(filter[0]));
            ((ViewGroup) more.findViewById(R.id.root)).getChildAt(0).performClick();
            ViewGroup options = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // The popup always lists six options; the loop clicks the one whose label equals
            // getFilterName for the wanted number, so labels must differ.
            assertEquals(6, options.getChildCount());
            for (int i = 0; i < options.getChildCount(); i++) {
                if (text(options.getChildAt(i), R.id.tv_filter).equals(label)) options.getChildAt(i).performClick();
            }
            idle();
            assertEquals(label, text(more, R.id.tv_filter));
            // After the pick, the header shows the chosen label and the list keeps only the
            // expected ids.
            assertEquals(asList(filter).subList(1, filter.length), sorted(ids(more)));
        }
    }

    /**
     * Sorts in place and returns the same list; callers pass fresh lists from ids().
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void rowShowsItsFieldsAndItsButtonsOpenMapAndWebPage() {
        open(1);
        AttractionsView all = page(0);
        View coaster = row(all, "151");
        assertEquals("Sky Coaster", text(coaster, R.id.tv_name));
        // The wait field shows "N Mins"; for 166, which is closed, the number becomes "--".
        assertEquals("45 Mins", text(coaster, R.id.tv_wait_time));
        assertEquals("10:30 - 11:30", text(coaster, R.id.tv_fp_hours));
        assertEquals(View.GONE, coaster.findViewById(R.id.tv_notice).getVisibility());
        assertEquals(View.VISIBLE, coaster.findViewById(R.id.tv_single_riders).getVisibility());
        assertNotNull(((android.widget.ImageView) coaster.findViewById(R.id.iv_thumb)).getDrawable());
        assertEquals(activity.getString(R.string.temporarily_closed), text(row(all, "155"), R.id.tv_notice));
        assertEquals(activity.getString(R.string.reopen), text(row(all, "155"), R.id.tv_reminder));
        assertEquals("-- Mins", text(row(all, "166"), R.id.tv_wait_time));
        assertEquals(activity.getString(R.string.closed), text(row(all, "166"), R.id.tv_notice));
        // INVISIBLE rather than GONE, so 152's row keeps the single-rider badge's space.
        assertEquals(View.INVISIBLE, row(all, "152").findViewById(R.id.tv_single_riders).getVisibility());

        // The explanation icon on 164 opens a dialog whose text tells the user to check the wait
        // time at the facility.
        click(row(all, "164"), R.id.iv_wait_time_explanation);
        assertEquals(activity.getString(R.string.check_wait_time_at_facility),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        click(coaster, R.id.tv_btn_map);
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // intent started by the row click.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("https://example.invalid/land/map/151.png", map.getStringExtra(MapActivity.EXTRA_URL));
        assertEquals("Sky Coaster", map.getStringExtra(MapActivity.EXTRA_TITLE));

        // A tap on the row itself, not a button, opens the attraction's web page at the address
        // LocaleUrls builds from the row's tag.
        coaster.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(LocaleUrls.getAttractionUrl(activity, (Attraction) coaster.getTag()), web.getDataString());
    }

    @Test
    public void footprintMarkTogglesVisitedAndTellsTheHomeTab() {
        final List<String> broadcasts = new ArrayList<>();
        // The receiver is registered before open so that it catches the broadcast sent by the
        // footprint tap.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_ON_VISITED_ATTRACTION_ADDED"));
        open(1);
        click(row(page(0), "153"), R.id.iv_footprint);
        assertEquals(asList("153"), PrefsHolder.getStore().getFootprints(1));
        // Marking a visit stores the id and sends exactly one broadcast with this action.
        assertEquals(asList("ACTION_ON_VISITED_ATTRACTION_ADDED"), broadcasts);
        assertTrue(row(page(0), "153").findViewById(R.id.iv_footprint).isSelected());

        click(row(page(0), "153"), R.id.iv_footprint);
        assertTrue(PrefsHolder.getStore().getFootprints(1).isEmpty());
        assertFalse(row(page(0), "153").findViewById(R.id.iv_footprint).isSelected());
        // Removing the mark clears the store but sends no second broadcast.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void heartAndFootprintTappedTwiceBeforeTheListRefreshesUndoTheFirstTap() {
        open(1);
        View coaster = row(page(0), "151");
        // No idle between taps, so both taps on each button act on the same bound row; the checks
        // show the second tap undoes the first.
        coaster.findViewById(R.id.iv_favourite).performClick();
        coaster.findViewById(R.id.iv_favourite).performClick();
        coaster.findViewById(R.id.iv_footprint).performClick();
        coaster.findViewById(R.id.iv_footprint).performClick();
        idle();
        assertTrue(PrefsHolder.getStore().getFavourites(1).isEmpty());
        assertTrue(PrefsHolder.getStore().getFootprints(1).isEmpty());
        assertFalse(row(page(0), "151").findViewById(R.id.iv_footprint).isSelected());
    }

    @Test
    public void paidUserSetsReviewsAndDeletesRemindersThroughTheDialogs() {
        // The enabled flag is set before open, because open reads the unlocked state only once.
        PrefsHolder.getStore().setEnabled(true);
        open(1);
        AttractionsView all = page(0);
        // Row 151 shows the drop label while it has no wait-time reminder.
        assertEquals(activity.getString(R.string.drop), text(row(all, "151"), R.id.tv_reminder));
        click(row(all, "151"), R.id.tv_reminder);
        WheelPicker wheel = dialogView().findViewById(R.id.wp_threshold);
        // The wheel opens at position 1; picking position 3 stores 25 minutes, and position 5
        // later stores 15.
        assertEquals(1, wheel.getCurrentItemPosition());
        wheel.setSelectedItemPosition(3);
        click(dialogView(), R.id.tv_btn_confirm);
        AttractionWaitTimeNotify notify = (AttractionWaitTimeNotify) PrefsHolder.getStore().getNotifiables().get(0);
        assertEquals(25, notify.targetWaitTime);
        assertEquals("25 mins", text(row(all, "151"), R.id.tv_reminder));

        // With a reminder set, the same button opens a summary showing the threshold; Edit reopens
        // the wheel at the stored position 3.
        click(row(all, "151"), R.id.tv_reminder);
        assertEquals("25 mins", text(dialogView(), R.id.tv_threshold));
        click(dialogView(), R.id.tv_btn_edit);
        wheel = dialogView().findViewById(R.id.wp_threshold);
        assertEquals(3, wheel.getCurrentItemPosition());
        wheel.setSelectedItemPosition(5);
        click(dialogView(), R.id.tv_btn_confirm);
        assertEquals("15 mins", text(row(all, "151"), R.id.tv_reminder));

        click(row(all, "151"), R.id.tv_reminder);
        // Delete removes the only stored notifiable.
        click(dialogView(), R.id.tv_btn_delete);
        assertTrue(PrefsHolder.getStore().getNotifiables().isEmpty());

        // 155 is temporarily closed, so its button sets a reopen reminder; OK on a second dialog
        // removes it again.
        click(row(all, "155"), R.id.tv_reminder);
        click(dialogView(), R.id.tv_btn_ok);
        List<Notifiable> stored = PrefsHolder.getStore().getNotifiables();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0) instanceof AttractionReopenNotify);
        click(row(all, "155"), R.id.tv_reminder);
        click(dialogView(), R.id.tv_btn_ok);
        assertTrue(PrefsHolder.getStore().getNotifiables().isEmpty());
        // A paid user never raises unlock request 2 or 3.
        assertFalse(events.contains(2) || events.contains(3));
    }

    @Test
    public void unpaidUserGetsTheUnlockCardInsteadOfASecondReminder() {
        open(1);
        AttractionsView all = page(0);
        // An unpaid user may still set one wait-time reminder.
        click(row(all, "151"), R.id.tv_reminder);
        click(dialogView(), R.id.tv_btn_confirm);
        assertEquals(1, PrefsHolder.getStore().getNotifiables().size());
        // Clearing drops the first-row hint view recorded during open, leaving only the unlock
        // sources.
        events.clear();

        // A second wait-time reminder asks for an unlock with source 2 and no dialog; confirming
        // the reopen dialog on 155 asks with source 3, and the store keeps its single reminder.
        click(row(all, "153"), R.id.tv_reminder);
        click(row(all, "155"), R.id.tv_reminder);
        click(dialogView(), R.id.tv_btn_ok);
        assertEquals(asList(2, 3), events);
        assertEquals(1, PrefsHolder.getStore().getNotifiables().size());
    }

    @Test
    public void pullToRefreshReloadsFromTheServer() throws Exception {
        open(1);
        assertEquals("45 Mins", text(row(page(0), "151"), R.id.tv_wait_time));
        // The server data changes after the first load, so only a fresh fetch can show 60.
        editData("conditions.attractions[facilityCode=151].standbyTime", 60);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag from y 100 to 900 in 20-pixel steps, with rising event times, pulls the
        // refresh layout far enough to start a reload.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int y = 120; y <= 900; y += 20) {
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 200, 900, 0));
        idle();
        assertEquals("60 Mins", text(row(page(0), "151"), R.id.tv_wait_time));
    }

    @Test
    public void networkErrorShowsItsText() {
        // The finally restarts the server even if open throws, so later tests find it running.
        TestServer.setRunning(false);
        try {
            open(1);
        } finally {
            TestServer.setRunning(true);
        }
        // A failed load leaves no rows and shows the network error text in the empty view.
        assertEquals(activity.getString(R.string.error_network), emptyView(page(0)).getText().toString());
        assertTrue(rows(page(0)).isEmpty());
    }

    @Test
    public void closedParkShowsItsState() throws Exception {
        // Marks the park's schedule as not open before the page loads.
        editData("parks.schedules[parkType=TDL].open", false);
        open(1);
        AttractionsView all = page(0);
        // All eight attractions are still listed; each shows the park-closed notice and hides its
        // reminder and FastPass window.
        assertEquals(8, ids(all).size());
        for (View row : rowViews(all)) {
            if (!(row.getTag() instanceof Attraction)) continue;
            assertEquals(activity.getString(R.string.park_closed), text(row, R.id.tv_notice));
            assertEquals(View.GONE, row.findViewById(R.id.tv_reminder).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.tv_fp_hours).getVisibility());
        }
    }

    @Test
    public void firstRowHintPointsAtTheReminderButtonOnlyUntilTheGuideWasShown() {
        open(1);
        // Open records exactly one event: the reminder button of the first row, 151, passed to
        // onAttractionItemShown.
        assertEquals(1, events.size());
        assertSame(row(page(0), "151").findViewById(R.id.tv_reminder), events.get(0));

        // With both guide flags set, a further refresh reports no item to the listener.
        PrefsHolder.getStore().setWaitTimeAlertGuideShown(true);
        PrefsHolder.getStore().setReopenAlertGuideShown(true);
        events.clear();
        home.setRefreshing(true);
        idle();
        assertTrue(events.isEmpty());
    }

    /**
     * A short screen leaves row 151 cut off, so its reminder button sits partly below the list.
     */
    @Test
    @Config(qualifiers = "w480dp-h300dp")
    public void reminderGuideShowsOnlyOverAButtonTheListShowsWhole() {
        open(1);
        RecyclerView list = page(0).findViewById(R.id.recyclerview);
        View coaster = row(page(0), "151");
        View button = coaster.findViewById(R.id.tv_reminder);
        Attraction attraction = (Attraction) coaster.getTag();
        // the row starts in view, its reminder button ends below the list
        assertTrue(coaster.getTop() >= 0 && below(button, list) + button.getHeight() > list.getHeight());
        // The guide is refused while the button is not wholly inside the list.
        assertFalse(HomeHints.INSTANCE.showAttractionGuide(activity, list, button, attraction, () -> Unit.INSTANCE));

        // Scrolling by the button's offset brings its top to the list's top, so the whole button
        // shows and the guide is accepted.
        list.scrollBy(0, below(button, list));
        assertTrue(HomeHints.INSTANCE.showAttractionGuide(activity, list, button, attraction, () -> Unit.INSTANCE));
    }

    /** How far the view's top lies below the list's top. */
    private static int below(View view, View list) {
        // Both tops are read in window coordinates; the result is positive when the view lies
        // lower than the list's top.
        int[] at = new int[2];
        int[] listAt = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        return at[1] - listAt[1];
    }

    /** Sets one value in the stand-in server's data file, e.g. "conditions.attractions[facilityCode=151].standbyTime". */
    private static void editData(String path, Object value) throws Exception {
        JsonObject node = TestServer.readData();
        JsonObject root = node;
        // Every segment but the last selects a child: "name" picks an object, and
        // "name[key=value]" picks the array element whose key, read as a string, equals value (152
        // reads as "152"); if several match, the last wins, and if none match, node stays where it
        // was.
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            int bracket = parts[i].indexOf('[');
            if (bracket < 0) {
                node = node.getAsJsonObject(parts[i]);
                continue;
            }
            String[] match = parts[i].substring(bracket + 1, parts[i].length() - 1).split("=");
            for (JsonElement e : node.getAsJsonArray(parts[i].substring(0, bracket))) {
                if (e.getAsJsonObject().get(match[0]).getAsString().equals(match[1])) node = e.getAsJsonObject();
            }
        }
        // toJsonTree turns 0, false or "TICKETING_END" into JSON primitives, and add replaces any
        // existing property of that name.
        node.add(parts[parts.length - 1], new Gson().toJsonTree(value));
        // The whole tree is written from root; node is part of that same tree, so the edit is
        // included.
        TestServer.writeData(root);
    }
}
