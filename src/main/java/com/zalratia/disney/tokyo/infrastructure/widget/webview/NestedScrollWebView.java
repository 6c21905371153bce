/*
 * Lets a WebView take part in the support library's nested scrolling, so a nested-scrolling parent
 * can take vertical drag before and after the page scrolls itself. onTouchEvent works on a copy of
 * each event. On down it starts a vertical nested scroll; on move it offers the drag delta to the
 * parent first, passes the shifted event to the WebView, then reports the rest; any other action
 * stops the nested scroll. nestedOffsetY and lastMotionY carry state across one gesture, and
 * topOverScrolled decides whether drag is reported as unconsumed. Every NestedScrollingChild
 * method delegates to one helper.
 */
package com.zalratia.disney.tokyo.infrastructure.widget.webview;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NestedScrollWebView extends BaseWebView implements NestedScrollingChild {
    private NestedScrollingChildHelper childHelper;
    /**
     * Y of the previous touch, corrected by how far the parent moved this view, so the next delta
     * measures finger movement only.
     */
    private int lastMotionY;
    /**
     * Reused output arrays for the helper, where index 1 holds the vertical value. scrollOffset
     * receives how far this view moved in its window during a dispatch, and scrollConsumed
     * receives how much of the delta the parent took.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * True while the page sits at its top after a clamped overscroll; set by onOverScrolled and
     * cleared by onScrollChanged.
     */
    private boolean topOverScrolled;
    /**
     * Total distance the parent has shifted this view during the current gesture. It is reset on
     * ACTION_DOWN and added to each event, so the WebView sees coordinates that do not jump when
     * the view itself moves.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    private void initChildHelper() {
        childHelper = new NestedScrollingChildHelper(this);
    }

    /**
     * ViewCompat routes this to the setNestedScrollingEnabled override below, so the flag ends up
     * in the helper.
     */
    public void setEnableNestedScroll(boolean enable) {
        ViewCompat.setNestedScrollingEnabled(this, enable);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // A growing scroll top means the content has moved away from its top edge, so the
        // top-overscroll state no longer holds.
        if (t > oldt) {
            topOverScrolled = false;
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // clampedY with scrollY 0 means the WebView tried to scroll above its top edge.
        if (clampedY && scrollY == 0) {
            topOverScrolled = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // offsetLocation mutates the event, so a copy is changed and recycled at the end, leaving
        // the caller's event untouched.
        MotionEvent vtev = MotionEvent.obtain(event);

        final int action = MotionEventCompat.getActionMasked(vtev);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // Rounded to the nearest pixel (10.6 becomes 11) and read before the nested offset is
        // applied.
        final int y = (int) (vtev.getY() + 0.5f);
        // compensate for the distance the nested scrolling parent has moved this view
        vtev.offsetLocation(0, nestedOffsetY);

        boolean returnValue;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                returnValue = super.onTouchEvent(vtev);
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastMotionY 300 and y 280 give 20 pixels of
                // content scroll toward the bottom.
                int deltaY = lastMotionY - y;

                // The parent gets first claim on the drag. What it consumes is removed from
                // deltaY, and if it moved this view, the event and the running offset shift by the
                // same amount.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                returnValue = super.onTouchEvent(vtev);

                // Removes the view's own movement from the next baseline. For example, with y 280
                // and the view moved up by 20 (scrollOffset[1] = -20), lastMotionY becomes 300.
                lastMotionY = y - scrollOffset[1];
                // The whole deltaY is reported as consumed by the WebView. It is also offered as
                // unconsumed only while topOverScrolled is set, so the parent can take downward
                // drag (negative deltaY) once the page is at its top.
                if (dispatchNestedScroll(0, deltaY, 0, topOverScrolled ? deltaY : 0, scrollOffset)) {
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastMotionY -= scrollOffset[1];
                }
                break;

            // Every action other than down and move, including up and cancel, ends the nested
            // scroll here.
            default:
                returnValue = super.onTouchEvent(vtev);
                stopNestedScroll();
        }

        vtev.recycle();
        return returnValue;
    }

    /**
     * These overrides hand the NestedScrollingChild contract to the helper, which keeps the
     * enabled flag and the parent found by startNestedScroll.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
