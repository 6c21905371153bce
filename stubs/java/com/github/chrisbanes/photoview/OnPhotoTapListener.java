// Stand-in written for this project for the library PhotoView (package
// com.github.chrisbanes.photoview); not the library's own code.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** A single tap on the shown photo. */
public interface OnPhotoTapListener {
    /**
     * @param view the PhotoView
     * @param x where the tap was, as a fraction (0..1) of the photo's shown width from its left
     * @param y the same for the height, from the photo's top
     */
    void onPhotoTap(ImageView view, float x, float y);
}
