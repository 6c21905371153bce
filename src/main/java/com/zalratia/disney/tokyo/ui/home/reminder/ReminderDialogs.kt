/*
 * Builds and shows reminder dialogs on MaterialDialog custom views: a gated prompt to create a
 * footprint, an editor and a viewer for attraction wait-time reminders, and confirm dialogs that
 * add or remove reopen reminders. Each dialog inflates its layout and binds views by id with
 * non-null assertions. Its buttons first dismiss the dialog, then write to the shared PrefsHolder
 * store and report a StatsReporter event. The review dialog hands off to the edit dialog, reusing
 * the attraction's data and the current threshold. The four attraction dialogs load a circular
 * thumbnail through a Picasso Target kept in the image view's tag.
 */
package com.zalratia.disney.tokyo.ui.home.reminder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.aigestudio.wheelpicker.WheelPicker
import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.infrastructure.model.gson.notify.AttractionWaitTimeNotify
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter
import com.zalratia.disney.tokyo.infrastructure.util.ThemeUtils
import com.zalratia.disney.tokyo.ui.footprint.preview.PreviewFootprintActivity
import com.zalratia.disney.tokyo3.R
import com.bosphere.logger.Logger
import com.crashlytics.android.answers.CustomEvent
import com.robinhood.ticker.TickerUtils
import com.robinhood.ticker.TickerView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.util.Calendar

object ReminderDialogs {
    /**
     * Returns null whenever a gate skips the prompt, and the shown dialog otherwise. The gates run
     * in order: store hasData, then totalSessionTime below 60,000 (10 * 6 * 1_000), then the hour
     * of day, then the 12-hour spacing.
     */
    @JvmStatic
    fun showUnlockFootprintReminder(activity: Activity, park: Int): MaterialDialog? {
        if (PrefsHolder.getStore().hasData()) {
            Logger.debug("Dialogs", "already paid, skip remind unlock footprint check")
            return null
        }

        // skip if total session time is too short
        if (PrefsHolder.getStore().totalSessionTime < 10 * 6 * 1_000) {
            Logger.debug("Dialogs", "total session time too short, skip unlock footprint reminder")
            return null
        }

        // only remind between 18:00 and 03:59
        Calendar.getInstance().let { cal ->
            cal.get(Calendar.HOUR_OF_DAY).let { hour ->
                if (hour in 4..17) {
                    // during daytime
                    Logger.debug("Dialogs", "cur hour is $hour, skip remind unlock footprint check")
                    // Hours 4 through 17 return here, and 18 through 23 and 0 through 3 fall
                    // through. So a check at 03:59 can show the dialog, but one at 04:00 cannot.
                    return null
                }
            }

            // only remind once in 12 hours
            if (cal.timeInMillis - PrefsHolder.getStore().lastUpdate < 12 * 60 * 60 * 1_000) {
                // Reached when fewer than 43,200,000 ms (12 * 60 * 60 * 1_000) separate the
                // current calendar time from the store's lastUpdate value.
                Logger.debug("Dialogs", "already reminded unlock footprint today, skip")
                return null
            }
        }

        // With cancelable(false), back presses and outside touches do not close the dialog. Only
        // the close, later and ok views below dismiss it.
        val dialog = MaterialDialog.Builder(activity)
                .customView(R.layout.bp_dialog_remind_unlock_footprint, false)
                .cancelable(false)
                .build()

        // The non-null assertion holds because the builder above was given a custom view layout.
        val root = dialog.customView!!
        root.findViewById<TickerView>(R.id.ticker_unlock_count)!!.apply {
            setCharacterLists(TickerUtils.provideNumberList())
            // Setting a run of zeros of the same length first makes the ticker roll each digit up
            // from 0. For example, sequence number 1234 shows "0000" and then animates to "1234".
            StatsReporter.getSequenceNumber().toString().let {
                setText("0".repeat(it.length))
                setText(it)
            }
        }
        // fit() waits until the image view has been measured, and the white placeholder fills it
        // until the demo image arrives.
        root.findViewById<ImageView>(R.id.iv_preview)!!.let {
            // A park of 1 picks the land demo image; any other value picks the sea one.
            Picasso.with(it.context).load(if (park == 1) R.drawable.demo_footprint_land else R.drawable.demo_footprint_sea).fit().centerCrop().placeholder(ColorDrawable(Color.WHITE)).into(it)
        }
        // The layout must give this TextView a right-hand compound drawable, which is index 2 in
        // left, top, right, bottom order. A null there would fail at tintDrawable's non-null
        // parameter.
        root.findViewById<TextView>(R.id.content)!!.let {
            // edit color of compound drawable
            it.compoundDrawables[2].let { drawable ->
                ThemeUtils.resolveThemeAttr(activity, R.attr.colorPrimaryDark).let {
                    // resolveThemeAttr turns colorPrimaryDark from the activity theme into a
                    // resource id, which is then read as a packed ARGB color.
                    activity.resources.getColor(it)
                }.let {
                    tintDrawable(drawable, it)
                }.let { tinted ->
                    // set modified drawable
                    it.setCompoundDrawables(null, null, tinted, null)
                }
            }
        }
        root.findViewById<View>(R.id.iv_btn_close)!!.setOnClickListener { dialog.dismiss() }
        root.findViewById<View>(R.id.tv_btn_later)!!.setOnClickListener { dialog.dismiss() }
        // Only this button leads anywhere. It opens PreviewFootprintActivity and reports the event
        // with From set to Reminder. Close and later just dismiss.
        root.findViewById<View>(R.id.tv_btn_ok)!!.setOnClickListener {
            dialog.dismiss()
            Intent(activity, PreviewFootprintActivity::class.java).let {
                activity.startActivity(it)
                StatsReporter.report(CustomEvent("Create Footprint").putCustomAttribute("From", "Reminder"))
            }
        }

        dialog.show()
        // Runs only after the dialog is actually shown, so a skipped prompt never writes this
        // timestamp.
        PrefsHolder.getStore().setExpiry(System.currentTimeMillis())
        return dialog
    }

