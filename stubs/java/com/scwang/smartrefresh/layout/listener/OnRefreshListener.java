// Stand-in written for this project for the library SmartRefreshLayout 1.0.x
// (package com.scwang.smartrefresh.layout); not the library's own code.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Called once each time a pull is released past the header height and refreshing starts. */
public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
