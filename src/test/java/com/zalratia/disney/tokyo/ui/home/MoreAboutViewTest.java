/*
 * Checks the links of MoreView and AboutView placed in a plain Activity. click returns the next
 * intent started, assertWebPage checks that it targets WebActivity with the expected URI, and
 * installHandler registers a resolvable app for a VIEW URL. With checkActivities on, an intent
 * that nothing resolves throws, so tests that expect an external app register a handler first.
 * SessionTimer's detach is called in setUp and after some clicks to read the screen number the
 * click recorded.
 */
package com.zalratia.disney.tokyo.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zalratia.disney.tokyo.ui.home.about.AboutView;
import com.zalratia.disney.tokyo.ui.home.more.MoreView;
import com.zalratia.disney.tokyo.ui.web.WebActivity;
import com.zalratia.disney.tokyo3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoreAboutViewTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Detaching first clears any screen left on the shared SessionTimer, so later detach calls
        // read only this test's clicks.
        SessionTimer.getInstance().detach();
        // startActivity throws ActivityNotFoundException for intents nothing handles, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Clicks the view with the given id and returns the next intent the activity started, or null
     * if none.
     */
    private Intent click(View page, int id) {
        page.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertWebPage(String url, Intent intent) {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.parse(url), intent.getData());
    }

    /**
     * Registers an activity of an arbitrary package as the ACTION_VIEW handler for this URL, so
     * resolution finds an app and the view can start it directly.
     */
    private void installHandler(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void moreRowsOpenTheParkPagesInTheInAppBrowser() {
        // The second constructor argument selects the park: 1 yields the base below, while 2
        // switches the park segment, as the last check shows.
        MoreView land = new MoreView(activity, 1);
        activity.setContentView(land);
        String base = "https://www.tokyodisneyresort.jp/en/tdl";
        assertWebPage(base + "/greeting/", click(land, R.id.tv_greetings));
        // The greetings click records screen 5 on SessionTimer.
        assertEquals(5, SessionTimer.getInstance().detach().getScreen());
        assertWebPage(base + "/restaurant/", click(land, R.id.tv_restaurants));
        assertWebPage(base + "/shop/", click(land, R.id.tv_shops));
        assertWebPage(base + "/service/", click(land, R.id.tv_guest_service));
        assertWebPage(base + "/event/", click(land, R.id.tv_events));
        assertWebPage(base + "/monthly/stop/", click(land, R.id.tv_temp_closure));

        MoreView sea = new MoreView(activity, 2);
        activity.setContentView(sea);
        assertWebPage("https://www.tokyodisneyresort.jp/en/tds/shop/", click(sea, R.id.tv_shops));
    }

    @Test
    @Config(qualifiers = "ja")
    public void morePagesFollowTheLanguage() {
        // Under the ja qualifier the page URL carries no English language segment.
        MoreView sea = new MoreView(activity, 2);
        activity.setContentView(sea);
        assertWebPage("https://www.tokyodisneyresort.jp/tds/greeting/", click(sea, R.id.tv_greetings));
    }

    @Test
    public void socialLinksOpenTheirAppOrTheInAppBrowser() {
        AboutView about = new AboutView(activity, 1);
        activity.setContentView(about);
        // With a handler installed, the first social icon starts ACTION_VIEW on its URL instead of
        // WebActivity and records screen 0. The next icon, which has no handler, opens in
        // WebActivity and records screen 6.
        installHandler("https://twitter.com/example_account");

        Intent app = click(about, R.id.iv_twitter);
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(Uri.parse("https://twitter.com/example_account"), app.getData());
        assertEquals(0, SessionTimer.getInstance().detach().getScreen());

        assertWebPage("https://www.instagram.com/example_account/", click(about, R.id.iv_instagram));
        assertEquals(6, SessionTimer.getInstance().detach().getScreen());
        assertWebPage("https://www.facebook.com/example-page/", click(about, R.id.iv_facebook));
        assertWebPage("https://ameblo.jp/example-account", click(about, R.id.iv_ameba));
    }

    @Test
    public void feedbackMailsRateOpensStoreVersionShows() {
        AboutView about = new AboutView(activity, 2);
        activity.setContentView(about);
        assertEquals("Version 1.2.11", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        // the mail goes through ACTION_SENDTO, so give it a handler
        ResolveInfo mail = new ResolveInfo();
        // A handler for SENDTO on mailto is registered so the feedback intent resolves under
        // checkActivities.
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        Intent feedback = click(about, R.id.tv_feedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // The first entry of EXTRA_EMAIL is the feedback recipient.
        assertEquals("feedback@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The store URI is built from the running package name, with a handler registered so the
        // rate click can start it.
        String pkg = activity.getPackageName();
        installHandler("market://details?id=" + pkg);
        assertEquals(Uri.parse("market://details?id=" + pkg), click(about, R.id.tv_rate_us).getData());
    }
}
