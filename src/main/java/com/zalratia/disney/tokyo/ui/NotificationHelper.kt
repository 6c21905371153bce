/*
 * Builds and posts the app's notifications: a footprint-unlock reminder, per-attraction highlight
 * notifications with an optional downloaded large icon, and the notification for a foreground
 * tracking service. Each method first ensures its channel exists on Android O and later, then
 * picks the small icon from the stored last park. Highlight images load asynchronously through
 * Picasso into a NotificationTarget. The target stays in a shared list until the load succeeds or
 * fails, and then it posts the notification itself.
 */
package com.zalratia.disney.tokyo.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.util.TypedValue
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter
import com.zalratia.disney.tokyo.ui.footprint.preview.PreviewFootprintActivity
import com.zalratia.disney.tokyo.ui.home.HomeActivity
import com.zalratia.disney.tokyo3.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.math.roundToInt

object NotificationHelper {
    /**
     * Picasso keeps only a weak reference to a target, so this list holds each pending
     * NotificationTarget until its load ends.
     */
    private val pendingTargets = mutableListOf<NotificationTarget>()

    fun showUnlockFootprintNotification(context: Context) {
        ensureDefaultChannel(context)

        val park = PrefsHolder.getStore().lastPark
        // The title is StatsReporter's sequence number, a space, then the reminder title string.
        val title = StatsReporter.getSequenceNumber().toString() + " " + context.getString(R.string.remind_unlock_footprint_title)
        val content = context.getString(R.string.remind_unlock_footprint_content)
        // Park 1 selects the land artwork and small icon; any other value, including 0,
        // selects the sea ones.
        val stamp = if (park == 1) {
            (context.resources.getDrawable(R.drawable.demo_footprint_land) as BitmapDrawable).bitmap
        } else {
            (context.resources.getDrawable(R.drawable.demo_footprint_sea) as BitmapDrawable).bitmap
        }
        // The channel id must match the one ensureDefaultChannel creates, or the notification has
        // no channel on O and later.
        val builder = NotificationCompat.Builder(context, "CHANNEL_ID_DEFAULT_V1")
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSmallIcon(if (park == 1) R.drawable.ic_disneyland else R.drawable.ic_disneysea)
                .setLargeIcon(stamp)
                .setStyle(NotificationCompat.BigPictureStyle()
                        .bigPicture(stamp)
                        .bigLargeIcon(null))

        val intent = Intent(context, PreviewFootprintActivity::class.java)
        intent.putExtra("EXTRA_FROM_NOTIFICATION", true)
        // addNextIntentWithParentStack also adds any parent declared for PreviewFootprintActivity,
        // so back navigation from the preview leads there rather than out of the app.
        val stackBuilder = TaskStackBuilder.create(context).addNextIntentWithParentStack(intent)
        // Request code 0 with FLAG_CANCEL_CURRENT voids any earlier tap intent from this builder,
        // so only the newest one is live.
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT))

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 4145 with no tag makes a new reminder replace the previous one instead of
        // stacking, and cancelNotification with 4145 can remove it.
        notificationManager.notify(4145, builder.build())
    }

    fun showHighlightNotification(context: Context, id: String, title: String?, imageUrl: String?, content: String) {
        ensureDefaultChannel(context)

        val park = PrefsHolder.getStore().lastPark
        val builder = NotificationCompat.Builder(context, "CHANNEL_ID_DEFAULT_V1")
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSmallIcon(if (park == 1) R.drawable.ic_disneyland else R.drawable.ic_disneysea)
        val intent = Intent(context, HomeActivity::class.java)
        intent.putExtra("EXTRA_HIGHLIGHT_ATTRACTION_ID", id)
        // FLAG_ONE_SHOT lets the tap intent fire only once. The request code keeps one tap intent
        // per attraction, since intents differing only in extras would share one.
        builder.setContentIntent(PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT))

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (imageUrl.isNullOrEmpty()) {
            // The tag id plus number 4146 keeps one notification per attraction. A second
            // highlight for the same id replaces it, while different ids show side by side.
            notificationManager.notify(id, 4146, builder.build())
        } else {
            // keep a strong reference so the target is not collected before the image arrives
            val target = NotificationTarget(builder, notificationManager, id)
            pendingTargets += target
            // 64 dp is converted to pixels and rounded, e.g. 64 × 2.625 = 168 px on a screen of
            // density 2.625.
            val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64F, context.resources.displayMetrics)
                    .roundToInt()
            // The image is cropped to a px square, and onlyScaleDown keeps smaller images from
            // being enlarged. The result arrives on the target later, so this method returns
            // before the notification is posted.
            Picasso.with(context)
                    .load(imageUrl)
                    .resize(px, px)
                    .centerCrop()
                    .onlyScaleDown()
                    .into(target)
        }
    }

    /**
     * Finishes one highlight notification after its image load ends, using the builder captured
     * when the load started.
     */
    private class NotificationTarget(
        val builder: NotificationCompat.Builder,
        val manager: NotificationManager,
        private val id: String
    ): Target {
        override fun onPrepareLoad(drawableRef: Drawable?) {}

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            // Removing the target from pendingTargets drops the strong reference once the load is
            // over, so both outcomes must do it.
            pendingTargets.remove(this)
            showBitmap(bitmap)
        }

        override fun onBitmapFailed(drawableRef: Drawable?) {
            pendingTargets.remove(this)
            // On failure the notification is still posted, only without a large icon, so a bad URL
            // does not lose the highlight.
            showBitmap(null)
        }

        private fun showBitmap(bitmap: Bitmap?) {
            builder.setLargeIcon(bitmap)
            // Uses the same tag and id as the no-image branch, so this post replaces any earlier
            // notification for the attraction.
            manager.notify(id, 4146, builder.build())
        }

    }

    /**
     * Cancels by number with a null tag, so it reaches untagged notifications such as 4145 but not
     * the tagged 4146 highlight ones.
     */
    fun cancelNotification(context: Context, id: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
    }

    /**
     * Only builds the notification and leaves the caller to post it; the channel is created first
     * so the notification is usable on O and later.
     */
    fun buildForegroundNotification(context: Context): Notification {
        ensureForegroundChannel(context)

        val park = PrefsHolder.getStore().lastPark
        val intent = Intent(context, HomeActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward and finishes the
        // activities above it, instead of starting a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context, "CHANNEL_ID_FOREGROUND_SERVICE")
                .setContentTitle(context.getString(R.string.tracking_wait_times))
                .setContentText(context.getString(R.string.tap_to_launch_app))
                .setContentIntent(pendingIntent)
                .setSmallIcon(if (park == 1) R.drawable.ic_disneyland else R.drawable.ic_disneysea)
        return builder.build()
    }

    /**
     * Notifications need a channel on Android O and later, so the channel is created here only
     * when it is missing; below O this does nothing.
     */
    private fun ensureDefaultChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.getNotificationChannel("CHANNEL_ID_DEFAULT_V1") == null) {
                val channel = NotificationChannel(
                        "CHANNEL_ID_DEFAULT_V1",
                        context.getString(R.string.bp_app_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.enableLights(true)
                channel.enableVibration(true)
                channel.setShowBadge(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Low importance with lights, vibration and badge off keeps the long-lived tracking
     * notification quiet. Like the default channel, it is created only once.
     */
    private fun ensureForegroundChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.getNotificationChannel("CHANNEL_ID_FOREGROUND_SERVICE") == null) {
                val channel = NotificationChannel(
                        "CHANNEL_ID_FOREGROUND_SERVICE",
                        context.getString(R.string.bp_app_name),
                        NotificationManager.IMPORTANCE_LOW
                )
                channel.enableLights(false)
                channel.enableVibration(false)
                channel.setShowBadge(false)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)
            }
        }
    }
}
