/*
 * Shows an overlay that dims the screen and hosts one inflated child, which morphs between an
 * expanded upgrade card and a small minimized pill with a text label and a cross. A single
 * progress value drives the morph: 1 is the expanded card and 0 is the pill, and setProgress
 * updates insets, colors and content before requesting a new layout. onMeasure and onLayout size
 * and place the child from that progress, and onDraw paints a rounded rectangle behind it whose
 * size also follows a separate bounce value. Two Rebound springs animate these values, and show
 * must run before hide, tryHide or expand has any effect.
 */
package com.zalratia.disney.tokyo.ui.ads;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Keep;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratia.disney.tokyo.infrastructure.util.SpringUtils;
import com.zalratia.disney.tokyo.ui.home.UpgradeDescriptionView;
import com.zalratia.disney.tokyo3.R;
import com.bosphere.logger.Logger;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringUtil;

/**
 * Expects exactly one child, the root of the inflated layout; measure, layout, draw and touch
 * handling all read it through getChildAt(0).
 */
public class UnlockView extends ViewGroup {

    private UpgradeDescriptionView upgradeDescriptionView;
    private TextView contentTextView;
    private ImageView crossImageView;

    /**
     * Dims the screen behind the card; its alpha is 165 when expanded and is scaled down with
     * progress, reaching 0 at the minimized state.
     */
    private ColorDrawable backgroundDrawable;

    private int horizontalMargin;
    private int bottomMargin;

    private int cornerRadiusMin;
    /**
     * Recomputed by updateCornerRadius; it runs from half the pill height at progress 0 down to
     * cornerRadiusMin at progress 1.
     */
    private float cornerRadius;

    private int insetLeftStart;
    private int insetLeftEnd;
    private int insetRightStart;
    private int insetRightEnd;
    private int insetVerticalStart;
    private int insetVerticalEnd;

    /**
     * Current insets, interpolated from the start/end pairs with unclamped progress, so a spring
     * overshoot past 1 widens them slightly beyond the end values.
     */
    private int insetLeft;
    private int insetRight;
    private int insetVertical;

    /**
     * Runs 0 to 1 while the bounce spring plays; it scales how far the drawn rectangle extends
     * past the child by the current insets.
     */
    private float bounceProgress;
    /**
     * Raw spring output, which may briefly fall outside 0..1; getSafeProgress clamps it for the
     * uses that must stay in range.
     */
    private float progress;

    /**
     * Child size measured once with unspecified specs while the pill content is shown, i.e. the
     * minimized size; cached while both are non-zero.
     */
    private int childWidth;
    private int childHeight;
    /**
     * Child height measured once at full card width with the upgrade card shown, i.e. the expanded
     * height.
     */
    private int wrappedChildHeight;

    private int themeColor;
    private int backgroundColor;

    private Paint fillPaint;
    private Paint strokePaint;
    private int strokeWidthStart;
    private int strokeWidthEnd;

    private RectF contentRect;

    /**
     * Drives progress; it always runs from 0 to 1, and animateProgress maps that range onto the
     * requested from/to values.
     */
    private Spring minimizeSpring;
    private int springVelocityMinimize = 4;
    private int springTensionMinimize = 36;
    private int springFrictionMinimize = 10;

    private Spring bounceSpring;
    private int springVelocityBounce = 6;
    private int springTensionBounce = 128;
    private int springFrictionBounce = 10;

    private ObjectAnimator alphaAnimator;

    /**
     * shown guards show/hide against repeats; minimized flips with hysteresis in updateProgress;
     * crossShown records which content is visible; pressed is set by the touch listener and
     * lightens the fill in onDraw.
     */
    private boolean shown;
    private boolean minimized;
    private boolean crossShown;
    private boolean pressed;

    private UnlockListener listener;

    public UnlockView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // A ViewGroup skips onDraw by default, and the rounded rectangle is painted there.
        setWillNotDraw(false);
        inflate(getContext(), R.layout.bp_view_remove_ads, this);

        backgroundDrawable = new ColorDrawable(Color.BLACK);
        backgroundDrawable.setAlpha(165);
        setBackgroundDrawable(backgroundDrawable);

