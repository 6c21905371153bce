// Stand-in written for this project for the library SmartRefreshLayout 1.0.x
// (package com.scwang.smartrefresh.layout); not the library's own code.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/** The pull-to-refresh container as seen by headers and listeners. */
public interface RefreshLayout {
    /** Installs the header (its view becomes a child of the layout, replacing an older header). */
    RefreshLayout setRefreshHeader(RefreshHeader header);

    /** Height, in dp, the header needs to be pulled to start refreshing; also its resting height while refreshing. */
    RefreshLayout setHeaderHeight(float heightDp);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    /** Ends a running refresh soon (at least a short moment after it started). */
    RefreshLayout finishRefresh();

    /** Ends a running refresh after the given delay in ms; does nothing if not refreshing by then. */
    RefreshLayout finishRefresh(int delayed);
}
