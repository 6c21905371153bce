package com.zalratia.disney.tokyo.ui.footprint;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The route through the visited stops. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FootprintPathPlannerTest {

    @Test
    public void routeStartsAtTheLowestStopAndDropsUnknownAndRepeatedIds() {
        // 152 and 153 share the lowest y (0.5653): the one further left (153) starts the route
        assertEquals(Arrays.asList("153", "152", "151"),
                new FootprintPathPlanner().planRoute(Arrays.asList("151", "999", "152", "153", "151")));
    }
}
