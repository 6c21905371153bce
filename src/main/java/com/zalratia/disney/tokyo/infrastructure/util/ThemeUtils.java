package com.zalratia.disney.tokyo.infrastructure.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * A theme util.
 */
public class ThemeUtils {
    private static final TypedValue typedValue = new TypedValue();

    /**
     * The shared TypedValue is overwritten on every call, so read the result before calling again.
     */
    public static int resolveThemeAttr(Context context, int themeAttr) {
        context.getTheme().resolveAttribute(themeAttr, typedValue, true);
        // resolved value is a resource id
        return typedValue.resourceId;
    }
}
