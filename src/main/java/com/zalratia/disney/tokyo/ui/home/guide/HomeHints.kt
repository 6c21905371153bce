/*
 * Shows one-time guides in a FrameLayout container that it adds on top of the activity's content
 * view, with one guide type in it at a time. showFootprintGuide inflates an image guide whose
 * preview keeps shaking. showAttractionGuide places a TapHintOverlay over a list row, keeps it
 * aligned through a global layout listener and freezes the RecyclerView's layout meanwhile.
 * showGuideInContainer tags each guide with its type and will not replace a guide of another type.
 * Guides fade out through animateOutGuide, GuideDismissTask removes the view and then the empty
 * container, and prefs flags keep guides from showing again.
 */
package com.zalratia.disney.tokyo.ui.home.guide

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter
import com.zalratia.disney.tokyo.ui.footprint.preview.PreviewFootprintActivity
import com.zalratia.disney.tokyo.ui.home.hint.TapHintOverlay
import com.zalratia.disney.tokyo.ui.notify.AlertGuideActivity
import com.zalratia.disney.tokyo3.R
import com.crashlytics.android.answers.CustomEvent
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

object HomeHints {

  /// returns true if hint is shown.
  fun showFootprintGuide(activity: Activity, park: Int, marginBottom: Int, type: Int): Boolean {
    // Type 1 shows only once, guarded by the prefs flag; type 2 skips the check and never sets the
    // flag, so it can show every time.
    if (type == 1 && PrefsHolder.getStore().isFootprintGuideShown()) return false
    val view = activity.layoutInflater.inflate(R.layout.bp_view_guide_footprint, null)
    view.findViewById<ImageView>(R.id.iv_footprint)!!.apply {
      // park 1 is land, anything else is sea
      setImageResource(if (park == 1)
        R.drawable.ic_footprint_land else R.drawable.ic_footprint_sea)
      (layoutParams as ViewGroup.MarginLayoutParams).also {
        // The bottom margin is written into the existing params and then assigned back, so the
        // view lays out again with the new margin.
        it.bottomMargin = marginBottom
        layoutParams = it
      }
      setOnClickListener(FootprintGuideClickListener(activity, view, type))
    }
    view.findViewById<ImageView>(R.id.iv_preview)!!.also {
      // Type 2 hides the "new" badge; type 1 keeps it.
      if (type == 2) view.findViewById<ImageView>(R.id.iv_new)!!.visibility = View.GONE
      // The shake starts from the Picasso success callback, so it starts only once the preview
      // image has loaded.
      Picasso.with(it.context)
        .load(if (park == 1)
          R.drawable.demo_footprint_land else R.drawable.demo_footprint_sea)
        .fit()
        .centerCrop()
        .placeholder(ColorDrawable(Color.WHITE))
        .into(it, FootprintShakeCallback(it))
    }
    // Both footprint types use container type 1. The flag and the show event are written only if
    // the guide was actually added, so an attempt blocked by another guide type is tried again
    // next time.
    return showGuideInContainer(activity, 1, view)
        .apply {
          if (this && type == 1) {
            PrefsHolder.getStore().setFootprintGuideShown(true)
            StatsReporter.report(CustomEvent("Guide")
                                       .putCustomAttribute("Show", "Footprint"))
          }
        }
  }

  fun showAttractionGuide(activity: Activity, recyclerView: RecyclerView, targetView: View, attraction: Attraction, onDismissed: () -> Unit): Boolean {
    // Status 2 counts only with a positive wait, so status 2 with waitTimeMins 0 matches neither
    // case and the method returns false at once.
    val waitTime = attraction.status == 2 && attraction.waitTimeMins > 0
    val reopen = attraction.status == 4
    if (waitTime) {
      if (PrefsHolder.getStore().isWaitTimeAlertGuideShown()) return false
    } else if (reopen) {
      if (PrefsHolder.getStore().isReopenAlertGuideShown()) return false
    } else {
      return false
    }
    val checkInView = TargetVisibilityCheck(targetView, recyclerView)
    // The row must sit fully inside the list's visible height, or no overlay is shown.
    if (!checkInView()) return false
    TapHintOverlay(activity).apply {
      roundedCornerRadius = activity.resources.getDimension(R.dimen.button_bg_round_radius)
      if (waitTime) {
        setMessage(R.string.wait_time_drop_reminder)
      } else if (reopen) {
        setMessage(R.string.reopen_reminder)
      }
      val listener = GuideLayoutListener(checkInView, targetView, recyclerView, activity, this)
      // Run once by hand so the overlay has the target's position and size before it first draws.
      listener.onGlobalLayout()
      // No auto-hide here, so only the bubble click or the layout listener dismisses this overlay.
      // If a guide of another type is showing, this returns before the listener is registered or
      // the list is frozen.
      if (!showGuideInContainer(activity, 2, this, false)) return false
      targetView.viewTreeObserver.addOnGlobalLayoutListener(listener)
      // Freezing the list keeps the row under the overlay. Both exits, the bubble click and the
      // target leaving view, unfreeze it again.
      recyclerView.isLayoutFrozen = true
      setOnClickListener(GuideBubbleClickListener(targetView, listener, recyclerView, activity, this, waitTime, attraction, onDismissed))
    }
    StatsReporter.report(CustomEvent("Guide")
                               .putCustomAttribute("Show",
                                                   if (waitTime) "Wait Time Alert" else "Reopen Alert"))
    return true
  }

