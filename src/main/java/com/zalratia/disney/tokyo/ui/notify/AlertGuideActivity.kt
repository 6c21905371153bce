/*
 * Shows a guide version of the alert screen that plays a one-time intro and then waits for a tap
 * to close. In onCreate, the layout root is re-parented inside a clipping frame inside a dim mask.
 * It then shrinks and lifts while a caption fades in below it. When the combined animation ends or
 * is cancelled, a tap anywhere on the mask triggers onBackPressed, which closes with a fade. The
 * companion launchers fill an AlertParam whose type chooses the caption: 1 gives the wait-time
 * text and any other value gives the reopen text.
 */
package com.zalratia.disney.tokyo.ui.notify

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.annotation.Keep
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.tokyo.infrastructure.widget.BPTextView
import com.zalratia.disney.tokyo3.R
import com.bosphere.logger.Logger
import kotlin.math.roundToInt

class AlertGuideActivity : BaseAlertActivity() {
  private val viewCache = HashMap<Int, View?>()

  /**
   * viewCache[id] returns null both for a missing key and for a stored null, so an id with no view
   * is looked up again on every call.
   */
  override fun findCachedView(id: Int): View? {
    var view = viewCache[id]
    if (view == null) {
      view = findViewById<View>(id)
      viewCache[id] = view
    }
    return view
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    playIntroAnimation()
  }

  private fun playIntroAnimation() {
    // The root has to be removed from its parent before clipLayout.addView, because a view with a
    // parent cannot be added elsewhere. The mask then takes the root's old layout params so it
    // fills the same slot.
    val container = (findCachedView(R.id.root) as FrameLayout).parent as ViewGroup
    val layoutParams = (findCachedView(R.id.root) as FrameLayout).layoutParams
    container.removeView(findCachedView(R.id.root))

    val context = this@AlertGuideActivity
    val clipLayout = ClipFrameLayout(context)
    clipLayout.addView(findCachedView(R.id.root))

    val maskLayout = FrameLayout(context)
    // A translucent black fill that dims everything behind the shrunken card.
    maskLayout.setBackgroundColor(Color.parseColor("#B0000000"))
    maskLayout.addView(clipLayout)
    container.addView(maskLayout, layoutParams)

    val tv = BPTextView(context)
    tv.setTextColor(Color.WHITE)
    // 16dp is converted to pixels for side padding; at density 3.0 that gives 48px.
    val horizontalPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            resources.displayMetrics
    ).roundToInt()
    tv.setPadding(horizontalPadding, 0, horizontalPadding, 0)
    tv.gravity = Gravity.CENTER
    tv.setTextSize(18f)
    tv.setTypeface(ResourcesCompat.getFont(context, R.font.roboto), Typeface.BOLD)
    tv.setText(if (param.type == 1) R.string.get_notified_when_wait_time_drops else R.string.get_notified_when_reopen)

    tv.alpha = 0f
    val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
    // Adding the caption at index 0 puts it first in drawing order, so clipLayout draws over it.
    // Gravity.BOTTOM anchors it before its translation moves it.
    maskLayout.addView(tv, 0, lp)

