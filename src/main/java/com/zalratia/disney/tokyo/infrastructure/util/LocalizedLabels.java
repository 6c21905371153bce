/*
 * Turns park data into display text for attractions, shows, areas and filter ids, using Android
 * string resources first and falling back to server-supplied data. Attraction and show names are
 * looked up in a fixed id-to-resource switch, then in the per-locale Translation entries whose loc
 * equals LocaleUrls.getLocaleIndex, then in the raw name. Area names are found by building a
 * resource name "area_<parkId>_<areaId>" at runtime; if none exists, known Japanese names inside
 * the raw text are replaced through the static areaResIds map. Every method is static and the map
 * is the only shared state, so calls can come in any order.
 */
package com.zalratia.disney.tokyo.infrastructure.util;

import android.content.Context;
import android.content.res.Resources;

import com.zalratia.disney.infrastructure.model.Area;
import com.zalratia.disney.infrastructure.model.Attraction;
import com.zalratia.disney.infrastructure.model.Show;
import com.zalratia.disney.infrastructure.model.gson.gen.AttractionInfo;
import com.zalratia.disney.infrastructure.model.gson.gen.Translation;
import com.zalratia.disney.infrastructure.util.StringUtils;
import com.zalratia.disney.tokyo3.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves localized names of attractions, shows, areas and filters from string resources.
 */
public class LocalizedLabels {

    /**
     * Maps Japanese park and area names to string resources; only replaceKnownNames reads it. Each
     * key is later passed to String.replaceAll as a regular expression, so a new key holding
     * characters such as parentheses or dots would be read as a pattern, not as plain text.
     * HashMap gives no fixed iteration order, so the order in which overlapping keys are replaced
     * is not defined.
     */
    private static final Map<String, Integer> areaResIds = new HashMap<String, Integer>() {{
        put("東京", R.string.tokyo);
        put("ディズニーランド", R.string.disney_land);
        put("ディズニーシー", R.string.disney_sea);
        put("ワールドバザール", R.string.area_1_2);
        put("アドベンチャーランド", R.string.area_1_3);
        put("ウエスタンランド", R.string.area_1_4);
        // The two literals are joined at compile time, so the key is the single combined name.
        put("クリッタ" + "ーカントリー", R.string.area_1_5);
        put("ファンタジーランド", R.string.area_1_6);
        put("トゥーンタウン", R.string.area_1_7);
        put("トゥモローランド", R.string.area_1_8);

        // These are the park 2 areas; their resource names follow the same area_<park>_<area>
        // scheme that getAreaName builds, so entries here only matter when that direct lookup
        // finds nothing.
        put("メディテレーニアンハーバー", R.string.area_2_11);
        put("アメリカンウォーターフロント", R.string.area_2_12);
        put("ポートディスカバリー", R.string.area_2_13);
        put("ロストリバーデルタ", R.string.area_2_14);
        put("アラビアンコースト", R.string.area_2_15);
        put("マーメイドラグーン", R.string.area_2_16);
        put("ミステリアスアイランド", R.string.area_2_17);
        put("ザ・レオナルドチャレンジ",R.string.the_leonardo_challenge);
        put("パークワイド", R.string.park_wide);
    }};

    /**
     * A spot without info is resolved by its own id and may return spot.name, which can be null. A
     * spot with info uses info.id instead and never falls back to spot.name.
     */
    public static String getSpotName(Context context, Attraction spot) {
        if (spot == null) return "";

        if (spot.info == null) {
            int resId = getAttractionNameResId(spot.id);
            if (resId != 0) {
                return context.getString(resId);
            } else {
                return spot.name;
            }
        } else {
            return getAttractionName(context, spot.info);
        }
    }

    /**
     * Resolution order is the resource for info.id, then the first translation for the current
     * locale index with non-empty content, then "". For example, with names [{loc 0, "A"}, {loc 1,
     * ""}] and locale index 1, the loc 1 entry is skipped as empty and the method returns "".
     */
    public static String getAttractionName(Context context, AttractionInfo info) {
        if (info == null) return "";

        int resId = getAttractionNameResId(info.id);
        if (resId != 0) {
            return context.getString(resId);
        } else {

            List<Translation> names = info.names;

            if (names != null && !names.isEmpty()) {
                // The locale index is read only when there are translations to match against.
                int locIdx = LocaleUrls.getLocaleIndex(context);
                for (Translation trans : names) {
                    if (trans.loc == locIdx) {
                        if (!StringUtils.isEmpty(trans.content)) return trans.content;
                    }
                }
            }

        }

        return "";
    }

