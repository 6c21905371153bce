/*
 * Accumulates foreground time into the preference store. Entering the foreground stamps
 * sessionStartTime and schedules a checkpoint on the main looper. Each checkpoint, every 10
 * seconds, adds the elapsed time and restamps, so a killed process loses at most about one
 * interval. Entering the background cancels the checkpoint and adds the final stretch. Lifecycle
 * callbacks and the handler both run on the main thread, so the field is never touched
 * concurrently.
 */
package com.zalratia.disney.tokyo.ui;

import android.os.Handler;
import android.os.Looper;

import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.bosphere.logger.Logger;

public class SessionTimeTracker extends ActivityLifecycleTracker {
    private static final String TAG = "SessionTimeTracker";
    private static final int CHECKPOINT_INTERVAL = 10000; // 10 seconds

    private final Runnable checkpointRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "session time checkpoint: start=%d", sessionStartTime);
            // A zero start means the session has already ended, so a late checkpoint does nothing
            // and does not reschedule itself.
            if (sessionStartTime > 0) {
                recordElapsedTime();
                sessionStartTime = System.currentTimeMillis();
                scheduleCheckpoint();
            }
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());

    private long sessionStartTime;

    @Override
    protected void onAppEnterBackground() {
        super.onAppEnterBackground();

        handler.removeCallbacks(checkpointRunnable);
        recordElapsedTime();

        Logger.debug(TAG, "stop tracking session time");
    }

    /**
     * Resets sessionStartTime to 0 after recording, so a second call adds nothing. For example, a
     * start of 1,000 and a current time of 11,000 add 10,000 ms. A non-positive difference, such
     * as after a clock change, is dropped.
     */
    private void recordElapsedTime() {
        if (sessionStartTime > 0) {
            long previousElapsed = System.currentTimeMillis() - sessionStartTime;
            if (previousElapsed > 0) {
                Logger.debug(TAG, "increment session time by %sms", previousElapsed);
                PrefsHolder.getStore().addSessionTime(previousElapsed);
            }
            sessionStartTime = 0;
        }
    }

    @Override
    protected void onAppEnterForeground() {
        super.onAppEnterForeground();

        // Any pending checkpoint is cleared before restamping, so only one timer runs at a time.
        handler.removeCallbacks(checkpointRunnable);
        sessionStartTime = System.currentTimeMillis();

        Logger.debug(TAG, "start tracking session time: start=%d", sessionStartTime);

        scheduleCheckpoint();
    }

    private void scheduleCheckpoint() {
        // Removing before posting keeps at most one checkpoint queued.
        handler.removeCallbacks(checkpointRunnable);
        handler.postDelayed(checkpointRunnable, CHECKPOINT_INTERVAL);
    }
}
