package com.zalratia.disney.tokyo.ui.footprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;


import com.zalratia.disney.infrastructure.model.Attraction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The route through the visited stops and the picture drawn from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FootprintPictureTest {

    @Test
    public void routeStartsAtTheLowestStopAndDropsUnknownAndRepeatedIds() {
        // 152 and 153 share the lowest y (0.5653): the one further left (153) starts the route
        assertEquals(Arrays.asList("153", "152", "151"),
                new FootprintPathPlanner().planRoute(Arrays.asList("151", "999", "152", "153", "151")));
    }

    @Test
    public void rendersOnTheParkMap() {
        FootprintGenerator generator = new FootprintGenerator(RuntimeEnvironment.getApplication(), 1);
        generator.setAttractions(Arrays.asList(attraction("151"), attraction("153"), attraction("160")));
        generator.setDateMillis(1765843200000L);
        Bitmap picture = generator.render();
        assertNotNull(picture);
        assertEquals(720, picture.getWidth());
    }

    private static Attraction attraction(String id) {
        Attraction a = new Attraction();
        a.id = id;
        a.parkId = 1;
        a.thumbUrl = "";
        return a;
    }
}
