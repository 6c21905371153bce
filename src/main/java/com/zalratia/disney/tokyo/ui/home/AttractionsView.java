/*
 * Builds a pull-to-refresh page that hosts a tab strip bound to a ViewPager of attraction lists.
 * Page events from the TabPagerAdapter are forwarded to whichever OnAttractionsInteractListener is
 * set, and tab selections are reported to StatsReporter once per change. Refreshing, from a pull
 * or from setRefreshing, asks the ParkStream to reload; while the view is attached it listens to
 * the stream's loading flags and closes the refresh header when loading ends. Park 2 picks sea
 * theme colors, any other park land colors.
 */
package com.zalratia.disney.tokyo.ui.home;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.tokyo.infrastructure.attraction.FlagUpdate;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter;
import com.zalratia.disney.tokyo.infrastructure.widget.refresh.RefreshHeaderView;
import com.zalratia.disney.tokyo.ui.ads.pool.AdPool;
import com.zalratia.disney.tokyo.ui.home.attraction.TabPagerAdapter;
import com.zalratia.disney.tokyo3.R;
import com.bosphere.logger.Logger;
import com.crashlytics.android.answers.CustomEvent;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * A view to display the tabbed pages of attractions to fit the attractions home page. This
 * includes a refresh header.
 */
public class AttractionsView extends SmartRefreshLayout {

    public interface OnAttractionsInteractListener {
        void onUnlockRequested(int unlockFrom);

        void onAttractionItemShown(RecyclerView recyclerView, View view, Attraction item);
    }

    private final TabLayout tabLayout;
    private final ViewPager viewPager;
    private final int park;
    private final ParkStream repository;
    private final TabPagerAdapter adapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnAttractionsInteractListener interactListener;
    /**
     * Set on each attach and disposed on detach, so the stream is only observed while the view is
     * in a window.
     */
    private Disposable subscription;

    public AttractionsView(Context context, final int park, ParkStream repository) {
        super(context);

        this.park = park;

        // Inflates into this layout itself, so the lookups below search its own children.
        inflate(context, R.layout.bp_view_home_page_attractions, this);
        setupRefreshHeader(park);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Tabs take their count and titles from the pager's adapter once it is set below.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(park == 2 ?
                R.color.theme_sea_dark : R.color.theme_land_dark));
        this.repository = repository;
        adapter = new TabPagerAdapter(context, this.repository);
        adapter.setListener(new TabPagerAdapter.PageListener() {
            // A page other than the visible one does not open the dialog.
            @Override
            public void onAllFinished(int page) {
                // Display a dialog if all attraction items are marked finished.
                if (page == viewPager.getCurrentItem())
                    showFinishedDialog();
            }

            @Override
            public void onUnlockRequested(int unlockFrom) {
                // Forwarded only if a listener is set; with none, unlock requests are dropped.
                if (interactListener != null) {
                    interactListener.onUnlockRequested(unlockFrom);
                }
            }

            @Override
            public void onAttractionItemShown(RecyclerView recyclerView, View view, Attraction item) {
                if (interactListener != null) {
                    interactListener.onAttractionItemShown(recyclerView, view, item);
                }
            }
        });
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so swiping back does not
        // rebuild their lists.
        viewPager.setOffscreenPageLimit(3);
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            // Starts at -1 so the first selection, including the manual call below, is reported.
            private int lastPage = -1;

            @Override
            public void onPageSelected(int position) {
                // Selecting the same page again does not report a second time.
                if (lastPage != position) {
                    lastPage = position;
                    StatsReporter.reportAttractionTab(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // ignore
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ignore
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // ViewPager does not call onPageSelected for its initial page, so the first tab is
        // reported here.
        pageChangeListener.onPageSelected(0);
    }

    private void setupRefreshHeader(int park) {
        RefreshHeaderView refreshHeader = new RefreshHeaderView(getContext());
        refreshHeader.setPrimaryColors(getResources().getColor(
                park == 2 ? R.color.theme_sea_light : R.color.theme_land_light),
                getResources().getColor(park == 2 ? R.color.theme_sea_dark : R.color.theme_land_dark));
        setRefreshHeader(refreshHeader);
        setHeaderHeight(40f);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // A pull reloads with true; a page built by HomePagerAdapter makes its first load
                // with false.
                setRefreshing(true);
                // Report the operation.
                StatsReporter.report(new CustomEvent("Refresh")
                        .putCustomAttribute("Action", "Pull"));
            }
        });
    }

    public void setRefreshing(boolean refreshing) {
        // The flag is passed straight to the repository; the header is closed later from the
        // loading stream, not here.
        repository.reloadAsync(refreshing);
    }

    public void setUnlocked(boolean unlocked) {
        adapter.setUnlocked(unlocked);
    }

    public void setPrices(String price, String originalPrice) {
        adapter.setPrices(price, originalPrice);
    }

    public void setOnAttractionsInteractListener(OnAttractionsInteractListener listener) {
        interactListener = listener;
    }

    public void setFacebookAdsManager(AdPool adsManager) {
        adapter.setAdsManager(adsManager);
    }

    /**
     * Shows a dialog indicating that all FP is finished.
     */
    private void showFinishedDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.all_fp_finished)
                .positiveColorRes(park == 2 ?
                        R.color.theme_sea_dark : R.color.theme_land_dark)
                .positiveText(R.string.ok)
                .show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Updates are handled on the main thread because finishRefresh touches the view.
        subscription = repository.loadingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FlagUpdate>() {
                    @Override
                    public void accept(FlagUpdate flagUpdate) throws Exception {
                        // A false payload marks loading as done, and finishRefresh(1000) then
                        // closes the header after a 1000 ms delay.
                        if (!flagUpdate.payload) {
                            AttractionsView.this.finishRefresh(1000);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors are only logged; an error ends this subscription, and a new one
                        // is made on the next attach.
                        Logger.error("HomePageAttractionsView", throwable);
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Null when the view was never attached.
        if (subscription != null) {
            subscription.dispose();
        }
    }
}
