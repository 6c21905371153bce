/*
 * Checks that SessionPreferences stores reminders of both kinds in the "session" preferences and
 * reads them back in insertion order, keeping at most one reminder per park and attraction id.
 * Adding a reminder for a pair that already has one replaces the old item, removeNotify deletes by
 * park and id, and a new instance sees every change.
 */
package com.zalratia.disney.tokyo.infrastructure.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalratia.disney.infrastructure.model.gson.notify.AttractionReopenNotify;
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionWaitTimeNotify;
import com.zalratia.disney.infrastructure.model.gson.notify.Notifiable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionPreferencesTest {

    @Test
    public void remindersRoundTripWithBothSubtypesAndOneItemPerAttraction() {
        Application ctx = RuntimeEnvironment.getApplication();
        SessionPreferences prefs = new SessionPreferences(ctx);
        prefs.addWaitTimeNotify(1, "151", 45, 30);
        prefs.addReopenNotify(1, "155");
        // Id 155 under parks 1 and 2 counts as two separate items.
        prefs.addWaitTimeNotify(2, "155", 20, 10);

        // A fresh instance reads what the first one wrote.
        List<Notifiable> items = new SessionPreferences(ctx).getNotifiables();
        assertEquals(Arrays.<Notifiable>asList(new AttractionWaitTimeNotify(1, "151", 45, 30),
                new AttractionReopenNotify(1, "155"), new AttractionWaitTimeNotify(2, "155", 20, 10)), items);
        // The raw JSON under NOTIFY_ITEMS_v2 must hold the reopen item's type name, which is how
        // both subtypes come back as their own classes.
        String json = ctx.getSharedPreferences("session", 0).getString("NOTIFY_ITEMS_v2", "");
        assertTrue(json, json.contains("\"type\":\"TYPE_ATTRACTION_REOPEN\""));

        // A reopen reminder replaces the wait-time one of the same park and id; removeNotify removes.
        prefs.addReopenNotify(1, "151");
        prefs.removeNotify(2, "155");
        // The replacing reopen reminder goes to the end of the list instead of taking the old
        // item's place.
        assertEquals(Arrays.<Notifiable>asList(new AttractionReopenNotify(1, "155"), new AttractionReopenNotify(1, "151")),
                prefs.getNotifiables());
    }
}
