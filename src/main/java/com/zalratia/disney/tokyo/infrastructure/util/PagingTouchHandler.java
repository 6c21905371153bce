/*
 * Watches a single-finger touch stream and turns a mostly vertical movement past the paging touch
 * slop into drag callbacks on a listener. onTouchEvent records the start point on down and hands
 * each move to tryStartDrag until a drag begins, then reports offsets. endDrag reports the final
 * offsets and velocity and resets per-gesture state. A second pointer aborts the drag,
 * onTouchEvent always returns false, and callbacks fire only once setListener has supplied a
 * listener.
 */
package com.zalratia.disney.tokyo.infrastructure.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class PagingTouchHandler {

    // ActiveなPointerID
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    // タッチ開始位置
    private float downX;
    /**
     * Start point of the touch, moved to the drag start once a drag begins so later offsets
     * exclude the slop distance.
     */
    private float downY;

    // 反応するのに必要なタッチの移動量
    private final int touchSlop;

    // ドラッグ中？
    private boolean dragging;

    // ドラッグ無視中？
    private boolean ignoreGesture;
    /**
     * Fed the down event and then only the moves from drag start onward, and cleared at every
     * endDrag.
     */
    private final VelocityTracker velocityTracker;

    // ドラッグ状態を受け取るリスナー
    public interface PagingListener {
        // ドラッグ開始
        void onDragStart();

        // ドラッグ中！
        void onDrag(float margin, float yMargin);

        // ドラッグしてもいいかな？
        boolean canDrag();

        // ドラッグ終わった！
        void onDragEnd(boolean aborted, float xMargin,
                       float yMargin, float xVelocity, float yVelocity);
    }

    private PagingListener listener;

    public PagingTouchHandler(final Context context) {
        this.touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        velocityTracker = VelocityTracker.obtain();
    }

    public void setListener(final PagingListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(final MotionEvent event) {
        // マルチタッチ無視
        if (event.getPointerCount() > 1) {
            activePointerId = MotionEvent.INVALID_POINTER_ID;
            endDrag(event, true);
            return false;
        }
        // MotionEvent 種別ハンドリング
        switch (event.getActionMasked()) {
            // タッチ開始
            case MotionEvent.ACTION_DOWN: {
                // Only the pointer and start point are recorded here; dragging and ignoreGesture
                // are cleared by endDrag, not by a new down.
                activePointerId = event.getPointerId(event.getActionIndex());
                downX = event.getX();
                downY = event.getY();

                velocityTracker.addMovement(event);
            }
            break;
            // タッチ終了
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                final int pointerId = event.getPointerId(event.getActionIndex());
                // End events from pointers other than the tracked one are skipped.
                if (activePointerId != pointerId) {
                    break;
                }
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                // A cancel is reported the same as a lift, with aborted false.
                endDrag(event, false);

            }
            break;
            // 2本目の指が触れたらドラッグを中断
            case MotionEvent.ACTION_POINTER_DOWN: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                endDrag(event, true);
            }
            break;
            // スワイプ
            case MotionEvent.ACTION_MOVE: {
                // For moves the action index is 0, so this is the first pointer's ID.
                final int pointerId = event.getPointerId(event.getActionIndex());
                if (activePointerId != pointerId) {
                    break;
                }
                if (dragging) {
                    velocityTracker.addMovement(event);
                    if (listener != null) {
                        // Offsets are measured from the point where the drag started, not from the
                        // original touch down.
                        float xMargin = event.getX() - downX;
                        float yMargin = event.getY() - downY;
                        listener.onDrag(xMargin, yMargin);
                    }
                } else {
                    // Before dragging, each move re-tests the threshold, and these moves are not
                    // added to the velocity tracker.
                    tryStartDrag(event);
                }

            }
            break;
        }

        return false;
    }

    private boolean tryStartDrag(final MotionEvent event) {
        // Set after a refused drag, so the rest of that gesture cannot start one.
        if (ignoreGesture) {
            return false;
        }

        // アクティブなポインター以外は無視する
        final int pointerId = event.getPointerId(event.getActionIndex());
        if (activePointerId != pointerId) {
            return false;
        }

        // タッチ開始位置からの移動量
        final float x = event.getX();
        final float xMargin = Math.abs(x - downX);
        final float y = event.getY();
        final float yMargin = Math.abs(y - downY);

        // 縦移動量が距離を満たしていて、縦方向であるか
        if ((yMargin > touchSlop) && (yMargin > 0.5f * xMargin)) {
            if (listener != null && listener.canDrag()) {

                dragging = true;
                listener.onDragStart();

                // Rebasing here makes the first onDrag offsets start near zero.
                downX = x;
                downY = y;

                velocityTracker.addMovement(event);

                return true;
            } else {
                // A missing listener or a canDrag of false marks the gesture ignored instead of
                // retrying on later moves.
                ignoreGesture = true;
            }
        }

        return false;
    }

    private void endDrag(final MotionEvent event, final boolean aborted) {
        if (dragging) {
            dragging = false;

            if (listener != null) {
                final float tx = event.getX() - downX;
                final float ty = event.getY() - downY;
                // A unit of 1000 makes the velocities pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                final float xVelocity = velocityTracker.getXVelocity();
                final float yVelocity = velocityTracker.getYVelocity();

                listener.onDragEnd(aborted, tx, ty, xVelocity, yVelocity);
            }
        }
        // Cleared whether or not a drag ran, so each new gesture starts with an empty tracker and
        // no ignore flag.
        ignoreGesture = false;
        velocityTracker.clear();
    }


}
