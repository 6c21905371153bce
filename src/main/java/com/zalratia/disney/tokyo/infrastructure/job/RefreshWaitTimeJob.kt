package com.zalratia.disney.tokyo.infrastructure.job

import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.attraction.StreamProvider
import com.zalratia.disney.tokyo.ui.ReminderScheduler
import com.zalratia.disney.tokyo.ui.notify.ContinuousTrackingService
import com.evernote.android.job.c_2
import com.evernote.android.job.k
import java.util.concurrent.TimeUnit

class RefreshWaitTimeJob : c_2() {
  override fun a(params: c_2.a_2): c_2.b {
    val notifyItems = PrefsHolder.getStore().notifiables
    // With nothing to notify, this returns before the reschedule below, so this run sets no
    // further alarms.
    if (notifyItems.isEmpty()) {
      com.bosphere.logger.Logger.debug(TAG, "no notify items, terminate job early")
      j()
      return c_2.b.SUCCESS
    }
    com.bosphere.logger.Logger.debug(TAG, "ping continuous tracking service")
    ContinuousTrackingService.ping(i())

    com.bosphere.logger.Logger.debug(TAG, "reschedule next two alarms")
    ReminderScheduler.scheduleRefreshWaitTime(i(), true, true)

    // One live refresh per park that has at least one notify item.
    val parks = notifyItems.groupBy { it.park }
    parks.forEach {
      val park = it.key
      val items = it.value
      if (items.isNotEmpty()) {
        com.bosphere.logger.Logger.debug(TAG, "refresh wait time: park=%d", park)
        val provider = StreamProvider.get(i())
        val stream = provider.getStream(park)
        stream.getLive()
      }
    }
    return c_2.b.SUCCESS
  }

  companion object {
    const val TAG = "BPRefreshWaitTimeJob"

    /**
     * Returns the id from the final call. The 15 minutes are passed as 900,000 ms.
     */
    fun schedule(): Int {
      val id = k.b(TAG)
          .a(TimeUnit.MINUTES.toMillis(15))
          .a(k.d.CONNECTED)
          .a(true)
          .b(true)
          .a()
          .C()
      return id
    }
  }
}