  /**
   * Creates the container on first use. A guide of the same type replaces the old one, while any
   * child of another type blocks it: with a footprint guide (1) showing, an attraction guide (2)
   * gets false.
   */
  private fun showGuideInContainer(activity: Activity, guideType: Int, guideView: View, isAutoHide: Boolean = true): Boolean {
    var container = activity.findViewById<FrameLayout>(R.id.view_id_guide_container)
    if (container == null) {
      container = FrameLayout(activity).apply {
        id = R.id.view_id_guide_container
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(this)
      }
    }
    for (i in 0 until container.childCount) {
      if (container.getChildAt(i).getTag(R.id.tag_id_guide_type) != guideType) return false
    }
    container.removeAllViews()
    guideView.apply {
      setTag(R.id.tag_id_guide_type, guideType)
      container.addView(this)
      alpha = 0F
      ViewCompat.animate(this).alpha(1f).setDuration(200L).start()
      if (isAutoHide) {
        // Clickable but without a listener, the guide takes taps for its first 2 seconds and does
        // nothing with them; GuideTapEnabler then makes a tap dismiss it.
        isClickable = true
        postDelayed(GuideTapEnabler(this, activity), 2_000)
      }
    }
    return true
  }

  /// returns true if the container held a guide.
  fun removeGuide(activity: Activity): Boolean {
    var removed = false
    activity.findViewById<FrameLayout>(R.id.view_id_guide_container)?.also { container ->
      if (container.childCount == 0) {
        (container.parent as ViewGroup).removeView(container)
      } else {
        container.getChildAt(container.childCount - 1).also { guideView ->
          val checkType = guideView.getTag(R.id.tag_id_guide_type) as? Int ?: 0
          if (isDismissibleType(checkType)) animateOutGuide(activity, guideView)
        }
        removed = true
      }
    }
    return removed
  }

  private fun animateOutGuide(activity: Activity, guideView: View) {
    // A view that is already removed is not animated again.
    if (guideView.parent == null) return
    ViewCompat.animate(guideView).alpha(0f).setDuration(200L).withEndAction(GuideDismissTask(guideView, activity)).start()
  }

  // guides of type 2 are only dismissed through their own click handling
  private fun isDismissibleType(type: Int) = type != 2

  /**
   * Runs when the fade-out ends. The parent check skips a view that was already removed by an
   * earlier dismiss or replaced through removeAllViews.
   */
  private class GuideDismissTask(private val guideView: View,
                                 private val activity: Activity) : Runnable {
    override fun run() {
      if (guideView.parent == null) return
      activity.findViewById<FrameLayout>(R.id.view_id_guide_container)!!.apply {
        removeView(guideView)
        if (childCount == 0) (parent as ViewGroup).removeView(this@apply)
      }
    }
  }

  /**
   * The loop tilts to -3° (200 ms), swings -3°→3° and back (2×150 ms), then settles -3°→0° (300
   * ms): 800 ms after a 500 ms delay, then again every 2 s.
   */
  private class FootprintShakeCallback(private val imageView: ImageView) : Callback {

