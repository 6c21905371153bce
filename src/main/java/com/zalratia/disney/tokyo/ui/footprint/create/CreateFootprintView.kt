package com.zalratia.disney.tokyo.ui.footprint.create

import android.app.DatePickerDialog
import android.net.Uri
import android.view.View
import com.zalratia.disney.infrastructure.model.Attraction

/**
 * What [FootprintEditPresenter] drives: the footprint editor screen ([CreateFootprintActivity]).
 */
interface CreateFootprintView {

    fun setListener(listener: Listener)

    fun showPhoto(uri: Uri)

    fun showSelectedDate(date: Long)

    fun showDatePicker(date: Long, listener: DatePickerDialog.OnDateSetListener)

    fun showVisitedAttractions(attractions: List<Attraction>)

    /** The attraction cell with this id, for the shared-element return from the photo viewer. */
    fun findSharedView(id: String): View?

    /** The user's taps on the editor. */
    interface Listener {
        fun onPreviewClick()

        fun onPhotoClick()

        fun onDateClick(date: Long)

        fun onVisitedAttractionsClick()

        fun onAttractionClick(view: View, info: Attraction)
    }
}
