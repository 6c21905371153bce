/*
 * Drives VisitedAttractionSelectActivity under Robolectric, reading TestServer data and a
 * SessionPreferences store. The test seeds one footprint for park 1 and waits for the list to
 * load. It then checks the sectioned order and the preselected check mark, toggles two rows and
 * saves. The row and texts helpers force a layout pass, so each adapter position has a bound view
 * before it is read.
 */
package com.zalratia.disney.tokyo.ui.footprint.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.testing.TestServer;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Picking the visited attractions of the current park from the stand-in server's list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VisitedAttractionSelectActivityTest {

    @Test
    public void listsTwoSectionsWithTheVisitedPreselectedAndSavesTheToggledSet() throws Exception {
        // The server is reset and the store installed before the activity is built, so the
        // preselection checked below comes from this seeded data.
        TestServer.freshStart();
        PrefsHolder.setStore(new SessionPreferences(RuntimeEnvironment.getApplication()));
        // Park 1 starts with the single visited id 151, whose row must come up checked.
        PrefsHolder.getStore().setFootprints(1, Collections.singletonList("151"));
        VisitedAttractionSelectActivity activity = Robolectric.buildActivity(VisitedAttractionSelectActivity.class).setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0);
        // Polls until the adapter has items. Each round sleeps 20 ms of real time so background
        // loading can progress, then advances the main looper 50 ms so posted results are
        // delivered. After 1500 rounds the wait ends and the assertions fail on an empty list.
        for (int i = 0; i < 1500 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // the Land attractions of parks.json: FastPass ones, then the others, each by name
        assertEquals(Arrays.asList("FastPass", "Copper Canyon Coaster", "Haunted Mill", "River Raft Run", "Sky Coaster",
                "Others", "Canopy Treehouse", "Frontier Shooting Gallery", "Lantern Boat Ride", "Tumbleweed Carousel"),
                Arrays.asList(texts(list)));
        // Position 4 is Sky Coaster: the FastPass header sits at 0 and its four rows at 1 to 4.
        // Position 8 is the third row after the Others header at 5.
        assertTrue(row(list, 4).findViewById(R.id.iv_visited).isSelected());
        assertFalse(row(list, 8).findViewById(R.id.iv_visited).isSelected());

        // Tapping the whole row and tapping the row's check icon each flip the visited state.
        row(list, 8).performClick();                                // Lantern Boat Ride: visited
        row(list, 4).findViewById(R.id.iv_visited).performClick(); // Sky Coaster: not any more
        assertTrue(row(list, 8).findViewById(R.id.iv_visited).isSelected());
        // Save writes only the checked set: 151 was unchecked and the newly checked row adds 152,
        // so the stored list is exactly that one id, and the screen finishes.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertEquals(Collections.singletonList("152"), PrefsHolder.getStore().getFootprints(1));
        assertTrue(activity.isFinishing());
    }

    /**
     * Scrolls to the position, then measures and lays out the list at a fixed 480 by 4000 pixels
     * so RecyclerView binds a view holder there. Without the layout pass
     * findViewHolderForAdapterPosition can return null and this line throws.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads each row's label in adapter order. Header rows have no tv_name child, so the row view
     * itself is cast to TextView, which throws if a row is neither.
     */
    private static String[] texts(RecyclerView list) {
        String[] texts = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < texts.length; i++) {
            View row = row(list, i);
            TextView name = row.findViewById(R.id.tv_name);
            texts[i] = (name != null ? name : (TextView) row).getText().toString();
        }
        return texts;
    }
}
