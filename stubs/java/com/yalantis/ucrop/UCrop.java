// Stand-in written for this project for the library uCrop (package com.yalantis.ucrop);
// not the library's own code. Only what the app uses.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Builds the request for {@link UCropActivity}: crop the image at the source Uri to the largest
 * centred rectangle of the asked aspect ratio, scale it down to at most 2048 px a side,
 * and write it as JPEG to the destination Uri.
 *
 * <pre>
 * UCrop.of(source, destination).withAspectRatio(1, 1).withOptions(options).start(activity);
 * // in onActivityResult(requestCode == UCrop.REQUEST_CROP):
 * //   RESULT_OK            -> UCrop.getOutput(data)
 * //   UCrop.RESULT_ERROR   -> UCrop.getError(data)
 * </pre>
 */
public class UCrop {

    /** The request code {@link #start(Activity)} uses. */
    public static final int REQUEST_CROP = 7301;
    /** Result code of the crop screen when cropping failed; see {@link #getError(Intent)}. */
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.extra.SOURCE";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.extra.DESTINATION";
    static final String EXTRA_ASPECT_X = "com.yalantis.ucrop.extra.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.yalantis.ucrop.extra.ASPECT_Y";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.extra.ERROR";
    static final String EXTRA_TOOLBAR_COLOR = "com.yalantis.ucrop.extra.TOOLBAR_COLOR";
    static final String EXTRA_STATUS_BAR_COLOR = "com.yalantis.ucrop.extra.STATUS_BAR_COLOR";
    static final String EXTRA_WIDGET_COLOR = "com.yalantis.ucrop.extra.WIDGET_COLOR";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    /** Starts a request to crop the image at source and write the result to destination. */
    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /** Aspect ratio x:y of the cropped image (e.g. 1, 1 for a square). */
    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_X, x);
        extras.putFloat(EXTRA_ASPECT_Y, y);
        return this;
    }

    public UCrop withOptions(Options options) {
        if (options != null) {
            extras.putAll(options.bundle);
        }
        return this;
    }

    /** The Intent that opens the crop screen. */
    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, UCropActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    /** Opens the crop screen; the result arrives with {@link #REQUEST_CROP}. */
    public void start(Activity activity) {
        start(activity, REQUEST_CROP);
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(getIntent(activity), requestCode);
    }

    /** The cropped image's Uri from a RESULT_OK result, or null. */
    public static Uri getOutput(Intent result) {
        return result == null ? null : result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    /** The failure from a {@link #RESULT_ERROR} result, or null. */
    public static Throwable getError(Intent result) {
        return result == null ? null : (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    /** Look of the crop screen. */
    public static class Options {
        final Bundle bundle = new Bundle();

        /** Color of the crop frame and the Crop button. */
        public void setActiveWidgetColor(int color) {
            bundle.putInt(EXTRA_WIDGET_COLOR, color);
        }

        /** Background color of the crop screen's top bar. */
        public void setToolbarColor(int color) {
            bundle.putInt(EXTRA_TOOLBAR_COLOR, color);
        }

        /** Status bar color of the crop screen (Android 5.0 and later). */
        public void setStatusBarColor(int color) {
            bundle.putInt(EXTRA_STATUS_BAR_COLOR, color);
        }
    }
}
