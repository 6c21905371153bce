/*
 * An image view that tints its drawable with a color state list, using the color that matches the
 * view's current drawable state. The list is read from the view's styled attributes at
 * construction or set later. Every drawable state change reapplies the matching color as a color
 * filter, and a null list removes the filter.
 */
package com.zalratia.disney.tokyo.infrastructure.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zalratia.disney.tokyo.R;

/**
 * A custom {@link AppCompatImageView}.
 */
public class BPImageView extends AppCompatImageView {

    /**
     * Null means no tint is applied.
     */
    private ColorStateList tintList;

    public BPImageView(final Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public BPImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public BPImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    protected void initAttributes(final Context context,
                                  final AttributeSet attrs, final int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BPImageView,
                defStyleAttr, 0);
        try {
            // Reads index 0 of the BPImageView styleable; when the attribute is absent the result
            // is null, so no filter is set.
            tintList = a.getColorStateList(0);
            updateColorFilter();
        } finally {
            a.recycle();
        }

    }

    /**
     * A colorRes of 0 clears the tint; otherwise the resource is looked up and applied right away
     * through drawableStateChanged.
     */
    public void setTintColorList(final int colorRes) {
        if (colorRes == 0) {
            this.tintList = null;
        } else {
            this.tintList = ContextCompat.getColorStateList(getContext(), colorRes);
        }
        drawableStateChanged();
    }

    public void setTintColorList(final ColorStateList tintList) {
        this.tintList = tintList;
        drawableStateChanged();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        updateColorFilter();
    }

    private void updateColorFilter() {
        if (tintList == null) {
            setColorFilter(null);
            return;
        }

        final int[] drawableState = getDrawableState();
        // Falls back to color 0 when no state in the list matches.
        setColorFilter(tintList.getColorForState(drawableState, 0));
    }
}
