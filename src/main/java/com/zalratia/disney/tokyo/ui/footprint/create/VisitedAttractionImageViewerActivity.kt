/*
 * Shows a full-screen, swipeable gallery of photos for the attractions that the stored footprints
 * list for one park, opening on the attraction whose id matches the start id. In `onCreate` the
 * toolbar is moved, a page listener is registered, the attraction stream is subscribed, and the
 * enter transition is postponed. When a list arrives, an `ImageAdapter` is built with a tap
 * listener and a `PageCallback`, then installed at the start page. Once that page's image finishes
 * or fails, the postponed enter transition resumes on the next pre-draw. The shared `fullscreen`
 * flag is flipped by photo taps and read by the pull callbacks, and a vertical pull on an unzoomed
 * photo either finishes the activity with the return transition or springs back.
 */
package com.zalratia.disney.tokyo.ui.footprint.create

import android.annotation.SuppressLint
import android.app.SharedElementCallback
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.transition.ArcMotion
import android.transition.ChangeBounds
import android.transition.ChangeClipBounds
import android.transition.ChangeImageTransform
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.activity.ToolbarActivity
import com.zalratia.disney.tokyo.infrastructure.attraction.AttractionsRepository
import com.zalratia.disney.tokyo.infrastructure.util.LocalizedLabels
import com.zalratia.disney.tokyo.infrastructure.util.PagingTouchHandler
import com.zalratia.disney.tokyo.infrastructure.util.ScreenSize
import com.zalratia.disney.tokyo.infrastructure.widget.BPPullableFrameLayout
import com.zalratia.disney.tokyo3.R
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.bp_activity_attraction_image_viewer.*
import kotlinx.android.synthetic.main.bp_view_visited_attraction_image.view.*

class VisitedAttractionImageViewerActivity : ToolbarActivity() {

    // Intent extra keys; `createIntent` is the only shown writer of them, and the lazy fields
    // below read them back.
    companion object {
        private const val EXTRA_PARK = "EXTRA_PARK"
        private const val EXTRA_START_ID = "EXTRA_START_ID"

        /**
         * `startId` is compared against `Attraction.id` in `loadAttractions` to pick the first
         * page shown.
         */
        fun createIntent(context: Context, park: Int, startId: String): Intent {
            return Intent(context, VisitedAttractionImageViewerActivity::class.java).also {
                it.putExtra(EXTRA_PARK, park)
                it.putExtra(EXTRA_START_ID, startId)
            }
        }
    }

    // Flipped by each photo tap; while true the toolbar and description row stay at alpha 0, and
    // the pull callbacks leave their alpha alone.
    private var fullscreen = false

    // Falls back to park 1 when the extra is absent; lazy so the intent is read only on first use.
    private val park by lazy {
        intent.getIntExtra(EXTRA_PARK, 1)
    }

    // May be null if the extra is missing; then no id matches and the gallery opens on page 0.
    private val startId by lazy {
        intent.getStringExtra(EXTRA_START_ID)
    }

    // Keeps only attractions whose id is in the footprint set, sorted by localized spot name;
    // `distinctUntilChanged` drops an emission equal to the previous list, so the pager is not
    // rebuilt for identical content.
    private val attractionsStream by lazy {
        val names = PrefsHolder.getStore().getFootprints(park)
        // The set gives constant-time lookups in the filter and collapses duplicate entries; it is
        // read once, when the stream is first accessed.
        val visitedIds = names.toSet()
        AttractionsRepository(this, park, false).observe()
            .map { attractions ->
                attractions.filter {
                    visitedIds.contains(it.id)
                }.sortedBy { attraction ->
                    LocalizedLabels.getSpotName(this, attraction)
                }
            }.distinctUntilChanged()
    }

    override fun applyTheme() {
        // The theme follows the store's last park, not the park extra, so the two are read
        // independently.
        val storedPark = PrefsHolder.getStore().getLastPark()
        // A stored park of exactly 1 selects the Land theme; any other value, including 0,
        // selects the Sea theme.
        if (storedPark == 1) {
            setTheme(R.style.ImageViewerLandTheme)
        } else {
            setTheme(R.style.ImageViewerSeaTheme)
        }
    }

