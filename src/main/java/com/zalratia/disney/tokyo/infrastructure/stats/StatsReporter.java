/*
 * Sends analytics events to Answers, each through report, which also logs the event at debug
 * level. Most methods turn an int code into a fixed label and stop early when StringUtils.isEmpty
 * holds for it; the label stays null for a code with no case. reportPurchase has a default label
 * and always reports. reportVisitor reads the ad flag and session total from the store returned by
 * PrefsHolder.getStore(), and getSequenceNumber derives a number from the clock.
 */
package com.zalratia.disney.tokyo.infrastructure.stats;

import com.zalratia.disney.infrastructure.prefs.PrefsHolder;
import com.zalratia.disney.infrastructure.util.StringUtils;
import com.bosphere.logger.Logger;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class StatsReporter {

    public static void report(CustomEvent customEvent) {
        Logger.debug("Stats", "reporting stats: %s", customEvent);
        Answers.getInstance().logCustom(customEvent);
    }

    /**
     * Only codes 1 and 2 have labels; for example, 2 sends event "Park" with View = "Sea".
     */
    public static void reportParkView(int parkType) {
        String typeName = null;
        switch (parkType) {
            case 1:
                typeName = "Land";
                break;
            case 2:
                typeName = "Sea";
                break;
        }
        if (StringUtils.isEmpty(typeName)) {
            return;
        }
        CustomEvent customEvent = new CustomEvent("Park")
                .putCustomAttribute("View", typeName);
        report(customEvent);
    }

    /**
     * Codes 0 to 3 map to the four tab labels, all under the same "View" attribute.
     */
    public static void reportAttractionTab(int tabType) {
        String typeName = null;
        switch (tabType) {
            case 0:
                typeName = "All";
                break;
            case 1:
                typeName = "FastPass";
                break;
            case 2:
                typeName = "Favourites";
                break;
            case 3:
                typeName = "More";
                break;
        }
        if (StringUtils.isEmpty(typeName)) {
            return;
        }
        CustomEvent customEvent = new CustomEvent("Attraction Tab")
                .putCustomAttribute("View", typeName);
        StatsReporter.report(customEvent);
    }

    /**
     * The caller's type becomes the attribute name, so reportSort("Attraction", 3) sends "Sort"
     * with Attraction = "Wait Time (Desc)". Only sort codes 1 to 5 are mapped.
     */
    public static void reportSort(String type, int sort) {
        String typeName = null;
        switch (sort) {
            case 1:
                typeName = "Theme";
                break;
            case 2:
                typeName = "Wait Time (Asc)";
                break;
            case 3:
                typeName = "Wait Time (Desc)";
                break;
            case 4:
                typeName = "FP Avail (Asc)";
                break;
            case 5:
                typeName = "FP Avail (Desc)";
                break;
        }
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(typeName)) {
            return;
        }
        CustomEvent customEvent = new CustomEvent("Sort")
                .putCustomAttribute(type, typeName);
        StatsReporter.report(customEvent);
    }

    public static void reportAttractionMoreOptions(int moreOptions) {
        String typeName = null;
        switch (moreOptions) {
            case 1:
                typeName = "No height restrictions";
                break;
            case 2:
                typeName = "Babies";
                break;
            case 3:
                typeName = "Children under 3";
                break;
            case 4:
                typeName = "Parent, child and grandparents";
                break;
            case 5:
                typeName = "Expectant Mother";
                break;
            case 6:
                typeName = "Ok on rainy days";
                break;
            case 7:
                typeName = "Single riders";
                break;
        }
        if (StringUtils.isEmpty(typeName)) {
            return;
        }
        CustomEvent customEvent = new CustomEvent("Attraction More Options")
                .putCustomAttribute("View", typeName);
        StatsReporter.report(customEvent);
    }

    /**
     * The ad flag is sent as the text "true" or "false", and the session total as a number.
     */
    public static void reportVisitor() {
        CustomEvent event = new CustomEvent("Visitor")
                .putCustomAttribute("Removed Ads", String.valueOf(PrefsHolder.getStore().hasData()))
                .putCustomAttribute("Session Time", PrefsHolder.getStore().getTotalSessionTime());
        StatsReporter.report(event);
    }

    /**
     * Duration and Session Time are sent as numbers taken from the caller, and Loaded as the text
     * "true" or "false".
     */
    public static void reportShowAds(int adsView, long showTime, long totalTime, boolean isAdsLoaded) {
        String typeName = null;
        switch (adsView) {
            case 1:
                typeName = "Attraction Details";
                break;
            case 2:
                typeName = "Attraction Map";
                break;
            case 3:
                typeName = "Show Details";
                break;
            case 4:
                typeName = "Show Map";
                break;
            case 5:
                typeName = "More";
                break;
        }
        if (StringUtils.isEmpty(typeName)) {
            return;
        }
        CustomEvent customEvent = new CustomEvent("Show Ads")
                .putCustomAttribute("View", typeName)
                .putCustomAttribute("Duration", showTime)
                .putCustomAttribute("Loaded", String.valueOf(isAdsLoaded))
                .putCustomAttribute("Session Time", totalTime);
        StatsReporter.report(customEvent);
    }

    /**
     * Every response is reported: 0 and 1 have labels, and any other, say 7, becomes "Error (7)".
     * The show count is added only when non-null.
     */
    public static void reportPurchase(int response, Integer showTimes) {
        String typeName = null;
        switch (response) {
            case 0:
                typeName = "OK";
                break;
            case 1:
                typeName = "Canceled";
                break;
            default:
                typeName = "Error (" + response + ")";
        }
        CustomEvent customEvent = new CustomEvent("Purchase")
                .putCustomAttribute("Result", typeName);
        if (showTimes != null) {
            customEvent.putCustomAttribute("Times Ad Has Shown", showTimes);
        }
        StatsReporter.report(customEvent);
    }

    // Number of 24-minute steps since a fixed point in time, offset by 200.
    public static int getSequenceNumber() {
        long time = System.currentTimeMillis();
        long pastTime = 1528539069000L;
        // 1000 * 60 * 24 is 1,440,000 ms, so 2,880,000 ms after the fixed instant gives 2 + 200 =
        // 202. Math.abs makes a clock set before that instant count upward too, and the step count
        // is cast to int only after the division.
        return (int) (Math.abs(time - pastTime) / (1000 * 60 * 24)) + 200;
    }
}