    /**
     * isEdit only changes the Action attribute reported on confirm, and name is only used in the
     * debug log. targetWaitTime preselects the wheel entry when it matches one of the offered
     * thresholds.
     */
    @JvmStatic
    fun showWaitTimeEditDialog(context: Context, parkId: Int, id: String, thumbUrl: String?, name: String?, waitTime: Int, targetWaitTime: Int, isEdit: Boolean = false): MaterialDialog {
        val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.bp_dialog_wait_time_reminder_edit, false)
                .build()

        val root = dialog.customView!!
        val thumb = root.findViewById<ImageView>(R.id.iv_thumb)!!
        // the view tag keeps the picasso target referenced while loading
        thumb.setTag(object : Target {
            override fun onBitmapFailed(errorDrawable: Drawable?) {
                thumb.setImageDrawable(errorDrawable)
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
                // Wraps the loaded bitmap in a circular RoundedBitmapDrawable so the thumbnail
                // shows as a disc.
                RoundedBitmapDrawableFactory.create(thumb.resources, bitmap).apply { isCircular = true }.let {
                    thumb.setImageDrawable(it)
                }
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        })
        // With no URL, any pending load into this same Target is cancelled so a late bitmap cannot
        // land, and the image is cleared.
        if (thumbUrl.isNullOrEmpty()) {
            Picasso.with(thumb.context).let {
                it.cancelRequest(thumb.tag as Target)
                thumb.setImageDrawable(null)
            }
        } else {
            // The layout must give the thumb an exact pixel width. That width is used for both
            // sides, centerCrop fills the square, and onlyScaleDown leaves smaller images
            // unenlarged.
            val thumbSize = thumb.layoutParams.width
            Picasso.with(thumb.context).load(thumbUrl).resize(thumbSize, thumbSize).onlyScaleDown().centerCrop().let {
                it.into(thumb.tag as Target)
            }
        }
        root.findViewById<TextView>(R.id.tv_wait_time)!!.setText("$waitTime Mins")
        val btnConfirm = root.findViewById<View>(R.id.tv_btn_confirm)!!
        val picker = root.findViewById<WheelPicker>(R.id.wp_threshold)!!

        // Loads the bundled roboto font resource for the wheel's item text.
        picker.typeface = ResourcesCompat.getFont(context, R.font.roboto)
        val displayData = ArrayList<String>()
        var displayPos = 0
        // thresholds are the multiples of 5 below the current wait time, down to 5
        val startMins = if (waitTime % 5 != 0) waitTime - waitTime % 5 else waitTime - 5
        var i = 0
        var tarMins = startMins
        // Index i always holds startMins - 5 * i. For example, startMins 20 gives "20 Mins", "15
        // Mins", "10 Mins" and "5 Mins".
        while (tarMins >= 5) {
            displayData.add("$tarMins Mins")
            // If targetWaitTime matches no entry, such as a new reminder or a value not on the
            // 5-minute steps, displayPos stays 0 and the largest threshold is preselected.
            if (tarMins == targetWaitTime) {
                displayPos = i
            }
            tarMins -= 5
            ++i
        }
        picker.setData(displayData)
        picker.setSelectedItemPosition(displayPos)

        root.findViewById<View>(R.id.iv_btn_close)!!.setOnClickListener { dialog.dismiss() }
        root.findViewById<View>(R.id.tv_btn_cancel)!!.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            // Inverts the list order to turn the wheel position back into minutes. With startMins
            // 20 and position 2, the threshold is 20 - 2 * 5 = 10. This local shadows the
            // targetWaitTime parameter.
            val targetWaitTime = startMins - picker.currentItemPosition * 5
            // Stores the reminder under parkId and id along with both the wait time when set and
            // the chosen threshold.
            PrefsHolder.getStore().addWaitTimeNotify(parkId, id, waitTime, targetWaitTime)
            Logger.debug("Dialogs", "set attraction wait time notify targetWaitTime: %s [%s] %d mins", name, id, targetWaitTime)
            // Count is read after addWaitTimeNotify has run.
            StatsReporter.report(CustomEvent("Wait Time Reminder").putCustomAttribute("Action", if (isEdit) "Edit" else "Add").putCustomAttribute("Count", PrefsHolder.getStore().notifiables.size))
        }

