/*
 * Hosts the shows list under a pull-to-refresh header, plus an empty-state text. The constructor
 * stores the park value, inflates the layout and looks up the three child views, then wires the
 * refresh header, whose colors depend on the park, and the list. A pull calls the
 * OnInteractListener, and the caller closes the header through setRefreshing(false); setData hands
 * items to the ShowsAdapter made in setupList.
 */
package com.zalratia.disney.tokyo.ui.home.shows;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalratia.disney.tokyo.infrastructure.widget.refresh.RefreshHeaderView;
import com.zalratia.disney.tokyo.ui.home.attraction.SpacingDecoration;
import com.zalratia.disney.tokyo3.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.List;

public class ShowsLayout extends FrameLayout {

    /**
     * Assigned by setupList during construction, so setData works on any constructed instance.
     */
    private ShowsAdapter adapter;

    private final SmartRefreshLayout refreshLayout;
    private final RecyclerView recyclerView;
    private final TextView emptyView;

    /**
     * 2 selects the sea colors for the refresh header; any other value selects the land colors.
     */
    private final int park;

    public ShowsLayout(Context context, int park) {
        super(context);
        this.park = park;
        inflate(context, R.layout.bp_view_shows, this);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        emptyView = (TextView) findViewById(R.id.empty_view);

        setupRefresh();
        setupList();
    }

    // interact
    private OnInteractListener interactListener;

    public interface OnInteractListener {
        void onRefresh();
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.interactListener = listener;
    }

    public OnInteractListener getOnInteractListener() {
        return interactListener;
    }

    public void setData(List<?> shows) {
        adapter.setItems(shows);
    }

    /**
     * Only stopping is acted on: true is ignored, and false ends the running refresh.
     */
    public void setRefreshing(boolean refreshing) {
        if (!refreshing) {
            refreshLayout.finishRefresh();
        }
    }

    public void setEmptyText(int resId) {
        emptyView.setText(resId);
    }

    /**
     * Changes visibility only; the message itself is set through setEmptyText.
     */
    public void setShowEmptyView(boolean shown) {
        emptyView.setVisibility(shown ? VISIBLE : GONE);
    }

    private void setupRefresh() {
        RefreshHeaderView refreshHeaderView = new RefreshHeaderView(getContext());
        final int colorPrimary = getResources().getColor(park == 2
                ? R.color.theme_sea_light
                : R.color.theme_land_light);
        final int colorPrimaryDark = getResources().getColor(park == 2
                ? R.color.theme_sea_dark
                : R.color.theme_land_dark);
        refreshHeaderView.setPrimaryColors(
                colorPrimary,
                colorPrimaryDark
        );

        refreshLayout.setRefreshHeader(refreshHeaderView);
        refreshLayout.setHeaderHeight(40.0F);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // With no listener nothing would finish the refresh, so the header is closed at
                // once.
                if (interactListener != null) {
                    interactListener.onRefresh();
                } else {
                    ShowsLayout.this.refreshLayout.finishRefresh();
                }
            }
        });
    }


    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SpacingDecoration(getContext()));
        adapter = new ShowsAdapter();
        recyclerView.setAdapter(adapter);
    }

}
