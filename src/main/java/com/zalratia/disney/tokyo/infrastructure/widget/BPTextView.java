/*
 * A text view subclass that adds no behavior beyond AppCompatTextView; ToastUtils places one
 * inside each toast.
 */
package com.zalratia.disney.tokyo.infrastructure.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A custom {@link AppCompatTextView}.
 */
public class BPTextView extends AppCompatTextView {
    public BPTextView(final Context context) {
        super(context);
    }

    public BPTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
