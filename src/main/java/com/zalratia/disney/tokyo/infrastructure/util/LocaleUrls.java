/*
 * Maps the device's configured locale to a language slot and builds park web page addresses from
 * it. getBaseUrl picks a language path segment from the locale and a park segment from parkId, and
 * each public URL builder appends a fixed section path to that base. getLocaleIndex runs the same
 * locale tests in the same order, so its index lines up with the segment getBaseUrl chooses.
 */
package com.zalratia.disney.tokyo.infrastructure.util;

import android.content.Context;
import android.content.res.Configuration;

import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.model.Show;
import com.zalratia.disney.infrastructure.util.StringUtils;

import java.util.Locale;

public class LocaleUrls {

  /**
   * Returns 0 for Japanese, 1 for any unmatched language (the case that gets the /en segment), 2
   * and 3 for traditional and simplified Chinese, 4 for Korean, 5 for Thai and 6 for Indonesian.
   */
  public static int getLocaleIndex(Context context) {

    Configuration config = context.getResources().getConfiguration();

    if (isJapanese(config.locale)) {
      return 0;
    } else if (isChinese(config.locale)) {
      // Chinese is split by country: TW, HK and MO give the traditional slot, while any other or
      // empty country, such as CN, falls to simplified.
      if (isTraditionalChinese(config.locale)) {
        return 2;
      } else {
        return 3;
      }
    } else if (isKorean(config.locale)) {
      return 4;
    } else if (isThai(config.locale)) {
      return 5;
    } else if (isIndonesian(config.locale)) {
      return 6;
    } else {
      return 1;
    }

  }

  private static final String TDR_BASE_URL_JP = "https://www.tokyodisneyresort.jp";

  private static String getBaseUrl(Context context, int parkId) {

    Configuration config = context.getResources().getConfiguration();

    String urlString;
    // Japanese uses the bare site root with no language segment.
    if (isJapanese(config.locale)) {
      urlString = TDR_BASE_URL_JP;
    } else if (isChinese(config.locale)) {
      if (isTraditionalChinese(config.locale)) {
        urlString = TDR_BASE_URL_JP + "/tc";
      } else {
        urlString = TDR_BASE_URL_JP + "/sc";
      }
    } else if (isKorean(config.locale)) {
      urlString = TDR_BASE_URL_JP + "/kr";
    } else if (isThai(config.locale)) {
      urlString = TDR_BASE_URL_JP + "/th";
    } else if (isIndonesian(config.locale)) {
      urlString = TDR_BASE_URL_JP + "/in";
    } else {
      urlString = TDR_BASE_URL_JP + "/en";
    }
    urlString += "/";
    // Only parkId 1 gives tdl, and every other value, including 0 or an unknown ID, gives tds. For
    // example, a Korean locale with parkId 2 yields the root plus /kr/tds.
    if (parkId == 1) {
      urlString += "tdl";
    } else {
      urlString += "tds";
    }
    return urlString;
  }

  public static String getAttractionUrl(Context context, Attraction attraction) {

    Configuration config = context.getResources().getConfiguration();

    // For Japanese, a non-empty stored attraction URL wins and is returned unchanged. Otherwise,
    // and for every other language, the address is built from the park base: id 42 in a Thai
    // locale with parkId 1 becomes the root plus /th/tdl/attraction/detail/42/.
    if (isJapanese(config.locale) && (!StringUtils.isEmpty(attraction.url))) {
      return attraction.url;
    } else {
      return String.format("%s/attraction/detail/%s/", getBaseUrl(context, attraction.parkId),
          attraction.id);
    }
  }

  public static String getShowUrl(Context context, Show show) {
    // Shows have no stored-URL override, so every locale gets the built path.
    return String.format("%s/show/detail/%s/", getBaseUrl(context, show.parkId), show.id);
  }

  /**
   * The section builders take a bare parkId and append a fixed path that ends in a slash.
   */
  public static String getGreetingUrl(Context context, int parkId) {
    return getBaseUrl(context, parkId) + "/greeting/";
  }

  public static String getRestaurantUrl(Context context, int parkId) {
    return getBaseUrl(context, parkId) + "/restaurant/";
  }

  public static String getShopUrl(Context context, int parkId) {
    return getBaseUrl(context, parkId) + "/shop/";
  }

  public static String getServiceUrl(Context context, int parkId) {
    return getBaseUrl(context, parkId) + "/service/";
  }

  public static String getEventUrl(Context context, int parkId) {
    return getBaseUrl(context, parkId) + "/event/";
  }

  public static String getMonthlyStopUrl(Context context, int parkId) {
    return getBaseUrl(context, parkId) + "/monthly/stop/";
  }

  /* ----------------------------------
   * 言語判定
   */

  public static boolean isJapanese(Locale locale) {
    return locale.getLanguage().equals("ja");
  }

  /**
   * Needs one of the exact upper-case country codes, so a Chinese locale with no country is not
   * treated as traditional.
   */
  public static boolean isTraditionalChinese(Locale locale) {
    return (locale.getLanguage().equals("zh")
        && ((locale.getCountry().equals("TW") || locale.getCountry().equals("HK") || locale.getCountry()
            .equals("MO"))));
  }

  public static boolean isChinese(Locale locale) {
    return locale.getLanguage().equals("zh");
  }

  public static boolean isKorean(Locale locale) {
    return locale.getLanguage().equals("ko");
  }

  public static boolean isThai(Locale locale) {
    return locale.getLanguage().equals("th");
  }

  public static boolean isIndonesian(Locale locale) {
    // Compares against in, the code Java's Locale reports for Indonesian.
    return locale.getLanguage().equals("in");
  }

}
