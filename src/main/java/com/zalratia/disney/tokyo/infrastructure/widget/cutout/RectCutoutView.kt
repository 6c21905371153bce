/*
 * A rectangular hole, optionally with rounded corners, in the dimming overlay, placed by its
 * top-left corner and size in view coordinates. Every setter invalidates the view, so changing any
 * one property redraws the hole. The same bounds drive both drawing and hit testing.
 */
package com.zalratia.disney.tokyo.infrastructure.widget.cutout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

internal class RectCutoutView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CutoutView(context, attrs, defStyleAttr) {

    var targetX: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    var targetY: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    var targetWidth: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    var targetHeight: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * A radius of zero gives square corners.
     */
    var roundedCornerRadius: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val rect: RectF = RectF()

    override fun isOutsideTarget(x: Float, y: Float): Boolean {
        // Edges count as inside the hole: with targetX 10 and targetWidth 50, a touch at x = 60 is
        // inside and is not consumed.
        return !(x >= targetX && x <= targetX + targetWidth
            && y >= targetY && y <= targetY + targetHeight)
    }

    override fun drawOverlay(canvas: Canvas, paint: Paint) {
        // One RectF is reused, so drawing allocates nothing per frame.
        rect.set(targetX, targetY, targetX + targetWidth, targetY + targetHeight)
        canvas.drawRoundRect(rect, roundedCornerRadius, roundedCornerRadius, paint)
    }

}
