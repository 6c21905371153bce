/*
 * Loads an image from a URL with Picasso and shows a blurred copy of it, cropped to fill the view.
 * The RenderScript context and blur intrinsic are created at construction and again on reattach,
 * and destroyed on detach. While either is missing, blur returns null and the view is left with no
 * image.
 */
package com.zalratia.disney.tokyo.ui.notify

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RSRuntimeException
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.AttributeSet
import android.widget.ImageView
import com.zalratia.disney.tokyo.infrastructure.widget.BPImageView
import com.bosphere.logger.Logger
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class BlurImageView @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyleAttr: Int = 0) : BPImageView(context, attrs,
                                                                                   defStyleAttr) {
  private var renderScript: RenderScript? = null
  private var blurScript: ScriptIntrinsicBlur? = null

  /**
   * The target is kept in a field because Picasso holds only a weak reference to a Target, and an
   * unreferenced one could be collected before the load finishes.
   */
  private val target = object : Target {
    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
      // A radius of 10 is used, and the blur is written to a new bitmap. A null result clears the
      // image.
      setImageBitmap(blur(bitmap, 10f, false))
    }

    override fun onBitmapFailed(drawable: Drawable?) {

    }

    override fun onPrepareLoad(drawable: Drawable?) {

    }
  }

  init {
    scaleType = ImageView.ScaleType.CENTER_CROP
    initRenderScript()
  }

  fun loadImage(imageUrl: String?) {
    if (imageUrl.isNullOrEmpty()) {
      setImageBitmap(null)
    } else {
      val screenHeight = resources.displayMetrics.heightPixels
      // Both bounds are one eighth of the screen height, for example 240px on a 1920px screen.
      // centerInside fits the image within that square while keeping its aspect ratio, and
      // onlyScaleDown leaves smaller images at their own size.
      val w = screenHeight / 8
      val h = screenHeight / 8

      Picasso.with(context)
              .load(imageUrl)
              .resize(w, h)
              .centerInside()
              .onlyScaleDown()
              .into(target)
    }
  }

  /**
   * Returns null for a missing, recycled or config-less bitmap, or when RenderScript is not set
   * up. With inPlace true, the input bitmap is overwritten.
   */
  private fun blur(bitmap: Bitmap?, radius: Float, inPlace: Boolean): Bitmap? {
    if (bitmap == null || bitmap.isRecycled || bitmap.config == null) {
      return null
    }

    val rs = renderScript
    val blur = blurScript
    if (rs == null || blur == null) {
      return null
    }

    val time = System.currentTimeMillis()
    val tmpIn = Allocation.createFromBitmap(rs, bitmap)
    // The output allocation takes the input's type, so it matches the bitmap's size and format and
    // can be copied back into it.
    val tmpOut = Allocation.createTyped(rs, tmpIn.type)
    blur.apply {
      setRadius(radius)
      setInput(tmpIn)
      forEach(tmpOut)
    }
    val result = if (inPlace) bitmap else Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config!!)
    tmpOut.copyTo(result)
    // The allocations are destroyed only after copyTo has filled the result.
    tmpIn.destroy()
    tmpOut.destroy()
    val end = System.currentTimeMillis()
    Logger.debug(TAG, "blur bitmap took ${end - time}ms")
    return result
  }



  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Rebuilds the scripts that onDetachedFromWindow released.
    if (renderScript == null) initRenderScript()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Released with the view; onAttachedToWindow makes them again.
    blurScript?.destroy()
    renderScript?.destroy()
    blurScript = null
    renderScript = null
  }

  private fun initRenderScript() {
    try {
      renderScript = RenderScript.create(context)
      blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
    } catch (e: RSRuntimeException) {
      Logger.error(TAG, "failed to init render script")
    }
  }

  companion object {
    private val TAG = BlurImageView::class.java.simpleName
  }
}
