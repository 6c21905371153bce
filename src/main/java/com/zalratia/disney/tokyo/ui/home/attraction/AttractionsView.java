/*
 * Shows an attraction list under a bar of three sort buttons and forwards user actions through
 * InteractListener. The view holds the sort type and unlocked flag and pushes the latter to the
 * list adapter; tapping a button sets the type, recolors the bar and reports the change. Loading
 * runs in two steps: setItems hands rows to the adapter and clears the pending flag, and
 * waitForLayout sets it again, so after the next pre-draw or idle scroll one row needing a
 * reminder guide is reported. A setItems call that lands between waitForLayout and the next
 * pre-draw clears the flag, so no row is reported. Ads come from an AdPool that the view registers
 * with and passes to the adapter.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.tokyo.ui.ads.pool.AdPool;
import com.zalratia.disney.tokyo3.R;

import java.util.List;

public class AttractionsView extends FrameLayout {
    /**
     * Park id given at construction; park 2 selects the sea theme color for the selected sort
     * button, and any other value selects the land color.
     */
    protected final int park;

    private TextView areaSortText;
    private TextView waitTimeSortText;
    private TextView fpSortText;
    private ImageView waitTimeUpArrow;
    private ImageView waitTimeDownArrow;
    private ImageView fpUpArrow;
    private ImageView fpDownArrow;
    private RecyclerView recyclerView;
    private TextView emptyView;

    private AttractionListAdapter adapter;

    /**
     * True from waitForLayout until the next setItems; while true, pre-draw and idle-scroll
     * callbacks may report the first visible rows.
     */
    private boolean loadPending;

    private InteractListener interactListener;
    private AdPool adsManager;

    /**
     * Starts at 0, so the setSelectedSortType(1) call in initViews passes its change check and
     * paints the bar.
     */
    private int sortType;
    private boolean unlocked;

    /**
     * Empty callback whose single instance is the handle registered with and removed from the ad
     * pool.
     */
    private final AdPool.Callback adsListener = new AdPool.Callback() {
    };

    public AttractionsView(Context context, int park) {
        super(context);

        this.park = park;
        // initViews runs after the field initializers, so preDrawListener and adsListener exist by
        // then.
        this.initViews();
    }

    public int getPark() {
        return this.park;
    }

    /**
     * Clears loadPending before handing the rows over, and jumps to the top only when asked and
     * the adapter reports at least one row.
     */
    public void setItems(List<?> items, boolean scrollToDefaultPosition) {
        loadPending = false;

        adapter.setItems(items);

        if (adapter.getItemCount() > 0 && scrollToDefaultPosition) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Users who have seen both the wait-time and the reopen reminder guides never get the pre-draw
     * report. Removing the listener before adding it keeps one registration when this is called
     * repeatedly.
     */
    public void waitForLayout() {
        loadPending = true;
        if (!allGuidesShown()) {
            recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            recyclerView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    /**
     * Checks at most the first three children and offers the listener one row. A status 2 row with
     * a positive wait is chosen while the wait-time reminder guide is unseen, and it wins at once.
     * Otherwise the first status 4 row is chosen while the reopen reminder guide is unseen.
     */
    private void reportFirstVisible() {
        InteractListener listener = interactListener;
        if (listener == null) return;

        boolean waitTimeGuideShown = PrefsHolder.getStore().isWaitTimeAlertGuideShown();
        boolean reopenGuideShown = PrefsHolder.getStore().isReopenAlertGuideShown();
        int toCheck = Math.min(3, recyclerView.getChildCount());
        Attraction waitTimeAtt = null;
        View waitTimeView = null;
        Attraction reopenAtt = null;
        View reopenView = null;
        for (int i = 0; i < toCheck; i++) {
            View view = recyclerView.getChildAt(i);
            // Only rows whose top is at or below the list's top edge count, so a row partly
            // scrolled off above is skipped. For example, with both guides unseen and rows [status
            // 4, status 2 with wait 10], the status 2 row is reported; with the wait-time guide
            // seen, the status 4 row is.
            if (view.getTop() >= 0) {
                Object tag = view.getTag();
                if (tag instanceof Attraction) {
                    Attraction att = (Attraction) tag;
                    // Rows tagged with an Attraction are cast to AttractionViewHolder, and its
                    // reminder view is what the listener receives.
                    View viewReminder = ((AttractionListAdapter.AttractionViewHolder) recyclerView.getChildViewHolder(view)).getReminderView();
                    if (!waitTimeGuideShown && 2 == att.status && att.waitTimeMins > 0) {
                        waitTimeView = viewReminder;
                        waitTimeAtt = att;
                        break;
                    } else if (!reopenGuideShown && null == reopenView && 4 == att.status) {
                        reopenView = viewReminder;
                        reopenAtt = att;
                    }
                }
            }
        }
        if (null != waitTimeView) {
            listener.onAttractionItemShown(recyclerView, waitTimeView, waitTimeAtt);
        } else if (null != reopenView) {
            listener.onAttractionItemShown(recyclerView, reopenView, reopenAtt);
        }
    }

    public void setOnInteractListener(InteractListener listener) {
        this.interactListener = listener;
    }

    public InteractListener getOnInteractListener() {
        return interactListener;
    }

    public int getSelectedSortType() {
        return sortType;
    }

    /**
     * A repeat of the current type does nothing, not even a listener call. Types 1 to 5 recolor
     * the labels and arrows; any other value is stored and reported but leaves the colors as they
     * were. The unlocked flag is pushed to the adapter again afterwards.
     */
    public void setSelectedSortType(int sortType) {
        if (this.sortType != sortType) {
            this.sortType = sortType;

            int selectedColor = getResources().getColor(this.park == 2 ? R.color.theme_sea_dark : R.color.theme_land_dark);
            int defaultColor = getResources().getColor(R.color.text_gray);
            int defaultArrow = getResources().getColor(R.color.theme_gray);

            switch (this.sortType) {
                case 1: {
                    areaSortText.setTextColor(selectedColor);
                    waitTimeSortText.setTextColor(defaultColor);
                    fpSortText.setTextColor(defaultColor);

                    // A null filter clears the tint, so in area mode all four arrows are drawn
                    // untinted.
                    waitTimeUpArrow.setColorFilter(null);
                    waitTimeDownArrow.setColorFilter(null);
                    fpUpArrow.setColorFilter(null);
                    fpDownArrow.setColorFilter(null);
                }
                break;

                case 2:
                case 3: {
                    areaSortText.setTextColor(defaultColor);
                    waitTimeSortText.setTextColor(selectedColor);
                    fpSortText.setTextColor(defaultColor);

                    // Type 2 lights the up arrow and type 3 the down arrow, while both FastPass
                    // arrows turn gray.
                    if (this.sortType == 2) {
                        waitTimeUpArrow.setColorFilter(selectedColor);
                        waitTimeDownArrow.setColorFilter(defaultArrow);
                    } else {
                        waitTimeUpArrow.setColorFilter(defaultArrow);
                        waitTimeDownArrow.setColorFilter(selectedColor);
                    }
                    fpUpArrow.setColorFilter(defaultArrow);
                    fpDownArrow.setColorFilter(defaultArrow);
                }
                break;

                case 4:
                case 5: {
                    areaSortText.setTextColor(defaultColor);
                    waitTimeSortText.setTextColor(defaultColor);
                    fpSortText.setTextColor(selectedColor);

                    if (this.sortType == 4) {
                        fpUpArrow.setColorFilter(selectedColor);
                        fpDownArrow.setColorFilter(defaultArrow);
                    } else {
                        fpUpArrow.setColorFilter(defaultArrow);
                        fpDownArrow.setColorFilter(selectedColor);
                    }
                    waitTimeUpArrow.setColorFilter(defaultArrow);
                    waitTimeDownArrow.setColorFilter(defaultArrow);
                }
                break;
            }

            InteractListener listener = this.interactListener;
            if (listener != null) {
                listener.onSortChanged(this.sortType);
            }

            this.refreshUnlockState();
        }
    }

    public void setEmptyText(int textId) {
        emptyView.setText(textId);
    }

    public void setShowEmptyView(boolean show) {
        emptyView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Only a change reaches the adapter.
     */
    public void setUnlocked(boolean unlocked) {
        if (this.unlocked != unlocked) {
            this.unlocked = unlocked;
            this.refreshUnlockState();
        }
    }

    /**
     * Passing the current manager does nothing; otherwise the slot moves from the old pool to the
     * new one and the adapter gets the new pool, which may be null.
     */
    public void setFacebookAdsManager(AdPool manager) {
        if (this.adsManager == manager) return;
        if (this.adsManager != null) this.adsManager.unregisterSlot(adsListener);
        this.adsManager = manager;
        if (this.adsManager != null) this.adsManager.registerSlot(adsListener);
        this.adapter.setAdLoader(adsManager);
    }

    private void refreshUnlockState() {
        AttractionListAdapter adapter = this.adapter;
        if (adapter != null) adapter.setUnlocked(this.unlocked);
    }

    /**
     * Views must be found before the listeners and recycler are set up, and the adapter must exist
     * before setSelectedSortType(1) pushes the unlocked flag to it.
     */
    protected void initViews() {
        this.inflate(getContext(), R.layout.bp_view_attractions, this);

        this.areaSortText = (TextView) this.findViewById(R.id.tv_btn_sort_by_area);
        this.waitTimeSortText = (TextView) this.findViewById(R.id.tv_btn_sort_by_wait_time);
        this.fpSortText = (TextView) this.findViewById(R.id.tv_btn_sort_by_fp_avail);

        this.waitTimeUpArrow = (ImageView) this.findViewById(R.id.iv_arrow_up_sort_by_wait_time);
        this.waitTimeDownArrow = (ImageView) this.findViewById(R.id.iv_arrow_down_sort_by_wait_time);
        this.fpUpArrow = (ImageView) this.findViewById(R.id.iv_arrow_up_sort_by_fp_avail);
        this.fpDownArrow = (ImageView) this.findViewById(R.id.iv_arrow_down_sort_by_fp_avail);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recyclerview);
        this.emptyView = (TextView) this.findViewById(R.id.empty_view);

        this.setupSortListeners();
        this.setupRecycler();
        this.setSelectedSortType(1);
    }

    /**
     * When this is true, waitForLayout registers no pre-draw listener and idle scrolls report
     * nothing.
     */
    private boolean allGuidesShown() {
        return PrefsHolder.getStore().isWaitTimeAlertGuideShown() && PrefsHolder.getStore().isReopenAlertGuideShown();
    }

    private void setupSortListeners() {
        findViewById(R.id.layout_sort_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedSortType(1);
            }
        });

        // The wait-time button toggles between 3 and 2; from any other type the first tap picks 3.
        final View.OnClickListener waitTimeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortType == 3) {
                    setSelectedSortType(2);
                } else {
                    setSelectedSortType(3);
                }
            }
        };
        findViewById(R.id.layout_sort_wait_time).setOnClickListener(waitTimeListener);

        // The FastPass button toggles between 5 and 4; from any other type the first tap picks 5.
        final View.OnClickListener fpListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortType == 5) {
                    setSelectedSortType(4);
                } else {
                    setSelectedSortType(5);
                }
            }
        };
        findViewById(R.id.layout_sort_fp_avail).setOnClickListener(fpListener);
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SpacingDecoration(getContext()));
        // A null animator turns off item change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The first visible rows are reported only on SCROLL_STATE_IDLE, while a load is
                // pending and a reminder guide is still unseen.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && loadPending && !allGuidesShown()) {
                    reportFirstVisible();
                }
            }
        });

        adapter = new AttractionListAdapter(park);
        // Unlock requests from rows go to whichever listener is set when they happen, and are
        // dropped if none is.
        adapter.setListener(new AttractionListAdapter.ActionListener() {
            @Override
            public void onUnlockRequested(int unlockFrom) {
                if (interactListener != null) {
                    interactListener.onUnlockRequested(unlockFrom);
                }
            }
        });
        // Syncs the adapter with the flag as it stands before the first sort selection.
        adapter.setUnlocked(unlocked);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Removes itself before checking, so each waitForLayout yields at most one pre-draw report;
     * returning true lets the frame draw.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
            if (loadPending) {
                reportFirstVisible();
            }
            return true;
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final AdPool manager = this.adsManager;
        if (manager != null) {
            manager.unregisterSlot(adsListener);
        }
    }

    /**
     * Receiver for sort changes, the chosen reminder row with its list, and unlock requests from
     * rows.
     */
    public interface InteractListener {
        void onSortChanged(int selectedSortType);

        void onAttractionItemShown(RecyclerView recyclerView, View view, Attraction item);

        void onUnlockRequested(int unlockFrom);
    }
}
