/*
 * Makes background wait-time tracking match whether any items are marked for notification. With
 * items, it starts the tracking service without an immediate refresh, schedules the refresh job if
 * none exists, and schedules the refresh alarms. With none, it stops the service, cancels any
 * refresh jobs and cancels the alarms. Because both branches check the job state first, it can be
 * called after every change to the notify list.
 */
package com.zalratia.disney.tokyo.infrastructure.util

import android.content.Context
import android.content.Intent
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.job.RefreshWaitTimeJob
import com.zalratia.disney.tokyo.ui.ReminderScheduler
import com.zalratia.disney.tokyo.ui.notify.ContinuousTrackingService
import com.bosphere.logger.Logger
import com.evernote.android.job.JobManager

object WaitTimeNotifyUtil {

    @JvmStatic
    fun syncWaitTimeNotifications(context: Context) {
        if (PrefsHolder.getStore().notifiables.isNotEmpty()) {
            Logger.debug(TAG, "has notify items")
            Logger.debug(TAG, "start continuous tracking service")
            ContinuousTrackingService.start(context = context, refresh = false)
            // The check against the job tag stops repeated syncs from queuing duplicate refresh
            // jobs.
            if (JobManager.instance().getAllJobRequestsForTag(RefreshWaitTimeJob.TAG).isEmpty()) {
                Logger.debug(TAG, "schedule background refresh job")
                RefreshWaitTimeJob.schedule()
            }
            Logger.debug(TAG, "schedule next two refresh alarms")
            ReminderScheduler.scheduleRefreshWaitTime(context, scheduleAgain = true, cancel = false)
        } else {
            Logger.debug(TAG, "no notify items")
            context.stopService(Intent(context, ContinuousTrackingService::class.java))
            // Cancelling only when a job exists keeps this branch a no-op when nothing is
            // scheduled.
            if (JobManager.instance().getAllJobRequestsForTag(RefreshWaitTimeJob.TAG).isNotEmpty()) {
                Logger.debug(TAG, "cancel background refresh job")
                JobManager.instance().cancelAllForTag(RefreshWaitTimeJob.TAG)
            }
            Logger.debug(TAG, "cancel refresh alarm")
            ReminderScheduler.cancelRefreshWaitTime(context)
        }
    }

    private const val TAG = "WaitTimeNotifyUtil"
}
