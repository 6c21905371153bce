/*
 * A pull-to-refresh header for SmartRefreshLayout that draws a filled wave, a white drop and
 * circle, and a spinning arc. All of these are drawn from fields that the layout callbacks and
 * animators update before calling invalidate. Pulling past the header height makes the bottom edge
 * sag. onRefreshReleased then plays a one-second rebound in which a drop forms, becomes a circle,
 * rises to the middle and starts the spinner. onFinish stops the spinner and plays an 800 ms
 * closing phase driven by refreshProgress, and onDraw paints the wave first so the white shapes
 * sit on top.
 */
package com.zalratia.disney.tokyo.infrastructure.widget.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.util.DensityUtil;

/**
 * Pull-to-refresh header that draws a bouncing wave, a falling drop and a spinner.
 */
public class RefreshHeaderView extends View implements RefreshHeader {

    /**
     * True while the tail from the circle down to the wave is drawn; it is set when the rising
     * circle appears and during the falling phase of the close.
     */
    private boolean isBouncing;

    /**
     * The latest state reported through onStateChanged, read by onReleasing.
     */
    private RefreshState state;

    /** 头部高度 */
    private float headerHeight;
    /** 中心圆点纵坐标 */
    private float centerY;
    /** 中心圆半径 */
    private float radius;
    /** 是否在转动圆圈 */
    private boolean spinning;
    /** 转动画圈起点 */
    private int arcStart = 90;
    /** 转动画圈终点 */
    private int arcEnd = 90;
    /** 转动画圈是否在增长 */
    private boolean arcGrowing = true;
    /** 水滴进度 */
    private float dropProgress;
    /** 刷新进度 */
    private float refreshProgress;
    /**
     * Turned on when the drop becomes the circle and turned off again in onFinish.
     */
    private boolean showCenterCircle;
    /** 回弹高度 */
    private float bounceOffset;
    /**
     * Fill for the wave background; setPrimaryColors can replace its color.
     */
    private Paint fillPaint;
    private Paint circlePaint;
    private Paint strokePaint;
    /**
     * One path shared by the wave, drop, tail and bar drawing; each of them resets it before use.
     */
    private Path wavePath;

    public RefreshHeaderView(Context context) {
        super(context, null, 0);

        initPaints(context, null);
    }

    private void initPaints(Context context, AttributeSet attrs) {
        // The 100 dp minimum becomes the measured height unless the parent imposes an exact size
        // (see onMeasure).
        setMinimumHeight(DensityUtil.dp2px(100f));

        fillPaint = new Paint();
        fillPaint.setColor(0xff11BBFF);
        fillPaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DensityUtil.dp2px(1.2f));

        wavePath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In the layout editor, sets a static state: a centered circle with radius height/6 and a
        // running spinner.
        if (isInEditMode()) {
            showCenterCircle = true;
            spinning = true;
            headerHeight = getHeight();
            arcEnd = 270;
            centerY = headerHeight / 2f;
            radius = headerHeight / 6f;
        }

