/*
 * Exercises PreviewFootprintActivity with TestServer and a fresh SessionPreferences store set up
 * before each test, and purchased SKUs cleared after. One test checks the redirect to the
 * attraction picker when nothing is visited, another opening from the unlock notification. In the
 * unpaid flow, the lock and Save raise an UnlockView card that Back hides. In the paid flow, Save
 * writes a JPEG into a DCIM folder and opens it in ImageViewerActivity. await polls a condition
 * while running the main looper, because the preview arrives asynchronously.
 */
package com.zalratia.disney.tokyo.ui.footprint.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.testing.TestServer;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo.ui.ScheduleReceiver;
import com.zalratia.disney.tokyo.ui.ads.UnlockView;
import com.zalratia.disney.tokyo.ui.footprint.create.VisitedAttractionSelectActivity;
import com.zalratia.disney.tokyo.ui.imageviewer.ImageViewerActivity;
import com.zalratia.disney.tokyo3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

/** The footprint preview of the visited Land attractions of parks.json, its lock and its save. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreviewFootprintActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestServer.freshStart();
        app = RuntimeEnvironment.getApplication();
        PrefsHolder.setStore(new SessionPreferences(app));
    }

    @After
    public void tearDown() {
        // Called with no SKUs after every test, so the "unlock" purchase made in the paid test is
        // not seen by later ones.
        BillingClient.setPurchasedSkusForTest();
    }

    @Test
    public void withNoneVisitedOpensThePickerFirst() {
        // With no footprints stored, setup immediately starts the attraction picker.
        PreviewFootprintActivity activity = Robolectric.buildActivity(PreviewFootprintActivity.class).setup().get();
        assertEquals(VisitedAttractionSelectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingFromTheUnlockNotificationRecordsTheReminderAndKeepsTheFootprintDate() {
        // Session time and a footprint date are stored first; the notification tap must leave that
        // date as it was.
        PrefsHolder.getStore().addSessionTime(61_000);
        PrefsHolder.getStore().setFootprintDate(1773446400000L);
        Intent tap = new Intent(app, PreviewFootprintActivity.class).putExtra("EXTRA_FROM_NOTIFICATION", true);
        Robolectric.buildActivity(PreviewFootprintActivity.class, tap).setup();
        assertEquals(1773446400000L, PrefsHolder.getStore().getFootprintDate());

        // Sending the unlock-notification action after the tap must post no notification, which
        // shows the tap recorded that the reminder was handled.
        app.sendBroadcast(new Intent(app, ScheduleReceiver.class)
                .setAction("com.zalratia.disney.tokyo.ACTION_SEND_UNLOCK_FOOTPRINT_NOTIFICATION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void unpaidSeesThePreviewUnderTheLockAndTheLockAndSaveOpenTheUnlockCard() throws Exception {
        // Three visited ids in park 1 give the preview content to render.
        PrefsHolder.getStore().setFootprints(1, Arrays.asList("151", "153", "160"));
        final PreviewFootprintActivity activity = Robolectric.buildActivity(PreviewFootprintActivity.class).setup().get();
        final ImageView preview = activity.findViewById(R.id.iv_preview);
        // The preview drawable arrives asynchronously, so the overlays are checked only once the
        // ImageView has one.
        await(() -> preview.getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_lock).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_btn_add_photo).getVisibility());

        activity.findViewById(R.id.layout_lock).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The unlock card is attached as the last child of the content frame, so it is read from
        // there.
        final View card = content.getChildAt(content.getChildCount() - 1);
        assertTrue(card instanceof UnlockView);
        assertEquals(View.VISIBLE, card.getVisibility());
        activity.onBackPressed(); // the card takes Back first
        // Back hides the card (GONE) rather than finishing the activity.
        await(() -> card.getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());

        // Save while unpaid shows the card again and starts no activity.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paidSaveWritesTheJpegAndOpensItInTheViewer() throws Exception {
        BillingClient.setPurchasedSkusForTest("unlock");
        // External storage is pointed at the public directory root and storage permissions are
        // granted, so the save can write under DCIM.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 40 by 40 JPEG saved to the cache serves as the footprint photo, referenced by its file
        // URI.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PrefsHolder.getStore().setFootprintPhotoUri(Uri.fromFile(photo).toString());
        PrefsHolder.getStore().setFootprintDate(1773446400000L);
        PrefsHolder.getStore().setFootprints(1, Arrays.asList("151", "153", "160"));
        final PreviewFootprintActivity activity = Robolectric.buildActivity(PreviewFootprintActivity.class).setup().get();
        final ImageView preview = activity.findViewById(R.id.iv_preview);
        await(() -> preview.getDrawable() != null);
        // The paid state hides both the lock overlay and the add-photo button.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_lock).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_btn_add_photo).getVisibility());

        activity.findViewById(R.id.btn_save).performClick();
        await(activity::isFinishing);
        // Exactly one file must appear in that folder, named FOOTPRINT-IMG- plus digits, with
        // nonzero size.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TokyoDisneyWaitTime").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("FOOTPRINT-IMG-\\d+\\.jpg") && saved[0].length() > 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(saved[0]), viewer.getData());
        // The viewer title joins "Footprint@" with the stored date in the default locale's short
        // date format.
        assertEquals("Footprint@" + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(1773446400000L)),
                viewer.getStringExtra("EXTRA_TITLE"));
    }

    /**
     * Polls up to 1500 rounds, each a 20 ms real sleep plus 100 ms of looper time, then asserts
     * the condition once more, so a timeout fails at the caller instead of returning silently.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }
}
