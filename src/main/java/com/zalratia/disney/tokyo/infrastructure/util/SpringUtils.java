/*
 * Runs scale animations on Android views with Facebook Rebound springs, all created from one
 * shared spring system. animateScale builds a preconfigured spring and passes it to
 * animateScaleWithSpring. That method stores the spring on the view under a tag, maps each spring
 * value onto the requested scale range, and clears itself when the spring comes to rest. The
 * listener reaches the view only through a weak reference and destroys the spring once the view
 * has been collected.
 */
package com.zalratia.disney.tokyo.infrastructure.util;

import android.view.View;

import com.zalratia.disney.tokyo3.R;

import java.lang.ref.WeakReference;

/**
 * A spring util.
 */
public class SpringUtils {
    /**
     * Holder idiom: the spring system is created on the first createSpring call, when the JVM
     * initializes this nested class.
     */
    private static class SpringHolder {
        private static final com.facebook.rebound.SpringSystem springSystem = com.facebook.rebound.SpringSystem.create();
    }

    public static com.facebook.rebound.Spring createSpring() {
        return SpringHolder.springSystem.createSpring();
    }

    public static void animateScale(final View view, final float fromValue, final float toValue) {
        final com.facebook.rebound.Spring spring = createSpring();
        // Gives the spring a starting velocity of 60 toward the end value, with tension 250 and
        // friction 20 setting its stiffness and damping.
        spring.setVelocity(60.0);
        spring.getSpringConfig().tension = 250;
        spring.getSpringConfig().friction = 20;

        // Passes a null runnable, so nothing extra runs when the spring settles.
        animateScaleWithSpring(view, spring, fromValue, toValue, null);
    }

    public static void animateScaleWithSpring(final View view, final com.facebook.rebound.Spring spring,
                                              final float fromValue, final float toValue,
                                              final Runnable onEndRunnable) {
        // Only one spring is kept per view under this tag; any earlier spring stored there gets
        // destroy() before the new one replaces it.
        Object tag = view.getTag(R.id.tag_id_spring_anim);
        if (tag instanceof com.facebook.rebound.Spring) {
            ((com.facebook.rebound.Spring) tag).destroy();
        }
        view.setTag(R.id.tag_id_spring_anim, spring);

        final WeakReference<View> viewRef = new WeakReference<>(view);
        spring.addListener(new com.facebook.rebound.SimpleSpringListener() {
            @Override
            public void onSpringUpdate(final com.facebook.rebound.Spring spring) {
                // The view has been collected, so the spring is destroyed to stop further updates.
                if (viewRef.get() == null) {
                    spring.destroy();
                    return;
                }

                final View view = viewRef.get();
                // A spring value past 1 maps past toValue; e.g. scaling from 0.8 to 1.0 with a
                // spring value of 1.1 gives a scale of 1.02.
                final double scale = spring.getCurrentValue();

                // 0 maps to the start value and 1 to the end value, so a shrink runs from the larger
                // value down to the smaller.
                final float actualScale = (float) com.facebook.rebound.SpringUtil.mapValueFromRangeToRange(scale, 0.0d, 1.0d, fromValue, toValue);

                view.setScaleX(actualScale);
                view.setScaleY(actualScale);
            }

            @Override
            public void onSpringAtRest(final com.facebook.rebound.Spring spring) {
                spring.destroy();

                final View view = viewRef.get();
                if (view == null) {
                    return;
                }

                // Clears the tag only if no newer spring has replaced this one, so a following
                // animation keeps its own tag.
                if (view.getTag(R.id.tag_id_spring_anim) == spring) {
                    view.setTag(R.id.tag_id_spring_anim, null);
                }
                if (null != onEndRunnable) {
                    onEndRunnable.run();
                }
            }
        });

        // Starts motion from the spring's current value (0 for a fresh spring) toward 1.
        spring.setEndValue(1.0);
    }
}
