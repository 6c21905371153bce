/*
 * Base activity that builds a themed screen with a toolbar above the subclass's content view.
 * onCreate picks the theme, inflates the shared layout, inserts the view returned by
 * createContentView into root, then installs the toolbar as the action bar with its up button
 * wired to back navigation.
 */
package com.zalratia.disney.tokyo.infrastructure.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo3.R
import kotlinx.android.synthetic.main.bp_activity_base_action.*

abstract class ToolbarActivity : BaseActivity() {
  // Lazy so the lookup runs only after setContentView; reading it before the layout is set would
  // find no toolbar.
  protected val toolbar by lazy { findViewById<View>(R.id.toolbar) as Toolbar }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme has to be applied before super.onCreate and before any view is inflated, or the
    // views would not pick it up.
    applyTheme()
    super.onCreate(savedInstanceState)

    // Runs only on API 21 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setTransparentStatusBar()
      statusBarColor = Color.TRANSPARENT
    }
    setContentView(R.layout.bp_activity_base_action)
    // The subclass view is added as a child of root and fills it in both directions.
    root.addView(createContentView(savedInstanceState), MATCH_PARENT, MATCH_PARENT)

    setSupportActionBar(toolbar)
    // Non-null here because setSupportActionBar was just called.
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    // Zero removes the extra gap between the navigation icon and the title.
    toolbar.setContentInsetStartWithNavigation(0)
    toolbar.setNavigationOnClickListener {
      onBackPressed()
    }
  }

  abstract fun createContentView(savedInstanceState: Bundle?): View

  open fun applyTheme() {
    val prefs = PrefsHolder.getStore()
    // A last park of exactly one selects the Land theme; any other value gets the default theme.
    if (prefs.lastPark == 1) {
      setTheme(R.style.AppTheme_Land_NoActionBar)
    } else {
      setTheme(R.style.AppTheme_NoActionBar)
    }
  }
}
