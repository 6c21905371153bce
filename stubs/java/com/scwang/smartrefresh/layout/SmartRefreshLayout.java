// Stand-in written for this project for the library SmartRefreshLayout 1.0.x
// (package com.scwang.smartrefresh.layout); not the library's own code. Only what the app uses.
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.util.DensityUtil;

/**
 * A pull-to-refresh container. It holds content (normally one child, laid out like in a
 * FrameLayout) and a header. Dragging down on content that cannot scroll up any further moves
 * the content down and reveals the header; letting go past the header height starts refreshing
 * (the header stays open and the {@link OnRefreshListener} is called) until
 * {@link #finishRefresh()} / {@link #finishRefresh(int)}.
 *
 * <p>The header is set with {@link #setRefreshHeader(RefreshHeader)} or given in XML as a child
 * view that implements {@link RefreshHeader}.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final float DEFAULT_HEADER_HEIGHT_DP = 100f;
    /** Finger distance to content offset. */
    private static final float DRAG_RATE = 0.5f;
    /** The offset can reach at most headerHeight * this (approached smoothly). */
    private static final float MAX_DRAG_RATE = 2.5f;
    private static final int REBOUND_DURATION = 300;
    /** finishRefresh() keeps the refresh visible at least this long after it started. */
    private static final int MIN_REFRESH_TIME = 500;
    /** Without a listener nobody would finish the refresh; it then ends after this. */
    private static final int NO_LISTENER_FINISH_DELAY = 1000;
    private static final int INVALID_POINTER = -1;

    private RefreshHeader header;
    private View headerView;
    private OnRefreshListener refreshListener;
    private RefreshState state = RefreshState.None;

    private int headerHeight;
    /** Current distance the content is moved down, in px. */
    private int spinner;
    private boolean headerInitialized;
    private ValueAnimator reboundAnimator;
    private long refreshStartTime;

    private final int touchSlop;
    private int activePointerId = INVALID_POINTER;
    private float downX;
    private float downY;
    private float lastY;
    /** Finger distance dragged down since the pull started (never below 0). */
    private float dragDistance;
    private boolean dragging;

    private final Rect containerRect = new Rect();
    private final Rect childRect = new Rect();

    /**
     * The kernel passed to header.onInitialized is an empty object in this stub, so a header
     * cannot use it to act on the layout. In the library, the kernel lets the header call back
     * into the layout, for example to move the offset or change the refresh state.
     */
    private final RefreshKernel kernel = new RefreshKernel() {
    };

    private final Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            if (state != RefreshState.Refreshing) {
                return;
            }
            setState(RefreshState.RefreshFinish);
            // The header's onFinish always receives success = true here, and the stub has no way
            // to report a failed refresh. The delay it returns is clamped to at least 0 before the
            // collapse is posted.
            int stay = header != null ? header.onFinish(SmartRefreshLayout.this, true) : 0;
            postDelayed(collapseAction, Math.max(0, stay));
        }
    };

    private final Runnable collapseAction = new Runnable() {
        @Override
        public void run() {
            if (state != RefreshState.RefreshFinish) {
                return;
            }
            animateSpinner(0, new Runnable() {
                @Override
                public void run() {
                    if (state == RefreshState.RefreshFinish) {
                        setState(RefreshState.None);
                    }
                }
            });
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = DensityUtil.dp2px(DEFAULT_HEADER_HEIGHT_DP);
        setClipChildren(true);
    }

    // ------------------------------------------------------------------ public API

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader newHeader) {
        View newView = newHeader != null ? newHeader.getView() : null;
        if (headerView != null && headerView != newView && headerView.getParent() == this) {
            removeView(headerView);
        }
        header = newHeader;
        headerView = newView;
        headerInitialized = false;
        if (newView != null) {
            if (newView.getParent() != this) {
                if (newView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) newView.getParent()).removeView(newView);
                }
                // Index 0: drawn first, so the moved content covers whatever it overlaps.
                addView(newView, 0, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (indexOfChild(newView) != 0) {
                removeView(newView);
                addView(newView, 0);
            }
        }
        requestLayout();
        return this;
    }

    @Override
    public RefreshLayout setHeaderHeight(float heightDp) {
        int old = headerHeight;
        headerHeight = Math.max(1, DensityUtil.dp2px(heightDp));
        headerInitialized = false;
        if (state == RefreshState.Refreshing && spinner == old) {
            moveSpinner(headerHeight, false);
        }
        requestLayout();
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        long shown = System.currentTimeMillis() - refreshStartTime;
        // The keep-visible floor is 500 ms in this stub (MIN_REFRESH_TIME), while the library's
        // finishRefresh() uses 300 ms. For example, a refresh that started 120 ms ago gets a delay
        // of 380 ms here, where the library would give 180 ms. A refresh that started more than
        // 500 ms ago gets a delay of 0 in both.
        return finishRefresh((int) Math.max(0, Math.min(MIN_REFRESH_TIME, MIN_REFRESH_TIME - shown)));
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        removeCallbacks(finishAction);
        postDelayed(finishAction, Math.max(0, delayed));
        return this;
    }

    // ------------------------------------------------------------------ children & layout

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (header == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof RefreshHeader) {
                    setRefreshHeader((RefreshHeader) child);
                    break;
                }
            }
        }
    }

    private boolean isContent(View child) {
        return child != headerView && child.getVisibility() != GONE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isContent(child)) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        maxWidth = Math.max(maxWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        maxHeight = Math.max(maxHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
        if (headerView != null) {
            int width = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
            headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(currentHeaderViewHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int layoutDirection = getLayoutDirection();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isContent(child)) {
                continue;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            int gravity = lp.gravity == -1 ? Gravity.TOP | Gravity.START : lp.gravity;
            containerRect.set(getPaddingLeft() + lp.leftMargin, getPaddingTop() + lp.topMargin,
                    width - getPaddingRight() - lp.rightMargin, height - getPaddingBottom() - lp.bottomMargin);
            Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(),
                    containerRect, childRect, layoutDirection);
            child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
            child.setTranslationY(spinner);
        }
        layoutHeader();
        if (header != null && !headerInitialized && width > 0) {
            headerInitialized = true;
            header.onInitialized(kernel, headerHeight, extendHeight());
        }
    }

    private SpinnerStyle headerStyle() {
        SpinnerStyle style = header != null ? header.getSpinnerStyle() : null;
        return style != null ? style : SpinnerStyle.Translate;
    }

    private int currentHeaderViewHeight() {
        return headerStyle() == SpinnerStyle.Scale ? spinner : headerHeight;
    }

    /** Places the header for the current offset (also called outside layout passes while pulling). */
    private void layoutHeader() {
        if (headerView == null || headerView.getVisibility() == GONE) {
            return;
        }
        int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        int height = currentHeaderViewHeight();
        int top = getPaddingTop();
        if (headerStyle() == SpinnerStyle.Translate) {
            top += spinner - headerHeight;
        }
        if (headerView.getMeasuredWidth() != width || headerView.getMeasuredHeight() != height
                || headerView.isLayoutRequested()) {
            headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        int left = getPaddingLeft();
        headerView.layout(left, top, left + width, top + height);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new FrameLayout.LayoutParams((MarginLayoutParams) p);
        }
        return new FrameLayout.LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof FrameLayout.LayoutParams;
    }

    // ------------------------------------------------------------------ offset, state, animation

    private int extendHeight() {
        return (int) (headerHeight * (MAX_DRAG_RATE - 1f));
    }

    /** Finger distance to content offset: linear up to the header height, then slowing to a limit. */
    private int dampedOffset(float fingerDistance) {
        float raw = fingerDistance * DRAG_RATE;
        if (raw <= headerHeight) {
            return (int) raw;
        }
        float extend = extendHeight();
        if (extend <= 0) {
            return headerHeight;
        }
        float over = raw - headerHeight;
        return (int) (headerHeight + extend * (1 - Math.exp(-over / extend)));
    }

    private void moveSpinner(int offset, boolean byFinger) {
        spinner = Math.max(0, offset);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView) {
                child.setTranslationY(spinner);
            }
        }
        layoutHeader();
        if (header != null) {
            float percent = headerHeight > 0 ? spinner / (float) headerHeight : 0f;
            if (byFinger) {
                header.onPulling(percent, spinner, headerHeight, extendHeight());
            } else {
                header.onReleasing(percent, spinner, headerHeight, extendHeight());
            }
            if (headerView != null) {
                headerView.invalidate();
            }
        }
    }

    private void setState(RefreshState newState) {
        RefreshState old = state;
        if (old == newState) {
            return;
        }
        state = newState;
        if (header != null) {
            header.onStateChanged(this, old, newState);
        }
    }

    private void animateSpinner(int target, final Runnable onEnd) {
        if (reboundAnimator != null) {
            reboundAnimator.cancel();
            reboundAnimator = null;
        }
        if (spinner == target) {
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofInt(spinner, target);
        animator.setDuration(REBOUND_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveSpinner((Integer) animation.getAnimatedValue(), false);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (reboundAnimator == animator) {
                    reboundAnimator = null;
                }
                if (!canceled && onEnd != null) {
                    onEnd.run();
                }
            }
        });
        reboundAnimator = animator;
        animator.start();
    }

    private void startRefresh() {
        removeCallbacks(finishAction);
        removeCallbacks(collapseAction);
        refreshStartTime = System.currentTimeMillis();
        setState(RefreshState.Refreshing);
        if (header != null) {
            header.onRefreshReleased(this, headerHeight, extendHeight());
        }
        animateSpinner(headerHeight, new Runnable() {
            @Override
            public void run() {
                if (state == RefreshState.Refreshing && header != null) {
                    header.onStartAnimator(SmartRefreshLayout.this, headerHeight, extendHeight());
                }
            }
        });
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        } else {
            // With no listener set, this stub ends the refresh by itself after
            // NO_LISTENER_FINISH_DELAY (1000 ms). The library's own fallback in that case is
            // finishRefresh(3000), so an unlistened refresh stays open three times longer there
            // than here.
            finishRefresh(NO_LISTENER_FINISH_DELAY);
        }
    }

    private void release() {
        if (state == RefreshState.ReleaseToRefresh) {
            startRefresh();
        } else {
            setState(RefreshState.PullDownCanceled);
            animateSpinner(0, new Runnable() {
                @Override
                public void run() {
                    if (state == RefreshState.PullDownCanceled) {
                        setState(RefreshState.None);
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------ touch

    private boolean canPull() {
        return isEnabled() && header != null && state == RefreshState.None;
    }

    private void tryStartDrag(float x, float y) {
        float dy = y - downY;
        float dx = x - downX;
        if (dy > touchSlop && dy > Math.abs(dx) && !canContentScrollUp(downX, downY)) {
            dragging = true;
            dragDistance = 0;
            lastY = y;
            if (reboundAnimator != null) {
                reboundAnimator.cancel();
                reboundAnimator = null;
            }
            setState(RefreshState.PullDownToRefresh);
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void dragTo(float x, float y) {
        dragDistance = Math.max(0, dragDistance + (y - lastY));
        lastY = y;
        moveSpinner(dampedOffset(dragDistance), true);
        if (header != null && header.isSupportHorizontalDrag() && getWidth() > 0) {
            int width = getWidth();
            int offsetX = (int) Math.max(0, Math.min(width, x));
            header.onHorizontalDrag(offsetX / (float) width, offsetX, width);
        }
        setState(spinner >= headerHeight ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int index = ev.getActionIndex();
        if (ev.getPointerId(index) == activePointerId) {
            int newIndex = index == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newIndex);
            lastY = ev.getY(newIndex);
            downX = ev.getX(newIndex);
            downY = lastY;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull() && !dragging) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    return false;
                }
                if (!dragging) {
                    tryStartDrag(ev.getX(index), ev.getY(index));
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                activePointerId = INVALID_POINTER;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch: keep it so a pull can start from here.
                if (!canPull()) {
                    return false;
                }
                activePointerId = ev.getPointerId(0);
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    return dragging;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                if (!dragging && canPull()) {
                    tryStartDrag(x, y);
                    return true;
                }
                if (dragging) {
                    dragTo(x, y);
                } else {
                    lastY = y;
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = ev.getActionIndex();
                activePointerId = ev.getPointerId(index);
                lastY = ev.getY(index);
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER;
                if (dragging) {
                    dragging = false;
                    release();
                }
                return true;
            default:
                return dragging;
        }
    }

    /** Whether some content view under (x, y) (this layout's coordinates) can still scroll up. */
    private boolean canContentScrollUp(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == headerView || child.getVisibility() != VISIBLE) {
                continue;
            }
            float lx = x + getScrollX() - child.getLeft() - child.getTranslationX();
            float ly = y + getScrollY() - child.getTop() - child.getTranslationY();
            if (lx >= 0 && ly >= 0 && lx < child.getWidth() && ly < child.getHeight()
                    && canScrollUpAt(child, lx, ly)) {
                return true;
            }
        }
        return false;
    }

    private static boolean canScrollUpAt(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            float sx = x + group.getScrollX();
            float sy = y + group.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != VISIBLE) {
                    continue;
                }
                float lx = sx - child.getLeft() - child.getTranslationX();
                float ly = sy - child.getTop() - child.getTranslationY();
                if (lx >= 0 && ly >= 0 && lx < child.getWidth() && ly < child.getHeight()
                        && canScrollUpAt(child, lx, ly)) {
                    return true;
                }
            }
        }
        return false;
    }
}
