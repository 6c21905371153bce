// Stand-in written for this project for the library AVLoadingIndicatorView (package
// com.wang.avi); not the library's own code. Only what the app uses.
package com.wang.avi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A loading indicator: three dots that pulse one after another. It animates only while it is
 * shown (attached, visible and in a visible window).
 *
 * <p>Color: an XML attribute named {@code indicatorColor} if the layout gives one (a color or a
 * color reference), else the theme's {@code colorAccent}, else gray.
 */
public class AVLoadingIndicatorView extends View {

    /**
     * Draws three dots that pulse one after another, driven by a repeating 900 ms animator that
     * runs only while the view is attached, shown and in a visible window; show and hide switch
     * visibility at once, while smoothToShow and smoothToHide fade alpha over 200 ms.
     */
    private static final int DEFAULT_SIZE_DP = 40;
    private static final long CYCLE_MS = 900;
    private static final long FADE_MS = 200;
    private static final int DOTS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /** 0..1 through one pulse cycle. */
    private float phase;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resolveColor(context, attrs));
    }

    // ------------------------------------------------------------------ public API

    /** Shows the indicator at once. */
    public void show() {
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
    }

    /** Hides the indicator (GONE) at once. */
    public void hide() {
        animate().cancel();
        setVisibility(GONE);
        setAlpha(1f);
    }

    /** Fades the indicator in. */
    public void smoothToShow() {
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            setVisibility(VISIBLE);
        }
        animate().alpha(1f).setDuration(FADE_MS).start();
    }

    /** Fades the indicator out, then makes it GONE. */
    public void smoothToHide() {
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            setAlpha(1f);
            return;
        }
        animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                setAlpha(1f);
            }
        }).start();
    }

    // ------------------------------------------------------------------ animation

    private void updateAnimation() {
        boolean shouldRun = isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
        if (shouldRun && animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(CYCLE_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    phase = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else if (!shouldRun && animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }

    // ------------------------------------------------------------------ measure & draw

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP,
                getResources().getDisplayMetrics());
        setMeasuredDimension(
                resolveSize(Math.max(size + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(size + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    /**
     * This stub draws only pulsing dots and never reads the library's indicatorName attribute,
     * which picks among many indicator styles.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float gap = width / (DOTS * 4f);
        float maxRadius = Math.min((width - gap * (DOTS - 1)) / (DOTS * 2f), height / 2f);
        float totalWidth = maxRadius * 2 * DOTS + gap * (DOTS - 1);
        float startX = getPaddingLeft() + (width - totalWidth) / 2f + maxRadius;
        float centerY = getPaddingTop() + height / 2f;
        int baseAlpha = Color.alpha(paint.getColor());
        for (int i = 0; i < DOTS; i++) {
            // Each dot runs the same pulse, a little later than the one before.
            float t = phase - i * 0.15f;
            t -= (float) Math.floor(t);
            float pulse = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * t)); // 0..1..0
            float scale = 0.35f + 0.65f * (1f - pulse);
            int savedAlpha = paint.getAlpha();
            paint.setAlpha((int) (baseAlpha * (0.4f + 0.6f * (1f - pulse))));
            canvas.drawCircle(startX + i * (maxRadius * 2 + gap), centerY, maxRadius * scale, paint);
            paint.setAlpha(savedAlpha);
        }
    }

    // ------------------------------------------------------------------ color

    private static int resolveColor(Context context, AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (!"indicatorColor".equals(attrs.getAttributeName(i))) {
                    continue;
                }
                int resId = attrs.getAttributeResourceValue(i, 0);
                try {
                    if (resId != 0) {
                        return context.getResources().getColor(resId);
                    }
                    return Color.parseColor(attrs.getAttributeValue(i));
                } catch (RuntimeException ignored) {
                    break;
                }
            }
        }
        TypedValue value = new TypedValue();
        int accentAttr = context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
        if (accentAttr == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            accentAttr = android.R.attr.colorAccent;
        }
        if (accentAttr != 0 && context.getTheme().resolveAttribute(accentAttr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // With neither indicatorColor nor a theme accent, this stub falls back to gray, while the
        // library's default indicator color is white.
        return 0xFF9E9E9E;
    }
}
