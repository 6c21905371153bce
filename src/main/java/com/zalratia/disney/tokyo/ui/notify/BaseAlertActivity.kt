/*
 * Shows a full-screen alert about one attraction, driven by an AlertParam parcelled into the
 * launching Intent under "EXTRA_PARAM". Callers build the param through fromAttraction or
 * AlertParam.Builder and attach it with attachParam. onCreate and onNewIntent both unpack it and
 * call refreshContent, which resets the shared views and picks one of five layouts by param.type.
 * Each layout wires its buttons to abstract click hooks, and subclasses supply those hooks plus a
 * theme for the park id.
 */
package com.zalratia.disney.tokyo.ui.notify

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.view.View
import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.tokyo.infrastructure.activity.BaseActivity
import com.zalratia.disney.tokyo3.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.android.synthetic.main.bp_activity_alert.*

abstract class BaseAlertActivity : BaseActivity() {
	
	companion object {
		/**
		 * Stores the param under the same "EXTRA_PARAM" key that onCreate and onNewIntent read.
		 * Android requires FLAG_ACTIVITY_NEW_TASK when an Activity is started from a non-Activity
		 * context, so the flag is added only in that case. Returns the same Intent so calls can be
		 * chained.
		 */
		fun Intent.attachParam(context: Context, param: AlertParam): Intent {
			putExtra("EXTRA_PARAM", param)
			if (context !is Activity) {
				addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			}
			
			return this
		}
		
		/**
		 * type is left at 0 here, so the caller must set it before build(), or refreshContent
		 * finishes the activity. The attraction id is set here, and refreshContent requires it
		 * to be non-empty.
		 */
		fun fromAttraction(attraction: Attraction): AlertParam.Builder {
			return AlertParam.Builder().apply {
				parkId = attraction.parkId
				attractionId = attraction.id
				attractionName = attraction.displayName
				imageUrl = attraction.thumbUrl
				waitMinutes = attraction.waitTimeMins
			}
		}
	}
	
	// Replaced in place when a new Intent arrives, so after refreshContent it matches the alert on
	// screen; protected so subclasses can read it.
	protected lateinit var param: AlertParam
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// The !! makes a launch without the extra fail here with a NullPointerException instead of
		// later in the view code.
		param = intent.getParcelableExtra("EXTRA_PARAM")!!
		
