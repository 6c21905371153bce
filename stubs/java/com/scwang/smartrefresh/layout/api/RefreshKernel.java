// Stand-in written for this project for the library SmartRefreshLayout 1.0.x
// (package com.scwang.smartrefresh.layout); not the library's own code.
package com.scwang.smartrefresh.layout.api;

/** Handed to a header in onInitialized; gives access to the layout that hosts it. */
public interface RefreshKernel {
    RefreshLayout getRefreshLayout();
}
