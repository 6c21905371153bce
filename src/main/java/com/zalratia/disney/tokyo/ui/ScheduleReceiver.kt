/*
 * Receives the alarms set by ReminderScheduler and dispatches them by action. One path posts the
 * footprint-unlock reminder after three checks on the store. The other asks
 * ContinuousTrackingService to refresh wait times and may set one more alarm. Null intents and
 * unknown actions are ignored.
 */
package com.zalratia.disney.tokyo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.ui.notify.ContinuousTrackingService
import com.bosphere.logger.Logger

class ScheduleReceiver: BroadcastReceiver() {
    companion object {
        private const val TAG = "ScheduleReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        intent?.let {
            handleAction(context, intent)
        }
    }

    private fun handleAction(context: Context, intent: Intent) {
        Logger.debug(TAG, "on schedule: action=${intent.action}")
        when (intent.action) {
            "com.zalratia.disney.tokyo.ACTION_SEND_UNLOCK_FOOTPRINT_NOTIFICATION" -> {
                sendUnlockFootprintNotification(context, intent)
            }
            "com.zalratia.disney.tokyo.ACTION_REFRESH_WAIT_TIME" -> {
                refreshWaitTime(context, intent)
            }
        }
    }

    private fun sendUnlockFootprintNotification(context: Context, intent: Intent) {
        // Each check reads the store at delivery time, so a change made after scheduling still
        // stops the reminder.
        if (PrefsHolder.getStore().hasData()) {
            Logger.debug(TAG, "already paid, skip unlock footprint notification")
            return
        }

        // A total session time below 60,000 ms, which is one minute, skips the reminder.
        if (PrefsHolder.getStore().totalSessionTime < 60_000L) {
            Logger.debug(TAG, "total session time too short, skip unlock footprint notification")
            return
        }

        // Skips the reminder while lastUpdate is less than 12 hours old, which is 12 × 60 × 60 ×
        // 1000 = 43,200,000 ms.
        if (System.currentTimeMillis() - PrefsHolder.getStore().lastUpdate < 12L * 60L * 60L * 1000L) {
            Logger.debug(TAG, "already reminded unlock footprint today, skip notification")
            return
        }

        NotificationHelper.showUnlockFootprintNotification(context)
        Logger.debug(TAG, "sent unlock footprint notification")
    }

    private fun refreshWaitTime(context: Context, intent: Intent) {
        // With no notifiables stored, nothing is refreshed and no further alarm is set, so the
        // refresh chain ends here.
        if (PrefsHolder.getStore().notifiables.isNotEmpty()) {
            Logger.debug(TAG, "ping continuous tracking service to refresh wait time now")
            ContinuousTrackingService.start(context, refresh = true)

            if (intent.getBooleanExtra("EXTRA_SCHEDULE_AGAIN", false)) {
                Logger.debug(TAG, "schedule next alarm")
                // The follow-up alarm carries scheduleAgain as false, so it refreshes once more
                // without scheduling a third. Setting cancel to true makes it start from a fresh
                // PendingIntent.
                ReminderScheduler.scheduleRefreshWaitTime(context, scheduleAgain = false, cancel = true)
            }
        }
    }
}
