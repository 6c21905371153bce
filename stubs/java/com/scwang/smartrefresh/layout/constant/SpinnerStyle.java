// Stand-in written for this project for the library SmartRefreshLayout 1.0.x
// (package com.scwang.smartrefresh.layout); not the library's own code.
package com.scwang.smartrefresh.layout.constant;

/**
 * How a header view follows the pull.
 * Translate: the header keeps its height and slides down above the content.
 * Scale: the header sits at the top and is resized to the current pull distance.
 * FixedBehind: the header sits at the top with its full height, uncovered by the moving content.
 */
public enum SpinnerStyle {
    Translate,
    Scale,
    FixedBehind
}
