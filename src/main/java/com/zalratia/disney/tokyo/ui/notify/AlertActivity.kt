/*
 * Runs a full-screen alert that rings and vibrates when a tracked attraction's status changes,
 * using the alert parameters and button callbacks that BaseAlertActivity supplies. The companion
 * builds the parameters with a type code and starts the activity. onCreate wakes the screen and
 * starts a 60-second timer, and onStart plays the alarm and logs one stats event. Each button
 * handler stops the alarm, cancels the timer and finishes, some after opening HomeActivity or a
 * wait time dialog. If nobody answers before the timer fires, a notification with the same message
 * is posted and the activity closes.
 */
package com.zalratia.disney.tokyo.ui.notify

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Vibrator
import android.view.WindowManager
import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter
import com.zalratia.disney.tokyo.ui.home.HomeActivity
import com.zalratia.disney.tokyo.ui.home.reminder.ReminderDialogs
import com.zalratia.disney.tokyo.ui.NotificationHelper
import com.zalratia.disney.tokyo3.R
import com.bosphere.logger.Logger
import com.crashlytics.android.answers.CustomEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import kotlin.math.max

class AlertActivity : BaseAlertActivity() {

    /**
     * Holds whichever default sound started playing, so startAlarm can skip a second start and
     * stopAlarm can stop it.
     */
    private var ringtone: Ringtone? = null
    /**
     * Set in onCreate, after the test action check.
     */
    private lateinit var vibrator: Vibrator

    /**
     * The pending 60-second timer, replaced on each start.
     */
    private var countDownDisposable: Disposable? = null

