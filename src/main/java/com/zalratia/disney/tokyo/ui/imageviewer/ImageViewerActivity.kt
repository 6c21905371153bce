/*
 * Shows one image from the launching intent's data URI in a zoomable photo view, with a share
 * action and a toolbar that taps toggle. onCreate picks a theme from the stored last park, builds
 * the window, toolbar and photo view, then starts the Picasso load. The activity closes itself
 * when there is no URI or the load fails. Sharing reads the same data URI again, and the title
 * travels as the "EXTRA_TITLE" extra that launch writes and setupToolbar reads.
 */
package com.zalratia.disney.tokyo.ui.imageviewer

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.activity.BaseActivity
import com.zalratia.disney.tokyo.infrastructure.util.ScreenSize
import com.zalratia.disney.tokyo3.R
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.bp_activity_image_viewer.*
import java.io.File

class ImageViewerActivity : BaseActivity() {

    /**
     * Records whether the last tap hid the toolbar and system bars; it starts false, so the first
     * tap hides them.
     */
    private var toolbarHidden: Boolean = false

    /**
     * Park 1 selects the Land theme and any other stored value selects the Sea theme; it runs
     * before setContentView so the layout inflates with the chosen theme.
     */
    private fun applyTheme() {
        if (PrefsHolder.getStore().lastPark == 1) {
            setTheme(R.style.ImageViewerLandTheme)
        } else {
            setTheme(R.style.ImageViewerSeaTheme)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()
        setupWindow()
        setStatusBarColorRes(R.color.image_viewer_status_bar)
        setContentView(R.layout.bp_activity_image_viewer)

        setupToolbar()
        setupPhotoView()

        loadImage()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_share -> {
                // The data URI's path is wrapped in a File and turned into a content URI under the
                // "<package>.fileprovider" authority, with read permission granted to the chosen
                // app. Without a data URI the item is still consumed but nothing is shared.
                val imageUri = intent.data
                if (imageUri != null) {
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.fileprovider", File(imageUri.path)))
                    shareIntent.type = "image/jpeg"
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share)))
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun loadImage() {
        val imageUri = intent.data
        if (imageUri == null) {
            finish()
            return
        }
        progress.show()
        // The second entry of the sorted screen size bounds both sides; centerInside with
        // onlyScaleDown shrinks the image to fit that square but never enlarges a smaller one.
        val displaySize = ScreenSize.getSortedScreenSize()[1]
        Picasso.with(this@ImageViewerActivity)
                .load(imageUri)
                .resize(displaySize, displaySize)
                .centerInside()
                .onlyScaleDown()
                .into(photo_view, object : Callback {
                    override fun onSuccess() {
                        progress.hide()
                    }

                    // A failed load closes the viewer rather than leaving the spinner showing.
                    override fun onError() {
                        finish()
                    }
                })
    }

    private fun setupPhotoView() {
        photo_view.setBackgroundColor(Color.BLACK)
        // Three zoom steps: fit, double and triple.
        photo_view.setScaleLevels(1.0f, 2.0f, 3.0f)
        photo_view.setOnPhotoTapListener(object : OnPhotoTapListener {
            override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {
                // Each tap flips the state, and the toolbar fades to alpha 0 or back to 1 over 200
                // ms.
                toolbarHidden = !toolbarHidden
                val alpha = if (toolbarHidden) 0.0f else 1.0f
                ViewCompat.animate(toolbar)
                        .alpha(alpha)
                        .setDuration(200)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .start()
                val decor = window.decorView
                // The three LAYOUT flags stay set in both states, so content keeps drawing behind
                // the bars and does not shift when they appear. Hiding adds the navigation,
                // fullscreen and immersive flags.
                decor.systemUiVisibility = if (toolbarHidden) {
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE
                } else {
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
            }
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setBackgroundResource(R.color.image_viewer_toolbar_bg)
        // The title may be null when launch was given none.
        val title = intent.getStringExtra("EXTRA_TITLE")
        setTitle(title)
    }

    companion object {

        /**
         * Starts the viewer with imageUri as the intent data, which both loading and sharing read,
         * and the optional title under "EXTRA_TITLE".
         */
        fun launch(context: Context, imageUri: Uri, title: String?) {
            val imageViewerIntent = Intent(context, ImageViewerActivity::class.java)
            imageViewerIntent.data = imageUri
            imageViewerIntent.putExtra("EXTRA_TITLE", title)
            context.startActivity(imageViewerIntent)
        }
    }
}
