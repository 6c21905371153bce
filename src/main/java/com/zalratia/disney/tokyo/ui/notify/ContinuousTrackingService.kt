/*
 * Groups the stored reminders by park, subscribes to each park's update stream, and checks every
 * update against the reminders still in the store, removing a reminder and launching an alert
 * activity once its attraction reaches a matching status. Start commands, a connectivity or
 * doze-mode broadcast, and a handler runnable that re-posts itself all lead into refreshWaitTimes.
 * That method asks each park stream with a live subscription to reload and then queues the next
 * run. The SparseArray of subscriptions keyed by park id is shared by processIntent,
 * refreshWaitTimes and onDestroy, and its live entries decide which parks get reloaded. Store
 * changes, stopSelf calls and alert launches run on the main thread, because every stream is
 * observed there.
 */
package com.zalratia.disney.tokyo.ui.notify

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.util.SparseArray
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionReopenNotify
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionWaitTimeNotify
import com.zalratia.disney.infrastructure.model.gson.notify.Notifiable
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.attraction.StreamProvider
import com.zalratia.disney.tokyo.ui.ActivityLifecycleTracker
import com.zalratia.disney.tokyo.ui.NotificationHelper
import com.bosphere.logger.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Foreground service that follows the wait-time stream of each park with tracked items and raises
 * an alert once a tracked attraction reaches its condition. It stops itself when no items remain
 * in the store or a park reports closed.
 */
class ContinuousTrackingService : Service() {

    /**
     * One subscription per park id; a missing or disposed entry means that park must be subscribed
     * again on the next start command.
     */
    private val disposables = SparseArray<Disposable>()
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Lazy, so the lookup goes through the enclosing service and happens only when a broadcast
        // arrives, after the service's context has been attached.
        private val powerManager: PowerManager by lazy {
            getSystemService(Context.POWER_SERVICE) as PowerManager
        }
        private val connectivityManager: ConnectivityManager by lazy {
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }

