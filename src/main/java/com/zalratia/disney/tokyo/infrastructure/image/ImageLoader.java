/*
 * Loads a URL into an ImageView through Picasso, fitted and center-cropped, showing the
 * placeholder colour while loading or when there is no URL.
 */
package com.zalratia.disney.tokyo.infrastructure.image;

import android.os.Build;
import android.widget.ImageView;

import com.zalratia.disney.infrastructure.util.StringUtils;
import com.zalratia.disney.tokyo3.R;
import com.squareup.picasso.Picasso;

public class ImageLoader {

    public static void loadImage(ImageView imageView, String url) {
        // Cancelling stops an earlier request for this view from replacing the placeholder later.
        if (StringUtils.isEmpty(url)) {
            Picasso.with(imageView.getContext()).cancelRequest(imageView);
            imageView.setImageResource(R.color.placeholder);
            return;
        }
        String realUrl = url;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && realUrl.startsWith("https://")) {
            realUrl = realUrl.replaceFirst("https", "http");
        }
        Picasso.with(imageView.getContext())
                .load(realUrl)
                .placeholder(R.color.placeholder)
                .fit()
                .centerCrop()
                .into(imageView);
    }
}
