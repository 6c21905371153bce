/*
 * Adds a filter header above the attraction list of AttractionsView. Tapping the header builds a
 * popup listing every filter value except the current one. Choosing a row stores the value,
 * updates the header label, passes the value to the listener when that listener is a
 * FilterListener, closes the popup and reports the choice to stats.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter;
import com.zalratia.disney.tokyo.infrastructure.util.LocalizedLabels;
import com.zalratia.disney.tokyo3.R;

public class FilterableListView extends AttractionsView {
    /**
     * The popup offers these values in this order, minus the one currently selected.
     */
    private final static int[] filterValues = new int[]{1, 2, 3, 4, 5, 6, 7};

    private final static int defaultFilter = filterValues[0];

    private TextView filterLabel;
    private int selectedFilter = defaultFilter;

    public FilterableListView(Context context, int parkId) {
        super(context, parkId);
    }

    public int getSelectedFilter() {
        return selectedFilter;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The parent layout must contain a LinearLayout with id root; the header is inserted at
        // index 0 so it sits above the rest.
        final LinearLayout root = ((LinearLayout) findViewById(R.id.root));

        final View filter = createFilterItem(defaultFilter, 0);
        root.addView(filter, 0);
        // Kept so later selections can change the header text without searching the view tree
        // again.
        filterLabel = (TextView) filter.findViewById(R.id.tv_filter);

        final Drawable arrow = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_arrow_down).mutate());
        DrawableCompat.setTint(arrow, getResources().getColor(R.color.theme_gray));
        filterLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);

        // Park 2 gets the sea dark colour, and any other value gets the land dark colour.
        filterLabel.setTextColor(getResources().getColor(park == 2 ? R.color.theme_sea_dark : R.color.theme_land_dark));

        filter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup and list are built on every tap, so the rows always leave out the
                // filter selected at that moment.
                final PopupWindow popup = new PopupWindow(getContext());
                final LinearLayout listContainer = new LinearLayout(getContext());
                listContainer.setOrientation(LinearLayout.VERTICAL);
                // 48 dp is converted to pixels; at a density of 3.0 this is 144 pixels.
                final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

                for (final int filterValue : filterValues) {
                    if (filterValue == selectedFilter) {
                        continue;
                    }

                    final View filter = createFilterItem(filterValue, height);
                    filter.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedFilter = filterValue;
                            filterLabel.setText(LocalizedLabels.getFilterName(getContext(), filterValue));

                            InteractListener listener = getOnInteractListener();
                            // A plain InteractListener only sees the label change and does not
                            // receive the filter value.
                            if (listener instanceof FilterListener) {
                                ((FilterListener) listener).onFilterSelected(filterValue);
                            }

                            popup.dismiss();
                            StatsReporter.reportAttractionMoreOptions(filterValue);
                        }
                    });
                    listContainer.addView(filter);
                }

                popup.setContentView(listContainer);
                popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                popup.setOutsideTouchable(true);
                // Being focusable and touchable outside lets a tap outside the popup dismiss it.
                popup.setFocusable(true);
                // filter here is the header from initViews, since the loop variable is out of
                // scope, so the popup drops down below the header.
                popup.showAsDropDown(filter);
            }
        });
    }

    private View createFilterItem(int type, int minHeight) {
        final View filter = inflate(getContext(), R.layout.bp_view_attraction_filter_item, null);

        TextView tvFilter = (TextView) filter.findViewById(R.id.tv_filter);
        tvFilter.setText(LocalizedLabels.getFilterName(getContext(), type));
        // A minHeight of 0, as used for the header, keeps the height set by the layout.
        if (minHeight > 0) {
            tvFilter.setMinimumHeight(minHeight);
        }

        return filter;
    }

    public interface FilterListener extends InteractListener {
        void onFilterSelected(int filter);
    }
}
