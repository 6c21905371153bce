/*
 * Renders an image of the visited attractions for the stored park, lets the user edit those
 * attractions and the photo and date, and saves a full-quality render to public storage. Each
 * resume re-renders through buildPreviewStream, which filters repository attractions by the stored
 * footprint ids and hands them to FootprintGenerator off the main thread, with results delivered
 * back on the main thread. A lock overlay covers the preview only after it has loaded, while the
 * user is unpaid and footprints exist, and billing callbacks update isPaid and that overlay. The
 * unlock panel is built lazily and reused, and it receives prices stored from any earlier product
 * query.
 */
package com.zalratia.disney.tokyo.ui.footprint.preview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.activity.ToolbarActivity
import com.zalratia.disney.tokyo.infrastructure.attraction.AttractionsRepository
import com.zalratia.disney.tokyo.infrastructure.billing.BillingManager
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter
import com.zalratia.disney.tokyo.infrastructure.util.ToastUtils
import com.zalratia.disney.tokyo.infrastructure.widget.BPImageView
import com.zalratia.disney.tokyo.infrastructure.widget.BPTextView
import com.zalratia.disney.tokyo3.R
import com.zalratia.disney.tokyo.ui.ads.UnlockView
import com.zalratia.disney.tokyo.ui.footprint.FootprintGenerator
import com.zalratia.disney.tokyo.ui.footprint.create.VisitedAttractionSelectActivity
import com.zalratia.disney.tokyo.ui.imageviewer.ImageViewerActivity
import com.bosphere.logger.Logger
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.CustomEvent
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.bp_activity_create_footprint.*

class PreviewFootprintActivity : ToolbarActivity()
{
    companion object
    {
        // Matched in onRequestPermissionsResult so that only the storage request can trigger a
        // save.
        private const val REQUEST_CODE_PERMISSION = 2177
    }
    // The running preview render, replaced by the next one, and the running save.
    private var disposable: Disposable? = null
    private var saveDisposable: Disposable? = null

    // Stays false while a render runs or after it fails; updateLockLayout requires it, so the lock
    // never shows over the loading spinner.
    private var previewLoaded : Boolean = false

    private var unlockView: UnlockView? = null

    // Null until a product query returns that sku; kept here so a panel created later can still
    // show the price.
    private var unlockPrice: String? = null
    private var removeAdsPrice: String? = null

    // Read once on first use, so a later change to lastPark does not affect this activity.
    private val park by lazy { PrefsHolder.getStore().lastPark }
    // Lazy so the manager is built after construction; first touched in observeBilling during
    // onCreate.
    private val iapHelper by lazy { BillingManager(this)}
    // Starts from the stored paid flag and is updated on purchase success and inventory query success.
    private var isPaid: Boolean = PrefsHolder.getStore().hasData()


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setTitle(getString(R.string.footprint))

        // Opening from a notification stamps expiry with the current time, which records the
        // unlock reminder for the 12-hour rule.
        if (intent.getBooleanExtra("EXTRA_FROM_NOTIFICATION", false))
            PrefsHolder.getStore().setExpiry(System.currentTimeMillis())

        // Billing listener is registered here, before onResume calls refreshInventory, so the
        // inventory callbacks have a receiver.
        bindClickListeners()
        observeBilling()

