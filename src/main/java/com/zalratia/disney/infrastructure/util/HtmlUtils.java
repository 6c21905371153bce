/*
 * Deletes each span between angle brackets with a lazy regex, so "<b>Hi</b>" becomes "Hi"; null
 * and empty input come back unchanged.
 */
package com.zalratia.disney.infrastructure.util;

public class HtmlUtils {
    public static String stripHtml(String htmlText) {
        if (StringUtils.isEmpty(htmlText)) {
            return htmlText;
        }
        return htmlText.replaceAll("<.*?>", "");
    }
}
