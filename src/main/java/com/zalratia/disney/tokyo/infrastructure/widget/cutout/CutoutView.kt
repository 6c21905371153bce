/*
 * Base class for a full-size dimming overlay with a transparent hole over a target area. onDraw
 * fills the whole view with the overlay colour, then lets the subclass draw its shape with a
 * clearing paint, which erases those pixels. Touches inside the hole are not consumed, so they can
 * reach the views beneath.
 */
package com.zalratia.disney.tokyo.infrastructure.widget.cutout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

internal abstract class CutoutView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : View(context, attrs, defStyleAttr) {

    private val overlayColor: Int = Color.parseColor("#B0000000")
    // CLEAR mode punches the target area out of the overlay
    private val overlayPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.color = overlayColor
        it.style = Paint.Style.FILL
        it.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    init {
        // The software layer gives the view its own bitmap, so CLEAR erases only the overlay's
        // pixels instead of painting black through the window.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Outside the hole, normal view touch handling decides whether the event is consumed.
        return isOutsideTarget(event.x, event.y) && super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawColor(overlayColor)
        drawOverlay(canvas, overlayPaint)
    }

    abstract fun drawOverlay(canvas: Canvas, paint: Paint)
    abstract fun isOutsideTarget(x: Float, y: Float): Boolean

}
