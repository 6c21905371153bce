/*
 * Periodic background job that refreshes wait times for the parks the user has items to be
 * notified about. When there are no such items, it cancels itself. Otherwise it keeps the tracking
 * service running, re-arms the reminders, then reloads each affected park's stream in turn.
 * schedule registers the job.
 */
package com.zalratia.disney.tokyo.infrastructure.job

import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.attraction.StreamProvider
import com.zalratia.disney.tokyo.ui.ReminderScheduler
import com.zalratia.disney.tokyo.ui.notify.ContinuousTrackingService
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import java.util.concurrent.TimeUnit

class RefreshWaitTimeJob : Job() {
  override fun onRunJob(params: Job.Params): Job.Result {
    val notifyItems = PrefsHolder.getStore().notifiables
    if (notifyItems.isEmpty()) {
      com.bosphere.logger.Logger.debug(TAG, "no notify items, terminate job early")
      // Cancelling stops later runs of the periodic job until schedule is called again, for
      // example once items are added.
      cancel()
      return Job.Result.SUCCESS
    }
    com.bosphere.logger.Logger.debug(TAG, "ping continuous tracking service")
    ContinuousTrackingService.start(context)

    com.bosphere.logger.Logger.debug(TAG, "reschedule next two alarms")
    ReminderScheduler.scheduleRefreshWaitTime(context, true, true)

    // Grouping means each park is reloaded once, however many items it has.
    val parks = notifyItems.groupBy { it.park }
    parks.forEach {
      val park = it.key
      val items = it.value
      if (items.isNotEmpty()) {
        com.bosphere.logger.Logger.debug(TAG, "refresh wait time: park=%d", park)
        val provider = StreamProvider.get(context)
        val stream = provider.getStream(park)
        // Blocks until the reload finishes, so parks are refreshed one after another and the job
        // reports success only after all of them.
        stream.reloadBlocking()
      }
    }
    return Job.Result.SUCCESS
  }

  companion object {
    const val TAG = "BPRefreshWaitTimeJob"

    /**
     * Runs every 15 minutes and only while a network is connected. setUpdateCurrent replaces any
     * pending job with this tag rather than adding a second one. Returns the id of the scheduled
     * job.
     */
    fun schedule(): Int {
      return JobRequest.Builder(TAG)
          .setPeriodic(TimeUnit.MINUTES.toMillis(15))
          .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
          .setRequirementsEnforced(true)
          .setUpdateCurrent(true)
          .build()
          .schedule()
    }
  }
}
