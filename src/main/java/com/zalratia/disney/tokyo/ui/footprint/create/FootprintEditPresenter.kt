/*
 * Edits the footprint kept in the PrefsHolder store: its photo, its date and the visited
 * attractions of park. attach wires the listener, shows the stored photo and date, installs the
 * shared-element callback and starts the visited-list load. The activity must forward its results
 * to onActivityResult. There, a picked photo goes to UCrop, a crop result replaces the stored
 * photo, and a return from the visited picker reloads the list. detach ends the running load.
 */
package com.zalratia.disney.tokyo.ui.footprint.create

import android.app.Activity
import android.app.DatePickerDialog
import android.app.SharedElementCallback
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.ContextCompat
import android.view.View
import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.attraction.AttractionsRepository
import com.zalratia.disney.tokyo.infrastructure.util.CacheDirectories
import com.zalratia.disney.tokyo.ui.footprint.preview.PreviewFootprintActivity
import com.zalratia.disney.tokyo3.R
import com.yalantis.ucrop.UCrop
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.Calendar

/**
 * Drives [CreateFootprintActivity]: the stored footprint photo and date, the visited attractions of
 * [park], and where each tap leads. A picked photo is cropped square and stored at once, a picked
 * date too; the visited list is reloaded on return from the picker.
 */
class FootprintEditPresenter(private val activity: Activity, private val park: Int) {

    companion object {
        /**
         * These codes must differ from each other and from UCrop.REQUEST_CROP, because
         * onActivityResult dispatches on the request code alone.
         */
        private const val REQUEST_CODE_CHOOSE_PHOTO = 2322
        private const val REQUEST_CODE_VISITED = 2323
    }

    /**
     * Null while detached. Every use goes through ?., so callbacks that arrive late do nothing.
     */
    private var view: CreateFootprintView? = null
    /**
     * The visited-list load in flight. Each new load disposes the previous one first.
     */
    private var disposable: Disposable? = null

    private val listener = object : CreateFootprintView.Listener {
        override fun onPreviewClick() {
            activity.startActivity(Intent(activity, PreviewFootprintActivity::class.java))
        }

        override fun onPhotoClick() {
            val pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // The chooser's result returns to the activity, which must pass it on to
            // onActivityResult with this code.
            activity.startActivityForResult(Intent.createChooser(pick, activity.getText(R.string.choose_photo)),
                    REQUEST_CODE_CHOOSE_PHOTO)
        }

        override fun onDateClick(date: Long) {
            view?.showDatePicker(date, DatePickerDialog.OnDateSetListener { _, year, month, day ->
                val cal = Calendar.getInstance()
                // The month is zero-based, as both DatePicker and Calendar use it. The hour and
                // minute keep the current clock time from getInstance, so picking 16 Dec at 14:05
                // stores 16 Dec 14:05 local time, not midnight.
                cal.set(year, month, day)
                PrefsHolder.getStore().setFootprintDate(cal.timeInMillis)
                view?.showSelectedDate(cal.timeInMillis)
            })
        }

        override fun onVisitedAttractionsClick() {
            activity.startActivityForResult(Intent(activity, VisitedAttractionSelectActivity::class.java),
                    REQUEST_CODE_VISITED)
        }

        override fun onAttractionClick(view: View, info: Attraction) {
            // The cell's transition name is the attraction id. The viewer sends that name back,
            // and findSharedView maps it to the cell again.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, info.id)
            ActivityCompat.startActivity(activity,
                    VisitedAttractionImageViewerActivity.createIntent(activity, park, info.id), options.toBundle())
        }
    }

    fun attach(view: CreateFootprintView) {
        this.view = view
        view.setListener(listener)
        // A missing or empty stored uri shows no photo.
        PrefsHolder.getStore().footprintPhotoUri?.takeIf { it.isNotEmpty() }?.let { view.showPhoto(Uri.parse(it)) }
        // A stored date of zero or less counts as none, so today is shown. It is not written back
        // until the user picks a date.
        view.showSelectedDate(PrefsHolder.getStore().footprintDate.takeIf { it > 0 } ?: System.currentTimeMillis())
        // The photo viewer returns with the id of the page it shows: its cell becomes the shared view.
        activity.setExitSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
                // Only the first name is mapped. If no view is attached or the cell is not found,
                // the map keeps what the framework put in it.
                if (names.isNotEmpty()) {
                    this@FootprintEditPresenter.view?.findSharedView(names[0])?.let { sharedElements[names[0]] = it }
                }
            }
        })
        loadVisitedAttractions()
    }

    fun detach(view: CreateFootprintView) {
        // The load is disposed whichever view is passed. The field is cleared only for the
        // attached view, so a late detach of an old view leaves a newer one in place.
        disposable?.dispose()
        if (this.view === view) {
            this.view = null
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Reloaded whatever the result code is, since the picker may have changed the stored
            // footprint ids.
            REQUEST_CODE_VISITED -> loadVisitedAttractions()
            REQUEST_CODE_CHOOSE_PHOTO -> if (resultCode == Activity.RESULT_OK && data?.data != null) {
                // Each crop gets a new time-stamped file in the "memory" cache folder, so it never
                // overwrites the file currently shown.
                val output = Uri.fromFile(File(CacheDirectories.getDirectory(activity, "memory"),
                        "footprint-crop-img-${System.currentTimeMillis()}"))
                // Park 1 uses the land theme colour; any other park uses the sea theme colour.
                val color = ContextCompat.getColor(activity, if (park == 1) R.color.theme_land_dark else R.color.theme_sea_dark)
                val options = UCrop.Options()
                options.setActiveWidgetColor(color)
                options.setToolbarColor(color)
                options.setStatusBarColor(color)
                // The crop result comes back to the activity with UCrop.REQUEST_CROP.
                UCrop.of(data.data!!, output).withAspectRatio(1f, 1f).withOptions(options).start(activity)
            }
            UCrop.REQUEST_CROP -> if (resultCode == Activity.RESULT_OK) {
                // When the crop gives no output uri, nothing is stored and the old photo is kept.
                val uri = UCrop.getOutput(data) ?: return
                // The earlier photo file is replaced, as in the photo and date editor.
                PrefsHolder.getStore().footprintPhotoUri?.takeIf { it.isNotEmpty() }?.let { File(Uri.parse(it).path).delete() }
                // The store now points at the new crop file, which the next crop deletes in turn.
                PrefsHolder.getStore().footprintPhotoUri = uri.toString()
                view?.showPhoto(uri)
            }
        }
    }

    private fun loadVisitedAttractions() {
        disposable?.dispose()
        // The stored ids are read once, here. Later changes to the store are seen only on the next
        // load.
        val visited = PrefsHolder.getStore().getFootprints(park).toSet()
        // The filter keeps the repository's order. On error an empty list is shown instead.
        disposable = AttractionsRepository(activity, park, false).observe()
                .map { attractions -> attractions.filter { visited.contains(it.id) } }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view?.showVisitedAttractions(it) }, { view?.showVisitedAttractions(emptyList()) })
    }
}
