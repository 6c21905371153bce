/*
 * Shows one centered, custom-styled toast at a time: each show cancels the toast kept in a static
 * field before it creates and shows a new one.
 */
package com.zalratia.disney.tokyo.infrastructure.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Toast;

import com.zalratia.disney.tokyo.infrastructure.widget.BPTextView;
import com.zalratia.disney.tokyo3.R;

/**
 * A toast util.
 */
public class ToastUtils {
    /**
     * The last toast shown, shared by every caller and replaced on each show.
     */
    private static Toast currentToast;

    public static void showToast(final Context context, int stringRes) {
        showToastWithDuration(context, stringRes, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(final Context context, int stringRes, int duration) {
        cancelToast();
        currentToast = createToast(context, context.getString(stringRes), duration);
        currentToast.show();
    }

    private static Toast createToast(final Context context, String text, int duration) {
        final Toast toast = new Toast(context);
        final BPTextView textView = new BPTextView(context);
        textView.setText(text);
        textView.setTextSize(16.0f);
        textView.setTextColor(Color.WHITE);
        // The background is the drawable resource that the theme attribute bpDrawableToastBg
        // resolves to.
        textView.setBackgroundResource(ThemeUtils.resolveThemeAttr(context, R.attr.bpDrawableToastBg));
        // An alpha of 216 out of 255 keeps the themed background partly see-through.
        textView.getBackground().setAlpha(216);
        toast.setView(textView);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    public static void cancelToast() {
        if(currentToast != null) {
            currentToast.cancel();
        }
    }
}
