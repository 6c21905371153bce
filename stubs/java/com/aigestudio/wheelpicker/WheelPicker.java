// Stand-in written for this project for the library WheelPicker (package
// com.aigestudio.wheelpicker); not the library's own code. Only what the app uses.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items. The item in the middle is the current one. It scrolls and
 * flings with the finger and always comes to rest on an item. Tapping an item above or below the
 * middle scrolls to it.
 *
 * <p>Items are shown with {@code String.valueOf(item)}. In XML, {@code android:textSize} and
 * {@code android:textColor} (color of the middle item) are read.
 */
public class WheelPicker extends View {

    /**
     * Fixed at five here, while the library lets the number of visible items be set through
     * setVisibleItemCount or the wheel_visible_item_count attribute.
     */
    private static final int VISIBLE_ITEM_COUNT = 5;
    private static final float ITEM_HEIGHT_FACTOR = 1.9f;
    private static final int SNAP_DURATION = 250;

    private final List<Object> data = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private Typeface typeface;
    private int selectedTextColor = 0xFF212121;
    private int textColor = 0xFF9E9E9E;
    private int itemHeight;
    /** Scroll position in px: item i is in the middle when offset == i * itemHeight. */
    private float offset;

    private VelocityTracker velocityTracker;
    private float downY;
    private float lastY;
    private boolean dragging;
    private boolean settling;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        scroller = new Scroller(context, new DecelerateInterpolator());

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        if (attrs != null) {
            // Only the platform textSize and textColor attributes are read here, while the library
            // reads its own attributes such as wheel_item_text_size and
            // wheel_selected_item_text_color.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
            textSize = a.getDimension(0, textSize);
            a.recycle();
            a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
            ColorStateList colors = a.getColorStateList(0);
            if (colors != null) {
                selectedTextColor = colors.getDefaultColor();
                textColor = Color.argb(Color.alpha(selectedTextColor) / 2, Color.red(selectedTextColor),
                        Color.green(selectedTextColor), Color.blue(selectedTextColor));
            }
            a.recycle();
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        linePaint.setColor(0x33000000);
        linePaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
        updateItemHeight();
    }

    // ------------------------------------------------------------------ public API

    /** Replaces the items. The current position is kept if still valid, else it goes to 0. */
    public void setData(List<?> data) {
        int position = getCurrentItemPosition();
        this.data.clear();
        if (data != null) {
            for (Object item : data) {
                this.data.add(item);
            }
        }
        scroller.forceFinished(true);
        settling = false;
        if (position >= this.data.size()) {
            position = 0;
        }
        offset = position * itemHeight;
        requestLayout();
        invalidate();
    }

    /** Moves the wheel to the given item at once. */
    public void setSelectedItemPosition(int position) {
        if (data.isEmpty()) {
            position = 0;
        } else {
            position = Math.max(0, Math.min(data.size() - 1, position));
        }
        scroller.forceFinished(true);
        settling = false;
        offset = position * itemHeight;
        invalidate();
    }

    /** The item now in the middle (the nearest one while the wheel is still moving). */
    public int getCurrentItemPosition() {
        if (data.isEmpty() || itemHeight <= 0) {
            return 0;
        }
        int position = Math.round(offset / itemHeight);
        return Math.max(0, Math.min(data.size() - 1, position));
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        int position = getCurrentItemPosition();
        textPaint.setTypeface(typeface);
        updateItemHeight();
        offset = position * itemHeight;
        requestLayout();
        invalidate();
    }

    public Typeface getTypeface() {
        return typeface;
    }

    // ------------------------------------------------------------------ measuring & drawing

    private void updateItemHeight() {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        if (lineHeight <= 0) {
            lineHeight = textPaint.getTextSize() * 1.2f;
        }
        itemHeight = Math.max(1, (int) Math.ceil(lineHeight * ITEM_HEIGHT_FACTOR));
    }

