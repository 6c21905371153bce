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
            Logger.log(TAG, "has notify items")
            Logger.log(TAG, "start continuous tracking service")
            ContinuousTrackingService.start(context = context, refresh = false)
            // A new job is scheduled only when the lookup under this tag is empty.
            if (JobManager.instance().getAllJobRequestsForTag("BPRefreshWaitTimeJob").isEmpty()) {
                Logger.log(TAG, "schedule background refresh job")
                RefreshWaitTimeJob.schedule()
            }
            Logger.log(TAG, "schedule next two refresh alarms")
            ReminderScheduler.scheduleRefreshWaitTime(context, scheduleAgain = true, cancel = false)
        } else {
            Logger.log(TAG, "no notify items")
            context.stopService(Intent(context, ContinuousTrackingService::class.java))
            // The cancel is skipped when the lookup under this tag already comes back empty.
            if (JobManager.instance().getAllJobRequestsForTag("BPRefreshWaitTimeJob").isNotEmpty()) {
                Logger.log(TAG, "cancel background refresh job")
                JobManager.instance().cancelAllForTag("BPRefreshWaitTimeJob")
            }
            Logger.log(TAG, "cancel refresh alarm")
            ReminderScheduler.cancelRefreshWaitTime(context)
        }
    }

    private const val TAG = "WaitTimeNotifyUtil"
}
