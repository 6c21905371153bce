/*
 * A ViewPager whose drag paging can be switched off, either from a layout attribute or at runtime.
 * When it is off, the pager neither intercepts nor handles touch events, so touches stay with its
 * children.
 */
package com.zalratia.disney.tokyo.infrastructure.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zalratia.disney.tokyo.R;

/**
 * A view pager whose swipe gesture can be turned off.
 */
public class BPViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public BPViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BPViewPager);
            // Reads index 0 of the BPViewPager styleable, which defaults to enabled.
            swipeEnabled = a.getBoolean(0, true);
            a.recycle();
        }
    }

    public void setEnableSwipeGesture(boolean enableSwipeGesture) {
        swipeEnabled = enableSwipeGesture;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        // Not intercepting leaves the touch to the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if(swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }
}
