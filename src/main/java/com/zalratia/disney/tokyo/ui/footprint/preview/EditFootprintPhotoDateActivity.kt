/*
 * Lets the user choose a photo and a date for a footprint and writes both to the shared prefs
 * store when Save is tapped. The photo row opens a gallery chooser. The picked image goes to UCrop
 * for a square crop, written to a timestamped file in the "memory" cache directory. The crop
 * result sets photoUri and shows a circular preview through the Picasso target. The date row opens
 * a DatePickerDialog seeded from selectedDateMillis. photoUri marks a crop that is not yet saved:
 * Save moves it into the store and clears it, and onDestroy deletes whatever is still held.
 */
package com.zalratia.disney.tokyo.ui.footprint.preview

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.activity.ToolbarActivity
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter
import com.zalratia.disney.tokyo.infrastructure.util.CacheDirectories
import com.zalratia.disney.tokyo3.R
import com.bosphere.logger.Logger
import com.crashlytics.android.answers.CustomEvent
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.yalantis.ucrop.UCrop
import kotlinx.android.synthetic.main.bp_activity_footprint_edit_photo_date.*
import java.io.File
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class EditFootprintPhotoDateActivity : ToolbarActivity() {
    companion object {
        /**
         * Lets onActivityResult tell the gallery result apart from the UCrop.REQUEST_CROP result.
         */
        private const val REQUEST_CODE_CHOOSE_PHOTO = 2322
    }

    /**
     * Read once on first use, then shared by the theme colors in initViews and the crop screen
     * colors in onActivityResult.
     */
    private val parkId by lazy { PrefsHolder.getStore().lastPark }
    /**
     * Fixed on first use for this activity instance, so repeated crops in one session write to the
     * same file and overwrite each other.
     */
    private val cropOutputFileName by lazy { "footprint-crop-img-${System.currentTimeMillis()}" }
    /**
     * String form of a cropped file's Uri that has not been saved yet; null when nothing is
     * pending.
     */
    private var photoUri: String? = null
    /**
     * Zero means no date yet; restoreState replaces any value at or below zero with the current
     * time.
     */
    private var selectedDateMillis = 0L

    /**
     * Kept as a field so every loadPhoto call delivers into the same target.
     */
    private val photoTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            // Turns the scaled bitmap into a circle, and the button label switches to the
            // change-photo text once any photo is shown.
            val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
            roundedBitmapDrawable.setCircular(true)
            iv_photo.setImageDrawable(roundedBitmapDrawable)
            tv_btn_add_photo.setText(R.string.change_photo)
        }

        // A failed load leaves the current preview and label as they are.
        override fun onBitmapFailed(drawable: Drawable?) {}

        override fun onPrepareLoad(drawable: Drawable?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.edit_photo_and_date))
        initViews()
        // Runs after initViews, so the views are ready when the stored photo and date label are
        // filled in.
        restoreState()
    }

    override fun createContentView(savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.bp_activity_footprint_edit_photo_date, null)
    }

    private fun initViews() {
        // park 1 gets the land theme colors, any other park the sea ones
        if (parkId == 1) {
            tv_btn_add_photo.setTextColor(ContextCompat.getColorStateList(this, R.color.text_theme_land_dark_selector))
            tv_date.setTextColor(ContextCompat.getColor(this, R.color.theme_land_dark))
        } else {
            tv_btn_add_photo.setTextColor(ContextCompat.getColorStateList(this, R.color.text_theme_sea_dark_selector))
            tv_date.setTextColor(ContextCompat.getColor(this, R.color.theme_sea_dark))
        }

        layout_btn_add_photo.setOnClickListener {
            val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            try {
                startActivityForResult(
                        Intent.createChooser(i, getText(R.string.choose_photo)),
                        REQUEST_CODE_CHOOSE_PHOTO)
            } catch (ex: ActivityNotFoundException) {
                // With no app to handle the pick, only a log entry is written and no result
                // arrives.
                Logger.error(tag, ex, "failed to pick images")
            }
            // Reported on every tap, whether or not the chooser opened.
            StatsReporter.report(CustomEvent("Edit Footprint")
                    .putCustomAttribute("Item", "Photo"))
        }

        layout_date.setOnClickListener {
            showDatePicker()

            StatsReporter.report(CustomEvent("Edit Footprint")
                    .putCustomAttribute("Item", "Date"))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.menu_save) {
            // Only runs when a new crop is pending, so saving without picking a photo keeps the
            // stored one.
            photoUri?.let {
                val existing = PrefsHolder.getStore().footprintPhotoUri
                // The previously stored crop file is deleted first, so only the newest saved crop
                // stays on disk.
                if (!existing.isNullOrEmpty()) {
                    File(Uri.parse(existing).path).delete()
                    Logger.debug(tag, "delete previous photo: $existing")
                }

                PrefsHolder.getStore().footprintPhotoUri = it
                Logger.debug(tag, "save photo: $it")

                // Clearing this keeps onDestroy from deleting the file that was just saved.
                photoUri = null
            }

            // The date is written on every save, even if it was never changed.
            PrefsHolder.getStore().setFootprintDate(selectedDateMillis)
            Logger.debug(tag, "save date: $selectedDateMillis")

            finish()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_CHOOSE_PHOTO -> {
                // A cancelled pick, or one that returns no Uri, is ignored.
                if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
                    val uri = Uri.fromFile(
                            File(CacheDirectories.getDirectory(this, "memory"), cropOutputFileName))
                    val selectedColor = ContextCompat.getColor(this,
                            if (parkId == 1)
                                R.color.theme_land_dark
                            else
                                R.color.theme_sea_dark)

                    val options = UCrop.Options()
                    options.setActiveWidgetColor(selectedColor)
                    options.setToolbarColor(selectedColor)
                    options.setStatusBarColor(selectedColor)

                    // A 1:1 ratio matches the circular preview. The crop screen reports back under
                    // UCrop.REQUEST_CROP.
                    UCrop.of(data.data, uri)
                            .withAspectRatio(1f, 1f)
                            .withOptions(options)
                            .start(this)
                }
            }

            UCrop.REQUEST_CROP -> {
                if (resultCode == Activity.RESULT_OK) {
                    data ?: throw NullPointerException()
                    val resultUri = UCrop.getOutput(data)
                    // A success result without an output Uri changes nothing.
                    resultUri?.let {
                        photoUri = resultUri.toString()

                        loadPhoto(it)

                        Logger.debug(tag, "new photo selected: $it")
                    }
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    data ?: throw NullPointerException()
                    val cropError = UCrop.getError(data)
                    Logger.error(tag, cropError)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a crop that was never saved is still held here, so a saved photo's file is kept.
        photoUri?.let {
            File(Uri.parse(it).path).delete()
            Logger.debug(tag, "delete unsaved photo cache: $it")
        }
    }

    private fun restoreState() {
        val lastPhotoUriStr = PrefsHolder.getStore().footprintPhotoUri
        // The stored Uri string is loaded only when it is present and non-empty.
        if (!lastPhotoUriStr.isNullOrEmpty()) {
            val uri = Uri.parse(lastPhotoUriStr)
            loadPhoto(uri)
        }

        selectedDateMillis = PrefsHolder.getStore().footprintDate
        if (selectedDateMillis <= 0) {
            selectedDateMillis = System.currentTimeMillis()
        }

        updateDateLabel(selectedDateMillis)
    }

    private fun loadPhoto(uri: Uri) {
        // Converts 70dp to pixels. For example, a density of 3.0 gives 210 px. onlyScaleDown keeps
        // smaller images from being enlarged.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, resources.displayMetrics).toInt()
        Picasso.with(this)
                .load(uri)
                .resize(size, size).onlyScaleDown().centerCrop().noPlaceholder()
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(photoTarget)
    }

    private fun updateDateLabel(millis: Long) {
        // Formatted in the device locale's short date style.
        tv_date.text = DateFormat.getDateInstance(DateFormat.SHORT)
                .format(Date(millis))
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        cal.timeInMillis = selectedDateMillis
        val year = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, and the dialog takes and returns months the same way. A
        // March date gives 2 here, for example.
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)

        val datePicker = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
            val newCal = Calendar.getInstance()
            newCal.set(Calendar.YEAR, selectedYear)
            newCal.set(Calendar.MONTH, selectedMonth)
            newCal.set(Calendar.DAY_OF_MONTH, selectedDay)
            selectedDateMillis = newCal.timeInMillis
            updateDateLabel(selectedDateMillis)

            Logger.debug(tag, "new date selected: $selectedDateMillis")
        }, year, month, day)
        datePicker.show()
    }
}
