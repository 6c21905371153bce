/*
 * Builds a park-themed list of link rows; tapping a row opens the matching web page and reports
 * the choice. The constructor stores the park type before inflating, because setupLink reads it to
 * tint each row's arrow icon and every show method passes it to LocaleUrls to pick the page. A tap
 * goes through onClick to one show method and then to openWebPage, which starts WebActivity and
 * the shared SessionTimer. The show method then reports a "More" analytics event whose View
 * attribute names the row.
 */
package com.zalratia.disney.tokyo.ui.home.more;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter;
import com.zalratia.disney.tokyo.infrastructure.util.LocaleUrls;
import com.zalratia.disney.tokyo.ui.home.SessionTimer;
import com.zalratia.disney.tokyo.ui.web.WebActivity;
import com.zalratia.disney.tokyo3.R;
import com.crashlytics.android.answers.CustomEvent;

public class MoreView extends LinearLayout implements View.OnClickListener {


    /**
     * Park selector kept for the view's lifetime: 1 gives land-colored icons and any other value
     * gives sea-colored ones; it is also passed unchanged to every LocaleUrls lookup.
     */
    private final int parkType;
    
    public MoreView(Context context, int parkType) {
        super(context);
        this.parkType = parkType;
        // Must run after parkType is assigned, since every link it sets up reads it.
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.bp_view_home_page_more, this);
        setOrientation(VERTICAL);
        // Keeps the existing left, top and right padding and sets the bottom padding to the top
        // tab's height; with clipToPadding turned off below, children are drawn into that bottom
        // padding instead of being clipped at its edge.
        setPadding(getPaddingLeft(), 
                getPaddingTop(), 
                getPaddingRight(), 
                getResources().getDimensionPixelSize(R.dimen.height_home_top_tab));
        setClipToPadding(false);

        // setup all tv icon
        setupLink(R.id.tv_greetings);
        // Each id set up here also needs a case in onClick, or the row gets an icon and a listener
        // but does nothing when tapped.
        setupLink(R.id.tv_restaurants);
        setupLink(R.id.tv_shops);
        setupLink(R.id.tv_guest_service);
        setupLink(R.id.tv_events);
        setupLink(R.id.tv_temp_closure);
    }

    private void setupLink(int id) {
        TextView item = (TextView) findViewById(id);
        // mutate() gives this row its own drawable state, so tinting it does not recolor other
        // users of ic_point_icon; the tinted icon is then placed at the right end of the text.
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_point_icon).mutate());
        DrawableCompat.setTint(drawable, getResources().getColor(parkType == 1 ? 
                R.color.theme_land_dark : R.color.theme_sea_dark));
        item.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        item.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids without a case are ignored; every id registered in initViews has a case here.
        switch (v.getId()) {
            // goto web
            case R.id.tv_greetings: 
                showGreetings();
                break;
            case R.id.tv_restaurants: 
                showRestaurants();
                break;
            case R.id.tv_shops:
                showShops();
                break;
            case R.id.tv_guest_service:
                showGuestService();
                break;
            case R.id.tv_events:
                showEvents();
                break;
            case R.id.tv_temp_closure:
                showTempClosure();
                break;
        }


    }

    private void showGreetings() {
        // goto web page
        openWebPage(LocaleUrls.getGreetingUrl(getContext(), parkType));
        StatsReporter.report(new CustomEvent("More").putCustomAttribute("View", "Greetings"));
    }
    
    private void showRestaurants() {
        // goto web page
        openWebPage(LocaleUrls.getRestaurantUrl(getContext(), parkType));
        StatsReporter.report(new CustomEvent("More").putCustomAttribute("View", "Restaurants"));
    }
    
    private void showShops() {
        // goto web page
        openWebPage(LocaleUrls.getShopUrl(getContext(), parkType));
        StatsReporter.report(new CustomEvent("More").putCustomAttribute("View", "Shops"));
    }
    
    private void showGuestService() {
        // goto web page
        openWebPage(LocaleUrls.getServiceUrl(getContext(), parkType));
        StatsReporter.report(new CustomEvent("More").putCustomAttribute("View", "Guest Service"));
    }
    
    private void showEvents() {
        // goto web page
        openWebPage(LocaleUrls.getEventUrl(getContext(), parkType));
        StatsReporter.report(new CustomEvent("More").putCustomAttribute("View", "Event Calendar"));
    }
    
    private void showTempClosure() {
        // goto web page
        openWebPage(LocaleUrls.getMonthlyStopUrl(getContext(), parkType));
        StatsReporter.report(new CustomEvent("More").putCustomAttribute("View", "Temporary Closure"));
    }

    /**
     * Opens the page first and then starts the shared session timer with the value 5; the calling
     * show method reports analytics only after this returns.
     */
    private void openWebPage(String url) {
        WebActivity.start(getContext(), Uri.parse(url));
        SessionTimer.getInstance().start(5);
    }
    
    
}
