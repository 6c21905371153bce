/*
 * Reads the system display metrics in pixels and returns a two-element array with the shorter side
 * first, regardless of orientation.
 */
package com.zalratia.disney.tokyo.infrastructure.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenSize {

  // 画面サイズをピクセルで普得して、短辺、長辺の順に返す
  public static int[] getSortedScreenSize() {
    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    int x = metrics.widthPixels;
    int y = metrics.heightPixels;
    return new int[] { Math.min(x, y), Math.max(x, y) };
  }

}