        int centerWidth = getWidth();
        int contentHeight = getHeight();
        drawWave(canvas, centerWidth, contentHeight);
        //draw drop
        drawDrop(canvas, centerWidth);
        //draw circle
        drawCenterCircle(canvas, centerWidth);
        //draw spinner
        drawSpinner(canvas, centerWidth);
        //draw refresh phase
        drawRefreshPhase(canvas, centerWidth);
    }

    private void drawWave(Canvas canvas, int centerWidth, int contentHeight) {
        // The wave never extends below the view. A quadratic curve with its control point
        // 2*bounceOffset below the bottom sags by bounceOffset at the middle; e.g. bottom 200 and
        // bounceOffset 40 put the control point at 280 and the lowest point at 240. A negative
        // bounceOffset during the rebound bows the edge upward.
        float bottomHeight = Math.min(headerHeight, contentHeight);
        if (bounceOffset != 0) {
            wavePath.reset();
            wavePath.lineTo(centerWidth, 0);
            wavePath.lineTo(centerWidth, bottomHeight);
            wavePath.quadTo(centerWidth / 2, 2 * bounceOffset + bottomHeight, 0, bottomHeight);
            wavePath.close();

            canvas.drawPath(wavePath, fillPaint);
        } else {
            canvas.drawRect(0, 0, centerWidth, bottomHeight, fillPaint);
        }
    }

    private void drawDrop(Canvas canvas, int centerWidth) {
        int centerX = centerWidth / 2;

        if (dropProgress > 0) {
            // The drop's ends start 8 radii apart and close to 2 radii apart as dropProgress
            // reaches 1, while the bump rises radius*dropProgress above centerY; e.g. view width
            // 1080, radius 20 and dropProgress 0.5 put the ends at 490 and 590.
            float offset = centerX - 4 * radius + 3 * dropProgress * radius;
            if (dropProgress < 0.9) {
                wavePath.reset();
                wavePath.moveTo(offset, centerY);
                wavePath.quadTo(centerX, centerY - radius * dropProgress * 2, centerWidth - offset, centerY);
                canvas.drawPath(wavePath, circlePaint);
            } else {
                canvas.drawCircle(centerX, centerY, radius, circlePaint);
            }
        }
    }

    private void drawCenterCircle(Canvas canvas, int centerWidth) {
        if (showCenterCircle) {
            int centerX = centerWidth / 2;
            // The ratio of the current wave depth to the header height; e.g. height 200 with
            // bounceOffset -20 gives 0.9.
            float bounceRatio = (headerHeight + bounceOffset) / headerHeight;
            canvas.drawCircle(centerX, centerY, radius, circlePaint);
            drawBounceWave(canvas, centerWidth, bounceRatio);
        }
    }

    private void drawBounceWave(Canvas canvas, int centerWidth, float bounceRatio) {
        if (isBouncing) {
            float mHeight = headerHeight + bounceOffset;
            float mCenterY = centerY + radius * bounceRatio / 2;
            float centerX = centerWidth / 2;
            // dx1 is where the horizontal line radius*ratio/2 below the circle's center meets the
            // circle's outline, so the tail starts on the circle. Mirroring each x around
            // centerWidth makes the shape symmetric.
            float dx1 = centerX + (float) Math.sqrt(radius * radius * (1 - bounceRatio * bounceRatio / 4));

            float dx2 = centerX + 3f * radius / 4f * (1 - bounceRatio);
            float dx3 = dx2 + radius;
            wavePath.reset();
            wavePath.moveTo(dx1, mCenterY);
            // The tail curves from the circle down to the wave bottom at headerHeight +
            // bounceOffset and runs flat between dx3 and its mirror.
            wavePath.quadTo(dx2, mHeight, dx3, mHeight);
            wavePath.lineTo(centerWidth - dx3, mHeight);
            wavePath.quadTo(centerWidth - dx2, mHeight, centerWidth - dx1, mCenterY);
            canvas.drawPath(wavePath, circlePaint);
        }
    }

    private void drawSpinner(Canvas canvas, int centerWidth) {
        if (spinning) {
            // The arc sits just outside the circle, two stroke widths beyond its radius.
            float r = radius + strokePaint.getStrokeWidth() * 2;
            // While growing, the end gains 7 degrees per frame on the start; while shrinking, the
            // start catches up by 7 degrees per frame. The direction changes at 270 and at 10
            // degrees.
            arcStart += arcGrowing ? 3 : 10;
            arcEnd += arcGrowing ? 10 : 3;
            arcStart %= 360;
            arcEnd %= 360;
            int angle = arcEnd - arcStart;
            // After the modulo, the end can be numerically below the start; e.g. start 350 and end
            // 20 give -330, which is corrected to 30.
            if (angle < 0) {
                angle += 360;
            }
            canvas.drawArc(
                    new RectF(centerWidth / 2 - r, centerY - r, centerWidth / 2 + r, centerY + r),
                    arcStart,
                    angle,
                    false,
                    strokePaint
            );
            if (angle >= 270) {
                arcGrowing = false;
            } else if (angle <= 10) {
                arcGrowing = true;
            }
            // Requests the next frame so the arc keeps moving while spinning is true, which means
            // its speed follows the frame rate.
            invalidate();
        }
    }

    private void drawRefreshPhase(Canvas canvas, int centerWidth) {
        // refreshProgress splits the close into three parts: a ring that expands and fades below
        // 0.3, a circle dropping to the bottom from 0.3 to 0.7, and a bar widening from 0.7 to 1.
        if (refreshProgress <= 0) {
            return;
        }
        int centerX = centerWidth / 2;
        int orgColor = strokePaint.getColor();
        if (refreshProgress < 0.3) {
            //draw circle and stroke
            canvas.drawCircle(centerX, centerY, radius, circlePaint);
            // The ring radius grows from the radius plus two stroke widths to the radius plus four
            // while alpha falls from 255 to 0; e.g. at 0.15 the alpha is 127.
            int stokeRadius = (int) (radius + strokePaint.getStrokeWidth() * 2 *
                    (1 + refreshProgress / 0.3f));
            int alpha = (int) ((1 - refreshProgress / 0.3f) * 255);
            int color = Color.argb(alpha, Color.red(orgColor), Color.green(orgColor), Color.blue(orgColor));
            strokePaint.setColor(color);
            canvas.drawArc(
                    new RectF(centerX - stokeRadius, centerY - stokeRadius, centerX + stokeRadius, centerY + stokeRadius),
                    0,
                    360,
                    false,
                    strokePaint
            );
        }
        // Restores the original stroke color so the fade does not carry into later frames.
        strokePaint.setColor(orgColor);
        if (refreshProgress >= 0.3 && refreshProgress < 0.7) {
            //draw circle down
            float progress = (refreshProgress - 0.3f) / 0.4f;
            // Moves centerY linearly from headerHeight/2 to headerHeight; e.g. height 200 at
            // progress 0.5 gives 150.
            centerY = (int) (headerHeight / 2f + (headerHeight - headerHeight / 2f) * (progress));

            canvas.drawCircle(centerWidth / 2, centerY, radius, circlePaint);
            // Near the bottom, the tail is drawn with progress as its ratio; isBouncing is raised
            // only for that call.
            if (centerY >= headerHeight - radius * 2) {
                isBouncing = true;
                drawBounceWave(canvas, centerWidth, progress);
            }
            isBouncing = false;
        }
        if (refreshProgress >= 0.7 && refreshProgress <= 1) {
            float progress = (refreshProgress - 0.7f) / 0.3f;
            //extend bar
            int startX = (int) (centerX - radius - 2 * radius * progress);
            wavePath.reset();
            wavePath.moveTo(startX, headerHeight);
            wavePath.quadTo(centerX, headerHeight - radius * (1 - progress), centerWidth - startX, headerHeight);
            canvas.drawPath(wavePath, circlePaint);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Reports the Scale spinner style to the refresh layout.
        return SpinnerStyle.Scale;
    }

    @Override
    @Deprecated
    public void setPrimaryColors(int... colors) {
        // An empty array changes nothing. A second color applies to both the circle and the
        // stroke, and any further colors are ignored.
        if (colors.length > 0) {
            fillPaint.setColor(colors[0]);
            if (colors.length > 1) {
                circlePaint.setColor(colors[1]);
                strokePaint.setColor(colors[1]);
            }
        }
    }

    @Override
    public void onStartAnimator(RefreshLayout layout, int height, int maxDragHeight) {
    }

    @Override
    public void onPulling(float percent, int offset, int height, int extendHeight) {
        headerHeight = height;
        // Only the drag past the header height bends the wave, damped to 80%; e.g. height 200 and
        // offset 250 give 40, and any offset up to 200 gives 0.
        bounceOffset = Math.max(offset - height, 0) * 0.8f;
    }

    @Override
    public void onReleasing(float percent, int offset, int height, int extendHeight) {
        // While refreshing, the release animator owns bounceOffset, so drag updates are ignored.
        if (state != RefreshState.Refreshing) {
            onPulling(percent, offset, height, extendHeight);
        }
    }

    @Override
    public void onHorizontalDrag(float percent, int offset, int height) {
    }

    @Override
    public void onInitialized(RefreshKernel kernel, int refreshHeight, int maxDragHeight) {
    }

    @Override
    public void onRefreshReleased(RefreshLayout layout, int height, int maxDragHeight) {
        headerHeight = height;
        // height is an int, so the division truncates: a height of 203 gives a radius of 40.
        radius = height / 5;

        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        // The key values bounce the wave from its current depth to flat, up by maxBottomDrag,
        // flat, up by 40% of that, and flat again; e.g. bounceOffset 50 with height 200 gives 50,
        // 0, -40, 0, -16, 0.
        float maxBottomDrag = Math.min(0.8f * bounceOffset, headerHeight / 2f);
        ValueAnimator animator = ValueAnimator.ofFloat(bounceOffset, 0f,
                -1f * maxBottomDrag, 0f,
                -0.4f * maxBottomDrag, 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Per-frame state: step is the distance the wave moved in the last frame. phase is 0
            // before the wave first reaches flat, 1 while the drop grows and 2 while the circle
            // rises.
            float step = 0;
            float ratio = 0;
            float centerStart;
            int phase;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                if (phase == 0 && animatedValue <= 0) {
                    phase = 1;
                    // 第一波回弹，计算出水滴剩余需要下坠居中的坐标
                    step = Math.abs(animatedValue - bounceOffset);
                }
                if (phase == 1) {
                    // The drop grows with how far the wave has risen above flat and follows the
                    // wave edge. Once the wave turns back and the ratio falls, the drop is
                    // replaced by the circle at its last position.
                    ratio = -animatedValue / maxBottomDrag;

                    if (ratio >= dropProgress) {
                        dropProgress = ratio;

                        // 下坠
                        centerY = headerHeight + animatedValue;
                        step = Math.abs(animatedValue - bounceOffset);
                    } else {
                        phase = 2;
                        dropProgress = 0;

                        showCenterCircle = true;
                        isBouncing = true;
                        centerStart = centerY;
                    }
                }
                if (phase == 2) {
                    if (centerY > headerHeight / 2f) {
                        // The circle rises by the last step each frame, never past the middle. It
                        // is also held at or above the straight path from centerStart to the
                        // middle over the animation's fraction; e.g. height 200, centerStart 190
                        // and fraction 0.5 give a limit of 145.
                        centerY = Math.max(headerHeight / 2f, centerY - step);
                        float offsetAll = animation.getAnimatedFraction() *
                                (headerHeight / 2f - centerStart) + centerStart;
                        if (centerY > offsetAll) {
                            centerY = offsetAll;
                        }
                    }
                }

                // On the first update after the circle appears where the animated value is below
                // the previous one, the tail is dropped and the spinner starts from a zero-length
                // arc at 90 degrees.
                if (isBouncing && animatedValue < bounceOffset) {
                    spinning = true;
                    isBouncing = false;
                    arcGrowing = true;
                    arcStart = 90;
                    arcEnd = 90;
                }

                // Stored so drawWave shows the new depth and the next update can compare against
                // it.
                bounceOffset = animatedValue;
                invalidate();
            }
        });
        animator.setInterpolator(interpolator);
        animator.setDuration(1000);
        animator.start();
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {
        this.state = newState;
    }

    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        // Stopping the spinner and hiding the circle leaves the drawing to drawRefreshPhase.
        spinning = false;
        showCenterCircle = false;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                refreshProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(800);
        animator.start();
        // Returns the same 800 ms that the closing animation runs, as the time the layout waits.
        return 800;
    }
}