    /**
     * Returns 0 when there is no resource; callers treat 0 as "not found", and Android never
     * assigns 0 as a resource id. Ids missing from the list, such as "177" or "182", also give 0.
     * The emptiness check runs first because a switch on a null String throws
     * NullPointerException.
     */
    public static int getAttractionNameResId(String id_) {
        if (StringUtils.isEmpty(id_)) return 0;

        switch (id_) {
            case "151":
                return R.string.attraction_151;
            case "152":
                return R.string.attraction_152;
            case "153":
                return R.string.attraction_153;
            case "154":
                return R.string.attraction_154;
            case "155":
                return R.string.attraction_155;
            case "156":
                return R.string.attraction_156;
            case "157":
                return R.string.attraction_157;
            case "158":
                return R.string.attraction_158;
            case "159":
                return R.string.attraction_159;
            case "160":
                return R.string.attraction_160;
            case "161":
                return R.string.attraction_161;
            case "162":
                return R.string.attraction_162;
            case "163":
                return R.string.attraction_163;
            case "164":
                return R.string.attraction_164;
            case "165":
                return R.string.attraction_165;
            case "166":
                return R.string.attraction_166;
            case "167":
                return R.string.attraction_167;
            case "168":
                return R.string.attraction_168;
            case "169":
                return R.string.attraction_169;
            case "170":
                return R.string.attraction_170;
            case "171":
                return R.string.attraction_171;
            case "172":
                return R.string.attraction_172;
            case "173":
                return R.string.attraction_173;
            case "174":
                return R.string.attraction_174;
            case "175":
                return R.string.attraction_175;
            case "176":
                return R.string.attraction_176;
            case "178":
                return R.string.attraction_178;
            case "179":
                return R.string.attraction_179;
            case "180":
                return R.string.attraction_180;
            case "181":
                return R.string.attraction_181;
            case "183":
                return R.string.attraction_183;
            case "184":
                return R.string.attraction_184;
            case "185":
                return R.string.attraction_185;
            case "189":
                return R.string.attraction_189;
            case "191":
                return R.string.attraction_191;
            case "194":
                return R.string.attraction_194;
            case "195":
                return R.string.attraction_195;
            case "202":
                return R.string.attraction_202;
            case "218":
                return R.string.attraction_218;
            case "220":
                return R.string.attraction_220;
            case "221":
                return R.string.attraction_221;
            case "222":
                return R.string.attraction_222;
            case "223":
                return R.string.attraction_223;
            case "224":
                return R.string.attraction_224;
            case "226":
                return R.string.attraction_226;
            case "227":
                return R.string.attraction_227;
            case "228":
                return R.string.attraction_228;
            case "229":
                return R.string.attraction_229;
            case "230":
                return R.string.attraction_230;
            case "231":
                return R.string.attraction_231;
            case "232":
                return R.string.attraction_232;
            case "233":
                return R.string.attraction_233;
            case "234":
                return R.string.attraction_234;
            case "235":
                return R.string.attraction_235;
            case "236":
                return R.string.attraction_236;
            case "237":
                return R.string.attraction_237;
            case "238":
                return R.string.attraction_238;
            case "239":
                return R.string.attraction_239;
            case "240":
                return R.string.attraction_240;
            case "241":
                return R.string.attraction_241;
            case "242":
                return R.string.attraction_242;
            case "243":
                return R.string.attraction_243;
            case "244":
                return R.string.attraction_244;
            case "245":
                return R.string.attraction_245;
            case "246":
                return R.string.attraction_246;
            case "247":
                return R.string.attraction_247;
            // Any id not listed falls through to 0, which sends callers to their translation or
            // raw-name fallback.
            default:
                return 0;
        }
    }

    /**
     * A null spot gives ""; otherwise the spot's park, area and raw area name go through
     * getAreaName.
     */
    public static String getSpotAreaName(Context context, Attraction spot) {
        if (spot == null) return "";

        return getAreaName(context, spot.parkId, spot.areaId, spot.areaName);
    }

    /**
     * The area name for the show's park and area, not the show's own name.
     */
    public static String getShowAreaName(Context context, Show show) {
        if (show == null) return "";

        return getAreaName(context, show.parkId, show.areaId, show.areaName);
    }

    /**
     * Unlike the spot and show variants, the area's own id serves as the area id.
     */
    public static String getAreaNameFromRef(Context context, Area area) {
        if (area == null) return "";

        return getAreaName(context, area.parkId, area.id, area.name);
    }

    /**
     * Example: parkId 1 and areaId 3 build "area_1_3", which getIdentifier resolves by name in
     * this app's package; any non-zero id is returned as the localized string. When no such
     * resource exists, areaName must be non-null, because replaceKnownNames calls replaceAll on it
     * directly.
     */
    public static String getAreaName(Context context, int parkId, int areaId, String areaName) {
        Resources resources = context.getResources();
        int areaResId = resources.getIdentifier("area_" + parkId + "_" + areaId, "string", context.getPackageName());

        // getIdentifier returns 0 for an unknown name, the same sentinel the switch tables use.
        if (areaResId == 0) {
            return replaceKnownNames(context, areaName);
        } else {
            return context.getString(areaResId);
        }
    }

