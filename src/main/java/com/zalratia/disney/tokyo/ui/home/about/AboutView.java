/*
 * Builds the about page of the home screen: it inflates its layout into itself, wires four social
 * icons and two text rows to one click handler, and fills in the version label. Each social click
 * first asks the system to view a profile web address and, when no activity can handle it, opens
 * the in-app web screen through openUrl. Every click branch ends by sending an analytics event
 * through StatsReporter.
 */
package com.zalratia.disney.tokyo.ui.home.about;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratia.disney.tokyo.infrastructure.stats.StatsReporter;
import com.zalratia.disney.tokyo.infrastructure.util.FeedbackUtil;
import com.zalratia.disney.tokyo.infrastructure.util.RateUtil;
import com.zalratia.disney.tokyo.ui.home.SessionTimer;
import com.zalratia.disney.tokyo.ui.web.WebActivity;
import com.zalratia.disney.tokyo3.R;
import com.crashlytics.android.answers.CustomEvent;

public class AboutView extends LinearLayout implements View.OnClickListener {
    /**
     * Read by setupRow to pick the arrow tint: 1 gives the land dark colour, and any other value
     * gives the sea dark colour.
     */
    private final int parkType;

    public AboutView(Context context, int parkType) {
        super(context);
        // Must be assigned before initViews runs, because setupRow reads it while the rows are
        // built.
        this.parkType = parkType;
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.bp_view_home_page_about, this);
        setOrientation(VERTICAL);
        // Keeps the left, top and right padding and sets the bottom padding to the top tab height;
        // with clipping off, children can still draw inside that padding.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.height_home_top_tab));
        setClipToPadding(false);

        // All six clickable views share this view as their listener, and onClick tells them apart
        // by id.
        findViewById(R.id.iv_instagram).setOnClickListener(this);
        findViewById(R.id.iv_facebook).setOnClickListener(this);
        findViewById(R.id.iv_twitter).setOnClickListener(this);
        findViewById(R.id.iv_ameba).setOnClickListener(this);

        setupRow(R.id.tv_feedback);
        setupRow(R.id.tv_rate_us);

        final TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        // The label is the localized version word followed by a fixed string.
        tvVersion.setText(getResources().getString(R.string.version) + " 1.2.11");
    }

    private void setupRow(int id) {
        final TextView row = (TextView) findViewById(id);

        // mutate gives this drawable its own state, so tinting it here does not change the same
        // icon used elsewhere; each row gets its own copy.
        final Drawable arrow = android.support.v4.graphics.drawable.DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_point_icon).mutate());
        android.support.v4.graphics.drawable.DrawableCompat.setTint(arrow, getResources().getColor(parkType == 1 ? R.color.theme_land_dark : R.color.theme_sea_dark));
        row.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);

        row.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the six wired in initViews fall through and do nothing.
        switch (v.getId()) {
            case R.id.iv_ameba: {
                openAmeba();
                break;
            }
            case R.id.iv_facebook: {
                openFacebook();
                break;
            }
            case R.id.iv_instagram: {
                openInstagram();
                break;
            }
            case R.id.iv_twitter: {
                openTwitter();
                break;
            }
            case R.id.tv_feedback: {
                sendFeedback();
                break;
            }
            case R.id.tv_rate_us: {
                rateUs();
                break;
            }
        }
    }

    private void openInstagram() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.instagram.com/example_account/"));

        // startActivity throws ActivityNotFoundException when nothing can show the intent; the
        // catch then opens the same address in the in-app web screen.
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
            openUrl("https://www.instagram.com/example_account/");
        }

        // Reported after either path, so the event counts the tap, not a successful open.
        StatsReporter.report(new CustomEvent("Social Media").putCustomAttribute("View", "Instagram"));
    }

    private void openFacebook() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.facebook.com/example-page/"));

        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
            openUrl("https://www.facebook.com/example-page/");
        }

        StatsReporter.report(new CustomEvent("Social Media").putCustomAttribute("View", "Facebook"));
    }

    private void openTwitter() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://twitter.com/example_account"));

        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
            openUrl("https://twitter.com/example_account");
        }

        StatsReporter.report(new CustomEvent("Social Media").putCustomAttribute("View", "Twitter"));
    }

    private void openAmeba() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://ameblo.jp/example-account"));

        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
            openUrl("https://ameblo.jp/example-account");
        }

        StatsReporter.report(new CustomEvent("Social Media").putCustomAttribute("View", "Ameba"));
    }

    private void sendFeedback() {
        FeedbackUtil.Companion.sendFeedback(getContext());
        StatsReporter.report(new CustomEvent("Feedback"));
    }

    private void rateUs() {
        RateUtil.openStore(getContext());
        StatsReporter.report(new CustomEvent("Rate Us"));
    }

    /**
     * Used only as the fallback of the four social methods; besides opening WebActivity, it starts
     * SessionTimer with the value 6.
     */
    private void openUrl(String url) {
        WebActivity.start(getContext(), Uri.parse(url));
        SessionTimer.getInstance().start(6);
    }
}
