/*
 * Runs EditFootprintPhotoDateActivity through a full edit. The add-photo tap starts a chooser
 * wrapping ACTION_PICK, and a generated JPEG is returned as the pick result. The activity then
 * requests uCrop; a UCropActivity built from that request is driven until it returns a cropped
 * file. Next a date is chosen in the DatePickerDialog, and Save writes the crop URI and the date
 * to PrefsHolder's store and finishes. The find helper walks the crop screen's view tree to reach
 * its button by label.
 */
package com.zalratia.disney.tokyo.ui.footprint.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.tokyo.infrastructure.preference.SessionPreferences;
import com.zalratia.disney.tokyo3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

/** The footprint's photo (picked, cropped square) and date; Save stores both. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditFootprintPhotoDateActivityTest {

    @Test
    public void picksAndCropsAPhotoPicksADateAndSavesBoth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The store must be set before the activity is built, because Save writes through
        // PrefsHolder.getStore().
        PrefsHolder.setStore(new SessionPreferences(app));
        EditFootprintPhotoDateActivity activity = Robolectric.buildActivity(EditFootprintPhotoDateActivity.class).setup().get();

        activity.findViewById(R.id.layout_btn_add_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent carries the real request in EXTRA_INTENT, as a chooser does, and that
        // inner intent's action must be ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 80 by 40 bitmap is saved as JPEG so the crop has a real, non-square image to
            // decode.
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // the crop screen (uCrop stand-in) cuts the square and hands back its file
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The cropper is built from the exact intent the screen sent, so it reads the same source
        // and output URIs.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        View button = find(cropper.getWindow().getDecorView(), "Crop");
        // The Crop button stays disabled until the image is ready. The loop taps it once it is
        // enabled and keeps running the looper, with real sleeps, until the cropper finishes, up
        // to 1500 rounds of 20 ms sleep plus 50 ms of looper time.
        for (int i = 0; i < 1500 && (!button.isEnabled() || !cropper.isFinishing()); i++) {
            if (button.isEnabled()) button.performClick();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Uri cropped = UCrop.getOutput(shadowOf(cropper).getResultIntent());
        // The cropper's own result intent, carrying the output URI read above, is delivered back
        // under the crop request.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        activity.findViewById(R.id.layout_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MARCH is a zero-based month index, the same indexing that updateDate takes.
        dialog.getDatePicker().updateDate(2026, Calendar.MARCH, 14);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the dialog's button handling posted to the main looper before Save is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // The stored photo must be the crop output rather than the picked file, and that output
        // file must exist with content.
        assertEquals(cropped.toString(), PrefsHolder.getStore().getFootprintPhotoUri());
        assertTrue(new File(cropped.getPath()).length() > 0);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(PrefsHolder.getStore().getFootprintDate());
        // year*10000 + month*100 + day packs the three fields into one int, so a single assertion
        // compares the calendar day whatever the stored time of day. For example, month index 11
        // and day 5 add 1105.
        assertEquals(2026 * 10000 + Calendar.MARCH * 100 + 14,
                date.get(Calendar.YEAR) * 10000 + date.get(Calendar.MONTH) * 100 + date.get(Calendar.DAY_OF_MONTH));
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth-first search for the first TextView whose text equals the label. It returns null when
     * nothing matches, so a missing Crop button surfaces as a NullPointerException in the loop
     * above.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