    /**
     * Same order as getAttractionName, except that when nothing matches this returns show.name,
     * which may be null, instead of "".
     */
    public static String getShowName(Context context, Show show) {
        if (show == null) return "";

        int resId = getShowNameResId(show.id);
        if (resId == 0) {
            if (show.info != null) {
                List<Translation> names = show.info.names;

                if (names != null && !names.isEmpty()) {
                    int locIdx = LocaleUrls.getLocaleIndex(context);
                    for (Translation trans : names) {
                        if (trans.loc == locIdx) {
                            if (!StringUtils.isEmpty(trans.content)) return trans.content;
                        }
                    }
                }
            }

            // Reached when the id is unknown and no translation with non-empty content matches the
            // locale, including when show.info or its names are missing.
            return show.name;
        } else {
            return context.getString(resId);
        }
    }

    /**
     * Same contract as getAttractionNameResId: 0 for a null, empty or unlisted id.
     */
    public static int getShowNameResId(String id_) {
        if (StringUtils.isEmpty(id_)) return 0;

        switch(id_) {
            case "912":
                return R.string.show_912;
            case "913":
                return R.string.show_913;
            case "918":
                return R.string.show_918;
            case "919":
                return R.string.show_919;
            case "920":
                return R.string.show_920;
            case "925":
                return R.string.show_925;
            case "926":
                return R.string.show_926;
            case "928":
                return R.string.show_928;
            case "929":
                return R.string.show_929;
            case "930":
                return R.string.show_930;
            case "931":
                return R.string.show_931;
            case "935":
                return R.string.show_935;
            case "936":
                return R.string.show_936;
            case "937":
                return R.string.show_937;
            case "946":
                return R.string.show_946;
            case "954":
                return R.string.show_954;
            case "955":
                return R.string.show_955;
            case "960":
                return R.string.show_960;
            case "969":
                return R.string.show_969;
            case "970":
                return R.string.show_970;
            case "971":
                return R.string.show_971;
            case "972":
                return R.string.show_972;
            case "974":
                return R.string.show_974;
            case "975":
                return R.string.show_975;
            case "979":
                return R.string.show_979;
            case "980":
                return R.string.show_980;
            case "981":
                return R.string.show_981;
            case "982":
                return R.string.show_982;
            case "983":
                return R.string.show_983;
            case "984":
                return R.string.show_984;
            case "985":
                return R.string.show_985;
            case "988":
                return R.string.show_988;
            case "989":
                return R.string.show_989;
            case "992":
                return R.string.show_992;
            case "993":
                return R.string.show_993;
            case "994":
                return R.string.show_994;
            case "995":
                return R.string.show_995;
            case "996":
                return R.string.show_996;
            case "997":
                return R.string.show_997;
            case "998":
                return R.string.show_998;
            case "999":
                return R.string.show_999;
            case "1230":
                return R.string.show_1230;
            default:
                return 0;
        }
    }

    /**
     * Only ids 1 to 7 have labels; 0, negative numbers and anything above 7 give "".
     */
    public static String getFilterName(Context context, int id) {
        switch (id) {
            case 1:
                return context.getString(R.string.filter_no_height_restrictions);
            case 2:
                return context.getString(R.string.filter_babies);
            case 3:
                return context.getString(R.string.filter_children_under_3);
            case 4:
                return context.getString(R.string.filter_parent_child_grandparents);
            case 5:
                return context.getString(R.string.filter_expectant_mother);
            case 6:
                return context.getString(R.string.filter_ok_on_rainy_days);
            case 7:
                return context.getString(R.string.filter_single_riders);
            default:
                return "";
        }
    }

    /**
     * Replaces full-width parentheses with ASCII ones.
     * @param jsonString with full-width parentheses.
     * @return jsonString with ASCII parentheses.
     */
    public static String normalizeParentheses(String jsonString) {
        // The full-width parentheses are not regex metacharacters, so they match literally, and
        // every occurrence is replaced, not just the ends. A null argument throws
        // NullPointerException.
        return jsonString.replaceAll("（", "(").replaceAll("）", ")");
    }

    /**
     * Replace names with what can be supplied by this client.  Names without a supporting
     * string resource are left as they are.
     * @param context for string resources.
     * @param name name to check against what supporting resources are available.
     * @return a standardized name
     */
    public static String replaceKnownNames(Context context, String name) {
        // name must be non-null. Before lookup, a leading full-width "(" or double quote becomes "
        // (" with a leading space, and a trailing one becomes ")". For example, "（ワールドバザール）"
        // becomes " (ワールドバザール)", and then the key match swaps in the localized area_1_2 text,
        // giving " (<localized>)".
        String result = name;

        // Normalize a leading and trailing full-width parenthesis or quote.
        result = result.replaceAll("^（", " (").replaceAll("）$", ")").replaceAll("^\"", " (").replaceAll("\"$", ")");

        // Each key found anywhere in the current text is replaced at every place it occurs, and
        // later keys are checked against the already-replaced text. A name such as "東京ディズニーランド"
        // matches both "東京" and "ディズニーランド", and each part is replaced on its own.
        for (String key : areaResIds.keySet()) {
            if (result.contains(key)) {
                // The key is matched as a regex and the localized text is used as a replacement
                // string, so a "$" or "\" in a translation would be read as a group reference or
                // escape.
                result = result.replaceAll(key, context.getString(areaResIds.get(key)));
            }
        }

        // With no matching key, only the end normalization differs from the input.
        return result;
    }
}
