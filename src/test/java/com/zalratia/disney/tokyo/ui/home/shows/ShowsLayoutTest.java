/*
 * Robolectric tests for the shows list, wired the same way the home pager wires it: park 1's
 * stream feeds a ShowsPresenter, and the presenter feeds ShowsLayout through ShowsViewImpl. The
 * layout's refresh callback calls presenter.refresh(true). Rx schedulers are left as they are, so
 * awaitLoad subscribes to the stream's loading flags, starts a load, and runs the main looper
 * until a flag reports that loading has ended. Rows are read by adapter position, and text()
 * returns an empty string for hidden fields. SessionTimer.detach() is called in setUp and again
 * after clicks to read which screen a click recorded.
 */
package com.zalratia.disney.tokyo.ui.home.shows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalratia.disney.infrastructure.model.HourMinute;
import com.zalratia.disney.infrastructure.model.Show;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.testing.TestServer;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;
import com.zalratia.disney.tokyo.infrastructure.attraction.StreamProvider;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo.ui.home.SessionTimer;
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

import java.util.Arrays;
import java.util.Collections;

/** The shows page as HomePagerAdapter builds it, on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShowsLayoutTest {
    private Activity activity;
    private ParkStream stream;
    private ShowsLayout layout;

    @Before
    public void setUp() throws Exception {
        TestServer.freshStart();
        Application app = RuntimeEnvironment.getApplication();
        PrefsHolder.setStore(new SessionPreferences(app));
        // Called before each test; the click test later calls detach() after each click and checks
        // the screen it returns.
        SessionTimer.getInstance().detach();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        stream = StreamProvider.get(app).getStream(1);
        layout = new ShowsLayout(activity, 1);
        // Final so the anonymous refresh listener can call it.
        final ShowsPresenter presenter = new ShowsPresenter(stream);
        presenter.attachView(new ShowsViewImpl(layout));
        layout.setOnInteractListener(new ShowsLayout.OnInteractListener() {
            @Override
            public void onRefresh() {
                presenter.refresh(true);
            }
        });
        activity.setContentView(layout);
    }

    @After
    public void restore() throws Exception {
        // Restores the server that the network-error test stops, since that test has no finally of
        // its own.
        TestServer.setRunning(true);
    }

    /** Runs the main looper until the stream has ended its load and the list is laid out. */
    private void awaitLoad(Runnable load) {
        // A one-element array lets the anonymous consumer set the flag.
        final boolean[] done = {false};
        // skip(1) ignores the first flag the subscription gets, and done is set only by a later
        // flag whose payload is false, meaning the load has ended.
        io.reactivex.disposables.Disposable d = stream.loadingObservable().skip(1).subscribe(
                new io.reactivex.functions.Consumer<com.zalratia.disney.tokyo.infrastructure.attraction.FlagUpdate>() {
                    @Override
                    public void accept(com.zalratia.disney.tokyo.infrastructure.attraction.FlagUpdate f) {
                        if (!f.payload) {
                            done[0] = true;
                        }
                    }
                });
        load.run();
        // The loop is capped at 20 seconds of wall time and runs the looper in 10 ms steps,
        // because the load does not finish within the call that starts it.
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        d.dispose();
        // One more second of looper time lets the list bind and lay out after the load ends; the
        // assert then fails with "load ended" if the cap was hit.
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("load ended", done[0]);
    }

    private void loadForced() {
        awaitLoad(new Runnable() {
            @Override
            public void run() {
                // true forces a fetch from the server.
                stream.reloadAsync(true);
            }
        });
    }

    private View row(int position) {
        RecyclerView list = layout.findViewById(R.id.recyclerview);
        // findViewHolderForAdapterPosition returns null for positions that are not bound, so
        // asking for a row that is not laid out fails here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden fields read as "", so a test can check that a notice is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listShowsNameSubNameTimesAndLotteryNotice() {
        loadForced();
        View parade = row(0);
        assertEquals("Daydream Parade", text(parade, R.id.tv_name));
        // Show times are joined with " / ".
        assertEquals("11:00 / 15:30", text(parade, R.id.tv_time));
        assertEquals("", text(parade, R.id.tv_notice));
        View night = row(1);
        assertEquals("Starlight Parade", text(night, R.id.tv_name));
        assertEquals("Night", text(night, R.id.tv_secondary));
        View lottery = row(2);
        assertEquals("Drum Beat Revue", text(lottery, R.id.tv_name));
        assertEquals(activity.getString(R.string.lottery_available), text(lottery, R.id.tv_notice));
        assertEquals(View.GONE, layout.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void rowOpensTheShowPageAndMapButtonTheMap() {
        loadForced();
        row(0).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Uri.parse("https://www.tokyodisneyresort.jp/en/tdl/show/detail/912/"), web.getData());
        // Opening the web page records screen 3; the map button below records screen 4.
        assertEquals(3, SessionTimer.getInstance().detach().getScreen());

        row(0).findViewById(R.id.tv_btn_map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("https://example.invalid/land/map/912.png", map.getStringExtra(MapActivity.EXTRA_URL));
        assertEquals("Daydream Parade", map.getStringExtra(MapActivity.EXTRA_TITLE));
        assertEquals("Clocktower Square", map.getStringExtra(MapActivity.EXTRA_SUBTITLE));
        assertEquals(4, SessionTimer.getInstance().detach().getScreen());
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        loadForced();
        // Adds one more start time to the first show in the server data, so only a refreshed list
        // can show 18:00.
        JsonObject data = TestServer.readData();
        JsonObject later = new JsonObject();
        later.addProperty("startAt", "2026-12-16T18:00:00+09:00");
        data.getAsJsonObject("conditions").getAsJsonArray("entertainments").get(0).getAsJsonObject()
                .getAsJsonArray("operatings").add(later);
        TestServer.writeData(data);

        final View refresh = layout.findViewById(R.id.swipe_refresh_layout);
        // The drag runs inside awaitLoad, so the test waits for the reload that the
        // pull-to-refresh starts.
        awaitLoad(new Runnable() {
            @Override
            public void run() {
                long t = SystemClock.uptimeMillis();
                float x = refresh.getWidth() / 2f;
                // A drag from y 10 to 400 in 30-pixel steps, centred horizontally and all at time
                // t, is enough to start the refresh.
                refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
                for (int y = 30; y <= 400; y += 30) {
                    refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
                }
                refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 400, 0));
            }
        });
        assertEquals("11:00 / 15:30 / 18:00", text(row(0), R.id.tv_time));
    }

    @Test
    public void networkErrorShowsItsTextInTheEmptyView() {
        // restore() starts the server again after this test.
        TestServer.setRunning(false);
        loadForced();
        TextView empty = layout.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.error_network), empty.getText().toString());
    }

    @Test
    public void rangeTimesJoinFirstTwoWithADash() {
        // setData is fed directly, with no stream, so the test checks formatting alone.
        Show show = new Show();
        show.id = "1";
        show.displayName = "Range";
        // With time type 2, only the first two times are joined with " - ", and the third time is
        // not shown.
        show.timeType = 2;
        show.times = Arrays.asList(new HourMinute(10, 0), new HourMinute(15, 0), new HourMinute(18, 0));
        layout.setData(Collections.singletonList(show));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10:00 - 15:00", text(row(0), R.id.tv_time));
    }
}