        dialog.show()
        return dialog
    }

    /**
     * Shows an existing wait-time reminder next to the attraction's current wait. It offers
     * delete, or a hand-off to the edit dialog.
     */
    @JvmStatic
    fun showWaitTimeReviewDialog(context: Context, attraction: Attraction, notify: AttractionWaitTimeNotify) {
        val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.bp_dialog_wait_time_reminder_review, false)
                .build()

        val root = dialog.customView!!
        val thumb = root.findViewById<ImageView>(R.id.iv_thumb)!!
        thumb.setTag(object : Target {
            override fun onBitmapFailed(errorDrawable: Drawable?) {
                thumb.setImageDrawable(errorDrawable)
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
                RoundedBitmapDrawableFactory.create(thumb.resources, bitmap).apply { isCircular = true }.let {
                    thumb.setImageDrawable(it)
                }
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        })
        if (attraction.thumbUrl.isNullOrEmpty()) {
            Picasso.with(thumb.context).let {
                it.cancelRequest(thumb.tag as Target)
                thumb.setImageDrawable(null)
            }
        } else {
            val thumbSize = thumb.layoutParams.width
            Picasso.with(thumb.context).load(attraction.thumbUrl).resize(thumbSize, thumbSize).onlyScaleDown().centerCrop().let {
                it.into(thumb.tag as Target)
            }
        }
        root.findViewById<TextView>(R.id.tv_wait_time)!!.setText("${attraction.waitTimeMins} Mins")
        // The threshold comes from the stored notify, while the wait time above comes from the
        // live attraction data.
        root.findViewById<TextView>(R.id.tv_threshold)!!.setText("${notify.targetWaitTime} mins")

        root.findViewById<View>(R.id.iv_btn_close)!!.setOnClickListener { dialog.dismiss() }
        root.findViewById<View>(R.id.tv_btn_delete)!!.setOnClickListener {
            dialog.dismiss()
            // Removal is keyed by the notify's own park and id, not by the attraction's fields.
            PrefsHolder.getStore().removeNotify(notify.park, notify.id)
            StatsReporter.report(CustomEvent("Wait Time Reminder").putCustomAttribute("Action", "Delete"))
        }
        root.findViewById<View>(R.id.tv_btn_edit)!!.setOnClickListener {
            dialog.dismiss()

            // This dialog is already dismissed, so the edit dialog replaces it. isEdit is true,
            // and the stored threshold is passed so the wheel can preselect it.
            showWaitTimeEditDialog(context, attraction.parkId, attraction.id, attraction.thumbUrl, attraction.displayName, attraction.waitTimeMins, notify.targetWaitTime, true)
        }

        dialog.show()
    }

    /**
     * Asks before adding a reopen reminder for the attraction. The gate for saving is supplied by
     * the caller through onVerifyUnlocked.
     */
    @JvmStatic
    fun showReopenReminderDialog(context: Context, attraction: Attraction, onVerifyUnlocked: () -> Boolean) {
        val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.bp_dialog_reopen_reminder_confirm, false)
                .build()

        val root = dialog.customView!!
        val thumb = root.findViewById<ImageView>(R.id.iv_thumb)!!
        thumb.setTag(object : Target {
            override fun onBitmapFailed(errorDrawable: Drawable?) {
                thumb.setImageDrawable(errorDrawable)
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
                RoundedBitmapDrawableFactory.create(thumb.resources, bitmap).apply { isCircular = true }.let {
                    thumb.setImageDrawable(it)
                }
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        })
        if (attraction.thumbUrl.isNullOrEmpty()) {
            Picasso.with(thumb.context).let {
                it.cancelRequest(thumb.tag as Target)
                thumb.setImageDrawable(null)
            }
        } else {
            val thumbSize = thumb.layoutParams.width
            Picasso.with(thumb.context).load(attraction.thumbUrl).resize(thumbSize, thumbSize).onlyScaleDown().centerCrop().let {
                it.into(thumb.tag as Target)
            }
        }

        root.findViewById<View>(R.id.iv_btn_close)!!.setOnClickListener { dialog.dismiss() }
        root.findViewById<View>(R.id.tv_btn_cancel)!!.setOnClickListener { dialog.dismiss() }
        root.findViewById<View>(R.id.tv_btn_ok)!!.setOnClickListener {
            dialog.dismiss()
            // The callback runs after the dismissal. If it returns false, nothing is stored and no
            // event is reported.
            if (onVerifyUnlocked()) {
                PrefsHolder.getStore().addReopenNotify(attraction.parkId, attraction.id)
                StatsReporter.report(CustomEvent("Reopen Reminder").putCustomAttribute("Action", "Add"))
            }
        }

        dialog.show()
    }

    /**
     * Confirms removal of the attraction's reminder, keyed by parkId and id, and reports it under
     * the Reopen Reminder event.
     */
    @JvmStatic
    fun showDeleteReminderDialog(context: Context, attraction: Attraction) {
        val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.bp_dialog_delete_reminder_confirm, false)
                .build()

        val root = dialog.customView!!
        val thumb = root.findViewById<ImageView>(R.id.iv_thumb)!!
        thumb.setTag(object : Target {
            override fun onBitmapFailed(errorDrawable: Drawable?) {
                thumb.setImageDrawable(errorDrawable)
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
                RoundedBitmapDrawableFactory.create(thumb.resources, bitmap).apply { isCircular = true }.let {
                    thumb.setImageDrawable(it)
                }
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        })
        if (attraction.thumbUrl.isNullOrEmpty()) {
            Picasso.with(thumb.context).let {
                it.cancelRequest(thumb.tag as Target)
                thumb.setImageDrawable(null)
            }
        } else {
            val thumbSize = thumb.layoutParams.width
            Picasso.with(thumb.context).load(attraction.thumbUrl).resize(thumbSize, thumbSize).onlyScaleDown().centerCrop().let {
                it.into(thumb.tag as Target)
            }
        }

        root.findViewById<View>(R.id.iv_btn_close)!!.setOnClickListener { dialog.dismiss() }
        root.findViewById<View>(R.id.tv_btn_cancel)!!.setOnClickListener { dialog.dismiss() }
        root.findViewById<View>(R.id.tv_btn_ok)!!.setOnClickListener {
            dialog.dismiss()
            // Uses the same removeNotify call as the wait-time review dialog's delete button,
            // passing the attraction's park id and id.
            PrefsHolder.getStore().removeNotify(attraction.parkId, attraction.id)
            StatsReporter.report(CustomEvent("Reopen Reminder").putCustomAttribute("Action", "Delete"))
        }

        dialog.show()
    }

    /**
     * wrap returns a tintable drawable and mutate gives it its own state. setTint then changes
     * only this copy, not other drawables created from the same resource.
     */
    private fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        return DrawableCompat.wrap(drawable).mutate().also { tinted ->
            DrawableCompat.setTint(tinted, color)
        }
    }
}
