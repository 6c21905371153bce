/*
 * Draws a translucent rounded box behind its children, with a small arrow centred on its top edge
 * that points up. All sizes are set in dp at construction. The box and arrow shapes are rebuilt
 * whenever the view is resized and are painted in onDraw, before the children.
 */
package com.zalratia.disney.tokyo.infrastructure.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zalratia.disney.tokyo.infrastructure.util.DimensionUtil

internal class BubbleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.color = Color.parseColor("#66000000")
    }
    private val arrowHeight: Float
    private val arrowWidth: Float
    private val cornerRadius: Float

    private val rect: RectF = RectF()
    private val arrow: Path = Path()

    init {
        arrowHeight = DimensionUtil.dpToPx(dp = 8, context = context).toFloat()
        arrowWidth = DimensionUtil.dpToPx(dp = 10, context = context).toFloat()
        cornerRadius = DimensionUtil.dpToPx(dp = 4, context = context).toFloat()

        // FrameLayout skips onDraw by default, so without this the bubble would never be painted.
        setWillNotDraw(false)

        // Extra top padding leaves room for the arrow
        val padding = DimensionUtil.dpToPx(dp = 8, context = context)
        // At density 2, the top padding is 16 + 16 = 32 px, which keeps the children clear of the
        // arrow band.
        setPadding(padding, padding + arrowHeight.toInt(), padding, padding)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)

        // The box starts below the arrow, so the arrow fills the top arrowHeight pixels.
        rect.top = arrowHeight
        rect.left = 0f
        rect.right = width.toFloat()
        rect.bottom = height.toFloat()

        arrow.reset()
        // This is integer halving: a width of 201 px puts the arrow's tip at x = 100.
        val center = width shr 1
        arrow.moveTo(center - arrowWidth / 2, arrowHeight)
        arrow.lineTo(center.toFloat(), 0f)
        arrow.lineTo(center + arrowWidth / 2, arrowHeight)
        arrow.close()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // One paint draws both shapes, and the arrow's base meets the box's top edge.
        canvas.drawPath(arrow, paint)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }
}
