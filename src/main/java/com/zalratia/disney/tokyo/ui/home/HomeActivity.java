/*
 * Runs the home screen: a toolbar whose popup switches between two parks, a pager of attraction,
 * parade, more and about pages driven by a bottom tab row, and an overlay offering an unlock
 * purchase or ad removal. switchPark is the hub. It restyles the toolbar, tabs and status bar,
 * builds a new pager adapter around the chosen park's ParkStream, and replaces the single
 * subscription to that stream's loading, state and error updates. Billing callbacks push purchase
 * state and prices into the current adapter and unlock view. onResume reloads park data, refreshes
 * the billing inventory and decides whether to show an interstitial ad. Shared state (current
 * park, delayed handler callbacks, the subscription, the ad counters) lives in fields and is
 * released in onDestroy.
 */
package com.zalratia.disney.tokyo.ui.home;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.SkuDetails;
import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.tokyo.infrastructure.activity.BaseActivity;
import com.zalratia.disney.tokyo.infrastructure.attraction.BooleanPair;
import com.zalratia.disney.tokyo.infrastructure.attraction.ErrorUpdate;
import com.zalratia.disney.tokyo.infrastructure.attraction.FlagUpdate;
import com.zalratia.disney.tokyo.infrastructure.attraction.PairUpdate;
import com.zalratia.disney.tokyo.infrastructure.attraction.ParkStream;
import com.zalratia.disney.tokyo.infrastructure.attraction.StreamProvider;
import com.zalratia.disney.tokyo.infrastructure.attraction.UiUpdate;
import com.zalratia.disney.tokyo.infrastructure.billing.BillingManager;
import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter;
import com.zalratia.disney.tokyo.infrastructure.util.SpringUtils;
import com.zalratia.disney.tokyo.infrastructure.widget.BPImageView;
import com.zalratia.disney.tokyo.infrastructure.widget.BPTextView;
import com.zalratia.disney.tokyo.infrastructure.widget.BubbleView;
import com.zalratia.disney.tokyo.ui.NotificationHelper;
import com.zalratia.disney.tokyo.ui.ReminderScheduler;
import com.zalratia.disney.tokyo.ui.ads.UnlockView;
import com.zalratia.disney.tokyo.ui.ads.pool.AdPool;
import com.zalratia.disney.tokyo.ui.footprint.preview.PreviewFootprintActivity;
import com.zalratia.disney.tokyo.ui.home.guide.HomeHints;
import com.zalratia.disney.tokyo.ui.home.reminder.ReminderDialogs;
import com.zalratia.disney.tokyo3.R;
import com.bosphere.logger.Logger;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class HomeActivity extends BaseActivity {

    private FrameLayout rootLayout;
    private View statusBarShadow;
    private CoordinatorLayout contentContainer;
    private AppBarLayout appBar;
    private LinearLayout toolbarLayout;
    private ImageView parkLogo;
    private TextView toolbarTitle;
    private ImageView toolbarTitleArrow;
    private LinearLayout refreshLayout;
    private ImageView refreshIcon;
    private TextView lastRefreshText;
    private ViewPager viewPager;
    private LinearLayout tabsLayout;
    private View attractionsTab;
    private View paradesTab;
    private View footprintTab;
    private View moreTab;
    private View aboutTab;
    /**
     * Rebuilt on every toolbar tap; the previous instance is dismissed first, so at most one parks
     * popup exists.
     */
    private PopupWindow parksPopup;
    /**
     * Holds the reminder bubble only while it is showing; its dismiss listener sets this back to
     * null, and onResume fades it in when present.
     */
    private PopupWindow reminderPopup;
    /**
     * Stays null until showUnlockView first creates it, so every caller other than that method
     * checks for null before using it.
     */
    private UnlockView unlockView;

    /**
     * Created in onCreate on the main thread; it runs the start-up hint, the end of the refresh
     * spinner and the unlock reminder dialog, and onDestroy removes all its pending callbacks.
     */
    private Handler handler;
    /**
     * Holds at most the one subscription to the current park's stream; switchPark clears it before
     * subscribing again, and onDestroy clears it for good.
     */
    private CompositeDisposable disposables;

    /**
     * Kept as a field so switchPark and setupViewPager can call onPageSelected directly to resync
     * the tabs without a real page change.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private BroadcastReceiver visitedReceiver;
    /**
     * Replaced on every park switch; billing callbacks update whichever instance is current and
     * skip the update while it is still null.
     */
    private HomePagerAdapter homeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        // From Lollipop on, content is laid out behind a transparent status bar; setupInsets then
        // sizes a shadow view to the bar and moves the content down by the same height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.bp_activity_home);

        // The handler and the disposable container must exist before switchPark, which subscribes
        // through disposables and calls setRefreshing, which uses the handler.
        handler = new Handler();
        disposables = new CompositeDisposable();

        // bindViews must run first because every later setup step reads the view fields it fills.
        bindViews();
        setupInsets();
        setupListeners();

        // Tabs are created before the pager because setupViewPager calls onPageSelected(0), which
        // selects the tab views. Billing is set up before the first park switch, which passes the
        // current prices (still null here) to the adapter.
        setupTabs();
        setupViewPager();
        setupPlaceholder();
        setupBilling();

        // currentPark starts at 0, so this first call applies the stored park unless the stored
        // value is itself 0; no cross-fade is drawn on start-up.
        switchPark(PrefsHolder.getStore().getLastPark(), false);

        // showHint reads tab heights and bottoms, which are only non-zero after layout; the
        // three-second delay runs it long after the first layout pass.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                showHint(1);
            }
        }, 3000L);

        ReminderScheduler.scheduleUnlockFootprintReminder(this);
        // A saved state means the activity is being recreated, so the ad count is restored and the
        // visitor is reported only on a fresh start.
        if (savedInstanceState != null) {
            adShownCount = savedInstanceState.getInt(KEY_TIMES_AD_HAS_SHOWN);
        } else {
            StatsReporter.reportVisitor();
        }
    }

    private void setupPlaceholder() {
    }

    private void setupListeners() {
        // Disable dragging of the app bar
        appBar.post(new Runnable() {
            @Override public void run() {
                CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
                AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override public boolean canDrag(AppBarLayout appBarLayout) {
                        return false;
                    }
                });
                lp.setBehavior(behavior);
            }
        });

        toolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showParksPopup();
            }
        });
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Passes true, unlike the reload in onResume, which passes false.
                parkDataSource.reloadAsync(true);
                StatsReporter.report(new CustomEvent("Refresh")
                        .putCustomAttribute("Action", "Button"));
            }
        });
    }

    /**
     * Any open popup is dismissed before a new one is inflated, so repeated taps do not stack
     * popups.
     */
    private void showParksPopup() {
        if (parksPopup != null) {
            parksPopup.dismiss();
        }
        View content = getLayoutInflater().inflate(R.layout.bp_popup_parks, null);
        // The popup is focusable.
        parksPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The background drawable together with setOutsideTouchable lets a tap outside the popup
        // dismiss it.
        parksPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        parksPopup.setOutsideTouchable(true);
        parksPopup.showAsDropDown(toolbarLayout);

        View disneyLandView = content.findViewById(R.id.tv_disney_land);
        disneyLandView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                parksPopup.dismiss();
                // Parks are identified as 1 and 2; picking the park already shown does nothing,
                // because switchPark returns early.
                switchPark(1, true);
            }
        });
        View disneySeaView = content.findViewById(R.id.tv_disney_sea);
        disneySeaView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                parksPopup.dismiss();
                switchPark(2, true);
            }
        });
    }

    /**
     * Tabs appear in the order attractions, parades, footprint, more, about. Footprint has no
     * pager page, so the tab position and the page index differ: more is page 2 and about is page
     * 3.
     */
    private void setupTabs() {
        attractionsTab = createTabView(R.layout.bp_view_home_tab, R.drawable.ic_attraction_icon, R.string.attractions);
        paradesTab = createTabView(R.layout.bp_view_home_tab, R.drawable.ic_parade_icon, R.string.parades);
        // The footprint tab uses its own layout, and updateTabColors swaps this icon's drawable
        // per park instead of tinting it.
        footprintTab = createTabView(R.layout.bp_view_home_tab_footprint, R.drawable.ic_footprint_sea, R.string.footprint);
        moreTab = createTabView(R.layout.bp_view_home_tab, R.drawable.ic_more_icon, R.string.more);
        aboutTab = createTabView(R.layout.bp_view_home_tab, R.drawable.ic_about, R.string.about);

        attractionsTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewPager.setCurrentItem(0, false);
                StatsReporter.report(new CustomEvent("Home Tab")
                        .putCustomAttribute("View", "Attractions"));
            }
        });
        paradesTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewPager.setCurrentItem(1, false);
                StatsReporter.report(new CustomEvent("Home Tab")
                        .putCustomAttribute("View", "Parades"));
            }
        });
        footprintTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unlike the other tabs, this one opens a separate activity and leaves the pager
                // where it is.
                Intent footprint = new Intent(HomeActivity.this, PreviewFootprintActivity.class);
                startActivity(footprint);
                StatsReporter.report(new CustomEvent("Create Footprint")
                        .putCustomAttribute("From", "Home"));
            }
        });
        moreTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewPager.setCurrentItem(2, false);
                StatsReporter.report(new CustomEvent("Home Tab")
                        .putCustomAttribute("View", "More"));
            }
        });
        aboutTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3, false);
                StatsReporter.report(new CustomEvent("Guide")
                        .putCustomAttribute("View", "About"));
            }
        });

        addTabView(attractionsTab);
        addTabView(paradesTab);
        addTabView(footprintTab);
        addTabView(moreTab);
        addTabView(aboutTab);

        // Each visited-attraction broadcast bounces the footprint tab icon, until onDestroy.
        visitedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                View icon = footprintTab.findViewById(R.id.iv_icon);
                SpringUtils.animateScale(icon, .8F, 1.F);
            }
        };
        // Registered with the local broadcast manager and unregistered in onDestroy, so the
        // receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(visitedReceiver,
                new IntentFilter("ACTION_ON_VISITED_ATTRACTION_ADDED"));
    }

    private void setupViewPager() {
        // The tabs use pages 0 to 3; a limit of 3 keeps the pages around the current one alive, so
        // tab switches do not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Exactly one tab is marked selected per page; the footprint tab is never selected
            // because it has no page. The refresh button shows only on page 0. Positions outside 0
            // to 3 change no tab state but still expand the app bar.
            @Override public void onPageSelected(int position) {
                switch (position) {
                    case 0: {
                        attractionsTab.setSelected(true);
                        paradesTab.setSelected(false);
                        footprintTab.setSelected(false);
                        moreTab.setSelected(false);
                        aboutTab.setSelected(false);

                        refreshLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 1: {
                        attractionsTab.setSelected(false);
                        paradesTab.setSelected(true);
                        footprintTab.setSelected(false);
                        moreTab.setSelected(false);
                        aboutTab.setSelected(false);

                        refreshLayout.setVisibility(View.GONE);
                        break;
                    }
                    case 2: {
                        attractionsTab.setSelected(false);
                        paradesTab.setSelected(false);
                        footprintTab.setSelected(false);
                        moreTab.setSelected(true);
                        aboutTab.setSelected(false);

                        refreshLayout.setVisibility(View.GONE);
                        break;
                    }
                    case 3: {
                        attractionsTab.setSelected(false);
                        paradesTab.setSelected(false);
                        footprintTab.setSelected(false);
                        moreTab.setSelected(false);
                        aboutTab.setSelected(true);

                        refreshLayout.setVisibility(View.GONE);
                        break;
                    }
                }
                // Every page change re-expands the app bar, so a toolbar collapsed on one page is
                // visible again on the next.
                appBar.setExpanded(true, true);
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // A listener is not called for the initial page, so page 0's tab state is applied by hand.
        pageChangeListener.onPageSelected(0);
    }

    /**
     * Inflated without a parent, so the layout params come from addTabView; each tab layout must
     * contain iv_icon and tv_title views.
     */
    private View createTabView(int layoutId, int iconId, int titleId) {
        View view = getLayoutInflater().inflate(layoutId, null);
        ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
        icon.setImageResource(iconId);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText(titleId);
        return view;
    }

    private void addTabView(View view) {
        // Zero width with weight 1 gives every tab an equal share of the row, for example 216 px
        // each for five tabs on a 1080 px row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1F;
        tabsLayout.addView(view, lp);
    }

    /**
     * Because the window is laid out fullscreen, the top system inset equals the status bar
     * height. The shadow view takes that height and the content gets it as its top margin. The
     * insets are then consumed, so child views do not pad for them a second time.
     */
    private void setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                int statusHeight = insets.getSystemWindowInsetTop();
                FrameLayout.LayoutParams shadowParams = (FrameLayout.LayoutParams) statusBarShadow.getLayoutParams();
                shadowParams.height = statusHeight;
                FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
                contentParams.topMargin = statusHeight;
                return insets.consumeSystemWindowInsets();
            }
        });
    }

    private void bindViews() {
        rootLayout = (FrameLayout) findViewById(R.id.root);
        statusBarShadow = findViewById(R.id.status_bar_shadow);
        contentContainer = (CoordinatorLayout) findViewById(R.id.content_container);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        toolbarLayout = (LinearLayout) findViewById(R.id.layout_toolbar);
        parkLogo = (ImageView) findViewById(R.id.iv_logo_park);
        toolbarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        toolbarTitleArrow = (ImageView) findViewById(R.id.iv_toolbar_title_arrow);
        refreshLayout = (LinearLayout) findViewById(R.id.layout_refresh);
        refreshIcon = (ImageView) findViewById(R.id.iv_refresh);
        lastRefreshText = (TextView) findViewById(R.id.tv_last_refresh);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabsLayout = (LinearLayout) findViewById(R.id.layout_tabs);
    }


    /**
     * 0 until the first switchPark; 1 selects the land colours and 2 the sea colours.
     */
    private int currentPark;
    private ParkStream parkDataSource;

    /**
     * Applies a park: restyles the toolbar and tabs, optionally cross-fades from a screenshot of
     * the old look, rebuilds the adapter, resubscribes to the park's stream, then stores the park
     * as the last one used.
     */
    private void switchPark(final int park, boolean animate) {
        if (currentPark == park) {
            return;
        }
        currentPark = park;
        setTheme(currentPark == 2 ? R.style.AppTheme_NoActionBar : R.style.AppTheme_Land_NoActionBar);
        if (animate) {
            // Fade out a screenshot of the previous look over the new one
            final View decorView = getWindow().getDecorView();
            Bitmap bitmap = null;
            try {
                // The cached bitmap is copied before destroyDrawingCache, which would otherwise
                // release the pixels the overlay is about to show.
                decorView.buildDrawingCache(true);
                bitmap = decorView.getDrawingCache(true);
                if (bitmap != null) bitmap = bitmap.copy(bitmap.getConfig(), false);
                decorView.destroyDrawingCache();
            } catch (OutOfMemoryError e) {
                Logger.error(tag, e);
            }
            if (bitmap != null) {
                final View childView = new View(this);
                // The overlay consumes every touch, so the restyled views underneath cannot be
                // tapped during the fade, which lasts 700 ms (a 200 ms delay plus 500 ms).
                childView.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                childView.setBackgroundDrawable(background);
                ((ViewGroup) decorView).addView(childView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The status bar colour changes only when the fade starts, while the overlay still
                // covers it, and the end action removes the overlay from the decor view.
                ViewCompat.animate(childView).setStartDelay(200L).setDuration(500L).alpha(0F).setInterpolator(new AccelerateDecelerateInterpolator()).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPark == 1) {
                            statusBarShadow.setBackgroundResource(R.color.theme_land_dark);
                        } else {
                            statusBarShadow.setBackgroundResource(R.color.theme_sea_dark);
                        }
                    }
                }).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) decorView).removeView(childView);
                        decorView.setDrawingCacheEnabled(false);
                    }
                }).start();
            }
        } else {
            if (currentPark == 1) {
                statusBarShadow.setBackgroundResource(R.color.theme_land_dark);
            } else {
                statusBarShadow.setBackgroundResource(R.color.theme_sea_dark);
            }
        }
        // Toolbar colour, logo and title change at once; when animating they are hidden under the
        // overlay until it fades.
        if (currentPark == 1) {
            toolbarLayout.setBackgroundResource(R.color.theme_land_light);
            parkLogo.setImageResource(R.drawable.ic_disneyland);
            toolbarTitle.setText(R.string.disney_land);
        } else {
            toolbarLayout.setBackgroundResource(R.color.theme_sea_light);
            parkLogo.setImageResource(R.drawable.ic_disneysea);
            toolbarTitle.setText(R.string.disney_sea);
        }
        updateTabColors(park);

        // The old park's subscription is dropped before binding to the new stream, so late updates
        // from the previous park cannot reach the UI.
        disposables.clear();
        parkDataSource = StreamProvider.get(this).getStream(park);
        homeAdapter = new HomePagerAdapter(this, park, parkDataSource);
        homeAdapter.setOnAttractionsInteractListener(new AttractionsView.OnAttractionsInteractListener() {
            @Override
            public void onUnlockRequested(int unlockFrom) {
                // Source 1 goes straight to the purchase flow. Any other source opens the unlock
                // view with that item highlighted. In both cases trackUnlockSource records the
                // source.
                if (unlockFrom == 1) {
                    billingManager.launchPurchase();
                } else {
                    showUnlockView();
                    unlockView.setHighlightedItem(unlockFrom);
                    unlockView.show(false);
                }
                trackUnlockSource(unlockFrom);
            }

            @Override
            public void onAttractionItemShown(final RecyclerView recyclerView, final View itemView, final Attraction attraction) {
                // The attraction guide is shown only while the attractions tab is selected, that
                // is, while page 0 is showing.
                if (attractionsTab.isSelected()) {
                    HomeHints.INSTANCE.showAttractionGuide(
                            HomeActivity.this,
                            recyclerView,
                            itemView,
                            attraction,
                            new Function0<Unit>() {
                                @Override
                                public Unit invoke() {
                                    // The guide's completion callback anchors the reminder bubble
                                    // to the same list item; returning null satisfies the Unit
                                    // return type.
                                    showReminderPopup(itemView, attraction);
                                    return null;
                                }
                            }
                    );
                }
            }
        });
        // The starting unlock state comes from preferences; onInventoryQueried and
        // onPurchaseSucceeded update it later.
        homeAdapter.setUnlocked(PrefsHolder.getStore().hasData());
        homeAdapter.setPrices(unlockPrice, removeAdsPrice);
        homeAdapter.setAdsManager(adPool);
        viewPager.setAdapter(homeAdapter);
        // Resynchronises the tab highlight and the refresh button to page 0 after the adapter
        // swap.
        pageChangeListener.onPageSelected(0);

        // Update Unlock view state
        if (unlockView != null) {
            // Only an existing unlock view is updated; one created later takes currentPark in
            // showUnlockView.
            unlockView.setPark(park);
        }
        // The spinner starts before subscribing and stops when a FlagUpdate with false arrives.
        setRefreshing(true);
        // Loading, state and error updates are merged into one stream of UiUpdate and handled on
        // the main thread, because the handler touches views.
        disposables.add(Observable.merge(parkDataSource.loadingObservable(), parkDataSource.stateObservable(), parkDataSource.errorObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UiUpdate>() {
                    // Each subscription has its own dialog field, so at most one park-closed
                    // dialog is open per park subscription.
                    private MaterialDialog parkClosedDialog;
                    @Override
                    public void accept(UiUpdate update) throws Exception {
                        if (update instanceof FlagUpdate) {
                            FlagUpdate flagUpdate = (FlagUpdate) update;
                            setRefreshing(flagUpdate.payload);
                            if (!flagUpdate.payload) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                                int refreshTime = PrefsHolder.getStore().getConditionRefreshTime();
                                // The stored refresh time is in seconds. Multiplying by the long
                                // 1000L avoids int overflow: 3600 becomes 3,600,000 ms, formatted
                                // as HH:mm in the device time zone, while an int product would
                                // overflow above about 2,147,483 seconds.
                                lastRefreshText.setText(dateFormat.format(new Date(refreshTime * 1000L)));
                            }
                        } else if (update instanceof PairUpdate) {
                            BooleanPair pair = ((PairUpdate) update).payload;
                            // When both flags are false the park-closed dialog is shown, but not
                            // while one is already showing.
                            if (!pair.first && !pair.second) {
                                if (parkClosedDialog == null || !parkClosedDialog.isShowing()) {
                                    @ColorRes int color = (currentPark == 2 ? R.color.theme_sea_dark : R.color.theme_land_dark);
                                    parkClosedDialog = new MaterialDialog.Builder(HomeActivity.this)
                                            .content(R.string.park_closed)
                                            .positiveColorRes(color)
                                            .positiveText(R.string.ok)
                                            .show();
                                }
                            }
                        } else if (update instanceof ErrorUpdate) {
                            // Errors arrive as normal updates, so the subscription stays alive and
                            // only a toast is shown.
                            Toast.makeText(HomeActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error that terminates the merged stream ends this subscription; it is
                        // only logged, and no further updates arrive until the next park switch.
                        Logger.error(tag, throwable);
                    }
                })
        );
        // Saved so that onCreate reopens this park on the next launch.
        PrefsHolder.getStore().setLastPark(park);

        StatsReporter.reportParkView(park);
    }

    /**
     * Shows a bobbing speech bubble centred under an attraction item; which message appears
     * depends on the attraction's status and wait time.
     */
    private void showReminderPopup(View attractionView, final Attraction attraction) {
        BubbleView bubble = new BubbleView(this);
        BPTextView message = new BPTextView(this);
        message.setTextSize(14F);
        message.setTextColor(Color.WHITE);
        // Status 2 with a positive wait time selects the time-drop message; every other
        // combination selects the reopen message.
        message.setText(attraction.status == 2 && attraction.waitTimeMins > 0
                ? R.string.set_time_drop_reminder_here : R.string.set_reopen_reminder_here);
        bubble.addView(message);

        final FrameLayout layout = new FrameLayout(this);
        layout.setPadding(0, 0, 0, 12);
        layout.setClipToPadding(false);
        // The popup starts fully transparent; onResume is where the shown code fades it in.
        layout.setAlpha(0F);
        layout.addView(bubble);

        // Measuring with unspecified specs gives the bubble's natural width, which is needed to
        // centre it before it is shown.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(measureSpec, measureSpec);
        final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        // The bubble moves 10 px down and back, one second each way, forever, until the dismiss
        // listener cancels it.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(bubble, View.TRANSLATION_Y, 0F, 10F);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setDuration(1000L);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                animator.cancel();
                ViewCompat.animate(layout).cancel();
                reminderPopup = null;
            }
        });
        // Half of the width difference centres the bubble: a 1080 px item and a 400 px bubble give
        // (1080 - 400) >> 1 = 340. A bubble wider than the item gives a negative offset, which
        // shifts it left.
        int margin = (attractionView.getWidth() - layout.getMeasuredWidth()) >> 1;
        window.showAsDropDown(attractionView, margin, 0);
        reminderPopup = window;
        animator.start();
    }

    /**
     * Maps unlock sources to analytics labels: 1, 2, 3 and 5 are reported, and any other code is
     * ignored.
     */
    private void trackUnlockSource(int source) {
        switch (source) {
            case 5:
                StatsReporter.report(new CustomEvent("Unlock")
                        .putCustomAttribute("From", "Remove Ads"));
                break;
            case 1:
                StatsReporter.report(new CustomEvent("Unlock")
                        .putCustomAttribute("From", "Sorting"));
                break;
            case 2:
                StatsReporter.report(new CustomEvent("Unlock")
                        .putCustomAttribute("From", "Wait Time Reminder"));
                break;
            case 3:
                StatsReporter.report(new CustomEvent("Unlock")
                        .putCustomAttribute("From", "Reopen Reminder"));
                break;
            default:
                break;
        }
    }

    /**
     * offset is the gap from the footprint icon's bottom to its tab's bottom plus the gap from the
     * tab's bottom to the row's bottom. For example, 120 - 90 + (130 - 120) = 40. Hint 1 is shown
     * on start-up and hint 2 from the unlock view.
     */
    private void showHint(final int hintId) {
        View tabIcon = footprintTab.findViewById(R.id.iv_icon);
        int offset = footprintTab.getHeight() - tabIcon.getBottom()
                + (tabsLayout.getHeight() - footprintTab.getBottom());
        HomeHints.INSTANCE.showFootprintGuide(this, currentPark, offset, hintId);
    }

    private void updateTabColors(int park) {
        // Each tab's title gets the park's text colours. The footprint icon gets a park-specific
        // drawable, and the other icons are tinted; iv_icon must be a BPImageView for the cast to
        // work.
        for (View tab : new View[]{ attractionsTab, paradesTab, footprintTab , moreTab, aboutTab }) {
            TextView title = (TextView) tab.findViewById(R.id.tv_title);
            BPImageView icon = (BPImageView) tab.findViewById(R.id.iv_icon);
            title.setTextColor(getResources().getColorStateList(park == 1
                    ? R.color.text_home_tab_land : R.color.text_home_tab_sea));
            if (tab != footprintTab) {
                icon.setTintColorList(getResources().getColorStateList(park == 1
                        ? R.color.tint_home_tab_land : R.color.tint_home_tab_sea));
            } else {
                icon.setImageResource(park == 1 ? R.drawable.ic_footprint_land : R.drawable.ic_footprint_sea);
            }
        }
    }

    private void setRefreshing(boolean isRefreshing) {
        // A pending stop is cancelled first, so a refresh that starts within a second of the last
        // one ending is not cut short by the stale callback.
        handler.removeCallbacks(refreshEndRunnable);
        if (isRefreshing) {
            if (refreshLayout.getWidth() > 0) {
                // Fixing the minimum width keeps the refresh row from shrinking while the time
                // text is hidden.
                refreshLayout.setMinimumWidth(refreshLayout.getWidth());
            }
            lastRefreshText.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bp_anim_rotate_infinite);
            refreshIcon.startAnimation(animation);
        } else {
            // The spinner keeps turning for one more second after loading ends.
            handler.postDelayed(refreshEndRunnable, 1000L);
        }
    }

    private final Runnable refreshEndRunnable = new Runnable() {
        @Override public void run() {
            refreshIcon.clearAnimation();
            lastRefreshText.setVisibility(View.VISIBLE);
        }
    };

    //<editor-fold desc="Billing & Ads">
    private BillingManager billingManager;

    /**
     * Both prices stay null until onSkuDetailsQueried fills them.
     */
    private String unlockPrice;
    private String removeAdsPrice;

    private AdPool adPool;
    private InterstitialAd interstitialAd;
    /**
     * Set when an ad is shown, so the next requestAd loads a fresh ad even if the old one still
     * reports loaded.
     */
    private boolean adPending;
    private static final String KEY_TIMES_AD_HAS_SHOWN = "KEY_TIMES_AD_HAS_SHOWN";
    /**
     * Counts closed interstitials; it survives recreation through the saved state and is reported
     * with each purchase result.
     */
    private int adShownCount;

    /**
     * Billing runs as a chain: onResume calls refreshInventory, onInventoryQueried reads the paid
     * flag from preferences rather than from the purchase argument, and an unpaid user then
     * triggers querySkuDetails, whose callback fills the prices.
     */
    private void setupBilling() {
        billingManager = new BillingManager(this);
        billingManager.setListener(new BillingManager.Listener() {
            @Override public void onInventoryQueryFailed(int code) {
                Logger.debug(tag, "query inventory failure: %d", code);
            }

            @Override public void onInventoryQueried(com.android.billingclient.api.Purchase purchase) {
                boolean isPaid = PrefsHolder.getStore().hasData();
                Logger.debug(tag, "query inventory success, is paid: %s", isPaid);
                if (homeAdapter != null) {
                    homeAdapter.setUnlocked(isPaid);
                }

                if (!isPaid) {
                    billingManager.querySkuDetails();
                }
            }

            @Override public void onSkuDetailsQueried(List<SkuDetails> skuDetailsList) {
                for (SkuDetails sku : skuDetailsList) {
                    // Only the "unlock" and "remove.ads" SKUs are read; any other entries are
                    // skipped, and a missing one leaves its price unchanged.
                    if ("unlock".equals(sku.getSku())) {
                        unlockPrice = sku.getPrice();
                    }
                    if ("remove.ads".equals(sku.getSku())) {
                        removeAdsPrice = sku.getPrice();
                    }
                }
                Logger.debug(tag, "query sku details success: price=%s original=%s", unlockPrice, removeAdsPrice);

                if (homeAdapter != null) {
                    homeAdapter.setPrices(unlockPrice, removeAdsPrice);
                }
                if (unlockView != null) {
                    unlockView.setUpgradeContent(unlockPrice, removeAdsPrice);
                }
            }

            @Override public void onPurchaseFailed(int code) {
                Logger.debug(tag, "purchase failure: %d", code);
                StatsReporter.reportPurchase(code, adShownCount);
            }

            @Override public void onPurchaseSucceeded() {
                Logger.debug(tag, "purchase success");
                if (unlockView != null) {
                    unlockView.hide();
                }
                if (homeAdapter != null) {
                    homeAdapter.setUnlocked(true);
                }
                // Success is reported with code 0, so the statistics share one call with the
                // failure codes.
                StatsReporter.reportPurchase(0, adShownCount);
            }
        });
    }

    /**
     * Creates the interstitial once and attaches its listener; loading itself is left to
     * requestAd.
     */
    private void loadInterstitialAd() {
        if (interstitialAd != null) {
            return;
        }
        interstitialAd = new InterstitialAd(HomeActivity.this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override public void onAdFailedToLoad(int errorCode) {
                Logger.debug(tag, "onAdFailedToLoad: %d", errorCode);
            }

            @Override public void onAdLoaded() {
                Logger.debug(tag, "onAdLoaded");
            }

            @Override public void onAdOpened() {
                Logger.debug(tag, "onAdOpened");
            }

            @Override public void onAdLeftApplication() {
                Logger.debug(tag, "onAdLeftApplication");
            }

            @Override public void onAdClosed() {
                Logger.debug(tag, "onAdClosed");
                // After each close a replacement ad is requested, the unlock view is created if
                // needed, and it is shown with item 5 highlighted when the check below passes;
                // item 5 is tracked as the remove-ads source.
                requestAd();
                showUnlockView();

                boolean shouldDoRemoveAds = adShownCount % 1 == 0;
                if (shouldDoRemoveAds) {
                    Logger.debug(tag, "show remove ads: times=%d", adShownCount);
                    unlockView.setHighlightedItem(5);
                    unlockView.show(false);
                    trackUnlockSource(5);
                }

                // The count rises after the check, so the first close is checked with a count of
                // 0.
                adShownCount++;
            }
        });
    }

    /**
     * Creates the overlay once and adds it to the root layout; later calls do nothing, and callers
     * show it themselves.
     */
    private void showUnlockView() {
        if (unlockView != null) {
            return;
        }
        unlockView = new UnlockView(this);
        unlockView.setPark(currentPark);
        unlockView.setUpgradeContent(unlockPrice, removeAdsPrice);
        unlockView.setOnInteractListener(new UnlockView.UnlockListener() {
            @Override public void onUpgradeClicked() {
                billingManager.launchPurchase();
            }

            @Override public void onFootprintPreviewClicked() {
                showHint(2);
            }

            @Override public void onCloseClicked() {
                // Closing only hides the view; the instance is kept for reuse.
                unlockView.hide();
            }
        });
        rootLayout.addView(unlockView);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TIMES_AD_HAS_SHOWN, adShownCount);
    }

    /**
     * An ad that is loaded and not yet shown is kept. Otherwise the pending mark is cleared and a
     * load starts, unless one is already in progress.
     */
    private void requestAd() {
        loadInterstitialAd();
        if (interstitialAd.isLoaded() && !adPending) {
            return;
        }
        adPending = false;
        if (interstitialAd.isLoading()) {
            return;
        }
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override protected void onResume() {
        super.onResume();
        Logger.debug(tag, "on resume");

        // Each resume reloads park data and refreshes the inventory, which updates the unlock
        // state and prices through the billing listener.
        parkDataSource.reloadAsync(false);
        billingManager.refreshInventory();
        NotificationHelper.INSTANCE.cancelNotification(this, 4145);

        updateAdState();
        showUnlockFootprintReminder();

        // The bubble created by showReminderPopup starts transparent and is faded in here, after a
        // 500 ms delay.
        if (reminderPopup != null && reminderPopup.isShowing()) {
            ViewCompat.animate(reminderPopup.getContentView()).alpha(1F).setDuration(400L).setStartDelay(500L).start();
        }
    }

    private void updateAdState() {
        // Users with the unlock stored in preferences never see ads or preload them.
        boolean isPaidRemoveAds = PrefsHolder.getStore().hasData();
        Logger.debug(tag, "is paid remove ads: %s", isPaidRemoveAds);
        if (!isPaidRemoveAds) {
            // The session state is taken from the shared timer; an active session with recorded
            // session time leads to showing a loaded ad.
            SessionTimer session = SessionTimer.getInstance().detach();
            Logger.debug(tag, "navigation state should show ads: %s", session.isActive());
            long totalSessionTime = PrefsHolder.getStore().getTotalSessionTime();
            long adFreeSessionTime = 0L;
            Logger.debug(tag, "total session time: %d, ad free session time: %d", totalSessionTime, adFreeSessionTime);
            boolean shouldShowAds = session.isActive()
                    && PrefsHolder.getStore().getTotalSessionTime() - adFreeSessionTime > 0;
            if (shouldShowAds) {
                boolean isAdsLoaded = interstitialAd != null && interstitialAd.isLoaded();
                Logger.debug(tag, "is ads loaded: %s", isAdsLoaded);
                if (isAdsLoaded) {
                    Logger.debug(tag, "showing ads");
                    // The pending mark, set before the ad is shown, makes the requestAd in
                    // onAdClosed load a new ad in place of the one just used.
                    adPending = true;
                    if (unlockView != null) {
                        unlockView.hide();
                    }
                    interstitialAd.show();
                }
                // The attempt is reported whether or not an ad was ready.
                StatsReporter.reportShowAds(session.getScreen(), session.getElapsed(), totalSessionTime, isAdsLoaded);
            } else {
                // When no ad is due, one is preloaded so that it is ready for a later resume.
                requestAd();
            }
        }
    }

    private MaterialDialog unlockReminderDialog;
    /**
     * Runs one second after each resume, and does nothing while the reminder dialog is already
     * showing, so repeated resumes do not stack dialogs.
     */
    private void showUnlockFootprintReminder() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (unlockReminderDialog == null || !unlockReminderDialog.isShowing()) {
                    unlockReminderDialog = ReminderDialogs.showUnlockFootprintReminder(HomeActivity.this, currentPark);
                }
            }
        }, 1000L);
    }
    //</editor-fold>

    @Override
    public void onBackPressed() {
        // Back first closes the unlock view, then any guide, and only then leaves the screen.
        if (unlockView != null && unlockView.tryHide()) {
            return;
        }
        if (HomeHints.INSTANCE.removeGuide(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pending hint, spinner and reminder callbacks are removed so none of them runs after
        // destruction; the subscription, billing client and receiver are then released.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        disposables.clear();
        billingManager.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(visitedReceiver);
    }
}