        val attractions = PrefsHolder.getStore().getFootprints(park)
        // With nothing visited, the select screen opens at once; the preview still renders on
        // return because onResume reloads it.
        if (attractions.isEmpty()) {
            openAttractionSelect()
        }
    }

    override fun createContentView(savedInstanceState: Bundle?): View
    {
        return layoutInflater.inflate(R.layout.bp_activity_create_footprint, null)
    }

    override fun onResume()
    {
        super.onResume()

        val visitedAttractions = PrefsHolder.getStore().getFootprints(park)

        // Recomputed on each resume because the select screen can change the list; for example, 3
        // visited attractions show the label followed by " (3)".
        findViewById<BPTextView>(R.id.tv_btn_attractions)!!.text =
                if (visitedAttractions.isEmpty()) {
                    getString(R.string.attractions_visited)
                } else {
                    getString(R.string.attractions_visited) + " (" + visitedAttractions.size + ")"
                }

        // Re-rendered every resume so edits made in the attraction, photo or date screens appear.
        loadPreview()

        // The result comes back through onInventoryQueried, which refreshes isPaid and the lock.
        iapHelper.refreshInventory()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        when (requestCode)
        {
            REQUEST_CODE_PERMISSION ->
            {
                // An empty result array is treated as a cancelled request, so nothing is saved.
                if (grantResults.isEmpty()) {
                    return
                }

                // A single denial of either permission stops the save silently; the user must tap
                // save again.
                for (grantResult in grantResults)
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        return
                    }
                }

                savePreview()
            }
        }
    }

    override fun onBackPressed()
    {
        // When tryHide reports true, the back press stops there and the activity stays open.
        unlockView?.let {
            if (it.tryHide()) {
                return
            }
        }

        super.onBackPressed()
    }

    override fun onDestroy()
    {
        super.onDestroy()

        // Disposing stops both chains from delivering results to views after destroy.
        disposable?.dispose()
        saveDisposable?.dispose()
    }

    private val onClickListener = View.OnClickListener { v ->
        when (v.id)
        {
            // The lock tap always opens the panel and does not check the paid state.
            R.id.layout_lock -> showUnlockView()

            R.id.iv_btn_add,
            R.id.btn_attractions -> openAttractionSelect()

            R.id.iv_btn_add_photo,
            R.id.btn_photo_date -> openPhotoDateEdit()

            R.id.btn_save ->
            {
                // Gated on PrefsHolder.getStore().hasData() directly, not on the cached isPaid field.
                if (PrefsHolder.getStore().hasData()) {
                    savePreview()
                } else {
                    showUnlockView()
                }
            }
        }
    }

    private fun bindClickListeners() {
        // Hides the lock without animation before any preview exists, since previewLoaded is still
        // false.
        updateLockLayout(false)

        findViewById<FrameLayout>(R.id.layout_lock)!!.setOnClickListener(onClickListener)
        findViewById<BPImageView>(R.id.iv_btn_add)!!.setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.btn_attractions)!!.setOnClickListener(onClickListener)
        findViewById<BPImageView>(R.id.iv_btn_add_photo)!!.setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.btn_photo_date)!!.setOnClickListener(onClickListener)
        findViewById<BPTextView>(R.id.btn_save)!!.setOnClickListener(onClickListener)
    }

    private fun openAttractionSelect() {
        startActivity(Intent(this, VisitedAttractionSelectActivity::class.java))

        StatsReporter.report(CustomEvent("Edit Footprint")
                .putCustomAttribute("Item", "Visited Attractions"))
    }

    private fun openPhotoDateEdit() {
        startActivity(Intent(this, EditFootprintPhotoDateActivity::class.java))
    }

    private fun showUnlockView() {
        createUnlockView()
        unlockView!!.setHighlightedItem(4)
        // createUnlockView returns early once a panel exists, so repeated taps reuse the same one.
        unlockView!!.show(false)
    }

    private fun loadPreview() {
        // Reset first so any updateLockLayout call during loading hides the lock.
        previewLoaded = false

        showLoadingState()
        // The older render is disposed so that its bitmap cannot arrive after a newer one.
        disposable?.dispose()
        // The on-screen preview renders with lowMemory true, whereas the save renders with false.
        disposable = buildPreviewStream(true).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { bitmap ->
            val drawable = iv_preview.drawable
            // With an image already shown, the new bitmap crossfades over it for 500 ms; the first
            // load sets it directly.
            if (drawable != null) {
                val transDrawable = TransitionDrawable(arrayOf(drawable, BitmapDrawable(resources, bitmap)))
                iv_preview.setImageDrawable(transDrawable)
                transDrawable.startTransition(500)

            } else {
                iv_preview.setImageBitmap(bitmap)
            }

            previewLoaded = true

            // Also hides the spinner and reveals the lock; on error this is skipped and the lock
            // stays hidden.
            updatePhotoButton()
        }, Consumer { throwable ->
            Logger.error(tag, throwable)
            Crashlytics.logException(throwable)
            ToastUtils.showToast(this, R.string.error_generating_footprint)
        })
    }

    private fun showLoadingState() {
        // The spinner shows while the lock, the overlay and the add button are hidden, so nothing
        // can be tapped against a stale image.
        loading.smoothToShow()

        updateLockLayout(false)

        overlay.visibility = View.GONE
        iv_btn_add.visibility = View.GONE
    }

    private fun updatePhotoButton() {
        loading.smoothToHide()

        updateLockLayout(true)

        // With a stored photo the button is hidden, since buildPreviewStream draws that photo into
        // the render.
        if (PrefsHolder.getStore().footprintPhotoUri.orEmpty().isNotEmpty()) {
            iv_btn_add_photo.visibility = View.GONE
        } else {
            // Centre the add-photo button on a fixed spot of the preview, scaled to its size
            val addPhotoSize = (iv_preview.width * 0.185f).roundToInt()
            val profileCenterX = (iv_preview.width * 0.817f).roundToInt()
            val profileCenterY = (iv_preview.height * 0.849f).roundToInt()
            iv_btn_add_photo.run {
                (layoutParams as RelativeLayout.LayoutParams).also { lp ->
                    lp.width = addPhotoSize
                    lp.height = addPhotoSize
                    lp.leftMargin = profileCenterX - (addPhotoSize shr 1)
                    lp.topMargin = profileCenterY - (addPhotoSize shr 1)
                }
                visibility = View.VISIBLE
                requestLayout()
            }
        }
    }

    private fun savePreview() {
        // Both permissions are checked; if either is missing, both are requested together and a
        // full grant re-enters here from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_PERMISSION)
            return
        }

        // Disabled to block a second save while one is running; it is re-enabled only on error,
        // since success finishes the activity.
        btn_save.isEnabled = false
        loading.show()

        // BitmapSaver is mapped before observeOn, so the file is written off the main thread and
        // only the file reaches the consumer.
        saveDisposable = buildPreviewStream(false).map(BitmapSaver).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { file ->
            val uri = Uri.fromFile(file)
            // The media scanner broadcast makes the new file visible to gallery apps.
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                data = uri
            })

            ToastUtils.showToast(this, R.string.saved_to_album)

            // A footprintDate of 0 counts as unset and falls back to now, the same rule the render
            // uses, so the title matches the drawn date.
            val timestamp = PrefsHolder.getStore().footprintDate.takeIf { it != 0L } ?: System.currentTimeMillis()
            val dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(timestamp))
            val title = getString(R.string.footprint) + "@" + dateString
            ImageViewerActivity.launch(this, uri, title)

            // Finishing after the viewer launches means back from the viewer does not return here.
            finish()

            StatsReporter.report(CustomEvent("Save Footprint"))
        }, Consumer { throwable ->
            Logger.error(tag, throwable)
            Crashlytics.logException(throwable)
            ToastUtils.showToast(this, R.string.error_generating_footprint)
            loading.hide()
            btn_save.isEnabled = true
        })
    }

    private fun buildPreviewStream(lowMemory : Boolean): Single<Bitmap> {
        // Copied into a set for constant-time lookups in the filter below.
        val visitedIds = HashSet(PrefsHolder.getStore().getFootprints(park))

        // Only the first repository emission is used; a stream that completes empty becomes an
        // error in the subscriber's error consumer.
        return AttractionsRepository(this, park, false).observe()
                .map { attractions -> attractions.filter { attraction ->
                    attraction.parkId == park &&
                            visitedIds.contains(attraction.id)
                }}
                .subscribeOn(Schedulers.io())
                .firstOrError()
                .map { filtered ->
                    FootprintGenerator(this, park).apply {
                        this.setLowMemory(lowMemory)
                        this.setAttractions(filtered)
                        this.setDateMillis(PrefsHolder.getStore().footprintDate.takeIf { it != 0L }
                                ?: System.currentTimeMillis())

                        // A null or empty uri leaves the generator without a profile photo.
                        if (PrefsHolder.getStore().footprintPhotoUri.orEmpty().isNotEmpty()) {
                            this.setProfileUri(Uri.parse(PrefsHolder.getStore().footprintPhotoUri))
                        }
                    }.render()
                }
    }

    private fun observeBilling() {
        iapHelper.setListener(object : BillingManager.Listener {
            override fun onPurchaseSucceeded() {
                Logger.debug(tag, "purchase success")

                // Set before updateLockLayout, which reads isPaid, so that the lock fades out.
                isPaid = true

                updateLockLayout(true)

                unlockView?.run {
                    hide()
                }

                // Success is reported with code 0, while the failure path passes the real error
                // code.
                StatsReporter.reportPurchase(0, null)
            }

            override fun onPurchaseFailed(errorCode: Int) {
                Logger.debug(tag, "purchase failure: %d", errorCode)

                StatsReporter.reportPurchase(errorCode, null)
            }

            override fun onSkuDetailsQueried(allItems: List<SkuDetails>?) {
                // A null list leaves any earlier prices in place.
                if (allItems == null) {
                    return
                }

                allItems.forEach {
                    // Only the "unlock" and "remove.ads" skus are read; any other items are
                    // ignored.
                    if ("unlock" == it.sku) {
                        unlockPrice = it.price
                    }

                    if ("remove.ads" == it.sku) {
                        removeAdsPrice = it.price
                    }
                }

                // If no unlock view exists yet, the prices stay stored until createUnlockView
                // passes them on.
                if (unlockView != null) {
                    unlockView!!.setUpgradeContent(unlockPrice, removeAdsPrice)
                }
            }

            override fun onInventoryQueryFailed(responseCode: Int) {
                Logger.debug(tag, "query inventory failure: %d", responseCode)
            }

            override fun onInventoryQueried(isPurchased: Purchase?) {
                // Paid state is re-read from the store, not taken from the callback argument.
                isPaid = PrefsHolder.getStore().hasData()

                Logger.debug(tag, "query inventory success, is paid: %s", isPaid)

                updateLockLayout(true)

                // Prices are queried only while unpaid, the only case in which the lock and the
                // panel can be reached.
                if (!isPaid) {
                    iapHelper.querySkuDetails()
                }
            }
        })
    }

    private fun updateLockLayout(animate: Boolean) {
        // All three must hold: a loaded preview, an unpaid user and 2 footprints show the lock,
        // whereas 0 footprints hide it.
        if (previewLoaded && !isPaid && PrefsHolder.getStore().getFootprints(park).isNotEmpty()) {
            layout_lock.visibility = View.VISIBLE

            if (animate) {
                // Made visible before the fade so the 500 ms fade-in, delayed by 200 ms, can be
                // seen.
                layout_lock.animate()
                        .setDuration(500L)
                        .setStartDelay(200L)
                        .alpha(1.0f)
                        .start()
            } else {
                // Cancels any running fade so it cannot override the alpha set immediately below.
                layout_lock.animate().cancel()
                layout_lock.alpha = 1.0f
            }

        } else {
            if (animate) {
                // Visibility becomes GONE only when the fade ends, so the overlay stays drawn
                // while fading.
                layout_lock.animate()
                        .setDuration(500L)
                        .setStartDelay(0L)
                        .alpha(0.0f)
                        .withEndAction { layout_lock.visibility = View.GONE }
                        .start()
            } else {
                layout_lock.animate().cancel()
                layout_lock.alpha = 0.0f
                layout_lock.visibility = View.GONE
            }
        }
    }

    private fun createUnlockView() {
        // A single panel is kept for the activity's life and reused on every show.
        if (unlockView != null) {
            return
        }

        unlockView = UnlockView(this).apply {
            setPark(this@PreviewFootprintActivity.park)
            setFootprintPreviewButtonVisible(false)

            // Passes the prices from any earlier item query. Later results arrive through
            // onSkuDetailsQueried.
            setUpgradeContent(unlockPrice, removeAdsPrice)

            setOnInteractListener(object : UnlockView.UnlockListener {
                override fun onUpgradeClicked() {
                    iapHelper.launchPurchase()

                    StatsReporter.report(CustomEvent("Unlock")
                            .putCustomAttribute("From", "Footprint"))
                }

                override fun onCloseClicked() {
                    // Closing hides the panel but keeps the instance for later taps.
                    unlockView!!.hide()
                }

                override fun onFootprintPreviewClicked() {}
            })

            (this@PreviewFootprintActivity.findViewById<View>(android.R.id.content) as ViewGroup).addView(this)
        }
    }

    // Stateless and shared by every save; it writes into a fixed subfolder of the public DCIM
    // directory, creating that folder when it is missing.
    private object BitmapSaver : Function<Bitmap, File> {
        @Throws(Exception::class)
        override fun apply(t: Bitmap): File {
            val baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val saveDir = File(baseDir, "TokyoDisneyWaitTime")
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }

            // The millisecond timestamp in the name keeps repeated saves from overwriting each
            // other.
            val file = File(saveDir, "FOOTPRINT-IMG-" + System.currentTimeMillis() + ".jpg")
            FileOutputStream(file).apply {
                // Compressed as JPEG at quality 90 straight into the file stream.
                t.compress(Bitmap.CompressFormat.JPEG, 90, this)
                close()
            }

            // Recycled once written, since only the returned file travels on to the main thread.
            t.recycle()

            return file
        }
    }
}