    override fun onSuccess() {
      ObjectAnimator.ofFloat(imageView, View.ROTATION, 0f, -3f).apply {
        interpolator = AccelerateInterpolator()
        duration = 200
        val shake = ObjectAnimator.ofFloat(imageView, View.ROTATION, -3f, 3f).apply {
          duration = 150
          interpolator = LinearInterpolator()
          repeatMode = ObjectAnimator.REVERSE
          repeatCount = 1
        }
        val back = ObjectAnimator.ofFloat(imageView, View.ROTATION, -3f, 0f).apply {
          interpolator = DecelerateInterpolator()
          duration = 300
        }
        AnimatorSet().also {
          it.startDelay = 500
          it.playSequentially(this, shake, back)
          it.addListener(ShakeAnimatorListener(it))
          it.start()
          // The shake repeats until cancelled, so it stops when the guide leaves the window.
          imageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            // Cancelling calls onAnimationCancel before onAnimationEnd, so the flag is already set
            // when end is checked and the loop does not restart.
            override fun onViewDetachedFromWindow(v: View) = it.cancel()
          })
        }
      }
    }

    /**
     * If the load fails, no shake starts and the preview stays still.
     */
    override fun onError() = Unit

    private class ShakeAnimatorListener(val set: AnimatorSet) : Animator.AnimatorListener {

      /**
       * Once set, this flag is never cleared, so after the view detaches the loop stays stopped
       * even if it attaches again.
       */
      var cancelled = false

      override fun onAnimationStart(animation: Animator) = Unit

      override fun onAnimationEnd(animation: Animator) {
        if (!cancelled) {
          // The first pass starts after 500 ms; every later pass waits 2 s.
          set.startDelay = 2_000
          set.start()
        }
      }

      override fun onAnimationCancel(animation: Animator) {
        cancelled = true
      }

      override fun onAnimationRepeat(animation: Animator) = Unit
    }

  }

  /**
   * Fades the guide out, opens the footprint preview and reports the event. The "View" guide event
   * is sent only for type 1.
   */
  private class FootprintGuideClickListener(private val activity: Activity,
                                            private val guideView: View,
                                            private val type: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
      animateOutGuide(activity, guideView)
      Intent(activity, PreviewFootprintActivity::class.java).also { activity.startActivity(it) }
      StatsReporter.report(CustomEvent("Create Footprint")
                                 .putCustomAttribute("From", "Guide"))
      if (type == 1) {
        StatsReporter.report(CustomEvent("Guide")
                                   .putCustomAttribute("View", "Footprint"))
      }
    }
  }

  private class GuideTapEnabler(private val guideView: View,
                                private val activity: Activity) : Runnable {
    override fun run() {
      guideView.setOnClickListener { _ -> animateOutGuide(activity, guideView) }
    }
  }

  /**
   * On each layout pass it either tears the guide down once the target is no longer fully visible,
   * or copies the target's window position and size into the overlay.
   */
  private class GuideLayoutListener(private val inViewChecker: () -> Boolean,
                                    private val anchorView: View,
                                    private val list: RecyclerView,
                                    private val activity: Activity,
                                    private val guideView: TapHintOverlay) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
      if (!inViewChecker()) {
        // Unregisters itself first, so the teardown runs only once.
        anchorView.viewTreeObserver.removeGlobalOnLayoutListener(this)
        list.isLayoutFrozen = false
        animateOutGuide(activity, guideView)
      } else {
        val w = anchorView.width
        val h = anchorView.height
        (IntArray(2)).also {
          anchorView.getLocationInWindow(it)
          guideView.targetX = it[0].toFloat()
          guideView.targetY = it[1].toFloat()
        }
        guideView.targetWidth = w.toFloat()
        guideView.targetHeight = h.toFloat()
      }
    }
  }

  /**
   * Does the same teardown as the layout listener, then opens the alert screen. The "shown" flags
   * are set only here, so an overlay dismissed by scrolling shows again later.
   */
  private class GuideBubbleClickListener(private val anchorView: View,
                                         private val layoutListener: GuideLayoutListener,
                                         private val list: RecyclerView,
                                         private val activity: Activity,
                                         private val guideView: TapHintOverlay,
                                         private val waitTime: Boolean,
                                         private val attraction: Attraction,
                                         private val callback: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
      anchorView.viewTreeObserver.removeGlobalOnLayoutListener(layoutListener)
      list.isLayoutFrozen = false
      animateOutGuide(activity, guideView)
      if (waitTime) {
        // The alert is preset 20 minutes above the current wait: a 30-minute wait gives 50.
        AlertGuideActivity.launchWaitTimeAlert(activity, attraction, attraction.waitTimeMins + 20)
        PrefsHolder.getStore().setWaitTimeAlertGuideShown(true)
      } else {
        AlertGuideActivity.launchGuide(activity, attraction)
        PrefsHolder.getStore().setReopenAlertGuideShown(true)
      }
      // onDismissed runs only after a bubble tap, not when scrolling removes the overlay.
      callback()
      StatsReporter.report(CustomEvent("Guide")
                                 .putCustomAttribute("View", if (waitTime) "Wait Time Alert" else "Reopen Alert"))
    }
  }

  private class TargetVisibilityCheck(private val targetView: View,
                                      private val recyclerView: RecyclerView) : () -> Boolean {
    /**
     * Example: a list at window y 200 with height 1000, and a target at y 1100 with height 150,
     * gives top 900 and bottom 1050 > 1000, so not visible.
     */
    override fun invoke(): Boolean {
      // The target may sit deep in a row, so its top is taken in the list's coordinates.
      val target = IntArray(2).also { targetView.getLocationInWindow(it) }
      val list = IntArray(2).also { recyclerView.getLocationInWindow(it) }
      val top = target[1] - list[1]
      return (top >= 0 && top + targetView.height <= recyclerView.height)
    }
  }

}
