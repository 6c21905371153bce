/*
 * A FrameLayout that inflates a layout holding a four-column RecyclerView and fills it through the
 * inner VisitedAdapter: a full-width header at position 0, then an add button when the attraction
 * list is empty, or one thumbnail per visited attraction. The photo URI, date and attraction list
 * are kept in this view's fields and pushed into the header holder if it exists; when the adapter
 * creates the header it replays those stored values, so setters may be called before the list lays
 * out. Taps in the header, add button and thumbnails are forwarded to the listener set by
 * setOnInteractListener.
 */
package com.zalratia.disney.tokyo.ui.footprint.create

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v4.view.ViewCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalratia.disney.infrastructure.model.Attraction
import com.zalratia.disney.tokyo.infrastructure.widget.BPImageView
import com.zalratia.disney.tokyo3.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.text.DateFormat
import java.util.Date

class FootprintEditView(
        context: Context,
        private val theme: Int
) : FrameLayout(context) {

    /**
     * Lazy lookups resolve on first access, which happens in init after the layout is inflated, so
     * the view exists by then.
     */
    private val list by lazy { findViewById<RecyclerView>(R.id.list)!! }
    private val tvBtnCreate by lazy { findViewById<TextView>(R.id.tv_btn_create)!! }
    private val adapter = VisitedAdapter()
    /**
     * Defaults to the current time until setDate is called; the header shows it when it is
     * created.
     */
    private var date = System.currentTimeMillis()
    // 1x1 centered fallback returned when no matching attraction is fully visible
    @Suppress("LeakingThis")
    private val placeholderView: ImageView
    /**
     * Set only when the adapter creates the header, so it stays null until the list's first
     * layout, and setters check it before binding.
     */
    private var headerHolder: HeaderViewHolder? = null
    private var photoUri: Uri? = null
    private var listener: CreateFootprintView.Listener? = null

    init {
        View.inflate(context, R.layout.bp_view_footprint_edit, this)
        list.isNestedScrollingEnabled = false
        val layoutManager = GridLayoutManager(context, 4)
        // the header spans the whole row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Position 0 is the header, so it takes all 4 spans and every other item takes 1.
            override fun getSpanSize(position: Int): Int = if (position == 0) 4 else 1
        }
        list.layoutManager = layoutManager
        // The 10 dp spacing is converted to pixels here; GridSpacingDecoration works in pixels.
        list.addItemDecoration(GridSpacingDecoration(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10f, resources.displayMetrics).toInt()))
        list.adapter = adapter
        tvBtnCreate.setOnClickListener {
            listener?.onPreviewClick()
        }

        // Added after the inflated layout, so it is the last child, a 1x1 pixel view centered over
        // the list.
        placeholderView = ImageView(context)
        addView(placeholderView, LayoutParams(1, 1, Gravity.CENTER))
    }

    fun setOnInteractListener(l: CreateFootprintView.Listener?) {
        listener = l
    }

    fun setPhoto(uri: Uri) {
        photoUri = uri
        headerHolder?.bindPhoto(uri)
    }

    fun setDate(time: Long) {
        date = time
        headerHolder?.bindDate(time)
    }

    fun setVisitedAttractions(visitedList: List<Attraction>) {
        adapter.data.apply {
            clear()
            addAll(visitedList)
        }
        // The add button only shows when there are no attractions, so the adapter never has the
        // button and attraction items at once.
        adapter.addButtonVisible = visitedList.isEmpty()
        adapter.notifyDataSetChanged()
        headerHolder?.bindVisitedTitle(visitedList.size)

        // The create button is enabled only when at least one attraction is listed.
        tvBtnCreate.isEnabled = visitedList.isNotEmpty()

    }

    /**
     * Returns the attraction item view with the given id if it lies fully inside the list,
     * otherwise the centered placeholder view.
     */
    fun findAttractionView(id: String): View {
        // Only attached children are scanned, so an attraction scrolled off screen yields the
        // placeholder.
        list.apply {
            for (index in 0 until childCount) {
                val view = getChildAt(index)
                if (getChildViewHolder(view) is AttractionViewHolder) {
                    (view.tag as? Attraction)?.also {
                        if (it.id == id) {
                            // Strict comparisons against the padded bounds mean a thumbnail
                            // touching or crossing the top or bottom edge counts as not fully
                            // visible.
                            if (view.top > paddingTop && view.bottom < height - paddingBottom) {
                                return view
                            }
                        }
                    }
                }
            }
        }
        return placeholderView
    }

    inner class VisitedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val data = arrayListOf<Attraction>()
        var addButtonVisible = false

        private var headerViewType = 0
        private val addButtonViewType = 1
        private val attractionViewType = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                if (viewType == headerViewType) {
                    // The new holder is stored and immediately given the current photo, date and
                    // count, since setters called earlier found no holder to bind.
                    HeaderViewHolder.create(parent, theme, listener).also {
                        headerHolder = it
                        photoUri?.also { uri ->
                            headerHolder?.bindPhoto(uri)
                        }
                        it.bindDate(date)
                        headerHolder?.bindVisitedTitle(data.size)
                    }
                } else if (viewType == addButtonViewType) {
                    AddButtonViewHolder.create(parent, listener)
                } else {
                    AttractionViewHolder.create(parent, listener)
                }

        /**
         * One header plus data plus the optional button: 3 attractions give 4 items, an empty list
         * gives 2 (header and add button).
         */
        override fun getItemCount(): Int = data.size + 1 + if (addButtonVisible) 1 else 0

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                headerViewType
            } else if (addButtonVisible && position == 1) {
                addButtonViewType
            } else {
                attractionViewType
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is AttractionViewHolder) {
                // The minus one skips the header; this index is right because the add button,
                // which would shift positions, only exists when data is empty.
                holder.bind(data[position - 1])
            }
        }
    }

    class HeaderViewHolder(
            itemView: View,
            theme: Int,
            private val listener: CreateFootprintView.Listener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val ivPhoto by lazy { itemView.findViewById<ImageView>(R.id.iv_photo)!! }
        private val tvBtnAddPhoto by lazy { itemView.findViewById<TextView>(R.id.tv_btn_add_photo)!! }
        private val tvDate by lazy { itemView.findViewById<TextView>(R.id.tv_date)!! }
        private val tvVisitedTitle by lazy { itemView.findViewById<TextView>(R.id.tv_visited_title)!! }
        private val tvBtnEdit by lazy { itemView.findViewById<TextView>(R.id.tv_btn_edit)!! }

        /**
         * Held in a field because Picasso keeps only a weak reference to a Target, so a local
         * object could be collected before the bitmap arrives.
         */
        private val photoTarget = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                // The loaded bitmap is shown as a circular drawable and the add-photo label
                // becomes the change-photo text; on failure or prepare nothing changes.
                itemView.resources?.also { res ->
                    RoundedBitmapDrawableFactory.create(res, bitmap).also { drawable ->
                        drawable.setCircular(true)
                        ivPhoto.setImageDrawable(drawable)
                    }
                }
                tvBtnAddPhoto.setText(R.string.change_photo)
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) = Unit
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit
        }
        /**
         * Kept so the date click hands the listener the currently shown time rather than a value
         * captured at creation.
         */
        private var date: Long = 0L

        init {
            // Theme 1 takes the land color resources; any other value takes the sea ones.
            if (theme == 1) {
                tvBtnAddPhoto.setTextColor(ContextCompat.getColorStateList(itemView.context, R.color.text_theme_land_dark_selector))
                tvDate.setTextColor(ContextCompat.getColor(itemView.context, R.color.theme_land_dark))
                tvBtnEdit.setTextColor(ContextCompat.getColorStateList(itemView.context, R.color.text_theme_land_dark_selector))
            } else {
                tvBtnAddPhoto.setTextColor(ContextCompat.getColorStateList(itemView.context, R.color.text_theme_sea_dark_selector))
                tvDate.setTextColor(ContextCompat.getColor(itemView.context, R.color.theme_sea_dark))
                tvBtnEdit.setTextColor(ContextCompat.getColorStateList(itemView.context, R.color.text_theme_sea_dark_selector))
            }
            itemView.findViewById<View>(R.id.layout_btn_add_photo)!!.setOnClickListener {
                listener?.onPhotoClick()
            }
            itemView.findViewById<View>(R.id.layout_date)!!.setOnClickListener {
                listener?.onDateClick(date)
            }
            tvBtnEdit.setOnClickListener {
                listener?.onVisitedAttractionsClick()
            }
        }

        fun bindPhoto(uri: Uri) {
            itemView.resources?.also { res ->
                val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        70f, res.displayMetrics).toInt()
                // The image is scaled down, never up, and center-cropped to a 70 dp square;
                // NO_CACHE and NO_STORE skip the memory cache, so a new image behind the same URI
                // is decoded again.
                Picasso.with(ivPhoto.context).load(uri)
                        .resize(size, size).onlyScaleDown()
                        .centerCrop()
                        .noPlaceholder()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(photoTarget)
            }
        }

        fun bindDate(time: Long) {
            date = time
            // Formatted in the default locale's short date style.
            tvDate.text = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(time))
        }

        fun bindVisitedTitle(count: Int) {
            val title = itemView.resources.getString(R.string.attractions_visited)
            // With no attractions the title has no count and the button reads add; with 3 the
            // title gets " (3)" appended and the button reads edit.
            if (count == 0) {
                tvVisitedTitle.text = title
                tvBtnEdit.setText(R.string.add)
            } else {
                tvVisitedTitle.text = "$title ($count)"
                tvBtnEdit.setText(R.string.edit)
            }
        }

        companion object {
            fun create(parent: ViewGroup, theme: Int, listener: CreateFootprintView.Listener?) =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.bp_view_footprint_edit_header, parent, false).let {
                                HeaderViewHolder(it, theme,
                                        listener)
                            }
        }
    }

    private class AttractionViewHolder(itemView: View,
                                       private val listener: CreateFootprintView.Listener?) : RecyclerView.ViewHolder(itemView) {

        init {
            (itemView as BPImageView).setTintColorList(R.color.tint_img_selector)
            // The click reads the tag at tap time, so a recycled holder reports whichever
            // attraction it was last bound to.
            itemView.setOnClickListener { view ->
                (view.tag as? Attraction)?.also { info ->
                    listener?.onAttractionClick(view, info)
                }

            }
        }

        fun bind(data: Attraction) {
            (itemView as ImageView).also { img ->
                img.tag = data
                // The attraction id is the transition name, which gives each thumbnail a distinct
                // name.
                ViewCompat.setTransitionName(img, data.id)
                data.thumbUrl.let { url ->
                    if (url.isNullOrEmpty()) {
                        // On an empty URL any pending load for this recycled view is cancelled and
                        // the image cleared, so an earlier attraction's thumbnail cannot appear.
                        Picasso.with(img.context).cancelRequest(img)
                        img.setImageDrawable(null)
                    } else {
                        Picasso.with(img.context).load(url).fit().centerCrop().into(img)
                    }
                }
            }
        }

        companion object {
            fun create(parent: ViewGroup, listener: CreateFootprintView.Listener?): AttractionViewHolder =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.bp_view_footprint_edit_item_attraction, parent, false)
                            .let { AttractionViewHolder(it, listener) }
        }
    }

    private class AddButtonViewHolder(itemView: View,
                                      private val listener: CreateFootprintView.Listener?) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // Fires the same listener call as the header's edit button.
                listener?.onVisitedAttractionsClick()
            }
        }

        companion object {
            fun create(parent: ViewGroup, listener: CreateFootprintView.Listener?): AddButtonViewHolder =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.bp_view_footprint_edit_item_add_button, parent, false)
                            .let { AddButtonViewHolder(it, listener) }
        }
    }

    // Even spacing around the 4-column grid; the header at position 0 gets no offsets
    private class GridSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Positions after the header are re-based to index 0 so columns count from the first
            // item below it.
            val position = parent.getChildAdapterPosition(view)
            if (position == 0) {
                outRect.set(0, 0, 0, 0)
                return
            }
            val index = position - 1
            val spanCount = 4

            val column = index % spanCount

            // Each item's left and right insets sum to 1.25 times spacing, and facing insets sum
            // to spacing: with spacing 20, columns 0 to 3 get left 20, 15, 10, 5 and right 5, 10,
            // 15, 20, so every gap and both outer edges are 20.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            // Only the first grid row gets a top inset; later rows rely on the bottom inset of the
            // row above.
            if (index < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        }
    }
}