    /**
     * Set once the wait time dialog opens, so returning to the activity does not restart the alarm
     * under it.
     */
    private var dialogShown: Boolean = false
    /**
     * Ensures the stats event is reported once per activity instance, even if onStart runs again.
     */
    private var reminderLogged: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The keep-on, dismiss-keyguard, show-when-locked and turn-on flags are added before
        // super.onCreate, so the alert can appear over the lock screen.
        keepScreenOn()
        super.onCreate(savedInstanceState)
        // A test intent only exercises the launch and closes before any vibrator, timer or alarm
        // is set up.
        if (intent.action == "AlertActivity.ACTION_TEST") {
            finish()
            return
        }
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        startCountDown()
    }

    private fun startCountDown() {
        // Any earlier timer is disposed first so only one can fire. Observable.timer emits once
        // after 60 seconds on RxJava's computation scheduler, and observeOn moves the callback to
        // the main thread, where the notification and finish run.
        cancelCountDown()
        countDownDisposable = Observable.timer(60L, TimeUnit.SECONDS)
                .doOnSubscribe(object : Consumer<Disposable> {
                    override fun accept(disposable: Disposable) {
                        Logger.debug(param.attractionName, "start count down")
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long> {
                    override fun accept(aLong: Long?) {
                        Logger.debug(param.attractionName, "count down timer went off, finishing")
                        showFallbackNotification()
                        finish()
                    }
                })
    }

    private fun showFallbackNotification() {
        // Type 1 formats the drop as "<n> mins" into the string and appends the current wait. For
        // example, dropMinutes 20 and waitMinutes 15 give the formatted text followed by " 15
        // mins". Types outside 1 to 5 give null and post nothing.
        val body = when (param.type) {
            1 -> getString(R.string.wait_time_has_dropped_to, param.dropMinutes.toString() + " mins") + " " +
                    param.waitMinutes.toString() + " mins"
            2 -> getString(R.string.this_attraction_has_reopened) + " (" + param.waitMinutes.toString() + " mins)"
            3 -> getString(R.string.this_attraction_has_become) + ": " + getString(R.string.temporarily_closed)
            4 -> getString(R.string.this_attraction_has_become) + ": " + getString(R.string.fp_entrance_only)
            5 -> getString(R.string.this_attraction_has_become) + ": " + getString(R.string.closed)
            else -> null
        }
        body?.let {
            NotificationHelper.showHighlightNotification(this, param.attractionId, param.attractionName, param.imageUrl, body)
        }
    }

    private fun cancelCountDown() {
        if (countDownDisposable != null) {
            countDownDisposable!!.dispose()
        }
    }

    private fun startAlarm() {
        // A ringtone already playing, as when onStart runs again, is left alone.
        if (ringtone != null && ringtone!!.isPlaying()) {
            return
        }
        // The default alarm, notification and ringtone sounds are tried in that order, and the
        // first that yields a Ringtone plays. The vibration pattern waits 0 ms, vibrates 1000 ms,
        // pauses 1000 ms and repeats from index 0 until cancelled.
        for (uri in arrayOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))) {
            ringtone = RingtoneManager.getRingtone(this, uri)
            if (ringtone != null) {
                ringtone!!.play()
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(longArrayOf(0, 1000, 1000), 0)
                }
                break
            }
        }
    }

    private fun stopAlarm() {
        if (ringtone != null) {
            ringtone!!.stop()
        }
        // Cancels the repeating vibration, which otherwise keeps going.
        vibrator.cancel()
    }

    private fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }

    override fun onStart() {
        super.onStart()
        if (!dialogShown) {
            startAlarm()
        }
        if (!reminderLogged) {
            reminderLogged = true
            // Types 1 to 4 get their own label; 5 and any other code are reported as "Closed".
            var from = "Closed"
            when (param.type) {
                1 -> from = "Wait Time"
                2 -> from = "Reopen"
                3 -> from = "Temporarily Closed"
                4 -> from = "FastPass Entrance Only"
            }
            StatsReporter.report(CustomEvent("Reminder Full Screen Alert").putCustomAttribute("From", from))
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen silences the alert. The timer keeps running, and onStart restarts the
        // alarm on return unless the dialog has opened.
        stopAlarm()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here keeps the timer from posting a notification or finishing after
        // destruction.
        cancelCountDown()
    }

    /**
     * With no call to super, the alert can only be left through its buttons or the timer.
     */
    override fun onBackPressed() {
        // Back press is ignored
    }

    override fun onContinueTrackingClicked() {
        // The flag is set so onStart will not restart the alarm while the dialog is shown. The
        // timer is cancelled so no fallback notification follows.
        dialogShown = true
        stopAlarm()
        cancelCountDown()
        val waitTime = param.waitMinutes
        // The suggested target is 10 minutes below the current wait, but never under 5. A
        // 30-minute wait gives 20, and a 12-minute wait gives 5.
        val targetWaitTime = max(5, waitTime - 10)
        val dialog = ReminderDialogs.showWaitTimeEditDialog(
                this,
                param.parkId, param.attractionId,
                param.imageUrl,
                param.attractionName, waitTime, targetWaitTime)
        // The activity closes only when the dialog goes away, however it is dismissed.
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialogInterface: DialogInterface) {
                finish()
            }
        })
    }

    override fun onCloseReminderClicked() {
        stopAlarm()
        cancelCountDown()
        finish()
    }

    override fun onWaitTimeOkClicked() {
        stopAlarm()
        cancelCountDown()
        finish()
    }

    override fun onCancelClicked() {
        stopAlarm()
        cancelCountDown()
        finish()
    }

    override fun onNotifyMeClicked() {
        // Registers a reopen notification for this park and attraction before closing.
        PrefsHolder.getStore().addReopenNotify(param.parkId, param.attractionId)
        stopAlarm()
        cancelCountDown()
        finish()
    }

    override fun onFpOkClicked() {
        // SINGLE_TOP with CLEAR_TOP returns to an existing HomeActivity and removes activities
        // above it, instead of stacking a new one.
        val intent = Intent(this@AlertActivity, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        stopAlarm()
        cancelCountDown()
        finish()
    }

    override fun onReopenedOkClicked() {
        // Same return to HomeActivity as onFpOkClicked.
        val intent = Intent(this@AlertActivity, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        stopAlarm()
        cancelCountDown()
        finish()
    }

    override fun onClosedOkClicked() {
        // Same return to HomeActivity as onFpOkClicked.
        val intent = Intent(this@AlertActivity, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        stopAlarm()
        cancelCountDown()
        finish()
    }

    protected override fun resolveTheme(parkId: Int): Int {
        // The rule is the same as in the image viewer: park 1 selects Land, anything else
        // selects Sea.
        if (parkId == 1) {
            return R.style.AlertLandTheme
        } else {
            return R.style.AlertSeaTheme
        }
    }

    /**
     * The type codes are 1 wait time, 2 reopened, 3 temporarily closed, 4 FastPass entrance only
     * and 5 closed. showFallbackNotification and onStart depend on this numbering.
     */
    companion object AlertLauncher {

        /**
         * Each launcher copies the attraction into a builder, sets the type code (2, reopened,
         * here) and starts the alert. Only the wait time variant also sets dropMinutes.
         */
        fun launchAlert(context: Context, attraction: Attraction) {
            Logger.debug("AlertActivity", "launch reopened alert: [" + attraction.displayName + "] (" + attraction.id + ")")
            val builder = BaseAlertActivity.fromAttraction(attraction)
            builder.type = 2
            launch(context, builder.build())
        }

        fun launchWaitTimeAlert(context: Context, attraction: Attraction, dropMinutes: Int) {
            Logger.debug("AlertActivity", "launch wait time alert: [" + attraction.displayName + "] (" + attraction.id + ")")
            val builder = BaseAlertActivity.fromAttraction(attraction)
            builder.type = 1
            builder.dropMinutes = dropMinutes
            launch(context, builder.build())
        }

        fun launchFpOnlyAlert(context: Context, attraction: Attraction) {
            Logger.debug("AlertActivity", "launch fp only alert: [" + attraction.displayName + "] (" + attraction.id + ")")
            val builder = BaseAlertActivity.fromAttraction(attraction)
            builder.type = 4
            launch(context, builder.build())
        }

        fun launchTempClosedAlert(context: Context, attraction: Attraction) {
            Logger.debug("AlertActivity", "launch temp closed alert: [" + attraction.displayName + "] (" + attraction.id + ")")
            val builder = BaseAlertActivity.fromAttraction(attraction)
            builder.type = 3
            launch(context, builder.build())
        }

        fun launchClosedAlert(context: Context, attraction: Attraction) {
            Logger.debug("AlertActivity", "launch closed alert: [" + attraction.displayName + "] (" + attraction.id + ")")
            val builder = BaseAlertActivity.fromAttraction(attraction)
            builder.type = 5
            launch(context, builder.build())
        }

        /**
         * attachParam puts the parameters on the intent, and the activity reads them back as
         * param.
         */
        fun launch(context: Context, param: BaseAlertActivity.AlertParam) {
            val intent = Intent(context, AlertActivity::class.java)
            context.startActivity(intent.attachParam(context, param))
        }
    }
}
