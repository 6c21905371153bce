/*
 * Renders one bitmap: the park's background, a dashed white route through the chosen attractions,
 * a bubble and a round thumbnail at each stop, an optional circular profile photo and the date.
 * Callers set the attractions, date, profile photo and memory mode through the setters, then call
 * render, which reads that state once. FootprintPathPlanner supplies both the visiting order and
 * each stop's position as fractions of the image size, which render scales to canvas pixels.
 * Thumbnails and the profile photo are fetched synchronously through Picasso, so render blocks and
 * belongs off the main thread.
 */
package com.zalratia.disney.tokyo.ui.footprint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.tokyo3.R
import com.bosphere.logger.Logger
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

class FootprintGenerator(private val context: Context,
                         private val parkId: Int) {

    /**
     * Keyed by parkId; render and drawDate look these maps up with !!, so only parks 1 and 2 can
     * be rendered.
     */
    private val backgroundResByPark = mapOf(
            2 to R.drawable.footprint_bg_sea,
            1 to R.drawable.footprint_bg_land
    )

    private val dateColorsByPark = mapOf(
            2 to arrayOf(R.color.theme_sea_footprint_date_top, R.color.theme_sea_footprint_date_bottom),
            1 to arrayOf(R.color.theme_land_footprint_date_top, R.color.theme_land_footprint_date_bottom)
    )

    /**
     * Holds its own copy of the list given to setAttractions, so later changes to the caller's
     * list do not affect rendering.
     */
    private val attractions = ArrayList<Attraction>()
    private val pathPlanner = FootprintPathPlanner()

    /**
     * When true, decodeResource starts at half resolution, giving a smaller image that needs less
     * memory.
     */
    private var lowMemory = false
    private var dateMillis = 0L
    private var profileUri: Uri? = null

    fun setLowMemory(value: Boolean) {
        lowMemory = value
    }

    fun setAttractions(data: List<Attraction>) {
        attractions.clear()
        attractions.addAll(data)
    }

    fun setDateMillis(value: Long) {
        dateMillis = value
    }

    fun setProfileUri(uri: Uri) {
        profileUri = uri
    }

    /**
     * Returns the background bitmap with everything drawn onto it, or null when the background or
     * bubble cannot be decoded even at quarter resolution.
     */
    fun render(): Bitmap? {
        val backgroundRes = backgroundResByPark[parkId]!!
        // Only the source dimensions are read here, so the bubble can keep the same share of the
        // background width whatever sample size each bitmap was decoded at.
        val backgroundOpts = decodeBounds(backgroundRes)

        val background = decodeResource(backgroundRes, mutable = true) ?: return null

        val bubbleOpts = decodeBounds(R.drawable.footprint_attraction_bg)
        val bubble = decodeResource(R.drawable.footprint_attraction_bg) ?: return null
        val bubbleSrc = Rect(0, 0, bubble.width, bubble.height)
        // Example: a 1080-pixel source background with a 120-pixel bubble, decoded at sample size
        // 2 to 540 pixels, gives a bubble 540 × 120 / 1080 = 60 pixels wide; the height then
        // follows the decoded bubble's aspect ratio.
        val bubbleWidth = (background.width * (bubbleOpts.outWidth.toFloat() / backgroundOpts.outWidth.toFloat())).roundToInt()
        val bubbleHeight = (bubble.height * (bubbleWidth.toFloat() / bubble.width.toFloat())).roundToInt()
        val bubbleDst = Rect(0, 0, bubbleWidth, bubbleHeight)

        val canvas = Canvas(background)

        val attractionIds = ArrayList<String>(attractions.size)
        attractions.forEach { attractionIds.add(it.id) }
        // Ids without a known position are dropped by the planner, so they get neither a path
        // point nor a bubble.
        val planned = pathPlanner.planRoute(attractionIds)
        val positions = ArrayList<PointF>()
        planned.forEach {
            pathPlanner.getPosition(it)?.let { position ->
                positions.add(position)
            }
        }

        val points = ArrayList<PointF>(positions.size)
        for (position in positions) {
            // Positions are fractions of the image, so scaling by the canvas size keeps them in
            // place at any decoded resolution.
            points.add(PointF(position.x * canvas.width, position.y * canvas.height))
        }

        // draw path
        val path = Path()
        // The path runs through the midpoints between consecutive stops, bending at each stop, and
        // has straight ends from the first stop and into the last one. With a single stop only
        // moveTo runs and no line is drawn.
        for ((i, item) in points.withIndex()) {
            if (i == 0) {
                path.moveTo(item.x, item.y)
            } else {
                val midX = (points[i - 1].x + item.x) / 2
                val midY = (points[i - 1].y + item.y) / 2
                if (i == 1) {
                    path.lineTo(midX, midY)
                } else {
                    // The angle is measured at the previous stop; below 45 degrees the turn is
                    // sharp, so the path goes straight into the stop and out again. Wider turns
                    // use a quadratic curve with the stop as control point, which rounds the
                    // corner without touching the stop.
                    if (FootprintPathPlanner.angle(points[i - 2], points[i - 1], item) < Math.PI / 4) {
                        path.lineTo(points[i - 1].x, points[i - 1].y)
                        path.lineTo(midX, midY)
                    } else {
                        path.quadTo(points[i - 1].x, points[i - 1].y, midX, midY)
                    }
                }
                if (i == points.size - 1) {
                    path.lineTo(item.x, item.y)
                }
            }
        }
        val footprintPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        footprintPaint.style = Paint.Style.STROKE
        // Stroke width, dash lengths and shadow radius are fractions of the canvas width so the
        // line looks alike at every sample size; the dash lengths are further scaled by the
        // display density in dashEffect.
        footprintPaint.strokeWidth = canvas.width * 0.00972F
        footprintPaint.pathEffect = dashEffect(canvas.width * 0.00556F, canvas.width * 0.00926F)
        footprintPaint.strokeCap = Paint.Cap.ROUND
        footprintPaint.color = Color.WHITE
        footprintPaint.setShadowLayer(canvas.width * 0.0074F, 0F, 0F, ContextCompat.getColor(context, R.color.footprint_shadow))
        canvas.drawPath(path, footprintPaint)

        val idMap = LinkedHashMap<String, Attraction>()
        attractions.forEach { idMap[it.id] = it }
        // Drawn after the path so bubbles and thumbnails sit on top of the line; the !! lookups
        // hold because planned only contains ids from attractions that have a position.
        for (id in planned) {
            val attraction = idMap[id]!!
            val position = pathPlanner.getPosition(id)!!
            val maskCenter = PointF(position.x * canvas.width, position.y * canvas.height)
            canvas.save()
            // Shifting by half the bubble size centres it on the stop.
            canvas.translate(maskCenter.x - (bubbleWidth shr 1), maskCenter.y - (bubbleHeight shr 1))
            canvas.drawBitmap(bubble, bubbleSrc, bubbleDst, null)
            canvas.restore()

            drawThumbnail(canvas, attraction, maskCenter)
        }

        val photoUri = profileUri
        if (photoUri != null) {
            drawProfilePhoto(canvas, photoUri)
        }

        drawDate(canvas)

        return background
    }

    /**
     * Treats both lengths as dp and converts them to pixels with the display density before
     * building an unshifted on/off dash pattern.
     */
    private fun dashEffect(on: Float, off: Float): DashPathEffect {
        val onPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, on, context.resources.displayMetrics)
        val offPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, off, context.resources.displayMetrics)
        return DashPathEffect(floatArrayOf(onPixel, offPixel), 0F)
    }

    /**
     * Draws a circular thumbnail, 8 percent of the canvas width across, centred on the stop.
     */
    private fun drawThumbnail(canvas: Canvas, attraction: Attraction, maskCenter: PointF) {
        val thumbSize = (canvas.width * 0.08F).roundToInt()
        var thumb: Bitmap
        try {
            // onlyScaleDown keeps smaller images at their own size; the drawable bounds then
            // stretch them to thumbSize.
            thumb = Picasso.with(context).load(attraction.thumbUrl).resize(thumbSize, thumbSize).centerCrop().onlyScaleDown().get()
        } catch (e: Throwable) {
            Logger.error("FootprintGenerator", e, "failed to fetch attraction thumb: %s", attraction.thumbUrl)
            // On any failure a plain white square stands in, so each stop still shows a filled
            // circle.
            thumb = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.RGB_565)
            Canvas(thumb).drawColor(Color.WHITE)
        }
        val drawable = RoundedBitmapDrawableFactory.create(context.resources, thumb)
        drawable.setCircular(true)
        drawable.setBounds(0, 0, thumbSize, thumbSize)
        canvas.save()
        canvas.translate(maskCenter.x - (thumbSize shr 1), maskCenter.y - (thumbSize shr 1))
        drawable.draw(canvas)
        canvas.restore()
    }

    private fun drawProfilePhoto(canvas: Canvas, photoUri: Uri) {
        // The photo is 18.5 percent of the canvas width across, centred at 81.7 percent of the
        // width and 84.9 percent of the height.
        val photoEdge = (canvas.width * 0.185F).roundToInt()
        val square: Bitmap
        try {
            square = Picasso.with(context)
                    .load(photoUri)
                    .resize(photoEdge, photoEdge)
                    .centerCrop()
                    .onlyScaleDown()
                    .get()
        } catch (e: Throwable) {
            Logger.error("FootprintGenerator", e, "failed to fetch profile photo: %s", photoUri)
            // A failed photo load leaves that area untouched and the rest of the image unaffected.
            return
        }

        val drawable = RoundedBitmapDrawableFactory.create(context.resources, square)
        drawable.setCircular(true)
        drawable.setBounds(0, 0, photoEdge, photoEdge)

        canvas.save()
        canvas.translate((canvas.width * 0.817F) - (photoEdge shr 1), (canvas.height * 0.849F) - (photoEdge shr 1))
        drawable.draw(canvas)
        canvas.restore()
    }

    private fun drawDate(canvas: Canvas) {
        val typeface = Typeface.createFromAsset(context.assets, "font/number.ttf")
        val paint = TextPaint()
        paint.typeface = typeface
        paint.isAntiAlias = true
        val textSize = canvas.width * 0.0463F
        paint.textSize = textSize

        // Locale.ENGLISH keeps the digits in Western form; the date itself follows the device's
        // default time zone.
        val dateString = SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH).format(Date(dateMillis))
        // Rounded up, so the layout is never narrower than the text and the date stays on one line.
        val textWidth = ceil(paint.measureText(dateString)).toInt()
        val textLayout = StaticLayout(dateString, paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false)

        val colorIds = dateColorsByPark[parkId]!!
        val startColor = ContextCompat.getColor(context, colorIds[0])
        val endColor = ContextCompat.getColor(context, colorIds[1])
        // The gradient goes from the top color to the bottom color over the first 40 percent of
        // the text height, and CLAMP keeps the bottom color below that.
        val shader = LinearGradient(0F, 0F, 0F, textLayout.height.toFloat(), intArrayOf(startColor, endColor), floatArrayOf(0F, 0.4F), Shader.TileMode.CLAMP)
        paint.shader = shader

        canvas.save()
        // Places the layout's top-left corner at 28.2 percent of the width and 89 percent of the
        // height.
        canvas.translate(canvas.width * 0.282F, canvas.height * 0.89F)
        textLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * With inJustDecodeBounds the call fills outWidth and outHeight without allocating pixels.
     */
    private fun decodeBounds(resId: Int): BitmapFactory.Options {
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeResource(context.resources, resId, opts)
        return opts
    }

    private fun decodeResource(resId: Int, mutable: Boolean = false): Bitmap? {
        val opts = BitmapFactory.Options()
        opts.inMutable = mutable

        // Tries sample sizes 1, 2 and 4 (2 and 4 in low-memory mode), halving width and height
        // after each OutOfMemoryError, and gives up with null after size 4.
        var sampleSize = if (lowMemory) 2 else 1
        while (sampleSize <= 4) {
            opts.inSampleSize = sampleSize
            try {
                // A null from BitmapFactory is returned as is, without trying a smaller size.
                return BitmapFactory.decodeResource(context.resources, resId, opts)
            } catch (e: OutOfMemoryError) {
                Logger.error("FootprintGenerator", e, "failed to decode footprint bg: park=$parkId sample=$sampleSize")
            }
            sampleSize *= 2
        }
        return null
    }
}
