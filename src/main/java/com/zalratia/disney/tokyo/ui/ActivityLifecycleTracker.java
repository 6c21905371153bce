/*
 * An application-wide activity callback that logs each lifecycle step and turns the count of
 * started activities into foreground and background events. The count rises in onActivityStarted
 * and falls in onActivityStopped. Going from 0 to 1 calls onAppEnterForeground, and going from 1
 * to 0 calls onAppEnterBackground; subclasses override these hooks. It also keeps a static
 * reference to the most recently started activity.
 */
package com.zalratia.disney.tokyo.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bosphere.logger.Logger;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AppLifecycle";

    /**
     * Cleared only when the stopped activity is the one held, so stopping an older activity after
     * a newer one has started keeps the newer one. Being static, it is shared by every instance.
     */
    public static Activity currentActivity;

    /**
     * When switching screens, the new activity starts before the old one stops, so the count goes
     * 1, 2, 1 and neither hook fires.
     */
    private int startedActivityCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug(TAG, "%s created", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug(TAG, "%s started", activity.getClass().getSimpleName());

        currentActivity = activity;

        startedActivityCount++;
        if (startedActivityCount == 1) {
            onAppEnterForeground();
        }
    }

    protected void onAppEnterForeground() {
        Logger.debug(TAG, "on app enter foreground");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug(TAG, "%s resumed", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug(TAG, "%s paused", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug(TAG, "%s stopped", activity.getClass().getSimpleName());

        if (currentActivity == activity) {
            currentActivity = null;
        }

        startedActivityCount--;
        if (startedActivityCount == 0) {
            onAppEnterBackground();
        }
    }

    protected void onAppEnterBackground() {
        Logger.debug(TAG, "on app enter background");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.debug(TAG, "%s saved instance state", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug(TAG, "%s destroyed", activity.getClass().getSimpleName());
    }
}
