package com.zalratia.disney.tokyo.ui.footprint.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.testing.TestServer;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo.ui.footprint.preview.PreviewFootprintActivity;
import com.zalratia.disney.tokyo3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The footprint editor grid and the pager of the visited attractions' photos it leads to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CreateFootprintActivityTest {

    @Test
    public void gridOfTheVisitedLeadsToTheirPhotoPagerAndToThePreview() throws Exception {
        // The server data and the stream provider are reset first, then a new store records 151
        // and 153 as visited in park 1.
        TestServer.freshStart();
        PrefsHolder.setStore(new SessionPreferences(RuntimeEnvironment.getApplication()));
        PrefsHolder.getStore().setFootprints(1, Arrays.asList("151", "153"));
        CreateFootprintActivity activity = Robolectric.buildActivity(CreateFootprintActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.list);
        // The grid is laid out by hand to 480 by 2000 px so its view holders exist. Three items
        // are expected for two visited attractions, and position 2 is the second cell.
        await(() -> layout(grid).getAdapter().getItemCount() == 3);
        assertEquals("Attractions visited (2)", ((TextView) activity.findViewById(R.id.tv_visited_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.tv_btn_create).isEnabled());

        grid.findViewHolderForAdapterPosition(2).itemView.performClick(); // the second cell: 153
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisitedAttractionImageViewerActivity.class.getName(), pager.getComponent().getClassName());
        // The extra carries the tapped attraction's id, so the viewer opens at 153.
        assertEquals("153", pager.getStringExtra("EXTRA_START_ID"));

        VisitedAttractionImageViewerActivity viewer = Robolectric.buildActivity(VisitedAttractionImageViewerActivity.class, pager).setup().get();
        // The title appears once the pages have loaded and reads as page over count.
        await(() -> viewer.getTitle() != null && viewer.getTitle().length() > 0);
        // pages sorted by name: Haunted Mill (153), Sky Coaster (151)
        assertEquals("1/2", viewer.getTitle().toString());
        assertEquals("Haunted Mill", ((TextView) viewer.findViewById(R.id.tv_attraction)).getText().toString());

        // through the viewer's window, the photo follows the finger; a short pull springs back,
        // a long one closes the viewer
        View photo = ((ViewPager) viewer.findViewById(R.id.pager)).findViewWithTag(0).findViewById(R.id.photo_view);
        View window = viewer.getWindow().getDecorView();
        // A 40 px pull must move the photo down. Releasing it and letting 500 ms of looper time
        // pass returns it to 0 without closing the viewer.
        long t = pull(window, 40);
        assertTrue(photo.getTranslationY() > 0);
        release(window, t, 40);
        assertEquals(0f, photo.getTranslationY(), 0f);
        assertFalse(viewer.isFinishing());
        // A pull of half the window height is long enough that the release finishes the viewer.
        release(window, pull(window, window.getHeight() / 2), window.getHeight() / 2);
        assertTrue(viewer.isFinishing());

        activity.findViewById(R.id.tv_btn_create).performClick();
        assertEquals(PreviewFootprintActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** DOWN at a quarter of the window's height, then ten MOVEs 100 ms apart down by distance. */
    private static long pull(View window, int distance) {
        // All events share this down time, and each event's time is t plus 100 ms per step.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Step i is at distance*i/10; with 40 the finger goes 0, 4, 8 and so on up to 40 px.
            touch(window, t, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, distance * i / 10);
        }
        return t;
    }

    private static void release(View window, long t, int distance) {
        // UP is step 11, 100 ms after the last MOVE, at the full distance.
        touch(window, t, 11, MotionEvent.ACTION_UP, distance);
        // 500 ms of main-looper time lets the spring-back or the close run to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(View window, long t, int step, int action, int dy) {
        // Every touch is at the window's horizontal centre, starting a quarter of the way down.
        MotionEvent event = MotionEvent.obtain(t, t + 100 * step, action, window.getWidth() / 2, window.getHeight() / 4 + dy, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 1500 rounds of 20 ms real sleep plus 100 ms of looper time, so at least 30 s
        // before giving up; the final assert turns a timeout into a failure.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }
}
