/*
 * Fits the widget's text to its current size. The width and height come from the live widget
 * options, or from the sizes stored by captureOptions, and are then clamped. The requested sizes
 * of the visible rows are added up to work out one shrink factor for the height. Each row is then
 * capped by a width limit and raised to a minimum. Errors are logged and swallowed, so any sizes
 * already set stay as they were.
 */
package com.ixtevik.taghvimeshift.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

public final class WidgetTypography {
  private static final String PREFS = "taghvimeshift_preferences";
  private static final String STUDIO = "ixtevik_widget_studio";
  /**
   * IDS, KEYS and DEF_SIZE are parallel by index, and the loops in apply assume exactly eight
   * entries.
   */
  private static final String[] IDS = {"widget_date","widget_weekday","widget_shift","widget_plan","widget_hours","widget_groups","widget_next","widget_reminder"};
  private static final String[] KEYS = {"date","weekday","shift","plan","hours","groups","next","reminder"};
  private static final int[] DEF_SIZE = {17,12,14,11,11,11,11,11};

  private WidgetTypography() {}

  private static int id(Context context, String name) {
    return context.getResources().getIdentifier(name, "id", context.getPackageName());
  }

  private static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private static float clamp(float value, float minimum, float maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  private static boolean option(SharedPreferences preferences, String key, boolean fallback) {
    return preferences.getBoolean(key, fallback);
  }

  private static float requested(SharedPreferences preferences, int index) {
    // Reads "size_<key>" in sp and clamps it to 8..26; for example, a stored 40 becomes 26.
    return clamp(preferences.getInt("size_" + KEYS[index], DEF_SIZE[index]), 8f, 26f);
  }

  // Scales the text sizes down so the visible rows fit the widget's height and width.
  public static void apply(Context context, RemoteViews views, int widgetId) {
    try {
      Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId);
      SharedPreferences dim = context.getSharedPreferences("ixtevik_widget_dimensions", Context.MODE_PRIVATE);
      // A positive live value wins; otherwise the stored size is used, or 110 if none is stored.
      // The width is then held to 90..480 and the height to 70..320.
      int width = positive(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1),
          dim.getInt("width_" + widgetId, 110));
      int height = positive(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1),
          dim.getInt("height_" + widgetId, 110));
      width = Math.max(90, Math.min(480, width));
      height = Math.max(70, Math.min(320, height));
      SharedPreferences style = context.getSharedPreferences(STUDIO, Context.MODE_PRIVATE);
      SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // The order matches IDS. "next" also requires "widget_show_next", and "reminder" requires
      // "reminder_enabled" (default false).
      boolean[] visible = {
        option(style,"date",true), option(style,"weekday",true), option(style,"shift",true),
        option(style,"plan",false), option(style,"hours",true), settings.getBoolean("widget_show_groups",true),
        option(style,"next",true) && settings.getBoolean("widget_show_next",true),
        option(style,"reminder",true) && settings.getBoolean("reminder_enabled",false)
      };
      float[] sizes = new float[8]; float required = 0f;
      for (int index = 0; index < 8; index++) {
        sizes[index] = requested(style, index);
        // Each visible row costs 1.13 times its size as an estimated line height; hidden rows cost
        // nothing but are still sized. With the defaults (date, weekday, shift, hours, groups,
        // next), the sum is 76 × 1.13 ≈ 85.9.
        if (visible[index]) required += sizes[index] * 1.13f;
      }
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      // scaledDensity / density is the user's font scale, so required is converted to dp to match
      // height. The 0.1 floor avoids dividing by zero.
      float scaleFactor = metrics.scaledDensity / Math.max(0.1f, metrics.density);
      float availableHeight = Math.max(54f, height - 6f);
      // The factor is at most 1, so text only ever shrinks. For example, a height of 70 gives 64 /
      // 85.9 ≈ 0.745, so the date becomes 17 × 0.745 ≈ 12.7.
      float reduction = Math.min(1f, availableHeight / Math.max(1f, required * scaleFactor));
      for (int index = 0; index < 8; index++) {
        float actual = sizes[index] * reduction;
        float minimum = index == 0 ? 9.5f : index == 2 ? 9f : 7.5f;
        float widthDivisor = index == 0 ? 5f : index == 1 ? 8f : index == 2 ? 7f :
            index == 5 || index == 7 ? 10f : 9f;
        float byWidth = (width - 8f) / widthDivisor;
        // The clamp comes after the width cap, so a row's minimum (9.5 for the date, 9 for the
        // shift, 7.5 otherwise) can exceed its width limit. At width 90, the date is capped at (90
        // − 8) / 5 = 16.4.
        actual = Math.min(actual, byWidth); actual = clamp(actual, minimum, 26f);
        views.setTextViewTextSize(id(context, IDS[index]), TypedValue.COMPLEX_UNIT_SP, actual);
      }
      // The settings view uses the reduced date size, capped by width, plus 1.5, then held to
      // 14..24. For example, width 90 gives a cap of 14.4, so an unreduced date gives 15.9.
      float titleByWidth = clamp((width - 18f) / 5f, 9.5f, 26f);
      float titleSize = Math.min(sizes[0] * reduction, titleByWidth);
      titleSize = clamp(titleSize + 1.5f, 14f, 24f);
      views.setTextViewTextSize(id(context, "widget_settings"), TypedValue.COMPLEX_UNIT_SP, titleSize);
      // dp() converts the 3dp side padding and 2dp top and bottom padding to pixels using the
      // screen density.
      views.setViewPadding(id(context, "widget_content"), dp(context, 3f), dp(context, 2f), dp(context, 3f), dp(context, 2f));
    } catch (Exception error) { Log.e("IXTEVIK_WIDGET", "Typography custom", error); }
  }

  /**
   * Treats a missing option (-1) or 0 as absent, so the fallback is used.
   */
  private static int positive(int value, int fallback) { return value > 0 ? value : fallback; }
}
