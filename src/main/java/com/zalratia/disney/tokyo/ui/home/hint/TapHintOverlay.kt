/*
 * Draws a highlighted cutout around a target rectangle, with a pulsing tap icon just below it, a
 * fixed "must try" badge and a centred white message. The five target properties write through to
 * the cutout view and then call updatePositions to move the tap icon and message, so they can be
 * set in any order and the children follow the latest values. The tap pulse starts once the icon
 * has been laid out and then repeats by itself.
 */
package com.zalratia.disney.tokyo.ui.home.hint

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.zalratia.disney.tokyo.infrastructure.widget.BPImageView
import com.zalratia.disney.tokyo.infrastructure.widget.BPTextView
import com.zalratia.disney.tokyo.infrastructure.widget.cutout.RectCutoutView
import com.zalratia.disney.tokyo3.R
import kotlin.math.roundToInt

class TapHintOverlay constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Making the cutout clickable means touches that land on it are consumed instead of reaching
     * views underneath the overlay.
     */
    private val highlight = RectCutoutView(context).apply {
        isClickable = true
    }
    private val mustTryIcon = ImageView(context).apply {
        setImageResource(R.drawable.ic_must_try)
    }
    private val tapIcon = BPImageView(context).apply {
        setImageResource(R.drawable.ic_tap)
    }
    private val messageText = BPTextView(context).apply {
        textSize = 16f
        gravity = Gravity.CENTER_HORIZONTAL
        // This is 16dp converted to pixels and truncated. It is applied only on the left and
        // right, so long messages wrap away from the screen edges.
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics
        ).toInt()
        setPadding(padding, 0, padding, 0)
        setTextColor(Color.WHITE)
    }

    /**
     * Each setter repositions the icon and message straight away, so callers need no separate
     * layout call.
     */
    var targetX: Float
        get() = highlight.targetX
        set(value) {
            highlight.targetX = value
            updatePositions()
        }
    var targetY: Float
        get() = highlight.targetY
        set(value) {
            highlight.targetY = value
            updatePositions()
        }
    var targetWidth: Float
        get() = highlight.targetWidth
        set(value) {
            highlight.targetWidth = value
            updatePositions()
        }
    var targetHeight: Float
        get() = highlight.targetHeight
        set(value) {
            highlight.targetHeight = value
            updatePositions()
        }
    var roundedCornerRadius: Float
        get() = highlight.roundedCornerRadius
        set(value) {
            highlight.roundedCornerRadius = value
            updatePositions()
        }

    init {
        addView(highlight)
        addView(
            mustTryIcon,
            FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics
                ).toInt()
                topMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 144f, resources.displayMetrics
                ).toInt()
            }
        )
        val tapIconSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics
        ).roundToInt()
        addView(tapIcon, tapIconSize, tapIconSize)
        addView(messageText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Posting waits until after the first layout pass, when tapIcon.width is known and the
        // pivot can be centred.
        tapIcon.post {
            animateTap()
        }
    }

    fun setMessage(resId: Int) {
        messageText.setText(resId)
    }

    private fun animateTap() {
        // The pivot sits at the horizontal centre (shr 1 halves the width, so 144px gives 72) and
        // on the top edge, so the icon shrinks toward its top.
        tapIcon.pivotX = (tapIcon.width shr 1).toFloat()
        tapIcon.pivotY = 0f

        // Each axis goes 1 → 0.8 → 1 over the set's 500 ms, making one press-and-release.
        val animX =
            ObjectAnimator.ofFloat(tapIcon, View.SCALE_X, 1f, 0.8f, 1f)
        val animY =
            ObjectAnimator.ofFloat(tapIcon, View.SCALE_Y, 1f, 0.8f, 1f)

        AnimatorSet().apply {
            duration = 500
            playTogether(animX, animY)
            // Replays the tap pulse after a short pause, looping indefinitely
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // start() resolves to the enclosing AnimatorSet from apply, so the same set
                    // replays on the icon's queue 500 ms after each run.
                    tapIcon.postDelayed({ start() }, 500)
                }
            })
        }.start()
    }

    private fun updatePositions() {
        val paddingHintX = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics
        ).roundToInt()
        val paddingHintY = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics
        ).roundToInt()
        // Example: with x=100, width=200 and 8dp=16px at density 2, translationX = 100 + 80 − 16 =
        // 164. translationY lands just below the bottom edge (1.1 × height).
        tapIcon.translationX = targetX + targetWidth * 0.4f - paddingHintX
        tapIcon.translationY = targetY + targetHeight * 1.1f - paddingHintY

        val paddingY = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 64f, resources.displayMetrics
        )
        // The message is full-width, so only a vertical offset is needed: 64dp below the target's
        // bottom.
        messageText.translationY = targetY + targetHeight + paddingY
    }
}
