// Stand-in written for this project for the library SmartRefreshLayout 1.0.x
// (package com.scwang.smartrefresh.layout); not the library's own code.
package com.scwang.smartrefresh.layout.api;

/** Handed to a header in onInitialized; the app's header takes nothing from it. */
public interface RefreshKernel {
}
