/*
 * Pager adapter that builds and caches one attraction page per tab. Each page gets an
 * AttractionListView wrapper, a presenter of its own type fed by the shared ParkStream, an initial
 * sort type and an interact listener. That listener forwards sort changes to the presenter, and
 * unlock requests and item-shown events to the PageListener. The all-finished callback and the
 * unlock state also reach the pages through this adapter. Pages are created in instantiateItem,
 * kept in a SparseArray keyed by position, and dropped in destroyItem.
 */
package com.zalratia.disney.tokyo.ui.home.attraction;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;
import com.zalratia.disney.tokyo.ui.ads.pool.AdPool;
import com.zalratia.disney.tokyo3.R;

/**
 * Pager with four fixed tabs: 0 All, 1 FastPass, 2 Favourite, 3 More. The labels in getPageTitle,
 * the cases in createPage and the count of 4 from getCount() must stay in step.
 */
public class TabPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ParkStream repository;
    /**
     * Maps a position to its live page; a position is present only between instantiateItem and
     * destroyItem.
     */
    private final SparseArray<AttractionsView> pages;
    /**
     * Read only when page 0 is created, so setting it later does not reach an existing page 0.
     */
    private AdPool adsManager;

    private String price;
    private String originalPrice;
    private boolean unlocked;

    private PageListener listener;

    public TabPagerAdapter(Context context, ParkStream repository) {
        this.context = context;
        // getCount is used here as the initial capacity, 4.
        this.pages = new SparseArray<>(getCount());
        this.repository = repository;
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
        // Only cached pages are updated; pages created later get the value in instantiateItem.
        for (int i = 0, len = pages.size(); i < len; i++) {
            pages.valueAt(i).setUnlocked(unlocked);
        }
    }

    public void setPrices(String price, String originalPrice) {
        this.price = price;
        this.originalPrice = originalPrice;
    }

    public void setAdsManager(AdPool adsManager) {
        this.adsManager = adsManager;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.all);
            case 1:
                return context.getString(R.string.fast_pass);
            case 2:
                return context.getString(R.string.favourite);
            case 3:
                return context.getString(R.string.more);
            default:
                // Positions outside 0 to 3 have no title.
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AttractionsView page = pages.get(position);
        // A cached page is returned as is and is not added to the container again.
        if (page == null) {
            page = createPage(container, position);
            pages.put(position, page);
            // Gives a new page the current unlock state, which it would otherwise miss because
            // setUnlocked only reached the pages cached at the time.
            page.setUnlocked(unlocked);
            container.addView(page);
        }
        return page;
    }

    private AttractionsView createPage(ViewGroup container, final int position) {
        // When a presenter reports that all FastPasses are finished, the listener's onAllFinished
        // receives this page's position.
        final ListPresenter.Callback callback = new ListPresenter.Callback() {
            @Override
            public void onAllFinished() {
                if (listener != null) {
                    // The position captured in this callback is the tab whose presenter hit the
                    // all-finished error.
                    listener.onAllFinished(position);
                }
            }
        };

        // Every case follows the same order: set the callback and the initial sort type, install
        // the interact listener, then attach the view. Calling setSortType here seeds the
        // presenter's loader, without which no list result is produced.
        switch (position) {
            case 0: {
                final AttractionsView page = new AttractionsView(container.getContext(), repository.getParkId());
                // Only the All page receives the ad pool, and only it forwards item-shown events
                // to the PageListener.
                page.setFacebookAdsManager(adsManager);

                final AttractionListView view = new AttractionListView(page);
                final SortedListPresenter presenter = new SortedListPresenter(repository);
                presenter.setCallback(callback);
                // The page's current sort selection becomes the first loader, so the presenter has
                // one before it subscribes.
                presenter.setSortType(page.getSelectedSortType());

                page.setOnInteractListener(new AttractionsView.InteractListener() {
                    @Override
                    public void onSortChanged(int sortType) {
                        presenter.setSortType(sortType);
                        // Each tab reports sorts under its own label: All, FastPass, Favourites or
                        // More.
                        StatsReporter.reportSort("All", sortType);
                    }

                    @Override
                    public void onUnlockRequested(int unlockFrom) {
                        // A null listener drops unlock requests silently.
                        if (listener != null) {
                            listener.onUnlockRequested(unlockFrom);
                        }
                    }

                    @Override
                    public void onAttractionItemShown(RecyclerView list, View item, Attraction attraction) {
                        if (listener != null) {
                            listener.onAttractionItemShown(list, item, attraction);
                        }
                    }
                });

                // Attaching last means the view is connected only after the callback, the first
                // loader and the listener are in place.
                presenter.attachView(view);
                return page;
            }
            case 1: {
                final AttractionsView page = new AttractionsView(container.getContext(), repository.getParkId());

                final AttractionListView view = new AttractionListView(page);
                final AvailableLoader presenter = new AvailableLoader(repository);
                presenter.setCallback(callback);
                presenter.setSortType(page.getSelectedSortType());

                page.setOnInteractListener(new AttractionsView.InteractListener() {
                    @Override
                    public void onSortChanged(int sortType) {
                        presenter.setSortType(sortType);
                        StatsReporter.reportSort("FastPass", sortType);
                    }

                    @Override
                    public void onUnlockRequested(int unlockFrom) {
                        if (listener != null) {
                            listener.onUnlockRequested(unlockFrom);
                        }
                    }

                    // This page ignores item-shown events, as do the Favourite and More pages.
                    @Override
                    public void onAttractionItemShown(RecyclerView list, View item, Attraction attraction) {

                    }
                });

                presenter.attachView(view);
                return page;
            }
            case 2: {
                final AttractionsView page = new AttractionsView(container.getContext(), repository.getParkId());

                final AttractionListView view = new AttractionListView(page);
                final FavoriteLoader presenter = new FavoriteLoader(repository);
                presenter.setCallback(callback);
                presenter.setSortType(page.getSelectedSortType());

                page.setOnInteractListener(new AttractionsView.InteractListener() {
                    @Override
                    public void onSortChanged(int sortType) {
                        presenter.setSortType(sortType);
                        StatsReporter.reportSort("Favourites", sortType);
                    }

                    @Override
                    public void onUnlockRequested(int unlockFrom) {
                        if (listener != null) {
                            listener.onUnlockRequested(unlockFrom);
                        }
                    }

                    @Override
                    public void onAttractionItemShown(RecyclerView list, View item, Attraction attraction) {

                    }
                });

                presenter.attachView(view);
                return page;
            }
            case 3: {
                // The More tab uses FilterableListView so the filter header exists; its listener
                // must be a FilterListener to get filter choices.
                final FilterableListView page = new FilterableListView(container.getContext(), repository.getParkId());

                final AttractionListView view = new AttractionListView(page);
                final RestrictionLoader presenter = new RestrictionLoader(repository);
                presenter.setCallback(callback);
                presenter.setSortType(page.getSelectedSortType());
                // The More page also seeds the restriction with the header's filter, which starts
                // at the first filter value.
                presenter.setRestrictionType(page.getSelectedFilter());

                page.setOnInteractListener(new FilterableListView.FilterListener() {
                    @Override
                    public void onSortChanged(int sortType) {
                        presenter.setSortType(sortType);
                        StatsReporter.reportSort("More", sortType);
                    }

                    @Override
                    public void onUnlockRequested(int unlockFrom) {
                        if (listener != null) {
                            listener.onUnlockRequested(unlockFrom);
                        }
                    }

                    @Override
                    public void onFilterSelected(int filter) {
                        // setSortType is what builds and emits a new loader, so it is called again
                        // after the restriction changes to reload with the current sort.
                        presenter.setRestrictionType(filter);
                        presenter.setSortType(page.getSelectedSortType());
                    }

                    @Override
                    public void onAttractionItemShown(RecyclerView list, View item, Attraction attraction) {

                    }
                });

                presenter.attachView(view);
                return page;
            }
            default: {
                // Any position outside 0–3 is rejected. The count from getCount() is 4.
                throw new IllegalStateException("unsupported position " + position);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only View objects are removed, and only then is the cache entry dropped; every page
        // created here is a View.
        if (object instanceof View) {
            container.removeView((View) object);
            // After removal, instantiateItem for the same position builds a new page and a new
            // presenter.
            pages.remove(position);
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

    /**
     * The page object returned by instantiateItem is the view itself, so the match is by
     * identity.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * onAllFinished is called with a page position. onUnlockRequested receives the unlock source from the
     * page.
     */
    public interface PageListener {
        void onAllFinished(int position);

        /**
         * Only the All page forwards this event.
         */
        void onAttractionItemShown(RecyclerView list, View item, Attraction attraction);

        void onUnlockRequested(int unlockFrom);
    }

}