    val scaleX = ObjectAnimator.ofFloat<View>(clipLayout, View.SCALE_X, 1.0f, 0.7f)
    val scaleY = ObjectAnimator.ofFloat<View>(clipLayout, View.SCALE_Y, 1.0f, 0.7f)
    // The card is lifted by 60dp while it scales to 70%.
    val translateY = ObjectAnimator.ofFloat<View>(clipLayout, View.TRANSLATION_Y, 0f
            , -TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            60f,
            resources.displayMetrics
    ))
    // As the lift progresses, the clip insets grow from 0 to content_container's top and bottom
    // padding, trimming the padded margins off the card. For example, paddingTop 40px at fraction
    // 0.5 gives a top inset of 20px.
    translateY.addUpdateListener { animation ->
      val percent = animation.animatedFraction
      clipLayout.setClipInsetTop(((findCachedView(R.id.content_container) as LinearLayout).paddingTop * percent).toInt())
      clipLayout.setClipInsetBottom(((findCachedView(R.id.content_container) as LinearLayout).paddingBottom * percent).toInt())
    }

    val animSet = AnimatorSet()
    // The set's duration and interpolator are applied to all three child animators, so they move
    // in step.
    animSet.playTogether(scaleX, scaleY, translateY)
    animSet.duration = 1000
    animSet.startDelay = 1500
    animSet.interpolator = android.support.v4.view.animation.FastOutSlowInInterpolator()

    val alphaAnim = ObjectAnimator.ofFloat<View>(tv, View.ALPHA, 0f, 1f)
    alphaAnim.duration = 300
    // The caption starts 2100ms after launch, which is 600ms into the 1000ms shrink that begins at
    // 1500ms. It is fully visible at 2400ms, before the shrink ends at 2500ms.
    alphaAnim.startDelay = 2100
    alphaAnim.interpolator = AccelerateDecelerateInterpolator()
    // While fading in, the caption slides up 20dp onto its resting offset, which is 94dp plus the
    // container's bottom padding above the bottom edge. At density 2 with paddingBottom 32px, the
    // target is -(188+32) = -220, the start is -240, and fraction 0.5 gives -230.
    alphaAnim.addUpdateListener { animation ->
      val percent = animation.animatedFraction
      val textHeight = TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_DIP,
              94f,
              resources.displayMetrics
      )
      val targetTranslationY = -(textHeight + (findCachedView(R.id.content_container) as LinearLayout).paddingBottom)
      val textIntroAnimDistance = TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_DIP,
              20f,
              resources.displayMetrics
      )
      val translationYFr = targetTranslationY - textIntroAnimDistance
      tv.setTranslationY(translationYFr + (targetTranslationY - translationYFr) * percent)
    }

    // Nesting both animations in one set means the listener fires once, after the later of the two
    // has finished.
    val set = AnimatorSet()
    set.playTogether(animSet, alphaAnim)

    set.addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)

        // The close-on-tap listener is attached only after the intro, so taps on the mask during
        // the animation are not handled by it.
        maskLayout.setOnClickListener {
          this@AlertGuideActivity.onBackPressed()
        }
      }

      override fun onAnimationCancel(animation: Animator) {
        super.onAnimationCancel(animation)

        // A cancelled intro also leaves the screen closable by tapping the mask.
        maskLayout.setOnClickListener {
          this@AlertGuideActivity.onBackPressed()
        }
      }
    })

    set.start()
  }

  override fun onNotifyMeClicked() {

  }

  override fun onContinueTrackingClicked() {

  }

  override fun onCloseReminderClicked() {

  }

  override fun onWaitTimeOkClicked() {

  }

  override fun onFpOkClicked() {

  }

  override fun onReopenedOkClicked() {

  }

  override fun onClosedOkClicked() {

  }

  override fun onCancelClicked() {

  }

  override fun refreshContent() {
    super.refreshContent()

    // The action text is cleared and the button row hidden, so the guide shows no actions to take.
    val tvAction = findCachedView(R.id.tv_action) as BPTextView
    tvAction.text = null
    val layoutButtons = findCachedView(R.id.layout_buttons) as LinearLayout
    layoutButtons.visibility = View.GONE
  }

  override fun resolveTheme(parkId: Int): Int {
    // Park id 1 selects the Land guide theme; every other id gets the Sea guide theme.
    return if (parkId == 1) R.style.AlertLandTheme_Guide else R.style.AlertSeaTheme_Guide
  }

  override fun onBackPressed() {
    super.onBackPressed()

    // The incoming screen gets no animation, and this screen fades out.
    this.overridePendingTransition(0, android.R.anim.fade_out)
  }

  /**
   * Clips its own drawing to a horizontal band that excludes clipInsetTop pixels at the top and
   * clipInsetBottom pixels at the bottom. Each setter invalidates the view so the new band is
   * drawn.
   */
  private class ClipFrameLayout @JvmOverloads constructor(context: Context,
                                                          attrs: AttributeSet? = null,
                                                          defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    @Keep
    private var clipInsetBottom: Int = 0
    @Keep
    private var clipInsetTop: Int = 0

    init {
      // Without this, a ViewGroup with no background can skip draw() and go straight to
      // dispatchDraw, so the clip below would not be applied.
      setWillNotDraw(false)
    }

    fun setClipInsetTop(clipInsetTop: Int) {
      this.clipInsetTop = clipInsetTop
      invalidate()
    }

    fun setClipInsetBottom(clipInsetBottom: Int) {
      this.clipInsetBottom = clipInsetBottom
      invalidate()
    }

    override fun draw(canvas: Canvas) {
      // The clip is set before super.draw, so it applies to both the background and the children.
      // With height 1000 and insets 40 and 30, only rows 40 to 970 are drawn.
      canvas.clipRect(0, clipInsetTop, width, height - clipInsetBottom)

      super.draw(canvas)
    }
  }

  companion object {
    fun launchGuide(context: Context, attraction: Attraction) {
      Logger.info("AlertGuideActivity", "launch reopened alert: [${attraction.displayName}] (${attraction.id})")

      val factory = BaseAlertActivity.fromAttraction(attraction)
      // Type 2 gets the reopen text.
      factory.type = 2
      launchAlert(context, factory.build())
    }

    /**
     * @param context used to launch activity
     * @param attraction the attraction
     * @param targetMinutes drop minutes for the alert
     */
    fun launchWaitTimeAlert(context: Context,
                            attraction: Attraction,
                            targetMinutes: Int) {
      Logger.info("AlertGuideActivity", "launch wait time alert: [${attraction.displayName}] (${attraction.id})")

      val factory = BaseAlertActivity.fromAttraction(attraction)
      factory.type = 1
      factory.dropMinutes = targetMinutes
      launchAlert(context, factory.build())
    }

    /**
     * @param context used to launch activity
     * @param param a [BaseAlertActivity.AlertParam] instance
     */
    fun launchAlert(context: Context, param: BaseAlertActivity.AlertParam) {
      // attachParam puts param on the intent, and the new screen reads it back as param.
      context.startActivity(
              Intent(context, AlertGuideActivity::class.java).attachParam(context, param)
      )

      // Only an Activity can override its transition. With any other context, the default
      // animation is used.
      if (context is Activity) {
        context.overridePendingTransition(android.R.anim.fade_in, 0)
      }
    }
  }
}
