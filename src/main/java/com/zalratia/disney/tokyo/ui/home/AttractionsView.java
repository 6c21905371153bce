package com.zalratia.disney.tokyo.ui.home;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.f;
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
import com.scwang.smartrefresh.layout.a.h;
import com.scwang.smartrefresh.layout.f.c;

/**
 * A view to display the tabbed pages of attractions to fit the attractions home page. This
 * includes a refresh header.
 */
public class AttractionsView extends SmartRefreshLayout {

    /**
     * Callbacks forwarded from the tab pages; each is skipped while no listener is set.
     */
    public interface OnAttractionsInteractListener {
        void onPageChanged(int page);

        void onItemClicked(RecyclerView recyclerView, View view, Attraction item);
    }

    private final TabLayout tabLayout;
    private final ViewPager viewPager;
    private final int park;
    private final ParkStream repository;
    private final TabPagerAdapter adapter;
    private ViewPager.f pageChangeListener;
    private OnAttractionsInteractListener interactListener;
    private io.reactivex.b.b subscription;

    public AttractionsView(Context context, final int park, ParkStream repository) {
        super(context);

        this.park = park;

        inflate(context, R.layout.bp_view_home_page_attractions, this);
        setupRefreshHeader(park);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout.setupWithViewPager(viewPager);
        // Park 2 uses sea colours; any other value uses land colours.
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(park == 2 ?
                R.color.theme_sea_dark : R.color.theme_land_dark));
        this.repository = repository;
        adapter = new TabPagerAdapter(context, this.repository);
        adapter.setListener(new TabPagerAdapter.PageListener() {
            // A sort change on a page other than the visible one does not open the dialog.
            @Override
            public void onSortChanged(int page) {
                // Display a dialog if all attraction items are marked finished.
                if (page == viewPager.getCurrentItem())
                    showFinishedDialog();
            }

            @Override
            public void onSelected(int position) {
                if (interactListener != null) {
                    interactListener.onPageChanged(position);
                }
            }

            @Override
            public void onItemClicked(RecyclerView recyclerView, View view, Attraction item) {
                if (interactListener != null) {
                    interactListener.onItemClicked(recyclerView, view, item);
                }
            }
        });
        viewPager.setAdapter(adapter);
        // Keeps up to 3 pages on each side alive, so tab pages are not rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);
        pageChangeListener = new ViewPager.f() {
            // Starts at -1 so the first position is always reported; a repeat of the same position
            // is not.
            private int lastPage = -1;

            @Override
            public void b(int position) {
                if (lastPage != position) {
                    lastPage = position;
                    StatsReporter.reportAttractionTab(position);
                }
            }

            @Override
            public void a(int state) {
                // ignore
            }

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
                // ignore
            }
        };
        viewPager.a(pageChangeListener);
        // Reports tab 0 once at construction through the same listener, so the first tab is
        // counted like later ones.
        pageChangeListener.b(0);
    }

    private void setupRefreshHeader(int park) {
        RefreshHeaderView refreshHeader = new RefreshHeaderView(getContext());
        refreshHeader.setPrimaryColors(getResources().getColor(
                park == 2 ? R.color.theme_sea_light : R.color.theme_land_light),
                getResources().getColor(park == 2 ? R.color.theme_sea_dark : R.color.theme_land_dark));
        a(refreshHeader);
        b(40f);
        a(new c() {
            // Each pull reloads through setRefreshing(true) and is reported as a "Refresh" event.
            @Override
            public void a_(h refreshLayout) {
                setRefreshing(true);
                // Report the operation.
                StatsReporter.report(new CustomEvent("Refresh")
                        .putCustomAttribute("Action", "Pull"));
            }
        });
    }

    /**
     * Passes the flag straight to the repository: page creation calls it with false, a pull with
     * true.
     */
    public void setRefreshing(boolean refreshing) {
        repository.reloadAsync(refreshing);
    }

    public void setUnlocked(boolean unlocked) {
        adapter.setUnlocked(unlocked);
    }

    public void setAttractionsData(String title, String subtitle) {
        adapter.setHeadings(title, subtitle);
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
        // Uses the park's dark theme colour, with the same park mapping as the tab indicator.
        new f.a_2(getContext())
                .a(R.string.all_fp_finished)
                .c(park == 2 ?
                        R.color.theme_sea_dark : R.color.theme_land_dark)
                .b(R.string.ok)
                .c();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new subscription is opened on every attach and stored over the last;
        // onDetachedFromWindow releases it.
        subscription = repository.loadingObservable()
                .a(io.reactivex.a.b.a_2.a())
                .a(new io.reactivex.c.e<FlagUpdate>() {
                    @Override
                    public void a(FlagUpdate flagUpdate) throws Exception {
                        if (!flagUpdate.b) {
                            AttractionsView.this.e(1000);
                        }
                    }
                }, new io.reactivex.c.e<Throwable>() {
                    @Override
                    public void a(Throwable throwable) throws Exception {
                        // Errors are only logged under this tag and not rethrown.
                        Logger.error("HomePageAttractionsView", throwable);
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Null when the view was never attached.
        if (subscription != null) {
            subscription.z_();
        }
    }
}
