// Stand-in written for this project for the library SmartRefreshLayout 1.0.x
// (package com.scwang.smartrefresh.layout); not the library's own code.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.listener.OnStateChangedListener;

/**
 * A header shown above the content while it is pulled down. Heights and offsets are in px;
 * percent is offset / headerHeight (1 = pulled exactly to the header height).
 */
public interface RefreshHeader extends OnStateChangedListener {
    View getView();

    SpinnerStyle getSpinnerStyle();

    void setPrimaryColors(int... colors);

    /** Once the header is laid out in the layout (and again after the header height changes). */
    void onInitialized(RefreshKernel kernel, int headerHeight, int extendHeight);

    /** While the finger drags the content down (or back up). */
    void onPulling(float percent, int offset, int headerHeight, int extendHeight);

    /** While the layout animates the offset by itself (after a release or when finishing). */
    void onReleasing(float percent, int offset, int headerHeight, int extendHeight);

    /** Horizontal finger position while pulling, only if {@link #isSupportHorizontalDrag()}. */
    void onHorizontalDrag(float percentX, int offsetX, int offsetMax);

    boolean isSupportHorizontalDrag();

    /** The finger let go past the header height; refreshing starts now. */
    void onRefreshReleased(RefreshLayout layout, int headerHeight, int extendHeight);

    /** The header has settled at its height while refreshing. */
    void onStartAnimator(RefreshLayout layout, int headerHeight, int extendHeight);

    /**
     * Refreshing is over. Returns how long (ms) the header wants to stay before the layout
     * hides it.
     */
    int onFinish(RefreshLayout layout, boolean success);
}
