/*
 * Supplies the home ViewPager's four fixed pages: attractions, shows, more and about, in that
 * order. Each page view is built on first request and cached by position until destroyItem drops
 * it. State meant for the attractions page is kept in fields so a page built later starts with it,
 * and most setters also push it straight to a live page 0. The shows page gets its own presenter
 * bound to the shared ParkStream.
 */
package com.zalratia.disney.tokyo.ui.home;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter;
import com.zalratia.disney.tokyo.ui.ads.pool.AdPool;
import com.zalratia.disney.tokyo.ui.home.about.AboutView;
import com.zalratia.disney.tokyo.ui.home.more.MoreView;
import com.zalratia.disney.tokyo.ui.home.shows.ShowsLayout;
import com.zalratia.disney.tokyo.ui.home.shows.ShowsPresenter;
import com.zalratia.disney.tokyo.ui.home.shows.ShowsViewImpl;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Pager adapter for the home view pager. This includes a page for attractions,
 * a page for shows, a page for more and a page for about.
 */
public class HomePagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final int park;
    private final ParkStream repository;
    /**
     * Live page views keyed by position; a view is put here when it is added to the container and
     * removed when it leaves it.
     */
    private final SparseArray<View> views;

    // Attractions view states.
    private String price;
    private String originalPrice;
    private boolean unlocked;
    private AttractionsView.OnAttractionsInteractListener interactListener;
    private AdPool adsManager;

    public HomePagerAdapter(Activity activity, int park, ParkStream repository) {
        this.activity = activity;
        // Capacity matches the page count of 4 returned by getCount().
        views = new SparseArray<>(getCount());
        this.park = park;
        this.repository = repository;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
        // Page 0 is only present while the pager keeps it; otherwise the value waits in the field
        // for createPage.
        View view = views.get(0);
        if (view instanceof AttractionsView) {
            ((AttractionsView) view).setUnlocked(unlocked);
        }
    }

    public void setPrices(String price, String originalPrice) {
        this.price = price;
        this.originalPrice = originalPrice;
        View view = views.get(0);
        if (view instanceof AttractionsView) {
            ((AttractionsView) view).setPrices(price, originalPrice);
        }
    }

    public void setOnAttractionsInteractListener(AttractionsView.OnAttractionsInteractListener listener) {
        interactListener = listener;
        View view = views.get(0);
        if (view instanceof AttractionsView) {
            ((AttractionsView) view).setOnAttractionsInteractListener(interactListener);
        }
    }

    public void setAdsManager(AdPool adsManager) {
        // Unlike the other setters this only stores the value, so it reaches an attractions page
        // only when createPage builds one.
        this.adsManager = adsManager;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A cached view is already in the container, so it is only added when first created.
        if (view == null) {
            view = createPage(container, position);
            views.put(position, view);
            container.addView(view);
        }

        return view;
    }

    private View createPage(ViewGroup container, int position) {
        View view;
        switch (position) {
            case 0:
                AttractionsView attractionsView = new AttractionsView(activity, park, repository);
                view = attractionsView;
                // Replays the stored state, since the setters may have run before this page
                // existed.
                attractionsView.setUnlocked(unlocked);
                attractionsView.setPrices(price, originalPrice);
                attractionsView.setOnAttractionsInteractListener(interactListener);
                attractionsView.setFacebookAdsManager(adsManager);
                // Starts the first load with false, which reaches ParkStream.reloadAsync(false).
                attractionsView.setRefreshing(false);
                break;
            case 1:
                ShowsLayout showsLayout = new ShowsLayout(this.activity, this.park);
                view = showsLayout;
                final ShowsViewImpl viewImpl = new ShowsViewImpl(showsLayout);
                final ShowsPresenter presenter = new ShowsPresenter(repository);
                // Binds the presenter to its view wrapper before any refresh can run.
                presenter.attachView(viewImpl);
                showsLayout.setOnInteractListener(new ShowsLayout.OnInteractListener() {
                    @Override
                    public void onRefresh() {
                        // A pull asks the presenter to refresh with true and reports the same
                        // stats event as the attractions page.
                        presenter.refresh(true);
                        StatsReporter.report(new CustomEvent("Refresh")
                                .putCustomAttribute("Action", "Pull"));
                    }
                });
                break;
            case 2:
                view = new MoreView(activity, park);
                break;
            // Position 3, and any higher one, gets the about page.
            default:
                view = new AboutView(activity, park);
                break;
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
            // Dropping the cache entry means the next instantiateItem builds a fresh page, set up
            // again from the stored attraction state.
            views.remove(position);
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity matches a view to its key.
        return view == object;
    }
}
