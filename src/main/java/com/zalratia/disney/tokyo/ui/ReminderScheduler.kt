/*
 * Schedules broadcasts to ScheduleReceiver through AlarmManager: a one-off footprint-unlock
 * reminder at the next 18:00, and a wait-time refresh five minutes ahead. Each alarm is identified
 * by its action and request code, so rebuilding the same PendingIntent replaces or cancels the
 * earlier alarm.
 */
package com.zalratia.disney.tokyo.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.bosphere.logger.Logger
import java.util.Calendar

object ReminderScheduler {

    @JvmStatic
    fun scheduleUnlockFootprintReminder(context: Context) {
        val intent = Intent(context, ScheduleReceiver::class.java)
        intent.action = "com.zalratia.disney.tokyo.ACTION_SEND_UNLOCK_FOOTPRINT_NOTIFICATION"
        // Request code 28963 with this action names the single reminder alarm, and
        // FLAG_CANCEL_CURRENT voids any earlier pending intent for it.
        val pendingIntent = PendingIntent.getBroadcast(context,
                28963, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Once the store has data, no reminder is wanted, so any pending one is cancelled and
        // nothing new is set.
        if (PrefsHolder.getStore().hasData()) {
            alarmManager.cancel(pendingIntent)
            return
        }

        // next 18:00, today or tomorrow
        val cal = Calendar.getInstance()
        val nowMillis = cal.timeInMillis
        // At or after 18:00 the target moves to tomorrow. At 19:30 the delay is 22.5 hours, and at
        // 09:00 it is 9 hours.
        if (cal.get(Calendar.HOUR_OF_DAY) >= 18) {
            cal.add(Calendar.DATE, 1)
        }
        cal.set(Calendar.HOUR_OF_DAY, 18)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val delayMillis = cal.timeInMillis - nowMillis
        // The delay is measured on the wall clock but added to elapsedRealtime, so a later clock
        // or time-zone change does not move the alarm. ELAPSED_REALTIME without WAKEUP waits until
        // the device is awake.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMillis, pendingIntent)
        Logger.debug("Scheduler", "scheduled unlock footprint notification in $delayMillis ms")
    }

    @JvmStatic
    fun scheduleRefreshWaitTime(context: Context, scheduleAgain: Boolean, cancel: Boolean) {
        val intent = Intent(context, ScheduleReceiver::class.java)
        intent.action = "com.zalratia.disney.tokyo.ACTION_REFRESH_WAIT_TIME"
        // With cancel set, a fresh PendingIntent is made; otherwise FLAG_UPDATE_CURRENT keeps the
        // existing one and rewrites its EXTRA_SCHEDULE_AGAIN extra.
        val flags = if (cancel) PendingIntent.FLAG_CANCEL_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        intent.putExtra("EXTRA_SCHEDULE_AGAIN", scheduleAgain)
        val pendingIntent = PendingIntent.getBroadcast(context,
                28964, intent, flags)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Fires 5 × 60 × 1000 = 300,000 ms from now, on the elapsed-realtime clock that
        // setAlarmCompat expects.
        val triggerAtMillis = SystemClock.elapsedRealtime() + 5 * 60 * 1000L
        setAlarmCompat(alarmManager, triggerAtMillis, pendingIntent)
        Logger.debug("Scheduler", "scheduled refresh wait time in 5min")
    }

    @JvmStatic
    fun cancelRefreshWaitTime(context: Context) {
        val intent = Intent(context, ScheduleReceiver::class.java)
        intent.action = "com.zalratia.disney.tokyo.ACTION_REFRESH_WAIT_TIME"
        // This must match the action and request code 28964 used when scheduling, because
        // AlarmManager cancels by matching PendingIntent; extras play no part in the match.
        val pendingIntent = PendingIntent.getBroadcast(context,
                28964, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Uses the most precise call the platform offers: setExactAndAllowWhileIdle, which also fires
     * during Doze, on M and later; setExact from KitKat; and plain set before KitKat, where it was
     * exact.
     */
    private fun setAlarmCompat(alarm: AlarmManager, triggerAtMillis: Long, operation: PendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Alarm time in ELAPSED_REALTIME_WAKEUP is calculated as an offset from
            // the original boot time, so triggerAtMillis is based on SystemClock.elapsedRealtime().
            alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, operation)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, operation)
        } else {
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, operation)
        }
    }
}
