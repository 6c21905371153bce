/*
 * Checks that the image viewer decodes a JPEG saved under the public DCIM folder into its
 * PhotoView, takes its title from the EXTRA_TITLE extra, and starts a share chooser from its menu.
 * The file must exist before the activity is built, because the intent carries only its file URI.
 * The share step checks that this file URI reaches the ACTION_SEND intent as a content URI under
 * the app's file provider.
 */
package com.zalratia.disney.tokyo.ui.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.github.chrisbanes.photoview.PhotoView;
import com.zalratia.disney.tokyo3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The viewer of a saved footprint: zoom and Share through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageViewerActivityTest {

    @Test
    public void showsTheImageWithZoomAndSharesItThroughTheFileProvider() throws Exception {
        // on a device the public folders lie under the external storage root; make it so here
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Only the file name, FOOTPRINT-IMG-1.jpg, appears in the content URI expected at the end,
        // after a pictures path segment.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TokyoDisneyWaitTime");
        dir.mkdirs();
        File file = new File(dir, "FOOTPRINT-IMG-1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any decodable image will do, so a blank 40 by 40 bitmap compressed as JPEG at
            // quality 90 is enough.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent started = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .setData(Uri.fromFile(file)).putExtra("EXTRA_TITLE", "Footprint@1");
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, started).setup().get();
        PhotoView photo = activity.findViewById(R.id.photo_view);
        // The image loads off the main thread, so each round sleeps 20 ms of real time for that
        // work, then runs 100 ms of main-looper time to deliver its result; 1500 rounds allow
        // about 30 s before the assertion below fails.
        for (int i = 0; i < 1500 && photo.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(photo.getDrawable());
        assertEquals("Footprint@1", activity.getTitle().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is the chooser; the send intent it offers is in its EXTRA_INTENT
        // extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zalratia.disney.tokyo3.fileprovider/pictures/FOOTPRINT-IMG-1.jpg", stream.toString());
    }
}
