/*
 * Stand-in for the Facebook Audience Network service (AdChoices badge), written for this project.
 * It sends nothing and loads no ad: the view is an empty container with no children and no click
 * handling.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty view standing where the AdChoices badge of a native ad would go. */
public class AdChoicesView extends FrameLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
