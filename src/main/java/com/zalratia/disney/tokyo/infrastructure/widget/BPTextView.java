package com.zalratia.disney.tokyo.infrastructure.widget;

import android.content.Context;
import android.support.v7.widget.y;
import android.util.AttributeSet;

/**
 * A custom {@link y}.
 */
public class BPTextView extends y {
    public BPTextView(final Context context) {
        super(context);
    }

    public BPTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
