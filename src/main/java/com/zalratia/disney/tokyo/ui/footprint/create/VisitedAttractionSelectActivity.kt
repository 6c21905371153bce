/*
 * Shows the current park's attractions as a checklist so the user can mark which ones they have
 * visited, then saves the marked ids when Save is pressed. On create, the stored footprints seed
 * an in-memory id set, and the attractions repository stream is subscribed. Each emission is
 * mapped off the main thread into name-sorted rows, optionally grouped under two header strings,
 * and handed to the adapter on the main thread. Row clicks toggle ids in that shared set, and
 * binding reads the set back to show each tick. Nothing is persisted until the save menu item
 * writes the whole set and finishes.
 */
package com.zalratia.disney.tokyo.ui.footprint.create

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zalratia.disney.infrastructure.prefs.PrefsHolder
import com.zalratia.disney.tokyo.infrastructure.activity.ToolbarActivity
import com.zalratia.disney.tokyo.infrastructure.attraction.AttractionsRepository
import com.zalratia.disney.tokyo.infrastructure.util.LocalizedLabels
import com.zalratia.disney.tokyo.infrastructure.util.SpringUtils
import com.zalratia.disney.tokyo.infrastructure.widget.BPImageView
import com.zalratia.disney.tokyo.infrastructure.widget.decoration.DividerItemDecoration
import com.zalratia.disney.tokyo3.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class VisitedAttractionSelectActivity : ToolbarActivity() {

    /**
     * Holds the subscription from loadAttractions; it is disposed in onDestroy so a late emission
     * cannot touch the adapter of a destroyed activity.
     */
    private var disposable: Disposable? = null

    private lateinit var list: RecyclerView
    /**
     * Read once when the activity is constructed; the same value selects which attractions load,
     * which footprints are read and written, and the tick tint.
     */
    private val parkType = PrefsHolder.getStore().lastPark
    /**
     * Working copy of visited ids, shared with the inner view holders. Changes reach storage only
     * through the save item, so leaving any other way discards them.
     */
    private val selectedIds = HashSet<String>()
    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.add_attractions_visited)

        // Seeded before loading so rows bound from the first emission already show stored visits.
        selectedIds.addAll(PrefsHolder.getStore().getFootprints(parkType))
        updateSelection()

        loadAttractions()
    }

    override fun createContentView(savedInstanceState: Bundle?): View {
        list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        val decoration = DividerDecoration(this)
        decoration.setLeftOffset(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76f, resources.displayMetrics).toInt())
        list.addItemDecoration(decoration)
        list.adapter = adapter
        return list
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_save) {
            // Replaces this park's stored footprints with the whole set, including ids the user
            // never touched.
            PrefsHolder.getStore().setFootprints(parkType, selectedIds)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadAttractions() {
        disposable = AttractionsRepository(this, parkType, false).observe()
            .map {
                it.filter { it.id != "245" }
                    .map {
                        ItemData(it.id,
                            it.flagged,
                            it.thumbUrl,
                            LocalizedLabels.getSpotName(this, it),
                            LocalizedLabels.getAreaName(this, it.parkId, it.areaId, it.areaName))
                    }
                    .sortedWith(NameComparator())
                    .let {
                        // Section headers are only added when both groups have entries
                        val (fastPass, others) = it.partition { it.isFastPass }
                        when {
                            // partition keeps the sorted order, so each group stays ordered by
                            // name. For example, 3 fast-pass and 5 other rows give 10 entries: a
                            // header, 3 items, a header and 5 items. With no fast-pass rows, the 5
                            // others are returned with no headers.
                            fastPass.isEmpty() -> others
                            others.isEmpty() -> fastPass
                            else -> ArrayList<Any>(fastPass.size + others.size + 2).apply {
                                add(getString(R.string.fast_pass))
                                addAll(fastPass)
                                add(getString(R.string.others))
                                addAll(others)
                            }
                        }
                    }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Every emission replaces the whole list; rebinding reads selectedIds again, so
                // ticks made earlier survive a reload.
                adapter.items.clear()
                adapter.items.addAll(it)
                adapter.notifyDataSetChanged()
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    private fun updateSelection() {
    }

    private class DividerDecoration(context: Context)
        : DividerItemDecoration(context, R.color.divider) {

        init {
            setLeftOffset(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76f, context.resources.displayMetrics).toInt())
        }

        // Attraction rows get a divider unless the next row is a section header
        override fun shouldDrawDivider(parent: RecyclerView, child: View): Boolean {
            // Header rows never draw. The last attached child has no following view to check, so
            // it draws. For items A, B and then a header, A draws and B does not.
            return parent.getChildViewHolder(child) is ItemViewHolder &&
                (parent.indexOfChild(child).let {
                    if (it < parent.childCount - 1) {
                        parent.getChildViewHolder(parent.getChildAt(it + 1)) !is DividerViewHolder
                    } else true
                })
        }
    }

    /**
     * One attraction row; name and areaName come from LocalizedLabels and may be null.
     */
    data class ItemData(
        val id: String,
        val isFastPass: Boolean,
        val thumbUrl: String?,
        val name: String?,
        val areaName: String?
    )

    private class NameComparator: Comparator<ItemData> {
        override fun compare(o1: ItemData, o2: ItemData): Int {
            // compareValues orders a null name before any non-null one.
            return compareValues(o1.name, o2.name)
        }
    }

    inner class ItemAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Holds ItemData rows and String header titles; any entry that is not ItemData is treated
         * as a header and cast to String when bound.
         */
        val items = ArrayList<Any>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 0 comes from getItemViewType for ItemData entries; everything else gets
            // the header layout.
            return if (viewType == 0) {
                ItemViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.bp_view_footprint_visited_select_list_item_attraction, parent, false))
            } else {
                DividerViewHolder(LayoutInflater.from(parent.context).inflate(
                    R.layout.bp_view_footprint_visited_select_list_item_divider, parent, false))
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (items[position] is VisitedAttractionSelectActivity.ItemData) 0 else 1
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemViewHolder) {
                holder.bind(items[position] as VisitedAttractionSelectActivity.ItemData)
            } else if (holder is DividerViewHolder) {
                holder.bind(items[position] as String)
            }
        }
    }

    inner class DividerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(data: String) {
            (itemView as TextView).text = data
        }
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up on first use; the !! throws if the inflated layout lacks the id.
         */
        private val ivThumb by lazy { view.findViewById<ImageView>(R.id.iv_thumb)!! }
        private val tvName by lazy { view.findViewById<TextView>(R.id.tv_name)!! }
        private val tvSecondary by lazy { view.findViewById<TextView>(R.id.tv_secondary)!! }
        private val ivVisited by lazy { view.findViewById<BPImageView>(R.id.iv_visited)!! }

        /**
         * 70dp in pixels, used as the square size Picasso resizes thumbnails to.
         */
        private val thumbSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f,
             view.resources.displayMetrics)
            .toInt()

        init {
            // Touching ivVisited here forces its lookup at construction. parkType 1 takes the land
            // selector, and any other value takes the sea selector.
            ivVisited.setTintColorList(if (parkType == 1)
                R.color.tint_visited_attraction_visited_land_selector
            else R.color.tint_visited_attraction_visited_sea_selector)
            val handler = View.OnClickListener { v ->
                val item = itemView.tag
                if (item is ItemData) {
                    when {
                        // The toggle follows the icon's selected state, which bind keeps equal to
                        // set membership. Only selecting plays the scale animation.
                        ivVisited.isSelected -> {
                            selectedIds.remove(item.id)
                            ivVisited.isSelected = false
                        }
                        else -> {
                            selectedIds.add(item.id)
                            ivVisited.isSelected = true
                            SpringUtils.animateScale(ivVisited, 0.8f, 1.0f)
                        }
                    }
                    updateSelection()
                }
            }
            // Row and icon share one handler, so tapping either toggles once.
            itemView.setOnClickListener(handler)
            ivVisited.setOnClickListener(handler)
        }

        fun bind(data: ItemData) {
            itemView.tag = data
            if (data.thumbUrl.isNullOrEmpty()) {
                // Cancels any load still running into this recycled holder, so a previous row's
                // image cannot arrive after the thumbnail is cleared.
                Picasso.with(itemView.context).cancelRequest(target)
                ivThumb.setImageDrawable(null)
            } else {
                // onlyScaleDown leaves images smaller than thumbSize unenlarged; centerCrop fills
                // the square.
                Picasso.with(itemView.context).load(data.thumbUrl)
                    .resize(thumbSize, thumbSize)
                    .onlyScaleDown()
                    .centerCrop()
                    .into(target)
            }
            tvName.text = data.name
            tvSecondary.text = data.areaName
            ivVisited.isSelected = data.id in selectedIds
        }

        /**
         * Kept as a field because Picasso holds targets weakly; one target per holder also means
         * each new load replaces that holder's previous request.
         */
        private val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                // Wraps the bitmap in a circular drawable, so thumbnails show as circles.
                RoundedBitmapDrawableFactory.create(itemView.resources, bitmap).apply {
                    isCircular = true
                }.also {
                    ivThumb.setImageDrawable(it)
                }
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {
                ivThumb.setImageDrawable(errorDrawable)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            }
        }
    }
}
