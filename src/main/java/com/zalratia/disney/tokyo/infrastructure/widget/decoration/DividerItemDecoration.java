/*
 * Draws a drawable divider along the bottom of each RecyclerView child. getItemOffsets reserves a
 * dividerHeight strip under every item, and onDraw paints the divider into that strip, inset by
 * the left and right offsets. Subclasses can override the offset hooks and shouldDrawDivider to
 * decide per child.
 */
package com.zalratia.disney.tokyo.infrastructure.widget.decoration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A divider decoration for recycler view list items.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Reused for every child so no rectangle is allocated during draw.
     */
    private final Rect bounds = new Rect();
    private final Drawable divider;

    private int dividerHeight = 1;
    private int leftOffset;
    private int rightOffset;

    public DividerItemDecoration(final Context context, int drawableRes) {
        divider = context.getResources().getDrawable(drawableRes);
    }

    public void setLeftOffset(int leftOffset) {
        this.leftOffset = leftOffset;
    }

    @Override
    @SuppressLint("NewApi")
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        c.save();
        final int left;
        final int right;

        // With clip-to-padding on, dividers stay inside the padded area; e.g. width 1080 with
        // padding 16 on each side spans 16 to 1064, and a leftOffset of 72 starts the divider at
        // 88.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!shouldDrawDivider(parent, child)) {
                continue;
            }
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Adds the child's translation so the divider follows items during move animations.
            final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
            final int top = bottom - dividerHeight;
            divider.setBounds(left + getLeftOffset(parent, child), top,
                    right - getRightOffset(parent, child), bottom);
            divider.draw(c);
        }
        // Undoes the clip so later drawing on the canvas is not affected.
        c.restore();
    }

    protected int getLeftOffset(RecyclerView parent, View child) {
        return leftOffset;
    }

    protected int getRightOffset(RecyclerView parent, View child) {
        return rightOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Space is reserved below every item, whether or not shouldDrawDivider draws there.
        outRect.set(0, 0, 0, dividerHeight);
    }

    protected boolean shouldDrawDivider(final RecyclerView parent, final View child) {
        return true;
    }
}