		// The theme must be applied before setContentView so the inflated alert layout picks up
		// the park's styling.
		setTheme(resolveTheme(param.parkId))
		setContentView(R.layout.bp_activity_alert)
		refreshContent()
	}
	
	// Runs when an existing instance receives a new launch Intent. setIntent replaces the stored
	// Intent so getIntent returns the new one, and refreshContent then redraws the same views for
	// the new param.
	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		setIntent(intent)
		param = getIntent().getParcelableExtra("EXTRA_PARAM")!!
		refreshContent()
	}
	
	protected open fun refreshContent() {
		// A default Builder leaves attractionId empty, so an alert built without one closes at once.
		if (param.attractionId.isEmpty() || param.parkId == -1) {
			finish()
			return
		}
		
		// fill the header, then reset the content lines and buttons
		tv_title.text = param.attractionName
		blur_bg.loadImage(param.imageUrl)
		loadThumbnail(param.imageUrl)
		tv_content_line_1.text = null
		tv_content_line_2.text = null
		tv_action.text = null
		// Visibility is restored because several branches hide the left button and divider;
		// without this a later two-button alert would show only one button.
		tv_btn_left.visibility = View.VISIBLE
		btn_divider.visibility = View.VISIBLE
		tv_btn_right.visibility = View.VISIBLE
		tv_btn_left.setOnClickListener(null)
		tv_btn_right.setOnClickListener(null)
		
		// 1 wait time dropped, 2 reopened, 3 temporarily closed, 4 FP entrance only, 5 closed
		when (param.type) {
			1 -> showWaitTimeDropped()
			2 -> showReopened()
			3 -> showTemporarilyClosed()
			4 -> showFpEntranceOnly()
			5 -> showClosed()
			else -> finish()
		}
	}
	
	// Fonts and sizes are set again in every branch because refreshContent does not reset them and
	// showReopened swaps bold and light between the two lines.
	private fun showWaitTimeDropped() {
		tv_content_line_1.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_light), Typeface.NORMAL)
		tv_content_line_1.textSize = 18f
		tv_content_line_2.setTypeface(ResourcesCompat.getFont(this, R.font.roboto), Typeface.BOLD)
		tv_content_line_2.textSize = 20f
		tv_content_line_1.text = getString(R.string.wait_time_has_dropped_to, "${param.dropMinutes} mins")
		tv_content_line_2.text = "${param.waitMinutes} mins"
		
		if (param.waitMinutes > 5) {
			tv_action.setText(R.string.close_reminder)
			tv_btn_left.setText(R.string.continue_tracking)
			tv_btn_right.setText(R.string.close)
			tv_btn_left.setOnClickListener { onContinueTrackingClicked() }
			tv_btn_right.setOnClickListener { onCloseReminderClicked() }
		} else {
			tv_action.text = null
			tv_btn_left.visibility = View.GONE
			btn_divider.visibility = View.GONE
			tv_btn_right.setText(R.string.ok)
			tv_btn_right.setOnClickListener { onWaitTimeOkClicked() }
		}
	}
	
	// Only state that always keeps both buttons: Cancel goes to onCancelClicked and OK to
	// onNotifyMeClicked, under an action line asking to confirm a reopen notification.
	private fun showTemporarilyClosed() {
		tv_content_line_1.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_light), Typeface.NORMAL)
		tv_content_line_1.textSize = 18f
		tv_content_line_2.setTypeface(ResourcesCompat.getFont(this, R.font.roboto), Typeface.BOLD)
		tv_content_line_2.textSize = 20f
		tv_content_line_1.setText(R.string.this_attraction_has_become)
		tv_content_line_2.setText(R.string.temporarily_closed)
		tv_action.setText(R.string.confirm_get_notified_when_reopen)
		tv_btn_left.setText(R.string.cancel)
		tv_btn_right.setText(R.string.ok)
		tv_btn_left.setOnClickListener { onCancelClicked() }
		tv_btn_right.setOnClickListener { onNotifyMeClicked() }
	}
	
	private fun showFpEntranceOnly() {
		tv_content_line_1.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_light), Typeface.NORMAL)
		tv_content_line_1.textSize = 18f
		tv_content_line_2.setTypeface(ResourcesCompat.getFont(this, R.font.roboto), Typeface.BOLD)
		tv_content_line_2.textSize = 20f
		tv_content_line_1.setText(R.string.this_attraction_has_become)
		tv_content_line_2.setText(R.string.fp_entrance_only)
		tv_btn_left.visibility = View.GONE
		btn_divider.visibility = View.GONE
		tv_btn_right.setText(R.string.ok)
		tv_btn_right.setOnClickListener { onFpOkClicked() }
	}
	
	private fun showReopened() {
		tv_content_line_1.setTypeface(ResourcesCompat.getFont(this, R.font.roboto), Typeface.BOLD)
		tv_content_line_1.textSize = 18f
		tv_content_line_2.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_light), Typeface.NORMAL)
		tv_content_line_2.textSize = 20f
		tv_content_line_1.setText(R.string.this_attraction_has_reopened)
		tv_content_line_2.text = null
		tv_btn_left.visibility = View.GONE
		btn_divider.visibility = View.GONE
		tv_btn_right.setText(R.string.ok)
		tv_btn_right.setOnClickListener { onReopenedOkClicked() }
	}
	
	private fun showClosed() {
		tv_content_line_1.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_light), Typeface.NORMAL)
		tv_content_line_1.textSize = 18f
		tv_content_line_2.setTypeface(ResourcesCompat.getFont(this, R.font.roboto), Typeface.BOLD)
		tv_content_line_2.textSize = 20f
		tv_content_line_1.setText(R.string.this_attraction_has_become)
		tv_content_line_2.setText(R.string.closed)
		tv_btn_left.visibility = View.GONE
		btn_divider.visibility = View.GONE
		tv_btn_right.setText(R.string.ok)
		tv_btn_right.setOnClickListener { onClosedOkClicked() }
	}
	
	// Clears the thumbnail for a null or empty URL; otherwise loads it through Picasso and shows
	// it as a circular drawable.
	private fun loadThumbnail(thumbUrl: String?) {
		if (thumbUrl.isNullOrEmpty()) {
			iv_thumb.setImageDrawable(null)
		} else {
			// Picasso holds a Target only weakly, so the anonymous Target is stored in the view's
			// tag to keep a strong reference until the load reports back.
			iv_thumb.tag = object : Target {
				override fun onBitmapFailed(errorDrawable: Drawable?) {
					iv_thumb.setImageDrawable(errorDrawable)
				}
				
				override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
					val d = RoundedBitmapDrawableFactory.create(iv_thumb.resources, bitmap)
					d.setCircular(true)
					iv_thumb.setImageDrawable(d)
				}
				
				override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
			}
			
			// The request is sized to the view's layout width in both directions; centerCrop fills
			// that square and onlyScaleDown keeps smaller images from being enlarged.
			val size = iv_thumb.layoutParams.width
			Picasso.with(this@BaseAlertActivity)
				.load(thumbUrl)
				.resize(size, size)
				.onlyScaleDown()
				.centerCrop()
				.into(iv_thumb.tag as Target)
		}
	}
	
	// Returns the theme resource that onCreate applies before inflating the layout.
	protected abstract fun resolveTheme(parkId: Int): Int
	
	protected abstract fun onContinueTrackingClicked()
	
	protected abstract fun onCloseReminderClicked()
	
	protected abstract fun onWaitTimeOkClicked()
	
	protected abstract fun onCancelClicked()
	
	protected abstract fun onNotifyMeClicked()
	
	protected abstract fun onFpOkClicked()
	
	protected abstract fun onReopenedOkClicked()
	
	protected abstract fun onClosedOkClicked()
	
	// Read-only snapshot of a Builder, carried inside the Intent.
	class AlertParam(builder: Builder) : Parcelable {
		val type = builder.type
		val parkId = builder.parkId
		val attractionId = builder.attractionId
		val imageUrl = builder.imageUrl
		val attractionName = builder.attractionName
		val waitMinutes = builder.waitMinutes
		val dropMinutes = builder.dropMinutes
		
		// The write order must match the reads in createFromParcel exactly, because a Parcel is
		// read back by position; a new field has to be added at the same place in both.
		override fun writeToParcel(out: Parcel, flag: Int) {
			out.writeInt(type)
			out.writeInt(parkId)
			out.writeString(attractionId)
			out.writeString(imageUrl)
			out.writeString(attractionName)
			out.writeInt(waitMinutes)
			out.writeInt(dropMinutes)
		}
		
		override fun describeContents(): Int {
			return 0
		}
		
		class Builder {
			var type = 0
			/**
			 * parkId defaults to 1, which passes the -1 check in refreshContent.
			 */
			var parkId = 1
			var attractionId = ""
			var imageUrl: String? = null
			var attractionName: String? = null
			var waitMinutes = 0
			var dropMinutes = 0
			
			fun build(): AlertParam {
				return AlertParam(this)
			}
		}
		
		// Android looks up a static field named CREATOR to unparcel the class. It rebuilds the
		// value through a Builder, so the AlertParam constructor stays the one way to create an
		// instance.
		companion object CREATOR : Parcelable.Creator<AlertParam> {
			override fun createFromParcel(parcel: Parcel): AlertParam {
				val builder = Builder()
				builder.type = parcel.readInt()
				builder.parkId = parcel.readInt()
				// The Builder's attractionId is non-null, so writeToParcel never writes null there
				// and the !! holds for parcels it produced.
				builder.attractionId = parcel.readString()!!
				builder.imageUrl = parcel.readString()
				builder.attractionName = parcel.readString()
				builder.waitMinutes = parcel.readInt()
				builder.dropMinutes = parcel.readInt()
				return AlertParam(builder)
			}
			
			override fun newArray(size: Int): Array<AlertParam?> {
				return arrayOfNulls(size)
			}
		}
	}
}