    private float maxOffset() {
        return Math.max(0, (data.size() - 1) * itemHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxTextWidth = 0;
        for (Object item : data) {
            maxTextWidth = Math.max(maxTextWidth, textPaint.measureText(String.valueOf(item)));
        }
        int wantedWidth = (int) Math.ceil(maxTextWidth) + itemHeight + getPaddingLeft() + getPaddingRight();
        int wantedHeight = itemHeight * VISIBLE_ITEM_COUNT + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(Math.max(wantedWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wantedHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentTop = getPaddingTop();
        int contentHeight = getHeight() - contentTop - getPaddingBottom();
        if (contentHeight <= 0 || itemHeight <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = contentTop + contentHeight / 2f;
        // Items sit on a drum: an item at distance d (in items) from the middle is at angle
        // d * step; its y is radius * sin(angle) and it is squashed by cos(angle).
        float radius = contentHeight / 2f;
        double step = Math.PI / (VISIBLE_ITEM_COUNT + 1);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baselineShift = -(fm.ascent + fm.descent) / 2f;

        float halfItemY = (float) (radius * Math.sin(step / 2));
        canvas.drawLine(getPaddingLeft(), centerY - halfItemY, getWidth() - getPaddingRight(), centerY - halfItemY, linePaint);
        canvas.drawLine(getPaddingLeft(), centerY + halfItemY, getWidth() - getPaddingRight(), centerY + halfItemY, linePaint);

        float position = offset / itemHeight;
        int first = (int) Math.floor(position - VISIBLE_ITEM_COUNT / 2f - 1);
        int last = (int) Math.ceil(position + VISIBLE_ITEM_COUNT / 2f + 1);
        int current = getCurrentItemPosition();
        canvas.save();
        canvas.clipRect(getPaddingLeft(), contentTop, getWidth() - getPaddingRight(), contentTop + contentHeight);
        for (int i = Math.max(0, first); i <= last && i < data.size(); i++) {
            double angle = (i - position) * step;
            if (Math.abs(angle) >= Math.PI / 2) {
                continue;
            }
            float y = centerY + (float) (radius * Math.sin(angle));
            float squash = (float) Math.cos(angle);
            int color = i == current && Math.abs(i - position) < 0.5f ? selectedTextColor : textColor;
            int alpha = (int) (Color.alpha(color) * (0.25f + 0.75f * squash));
            textPaint.setColor(color);
            textPaint.setAlpha(alpha);
            canvas.save();
            canvas.scale(1f, squash, centerX, y);
            canvas.drawText(String.valueOf(data.get(i)), centerX, y + baselineShift, textPaint);
            canvas.restore();
        }
        canvas.restore();
    }

    // ------------------------------------------------------------------ touch & scrolling

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    settling = false;
                    dragging = true;
                } else {
                    dragging = false;
                }
                downY = event.getY();
                lastY = downY;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    float dy = y - lastY;
                    // Beyond the first or last item the wheel follows the finger at half speed.
                    if (offset < 0 || offset > maxOffset()) {
                        dy /= 2f;
                    }
                    offset -= dy;
                    invalidate();
                }
                lastY = y;
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity && offset >= 0 && offset <= maxOffset()) {
                        fling(-velocity);
                    } else {
                        scrollToPosition(getCurrentItemPosition());
                    }
                } else {
                    tapAt(event.getY());
                }
                dragging = false;
                recycleVelocityTracker();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                recycleVelocityTracker();
                scrollToPosition(getCurrentItemPosition());
                return true;
            default:
                return true;
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void tapAt(float y) {
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerY = getPaddingTop() + contentHeight / 2f;
        float radius = contentHeight / 2f;
        double step = Math.PI / (VISIBLE_ITEM_COUNT + 1);
        double sin = Math.max(-1, Math.min(1, (y - centerY) / radius));
        int delta = (int) Math.round(Math.asin(sin) / step);
        int target = Math.max(0, Math.min(data.size() - 1, getCurrentItemPosition() + delta));
        scrollToPosition(target);
    }

    private void fling(float velocity) {
        scroller.fling(0, Math.round(offset), 0, Math.round(velocity), 0, 0,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
        int target = Math.round(scroller.getFinalY() / (float) itemHeight);
        target = Math.max(0, Math.min(data.size() - 1, target));
        scroller.setFinalY(target * itemHeight);
        settling = true;
        postInvalidateOnAnimation();
    }

    private void scrollToPosition(int position) {
        int from = Math.round(offset);
        int to = position * itemHeight;
        scroller.forceFinished(true);
        if (from == to) {
            offset = to;
            settling = false;
            invalidate();
            return;
        }
        scroller.startScroll(0, from, 0, to - from, SNAP_DURATION);
        settling = true;
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (!settling) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            postInvalidateOnAnimation();
        } else {
            settling = false;
            offset = scroller.getFinalY();
            int position = getCurrentItemPosition();
            if (offset != position * itemHeight) {
                scrollToPosition(position);
                return;
            }
            invalidate();
        }
    }
}