        // Both actions lead to the same check, so either a network change or leaving doze mode can
        // start a forced reload.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ConnectivityManager.CONNECTIVITY_ACTION,
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                    val connected = isNetworkConnected()
                    Logger.debug(TAG, "network status changed: $connected")
                    // Nothing is done on disconnect; the scheduled runnable keeps its own timing.
                    if (connected) {
                        refreshWaitTimes(true)
                    }
                }
            }
        }

        // On API 23 and later, doze mode counts as offline even if the active network reports
        // connected, so a reload is not requested while the device is idle.
        private fun isNetworkConnected(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager.isDeviceIdleMode) {
                false
            } else connectivityManager.activeNetworkInfo?.isConnected ?: false
        }
    }
    /**
     * Each run calls refreshWaitTimes, which posts this runnable again, forming a loop every
     * INTERVAL for as long as any park stream is live.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            Logger.debug(TAG, "start refreshing as per scheduled")
            refreshWaitTimes(true)
        }
    }
    /**
     * Created during service construction, so it posts to the main thread, the same thread the
     * stream updates are observed on.
     */
    private val handler = Handler()

    override fun onCreate() {
        super.onCreate()

        Logger.debug(TAG, "on create")

        // Called first in onCreate; start uses startForegroundService on API 26 and later, which
        // requires the service to enter the foreground promptly.
        startForegroundNotification()

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // The doze-mode action only exists from API 23, so older devices listen for connectivity
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }
        registerReceiver(receiver, filter)
    }

    /**
     * Started-only service: binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun startForegroundNotification() {
        startForeground(FOREGROUND_NOTIFICATION_ID, NotificationHelper
            .buildForegroundNotification(this))
    }

    /**
     * Prefers the activity currently in front as the context for launching alerts and falls back
     * to the service itself when there is none.
     */
    private val context: Context get() = ActivityLifecycleTracker.currentActivity ?: this

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.debug(TAG, "on start command: intent=%s", intent)
        return processIntent(intent)
    }

    /**
     * Returns the restart mode for onStartCommand: START_NOT_STICKY when there is nothing to
     * track, so the system does not bring the service back, and START_STICKY otherwise.
     */
    private fun processIntent(intent: Intent?): Int {
        val notifiables = PrefsHolder.getStore().getNotifiables()
        if (notifiables.isEmpty()) {
            Logger.debug(TAG, "no notify items, stop service")
            stopSelf()
            return START_NOT_STICKY
        }
        // LinkedHashMap keeps parks in the order they first appear, e.g. items for parks 1, 2, 1
        // give {1: [first, third], 2: [second]}.
        val parkMap = LinkedHashMap<Int, MutableList<Notifiable>>()
        for (item in notifiables) {
            parkMap.getOrPut(item.park) { mutableListOf() }.add(item)
        }

        for ((parkId, notifyItems) in parkMap) {
            val parkStream = StreamProvider.get(this).getStream(parkId)
            if (notifyItems.isNotEmpty()) {
                // True when the park has no entry (null != false) or its subscription is disposed;
                // a live subscription is kept, so repeated start commands do not subscribe twice.
                if (disposables[parkId]?.isDisposed != false) {
                    Logger.debug(TAG, "init park stream %d", parkId)
                    // After an error the lambda subscriber terminates and reports disposed, so the
                    // park is skipped by refreshWaitTimes until a later start command subscribes
                    // it again.
                    disposables.put(parkId, parkStream.parkObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ update ->
                            val parkData = update?.payload
                            if (parkData != null) {
                                Logger.debug(TAG, "on wait time updated")
                                // A closed park ends tracking for every park, not only this one,
                                // because stopSelf stops the whole service.
                                if (!parkData.isOpen) {
                                    Logger.debug(TAG, "park closed, stop service")
                                    stopSelf()
                                    return@subscribe
                                }
                                // Read again on every update because reminders may have been
                                // removed after the subscription was made.
                                val remainingNotifiables = PrefsHolder.getStore()
                                    .getNotifiables()
                                if (remainingNotifiables.isEmpty()) {
                                    Logger.debug(TAG, "no more notify items, stop service")
                                    stopSelf()
                                    return@subscribe
                                }
                                // Keyed by attraction id, so if two reminders of the same kind
                                // share an id, the later one in the store replaces the earlier.
                                val waitTimeNotifyMap = HashMap<String, Notifiable>()
                                val reopenNotifyMap = HashMap<String, Notifiable>()
                                // The store holds items for every park, so only this update's park
                                // is considered.
                                remainingNotifiables.filter { it.park == parkData.parkId }.forEach {
                                    when (it) {
                                        is AttractionWaitTimeNotify -> {
                                            waitTimeNotifyMap[it.id] = it
                                        }
                                        is AttractionReopenNotify -> {
                                            reopenNotifyMap[it.id] = it
                                        }
                                    }
                                }
                                // Attractions from every area are merged into one list, so each
                                // matched attraction is checked once per update.
                                val attractions = parkData.areas.flatMap {
                                    it.attractions
                                }
                                // status codes: 2 open, 3 and 6 closed, 4 temporarily closed,
                                // 5 FastPass only
                                attractions.forEach { attraction ->
                                    val notifiable = reopenNotifyMap[attraction.id]
                                        ?: waitTimeNotifyMap[attraction.id]
                                    if (notifiable != null) {
                                        when (notifiable) {
                                            is AttractionReopenNotify -> {
                                                // Status 4 and any unlisted code leave a reopen
                                                // reminder in place, so it keeps waiting for the
                                                // attraction to open.
                                                when (attraction.status) {
                                                    2 -> {
                                                        Logger.debug(TAG, "attraction " +
                                                                "has reopened: " +
                                                                "%s[%s]",
                                                                attraction.displayName,
                                                                attraction.id)
                                                        // Removed before the alert so it fires once. If this
                                                        // empties the store, stopSelf is called, but the alert
                                                        // still launches and the loop finishes this update.
                                                        removeNotifiable(notifiable.park,
                                                            notifiable.id)
                                                        AlertActivity
                                                            .launchAlert(context,
                                                            attraction)
                                                    }
                                                    // Closure also ends a reopen reminder, since the
                                                    // attraction will not open again for it to report.
                                                    3,
                                                    6 -> {
                                                        Logger.debug(TAG, "attraction is closed: " +
                                                                "%s[%s]",
                                                                attraction.displayName,
                                                                attraction.id)
                                                        removeNotifiable(notifiable.park,
                                                            notifiable.id)
                                                        AlertActivity
                                                            .launchClosedAlert(context, attraction)
                                                    }
                                                    5 -> {
                                                        Logger.debug(TAG, "attraction is " +
                                                                "fp-only: " +
                                                                "%s[%s]",
                                                                attraction.displayName,
                                                                attraction.id)
                                                        removeNotifiable(notifiable.park,
                                                            notifiable.id)
                                                        AlertActivity
                                                            .launchFpOnlyAlert(context, attraction)
                                                    }
                                                }
                                            }
                                            is AttractionWaitTimeNotify -> {
                                                // Every listed status except an open ride above
                                                // target ends the reminder; unlisted codes keep it
                                                // for the next update.
                                                when (attraction.status) {
                                                    2 -> {
                                                        // Inclusive check: with a target of 30, a wait of 30
                                                        // or 20 fires the alert, while 45 is logged and the
                                                        // reminder stays.
                                                        if (attraction.waitTimeMins <= notifiable
                                                                .targetWaitTime) {
                                                            Logger.debug(TAG,
                                                                "attraction wait time equal or " +
                                                                    "below targetWaitTime: " +
                                                                    "%s[%s] %d <= %d",
                                                                attraction.displayName,
                                                                attraction.id,
                                                                attraction.waitTimeMins,
                                                                notifiable.targetWaitTime)
                                                            removeNotifiable(notifiable.park,
                                                                notifiable.id)
                                                            // Passes the wait time stored on the reminder, not
                                                            // the current one, so the alert can show both
                                                            // values.
                                                            AlertActivity
                                                                .launchWaitTimeAlert(context,
                                                                attraction, notifiable
                                                                .prevWaitTimeMins)
                                                        } else {
                                                            Logger.debug(TAG, "attraction wait time is " +
                                                                "still above targetWaitTime: " +
                                                                "%s[%s] %d > %d",
                                                                attraction.displayName,
                                                                attraction.id,
                                                                attraction.waitTimeMins,
                                                                notifiable.targetWaitTime)
                                                        }
                                                    }
                                                    3,
                                                    6 -> {
                                                        Logger.debug(TAG, "attraction is closed: " +
                                                                "%s[%s]",
                                                                attraction.displayName,
                                                                attraction.id)
                                                        removeNotifiable(notifiable.park,
                                                            notifiable.id)
                                                        AlertActivity
                                                            .launchClosedAlert(context, attraction)
                                                    }
                                                    4 -> {
                                                        Logger.debug(TAG, "attraction is " +
                                                                "temporarily closed: " +
                                                                "%s[%s]",
                                                                attraction.displayName,
                                                                attraction.id)
                                                        removeNotifiable(notifiable.park,
                                                            notifiable.id)
                                                        AlertActivity
                                                            .launchTempClosedAlert(context,
                                                            attraction)
                                                    }
                                                    5 -> {
                                                        Logger.debug(TAG, "attraction accepts fp only: " +
                                                                "%s[%s]",
                                                                attraction.displayName,
                                                                attraction.id)
                                                        removeNotifiable(notifiable.park,
                                                            notifiable.id)
                                                        AlertActivity
                                                            .launchFpOnlyAlert(context, attraction)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }, ParkStreamErrorLogger(parkId)))
                }
            }
        }

        // Only start(context, true) sets this action; a sticky restart delivers a null intent,
        // which gives a non-forced reload.
        val refreshNow = intent?.action == ACTION_REFRESH
        Logger.debug(TAG, "should refresh now? %s", refreshNow)
        // Called after subscribing so the parks just added are reloaded and the periodic loop is
        // (re)started.
        refreshWaitTimes(refreshNow)

        // If killed, the system restarts the service with a null intent, and the items are rebuilt
        // from the stored reminders.
        return START_STICKY
    }

    /**
     * Each removal re-reads the store, so the service stops as soon as the last reminder across
     * all parks is handled.
     */
    private fun removeNotifiable(park: Int, id: String) {
        PrefsHolder.getStore().removeNotify(park, id)
        if (PrefsHolder.getStore().getNotifiables().isEmpty()) {
            Logger.debug(TAG, "no more notify items, stop service")
            stopSelf()
        }
    }

    /**
     * Passes force through to each stream's reloadAsync, both when a broadcast arrives and on
     * every scheduled run.
     */
    private fun refreshWaitTimes(force: Boolean) {
        // Cancels any pending run first, so at most one refresh is ever queued.
        handler.removeCallbacks(refreshRunnable)
        var scheduled = false
        for (i in 0 until disposables.size()) {
            val parkId = disposables.keyAt(i)
            val disposable = disposables.valueAt(i)
            // Only live subscriptions trigger a reload; a disposed or errored park is left alone.
            if (disposable?.isDisposed == false) {
                Logger.debug(TAG, "refreshing wait time: park=$parkId")
                StreamProvider.get(this).getStream(parkId).reloadAsync(force)
                scheduled = true
            }
        }
        // If no park reloaded, nothing is re-posted and the loop ends until the next start command
        // or broadcast.
        if (scheduled) {
            Logger.debug(TAG, "schedule next refresh in $INTERVAL ms")
            handler.postDelayed(refreshRunnable, INTERVAL)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        Logger.debug(TAG, "on destroy")

        // true also removes the foreground notification.
        stopForeground(true)

        unregisterReceiver(receiver)

        // Disposing stops further updates, so no alert can launch or store change happen after the
        // service is gone.
        for (i in 0 until disposables.size()) {
            disposables.valueAt(i)?.dispose()
        }
        // Cancels the pending refresh so the runnable does not run on a destroyed service.
        handler.removeCallbacks(refreshRunnable)
    }

    companion object {

        /**
         * Internal so ParkStreamErrorLogger in the same module logs under the same tag.
         */
        internal const val TAG = "ContinuousTrackingService"

        private const val FOREGROUND_NOTIFICATION_ID = 8293

        /**
         * 5 × 60 × 1000 = 300,000 ms between scheduled refreshes.
         */
        private const val INTERVAL = 5 * 60 * 1000L // 5 mins

        private const val ACTION_REFRESH = "ContinuousTrackingService.ACTION_REFRESH"

        /**
         * On API 26 and later uses startForegroundService, which onCreate satisfies by calling
         * startForeground.
         */
        fun start(context: Context, refresh: Boolean = false) {
            val intent = Intent(context, ContinuousTrackingService::class.java)
            if (refresh) {
                intent.action = ACTION_REFRESH
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