    // The stream result is handed over through the main-thread scheduler, so the postpone call at
    // the end of this method runs before any adapter exists.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColorRes(R.color.image_viewer_status_bar)

        setupToolbar()
        registerPageListener()
        loadAttractions()

        setupWindowTransitions()
    }

    private fun setupWindowTransitions() {
        // Window transitions need Lollipop; below it nothing is postponed and the activity appears
        // without waiting for the image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        // Overlap lets this window's fade run while the calling activity is still transitioning.
        window.setAllowEnterTransitionOverlap(true)
        window.setAllowReturnTransitionOverlap(true)

        // Entering
        Fade(Fade.MODE_IN).apply {
            duration = 200L
            interpolator = LinearInterpolator()
        }.let(window::setEnterTransition)
        Fade(Fade.MODE_OUT).apply {
            duration = 200L
            interpolator = LinearInterpolator()
        }.let(window::setReturnTransition)
        // Shared Element
        TransitionSet().apply {
            // The bounds change travels along an arc of at most 30 degrees, combined with
            // transform, clip and image-matrix changes, all over 200 ms with deceleration.
            addTransition(
                ChangeBounds().apply {
                    pathMotion = ArcMotion().apply {
                        maximumAngle = 30f
                    }
                }
            )
            addTransition(ChangeTransform())
            addTransition(ChangeClipBounds())
            addTransition(ChangeImageTransform())
            duration = 200L
            interpolator = DecelerateInterpolator()
        }.let(window::setSharedElementEnterTransition)
        // Remaps the shared element to the photo of the page currently shown, so the transition
        // animates the image actually visible even after paging.
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: MutableList<String>, sharedElements: MutableMap<String, View>) {
                // Cleared first so no default mapping survives; if no child matches, the map stays
                // empty and no shared element animates.
                sharedElements.clear()
                if (names.isEmpty()) {
                    return
                }
                val currentItem = pager.currentItem
                // Pages are found through the position tag set in `instantiateItem`; only children
                // the pager currently has attached are searched.
                for (index in 0 until pager.childCount) {
                    val view = pager.getChildAt(index)
                    val tag = view.tag
                    if (tag is Int && tag == currentItem) {
                        val imageView = view.photo_view
                        val updateName = ViewCompat.getTransitionName(imageView)
                        // Without a transition name, the photo is bound under the first requested
                        // name; otherwise the name list is replaced with the photo's name (the
                        // attraction id) so the name list and the map agree.
                        if (updateName.isNullOrEmpty()) {
                            sharedElements[names[0]] = imageView
                        } else {
                            names.clear()
                            names.add(updateName)
                            sharedElements[updateName] = imageView
                        }
                        return
                    }
                }
            }
        })
        // Held until `onPageSettled` for the start page triggers
        // `supportStartPostponedEnterTransition`.
        postponeEnterTransition()
    }

    private fun registerPageListener() {
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Only called on page changes, not for the initial `setAdapter`, which is why
            // `loadAttractions` calls `showAttractionInfo` itself.
            override fun onPageSelected(position: Int) {
                showAttractionInfo(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    // Casts the adapter, so it may run only after `loadAttractions` has installed an
    // `ImageAdapter`.
    private fun showAttractionInfo(position: Int) {
        updateTitle(position)
        val adapter = pager.adapter as ImageAdapter
        val attraction = adapter.getItem(position)
        tv_attraction.text = LocalizedLabels.getSpotName(this, attraction)
        tv_area.text = LocalizedLabels.getAreaName(
            this,
            attraction.parkId,
            attraction.areaId,
            attraction.areaName
        )
    }

    private fun updateTitle(position: Int) {
        // Positions are zero-based: position 2 of 5 pages gives the title "3/5".
        val pageNumber = position + 1
        val totalPages = pager.adapter!!.count
        val text = "$pageNumber/$totalPages"
        setTitle(text)
    }

    // Each emitted list rebuilds the whole adapter and jumps back to the start page.
    @SuppressLint("CheckResult")
    private fun loadAttractions() {
        attractionsStream.observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<List<Attraction>> { attractions ->
                var startPosition = 0
                // The labeled `run` lets the lambda return end the scan at the first match; with
                // no match, including an empty list, `startPosition` stays 0.
                run loop@{
                    attractions.forEachIndexed { index, attraction ->
                        if (attraction.id == startId) {
                            startPosition = index
                            return@loop
                        }
                    }
                }
                val adapter = ImageAdapter(attractions)
                // A new callback object is made per adapter, so `transitionStarted` guards only
                // within one list.
                adapter.setPageCallback(object : PageCallback {
                    private var transitionStarted = false

                    // Fires once per page image load, neighbours included, and again if a page is
                    // re-instantiated; only the first settle of the start page resumes the
                    // transition.
                    override fun onPageSettled(position: Int) {
                        if (position != startPosition) {
                            return
                        }
                        if (transitionStarted) {
                            return
                        }
                        transitionStarted = true
                        // Waits for the next pre-draw so the loaded image is laid out before the
                        // transition captures it; the listener removes itself, so it runs once.
                        pager.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                pager.viewTreeObserver.removeOnPreDrawListener(this)
                                this@VisitedAttractionImageViewerActivity.supportStartPostponedEnterTransition()
                                return true
                            }
                        })
                    }

                    // In fullscreen the chrome is already at alpha 0, so nothing is animated.
                    override fun onPullStart() {
                        if (!fullscreen) {
                            ViewCompat.animate(toolbar).alpha(0f)
                                .setDuration(200L)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .start()
                            ViewCompat.animate(layout_descriptions).alpha(0f)
                                .setDuration(200L)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .start()
                        }
                    }

                    // On dismiss, the immersive flags are cleared before finishing so the return
                    // transition runs with the system bars shown; otherwise the chrome fades back
                    // in unless fullscreen hid it.
                    override fun onDismissRequested(shouldDismiss: Boolean) {
                        if (shouldDismiss) {
                            applyUiVisibility(false)
                            supportFinishAfterTransition()
                        } else if (!fullscreen) {
                            ViewCompat.animate(toolbar).alpha(1f)
                                .setDuration(200L)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .start()
                            ViewCompat.animate(layout_descriptions).alpha(1f)
                                .setDuration(200L)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .start()
                        }
                    }
                })
                adapter.setOnPhotoTapListener(object : OnPhotoTapListener {
                    override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {
                        // First tap: `fullscreen` becomes true, alpha 0, immersive flags on; a
                        // second tap reverses all three.
                        fullscreen = !fullscreen
                        val alpha = if (fullscreen) {
                            0f
                        } else {
                            1f
                        }
                        ViewCompat.animate(toolbar).alpha(alpha)
                            .setDuration(200L)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .start()
                        ViewCompat.animate(layout_descriptions).alpha(alpha)
                            .setDuration(200L)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .start()
                        applyUiVisibility(fullscreen)
                    }
                })
                pager.setAdapter(adapter)
                pager.setCurrentItem(startPosition)
                showAttractionInfo(startPosition)
            })
    }

    // A true argument adds immersive flags hiding the status and navigation bars; false keeps only
    // the layout flags. Both keep content laid out behind the bars, so toggling does not resize
    // the content.
    private fun applyUiVisibility(visible: Boolean) {
        window.decorView.systemUiVisibility = if (visible) {
            (View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        } else {
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
    }

    // The toolbar is moved into `fit_system_window_container` at index 0; the title is cleared
    // until `updateTitle` first runs.
    private fun setupToolbar() {
        (toolbar.parent as ViewGroup).removeView(toolbar)
        fit_system_window_container.addView(toolbar, 0)
        toolbar.setBackgroundResource(R.color.image_viewer_toolbar_bg)
        setTitle(null)
    }

    // With a null root, the inflater ignores the root element's layout_ attributes.
    override fun createContentView(savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.bp_activity_attraction_image_viewer, null)
    }

    // One page per attraction, keyed by its own view. Listeners are read when a page is created,
    // so they must be set before `setAdapter`.
    private class ImageAdapter(private val attractions: List<Attraction>) : PagerAdapter() {

        private var photoListener: OnPhotoTapListener? = null
        private var pageCallback: PageCallback? = null

        fun setOnPhotoTapListener(listener: OnPhotoTapListener) {
            photoListener = listener
        }

        fun setPageCallback(listener: PageCallback) {
            pageCallback = listener
        }

        fun getItem(position: Int): Attraction {
            return attractions[position]
        }

        override fun getCount(): Int {
            return attractions.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(container.context)
            val layout = inflater.inflate(R.layout.bp_view_visited_attraction_image, container, false) as BPPullableFrameLayout
            // The position tag lets `onMapSharedElements` find the page showing
            // `pager.currentItem`.
            layout.tag = position
            val photoView = layout.photo_view
            photoView.setOnPhotoTapListener(photoListener)
            // The minimum scale is 1, the medium 2 and the maximum 3; each must exceed the one before.
            photoView.setScaleLevels(1f, 2f, 3f)
            layout.setOnPullEventListener(object : PagingTouchHandler.PagingListener {
                // True while the snap-back animation runs, which blocks a new drag until it ends.
                private var dragged = false
                override fun canDrag(): Boolean {
                    if (dragged) {
                        return false
                    }
                    // A pull can start only at minimum zoom, so panning a zoomed photo is not
                    // taken as a dismiss gesture.
                    return photoView.scale == photoView.minimumScale
                }

                override fun onDragStart() {
                    pageCallback?.onPullStart()
                    // Stops the pager from intercepting, so horizontal paging cannot steal the
                    // drag.
                    layout.requestDisallowInterceptTouchEvent(true)
                }

                override fun onDrag(x: Float, y: Float) {
                    // Only the vertical offset is followed; `x` is ignored.
                    photoView.translationY = y
                }

                override fun onDragEnd(aborted: Boolean, xMargin: Float, yMargin: Float, xVelocity: Float, yVelocity: Float) {
                    layout.requestDisallowInterceptTouchEvent(false)
                    // Dismisses when abs(yMargin) exceeds 10% of the page height, or when
                    // abs(yVelocity) is over 1000. For a 2000px page, the first threshold is 200px.
                    if (Math.abs(yMargin) / (layout.height * 0.5f) > 0.2f || Math.abs(yVelocity) > 1000) {
                        pageCallback?.onDismissRequested(true)
                        return
                    }
                    // 戻す
                    pageCallback?.onDismissRequested(false)
                    // Set before the 200 ms snap-back starts and cleared by its end action.
                    dragged = true
                    ViewCompat.animate(photoView).translationY(0f).setDuration(200L).setInterpolator(FastOutSlowInInterpolator()).withEndAction(Runnable {
                        dragged = false
                    }).start()
                }
            })

            val attraction = attractions[position]
            // The attraction id becomes the transition name matched in `onMapSharedElements`.
            ViewCompat.setTransitionName(photoView, attraction.id)
            // `size[1]` bounds both width and height; `centerInside` keeps the aspect ratio, and
            // `onlyScaleDown` leaves smaller images at their own size.
            val size = ScreenSize.getSortedScreenSize()
            val maxSize = size[1]
            val thumbUrl = attraction.thumbUrl
            if (thumbUrl.isNullOrEmpty()) {
                // Cancels any earlier request still bound to this view, shows the placeholder, and
                // settles at once so the transition is not left waiting.
                Picasso.with(container.context).cancelRequest(photoView)
                photoView.setImageResource(R.color.placeholder)
                pageCallback?.onPageSettled(position)
            } else {
                // The spinner stays up until either callback; both success and error settle the
                // page, so the postponed transition resumes even when loading fails.
                layout.progress.show()
                Picasso.with(container.context).load(thumbUrl)
                    .error(R.color.placeholder)
                    .resize(maxSize, maxSize)
                    .centerInside()
                    .onlyScaleDown()
                    .into(photoView, object : Callback {
                        override fun onSuccess() {
                            layout.progress.hide()
                            pageCallback?.onPageSettled(position)
                        }

                        override fun onError() {
                            layout.progress.hide()
                            pageCallback?.onPageSettled(position)
                        }
                    })
            }
            // The returned layout is the key object that `isViewFromObject` and `destroyItem`
            // receive.
            container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return layout
        }

        /**
         * Only `View` keys are removed; any other object is ignored.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            if (`object` is View) {
                container.removeView(`object`)
            }
        }
    }

    // Lets adapter pages report to the activity when a pull starts, when a page's image has loaded
    // or failed, and whether a finished drag should dismiss.
    interface PageCallback {

        fun onPullStart()

        fun onPageSettled(position: Int)

        fun onDismissRequested(shouldDismiss: Boolean)
    }
}
