/*
 * Runs the screen for creating a footprint at the last-used park. The presenter is built lazily
 * with that park, attached in onCreate and detached in onDestroy. While attached, it drives the
 * screen through the CreateFootprintView methods, each of which forwards to a FootprintEditView,
 * and activity results are passed to it.
 */
package com.zalratia.disney.tokyo.ui.footprint.create

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.activity.ToolbarActivity
import com.zalratia.disney.tokyo3.R
import java.util.Calendar

class CreateFootprintActivity : ToolbarActivity(), CreateFootprintView {

  /**
   * Set only in createContentView; setListener and the show methods fail if called before that.
   */
  private lateinit var view: FootprintEditView
  /**
   * Read from the prefs store once, on first use, so the presenter and the view share the same
   * park.
   */
  private val park by lazy { PrefsHolder.getStore().lastPark }
  private val presenter by lazy { FootprintEditPresenter(this, park) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    title = getString(R.string.create_footprint)
    presenter.attach(this)
  }

  override fun createContentView(savedInstanceState: Bundle?): View {
    view = FootprintEditView(this, park)
    return view
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    presenter.onActivityResult(requestCode, resultCode, data)
  }

  override fun onDestroy() {
    presenter.detach(this)
    super.onDestroy()
  }

  override fun setListener(listener: CreateFootprintView.Listener) {
    view.setOnInteractListener(listener)
  }

  override fun showPhoto(uri: Uri) {
    view.setPhoto(uri)
  }

  override fun showSelectedDate(date: Long) {
    view.setDate(date)
  }

  override fun showDatePicker(date: Long, listener: DatePickerDialog.OnDateSetListener) {
    val cal = Calendar.getInstance()
    cal.timeInMillis = date
    // Calendar months are zero-based and DatePickerDialog expects the same, so a March date gives
    // month 2 with no adjustment.
    val year = cal.get(Calendar.YEAR)
    val month = cal.get(Calendar.MONTH)
    val day = cal.get(Calendar.DAY_OF_MONTH)
    DatePickerDialog(view.context, listener, year, month, day).show()
  }

  override fun showVisitedAttractions(attractions: List<Attraction>) {
    view.setVisitedAttractions(attractions)
  }

  override fun findSharedView(id: String): View? {
    return view.findAttractionView(id)
  }
}
