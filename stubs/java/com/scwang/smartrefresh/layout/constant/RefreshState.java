// Stand-in written for this project for the library SmartRefreshLayout 1.0.x
// (package com.scwang.smartrefresh.layout); not the library's own code.
package com.scwang.smartrefresh.layout.constant;

/**
 * States of a pull-to-refresh cycle, in the order a normal pull goes through them:
 * None -> PullDownToRefresh (<-> ReleaseToRefresh) -> Refreshing -> RefreshFinish -> None,
 * or PullDownToRefresh -> PullDownCanceled -> None when released too early.
 */
public enum RefreshState {
    None,
    PullDownToRefresh,
    ReleaseToRefresh,
    PullDownCanceled,
    Refreshing,
    RefreshFinish
}