        upgradeDescriptionView = (UpgradeDescriptionView) findViewById(R.id.upgrade_description);
        contentTextView = (TextView) findViewById(R.id.tv_content);
        crossImageView = (ImageView) findViewById(R.id.iv_btn_cross);

        final DisplayMetrics dm = getResources().getDisplayMetrics();

        horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, dm);
        bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, dm);

        cornerRadiusMin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);

        insetLeftStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
        insetLeftEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
        insetRightStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
        insetRightEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
        insetVerticalStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);
        insetVerticalEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokeWidthStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        strokeWidthEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, dm);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidthStart);

        contentRect = new RectF();

        // The inflated root, captured once for the touch listener's hit test.
        final View childAt = getChildAt(0);

        // Only fires for touches that the touch listener does not consume, that is, taps outside
        // the card's hit area, and only while the view is clickable, which updateProgress turns
        // off in the minimized state.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shown) {
                    hide();
                }
            }
        });

        // Handles presses on the card itself, returning true so that such taps never reach the
        // click listener that hides the overlay.
        setOnTouchListener(new OnTouchListener() {

            private final Rect hitRect = new Rect();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                // Release or cancel ends a press wherever the pointer is; a tap on the pill
                // expands it, while a tap on the expanded card only clears the highlight.
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pressed) {
                    pressed = false;
                    invalidate();
                    if (minimized) {
                        expand();
                    }
                    return true;
                }

                // The hit area is the child's bounds grown by the full current insets, regardless
                // of how far the bounce has progressed.
                childAt.getHitRect(hitRect);
                hitRect.top -= insetVertical;
                hitRect.bottom += insetVertical;
                hitRect.left -= insetLeft;
                hitRect.right += insetRight;

                final float x = event.getX();
                final float y = event.getY();

                if (x < hitRect.left
                        || x > hitRect.right
                        || y < hitRect.top
                        || y > hitRect.bottom) {
                    // Dragging out of the area drops the highlight, so the later release finds
                    // pressed false and does not expand.
                    if (pressed && action == MotionEvent.ACTION_MOVE) {
                        pressed = false;
                        invalidate();
                    }
                    return false;
                }

                if (action == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                    invalidate();
                    return true;
                }

                return false;
            }

        });

        upgradeDescriptionView.setOnFootprintPreviewClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFootprintPreviewClicked();
                }
            }
        });

        upgradeDescriptionView.setOnUpgradeButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUpgradeClicked();
                }
            }
        });

        crossImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        });

        // Applies default theme colors before any caller picks a park; the view then stays GONE
        // until show is called.
        setPark(1);
        contentTextView.setVisibility(GONE);
        crossImageView.setVisibility(GONE);
        setVisibility(GONE);
    }

    /**
     * Grows the pill back to the card by animating progress from 0 to 1; ignored when already
     * expanded.
     */
    private void expand() {
        if (!minimized) {
            return;
        }
        animateProgress(0, 1);
    }

    /**
     * Starts a new minimize spring unless one is still moving, in which case the request is
     * dropped rather than queued. Example: from 0 to 1 with the spring at 0.3 gives progress 0.3.
     */
    private void animateProgress(final int from, final int to) {
        if (minimizeSpring != null && !minimizeSpring.isAtRest()) {
            return;
        }

        // updateProgress sets the background alpha from progress on every frame, so a running
        // fade-in would fight it.
        if (alphaAnimator != null && alphaAnimator.isRunning()) {
            alphaAnimator.cancel();
        }

        minimizeSpring = SpringUtils.createSpring();
        minimizeSpring.setCurrentValue(0);
        minimizeSpring.setVelocity(springVelocityMinimize);
        minimizeSpring.getSpringConfig().tension = springTensionMinimize;
        minimizeSpring.getSpringConfig().friction = springFrictionMinimize;
        minimizeSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                final double value = SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, from, to);
                setProgress((float) value);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                // Releases the spring once it settles; the field keeps the reference, and isAtRest
                // is what later calls check.
                spring.destroy();
            }
        });
        minimizeSpring.setEndValue(1);
    }

    /**
     * Plays the rectangle's spring-in behind the child; the 0..1 mapping leaves the spring value
     * unchanged, so overshoot above 1 briefly pushes the rectangle past its full insets.
     */
    private void animateBounce() {
        if (bounceSpring != null && !bounceSpring.isAtRest()) {
            return;
        }

        bounceSpring = SpringUtils.createSpring();
        bounceSpring.setVelocity(springVelocityBounce);
        bounceSpring.getSpringConfig().tension = springTensionBounce;
        bounceSpring.getSpringConfig().friction = springFrictionBounce;
        bounceSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                final double value = SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 0, 1);
                setBounceProgress((float) value);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();
            }
        });
        bounceSpring.setEndValue(1);
    }

    public void setHighlightedItem(int itemId) {
        upgradeDescriptionView.setHighlightedItem(itemId);
    }

    /**
     * Resets any running animation, restores the upgrade card and then enters the expanded or
     * minimized state. Repeated calls while shown do nothing.
     */
    public void show(boolean minimized) {
        if (shown) {
            return;
        }

        shown = true;

        // Only moving springs are destroyed here; settled ones already destroyed themselves in
        // onSpringAtRest.
        if (minimizeSpring != null && !minimizeSpring.isAtRest()) {
            minimizeSpring.destroy();
            minimizeSpring = null;
        }

        if (bounceSpring != null && !bounceSpring.isAtRest()) {
            bounceSpring.destroy();
            bounceSpring = null;
        }

        if (alphaAnimator != null && alphaAnimator.isRunning()) {
            alphaAnimator.cancel();
        }
        // A fade-out from a hide() just before would otherwise end by setting this view GONE.
        ViewCompat.animate(this).cancel();

        showUpgradeCard();

        // Cleared first so that setProgress below decides the state afresh: progress 0 sets it
        // back to true, progress 1 leaves it false.
        this.minimized = false;
        setClickable(true);

        final View childAt = getChildAt(0);
        // Both paths fade the child in from 0, and onDraw scales the rectangle's alpha by the
        // child's alpha, so the rectangle fades in with it.
        childAt.setAlpha(0);

        if (minimized) {
            setProgress(0);

            ViewCompat.animate(childAt).alpha(1f).setStartDelay(0L).setDuration(200L)
                    .start();
            animateBounce();

        } else {
            // Expanded: the dim fades in over 500 ms, then the card fades in over 200 ms while the
            // bounce starts together with the fade.
            setProgress(1f);

            alphaAnimator = ObjectAnimator.ofInt(backgroundDrawable, "alpha", 0, 165);
            alphaAnimator.setDuration(500);
            alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            alphaAnimator.start();

            ViewCompat.animate(childAt).alpha(1f).setStartDelay(500L).setDuration(200L)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            animateBounce();
                        }
                    })
                    .start();
        }

        // Alpha is restored because a previous hide left this view at alpha 0.
        setVisibility(VISIBLE);
        setAlpha(1f);
    }

    public void setSpringVelocityMinimize(int springVelocity) {
        this.springVelocityMinimize = springVelocity;
    }

    public int getSpringVelocityMinimize() {
        return this.springVelocityMinimize;
    }

    public void setSpringVelocityBounce(int springVelocity) {
        this.springVelocityBounce = springVelocity;
    }

    public int getSpringVelocityBounce() {
        return this.springVelocityBounce;
    }

    public void setSpringTensionMinimize(int springTension) {
        this.springTensionMinimize = springTension;
    }

    public int getSpringTensionMinimize() {
        return this.springTensionMinimize;
    }

    public void setSpringTensionBounce(int springTension) {
        this.springTensionBounce = springTension;
    }

    public int getSpringTensionBounce() {
        return this.springTensionBounce;
    }

    public void setSpringFrictionMinimize(int springFriction) {
        this.springFrictionMinimize = springFriction;
    }

    public int getSpringFrictionMinimize() {
        return this.springFrictionMinimize;
    }

    public void setSpringFrictionBounce(int springFriction) {
        this.springFrictionBounce = springFriction;
    }

    public int getSpringFrictionBounce() {
        return this.springFrictionBounce;
    }

    /**
     * Resets crossShown before the swap so that updateProgress and onMeasure know which content is
     * visible; it also replays the card's entrance animation on each call.
     */
    private void showUpgradeCard() {
        crossShown = false;

        upgradeDescriptionView.setVisibility(VISIBLE);
        upgradeDescriptionView.animateEntrance(500, 1500);
        contentTextView.setVisibility(GONE);
        crossImageView.setVisibility(GONE);
    }

    /**
     * The card's animations are cancelled before it is hidden so they do not keep running while it
     * is GONE.
     */
    private void showCross() {
        crossShown = true;

        upgradeDescriptionView.cancelAnimations();
        upgradeDescriptionView.setVisibility(GONE);
        contentTextView.setVisibility(VISIBLE);
        crossImageView.setVisibility(VISIBLE);
    }

    /**
     * shown drops at once, so show may be called again during the 100 ms fade; show then cancels
     * the fade before its end action can set GONE.
     */
    public void hide() {
        if (!shown) {
            return;
        }

        shown = false;

        ViewCompat.animate(this).alpha(0f).setDuration(100L).withEndAction(new Runnable() {
            @Override
            public void run() {
                UnlockView.this.setVisibility(GONE);
            }
        }).start();
    }

    public void setOnInteractListener(UnlockListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when the overlay was expanded and is now hiding; a minimized pill stays on
     * screen and false is returned.
     */
    public boolean tryHide() {
        if (shown && !minimized) {
            hide();
            return true;
        } else {
            return false;
        }
    }

    @Keep
    private void setProgress(float progress) {
        this.progress = progress;
        updateProgress(progress);

        insetLeft = interpolate(insetLeftStart, insetLeftEnd, false);
        insetRight = interpolate(insetRightStart, insetRightEnd, false);
        insetVertical = interpolate(insetVerticalStart, insetVerticalEnd, false);

        // Child size and position depend on progress, so a new measure and layout pass is required
        // for the change to appear.
        requestLayout();
    }

    /**
     * Only the drawn rectangle changes, so the rectangle is recomputed from the child's current
     * bounds and redrawn without a new layout.
     */
    private void setBounceProgress(float progress) {
        this.bounceProgress = progress;

        final View childAt = getChildAt(0);
        updateContentRect(childAt.getLeft(), childAt.getTop(), childAt.getRight(), childAt.getBottom());

        invalidate();
    }

    /**
     * Updates content, colors, stroke, corner radius and dim for a new progress. The content swaps
     * when progress crosses 0.5, and clickability switches only below 0.2 or above 0.8; for
     * example progress falling from 1 to 0.5 keeps the view clickable, and progress must climb
     * back above 0.8 after minimizing to re-enable it.
     */
    private void updateProgress(float progress) {
        if (!crossShown && progress < 0.5f) {
            showCross();
        } else if (crossShown && progress > 0.5f) {
            showUpgradeCard();
        }

        updateTextAlpha();
        updateFillColor();

        strokePaint.setStrokeWidth(interpolate(strokeWidthStart, strokeWidthEnd, true));

        updateCornerRadius();
        // Example: progress 0.5 gives a dim alpha of 82; progress 0 makes the background fully
        // transparent.
        backgroundDrawable.setAlpha((int) (165 * getSafeProgress()));

        if (!minimized && getSafeProgress() < 0.2f) {
            minimized = true;
            setClickable(false);
            Logger.debug("UnlockView", "minimized");

        } else if (minimized && getSafeProgress() > 0.8f) {
            minimized = false;
            setClickable(true);
            Logger.debug("UnlockView", "maximized");
        }
    }

    // The text is visible near the minimized state and fades out towards the middle.
    private void updateTextAlpha() {
        // Example: progress 0.1 gives (0.4 - 0.1) / 0.4 = 0.75, and 0.95 gives 1 - 0.05 / 0.1 =
        // 0.5; the text is GONE above 0.5 anyway, so only the lower branch shows.
        final float progress = getSafeProgress();

        final float progressMax = 0.9f;
        final float progressMiddle = 0.4f;

        float alpha;

        if (progress > progressMax) {
            alpha = 1f - (1f - progress) / 0.1f;

        } else if (progress > progressMiddle) {
            alpha = 0;

        } else {
            alpha = (progressMiddle - progress) / progressMiddle;
        }

        contentTextView.setAlpha(alpha);
    }

    /**
     * At progress 0 the radius is half the padded pill height, making fully rounded ends. Example:
     * childHeight 40 and insetVertical 12 give (40 + 24) / 2 = 32, and at progress 1 the radius is
     * cornerRadiusMin.
     */
    private void updateCornerRadius() {
        final float cornerRadiusMax = (childHeight + insetVertical * 2) * 0.5f;
        cornerRadius = cornerRadiusMax + (cornerRadiusMin - cornerRadiusMax) * getSafeProgress();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final View childAt = getChildAt(0);

        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Records which content is visible on entry, so each cached measurement can swap to the
        // content it needs and restore the state afterwards.
        final boolean needWorkAround = crossShown;

        if (width > 0) {
            // Measure the child once in its minimized state and once at full width,
            // temporarily switching content if the current state differs.
            if (childWidth == 0 || childHeight == 0) {
                if (!needWorkAround) {
                    showCross();
                }

                childAt.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                childWidth = childAt.getMeasuredWidth();
                childHeight = childAt.getMeasuredHeight();

                if (!needWorkAround) {
                    showUpgradeCard();
                }

                updateCornerRadius();
            }

            int childWidthWrapped = childWidth;
            // Example: width 1080 with a 192 px margin gives 696; a 400 px pill width at clamped
            // progress 0.5 then becomes 400 + 296 * 0.5 = 548.
            final int childWidthNormal = width - horizontalMargin * 2;

            if (wrappedChildHeight == 0) {
                if (needWorkAround) {
                    showUpgradeCard();
                }

                childAt.measure(MeasureSpec.makeMeasureSpec(childWidthNormal, MeasureSpec.EXACTLY), childHeightMeasureSpec);
                wrappedChildHeight = childAt.getMeasuredHeight();

                if (needWorkAround) {
                    showCross();
                }
            }

            int childHeightWrapped = childHeight;
            final int childHeightNormal = wrappedChildHeight;

            // Clamped progress keeps the child between its pill and card sizes even while the
            // spring overshoots.
            childWidthWrapped = interpolate(childWidthWrapped, childWidthNormal, true);
            childHeightWrapped = interpolate(childHeightWrapped, childHeightNormal, true);

            childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthWrapped, MeasureSpec.EXACTLY);
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightWrapped, MeasureSpec.EXACTLY);
        }

        // With a width of 0 the child is measured unconstrained, because nothing above was set up.
        childAt.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        // Takes the sizes from the parent's specs whatever their mode, so the overlay always fills
        // what it is given.
        setMeasuredDimension(width, height);
    }

    /**
     * Centers the child horizontally and slides it vertically: at progress 0 its bottom sits
     * bottomMargin above the bottom padding, at progress 1 it sits at half the free height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;

        final View childAt = getChildAt(0);

        final int childWidth = childAt.getMeasuredWidth();
        final int childHeight = childAt.getMeasuredHeight();

        final int childLeft = (width - childWidth) >> 1;
        final int childRight = childLeft + childWidth;
        // Uses raw progress, so spring overshoot carries the child slightly past its end position.
        // Example: height 1800, child 600 and margin 180 at progress 0.5 give an offset of 180 +
        // (600 - 180) * 0.5 = 390.
        final int childBottom = height - getPaddingBottom() - interpolate(bottomMargin, (height - childHeight) >> 1, false);
        final int childTop = childBottom - childHeight;

        childAt.layout(childLeft, childTop, childRight, childBottom);

        updateContentRect(childLeft, childTop, childRight, childBottom);
    }

    /**
     * Grows the child's bounds by the current insets scaled by bounceProgress; at bounce 0 the
     * rectangle equals the child's bounds.
     */
    private void updateContentRect(int childLeft, int childTop, int childRight, int childBottom) {
        final int insetLeft = this.insetLeft;
        final int insetRight = this.insetRight;
        final int insetVertical = this.insetVertical;

        final float bounceProgress = this.bounceProgress;
        final int rectLeft = (int) (childLeft - insetLeft * bounceProgress);
        final int rectRight = (int) (childRight + insetRight * bounceProgress);
        final int rectTop = (int) (childTop - insetVertical * bounceProgress);
        final int rectBottom = (int) (childBottom + insetVertical * bounceProgress);

        contentRect.set(rectLeft, rectTop, rectRight, rectBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paints the dim background first. Children are drawn after onDraw, so the rectangle below
        // lies between the dim and the child.
        super.onDraw(canvas);

        final View childAt = getChildAt(0);
        // A press fixes the fill alpha at 192; otherwise it runs from 228 minimized to 128
        // expanded, e.g. 178 at 0.5, and is then scaled by the child's alpha.
        final int fillAlpha = (int) ((pressed ? 192 : interpolate(228, 128, true)) * childAt.getAlpha());

        fillPaint.setAlpha(fillAlpha);
        strokePaint.setAlpha((int) (childAt.getAlpha() * 255));

        canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, fillPaint);
        canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, strokePaint);
    }

    /**
     * Linear blend cast to int, which truncates toward zero. Example: 24 to 12 at progress 0.25
     * gives 21. Pass false only where overshoot is wanted.
     */
    private int interpolate(int startValue, int endValue, boolean useSafeProgress) {
        final float progress = useSafeProgress ? getSafeProgress() : this.progress;
        return (int) (startValue + (endValue - startValue) * progress);
    }

    /**
     * Clamps progress to 0..1 for colors, alphas and sizes that must stay in range.
     */
    private float getSafeProgress() {
        if (progress > 1) {
            return 1;
        } else if (progress < 0) {
            return 0;
        } else {
            return progress;
        }
    }

    /**
     * Any value other than 1 selects the sea colors and cross icon.
     */
    public void setPark(int park) {
        upgradeDescriptionView.setPark(park);

        themeColor = getResources().getColor(park == 1 ?
                R.color.theme_land_dark :
                R.color.theme_sea_dark);

        backgroundColor = getResources().getColor(R.color.bg_upgrade_description_dialog);

        crossImageView.setImageResource(park == 1 ?
                R.drawable.ic_cross_land :
                R.drawable.ic_cross_sea);

        // The fill blends from themeColor, so it must be recomputed whenever that color changes.
        updateFillColor();
        invalidate();
    }

    public void setUpgradeContent(String price, String originalPrice) {
        upgradeDescriptionView.setPrices(price, originalPrice);
        // Read after setPrices, so the pill text matches the button text set up for these prices.
        contentTextView.setText(upgradeDescriptionView.getUpgradeButtonText());
    }

    public void setFootprintPreviewButtonVisible(boolean visible) {
        upgradeDescriptionView.setFootprintPreviewButtonVisible(visible);
    }

    /**
     * Blends each RGB channel from the theme color at progress 0 to the dialog background at
     * progress 1; Color.rgb makes the paint opaque, and onDraw then sets the real alpha.
     */
    private void updateFillColor() {
        final int colorR1 = Color.red(themeColor);
        final int colorG1 = Color.green(themeColor);
        final int colorB1 = Color.blue(themeColor);

        final int colorR2 = Color.red(backgroundColor);
        final int colorG2 = Color.green(backgroundColor);
        final int colorB2 = Color.blue(backgroundColor);

        final int colorR = interpolate(colorR1, colorR2, true);
        final int colorG = interpolate(colorG1, colorG2, true);
        final int colorB = interpolate(colorB1, colorB2, true);

        fillPaint.setColor(Color.rgb(colorR, colorG, colorB));
    }

    /**
     * Receives taps on the upgrade button, the footprint preview button and the pill's cross; each
     * callback is skipped while no listener is set.
     */
    public interface UnlockListener {

        void onUpgradeClicked();

        void onFootprintPreviewClicked();

        void onCloseClicked();

    }

}
