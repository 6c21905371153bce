package com.zalratia.disney.tokyo.infrastructure.util;

import android.view.View;

import com.zalratia.disney.tokyo3.R;

import java.lang.ref.WeakReference;

/**
 * A spring util.
 */
public class SpringUtils {
    private static class SpringHolder {
        /**
         * Created once, when SpringHolder is first touched; every spring comes from this one
         * instance.
         */
        private static final com.facebook.rebound.i springSystem = com.facebook.rebound.i.c();
    }

    public static com.facebook.rebound.e createSpring() {
        return SpringHolder.springSystem.b();
    }

    public static void animateScale(final View view, final float fromValue, final float toValue) {
        final com.facebook.rebound.e spring = createSpring();
        spring.c(60.0);
        spring.c().b = 250;
        spring.c().a = 20;

        animateScaleWithSpring(view, spring, fromValue, toValue, null);
    }

    public static void animateScaleWithSpring(final View view, final com.facebook.rebound.e spring,
                                              final float fromValue, final float toValue,
                                              final Runnable onEndRunnable) {
        // Only one spring is kept per view under this tag; any earlier spring stored there gets
        // a() before the new one replaces it.
        Object tag = view.getTag(R.id.tag_id_spring_anim);
        if (tag instanceof com.facebook.rebound.e) {
            ((com.facebook.rebound.e) tag).a();
        }
        view.setTag(R.id.tag_id_spring_anim, spring);

        // The listener holds the view weakly so a running spring does not keep a detached view
        // alive; both callbacks check for a cleared reference.
        final WeakReference<View> viewRef = new WeakReference<>(view);
        spring.a(new com.facebook.rebound.d() {
            @Override
            public void a(final com.facebook.rebound.e spring) {
                if (viewRef.get() == null) {
                    spring.a();
                    return;
                }

                final View view = viewRef.get();
                final double scale = spring.d();

                final float actualScale;
                // Both branches pass the smaller bound before the larger, so the bounds are always
                // ordered low then high.
                if (fromValue <= toValue) {
                    actualScale = (float) com.facebook.rebound.k.a(scale, 0.0d, 1.0d, fromValue, toValue);
                } else {
                    actualScale = (float) com.facebook.rebound.k.a(scale, 0.0d, 1.0d, toValue, fromValue);
                }

                view.setScaleX(actualScale);
                view.setScaleY(actualScale);
            }

            @Override
            public void b(final com.facebook.rebound.e spring) {
                spring.a();

                final View view = viewRef.get();
                if (view == null) {
                    return;
                }

                // Clear the tag only if it still holds this spring, so a newer animation started
                // on the view keeps its tag.
                if (view.getTag(R.id.tag_id_spring_anim) == spring) {
                    view.setTag(R.id.tag_id_spring_anim, null);
                }
                if (null != onEndRunnable) {
                    onEndRunnable.run();
                }
            }
        });

        // 1.0 matches the upper end of the 0..1 range read in the update callback.
        spring.b(1.0);
    }
}
