/*
 * Styles a shift widget's RemoteViews from stored preferences: text colours, which rows are
 * hidden, the reminder line, the shift hours line and the click target of the settings view. Style
 * choices come from "ixtevik_widget_studio", global switches from "taghvimeshift_preferences", and
 * shift times from "taghvimeshift_shift_types". Every view is looked up by resource name at
 * runtime. captureOptions stores widget sizes in "ixtevik_widget_dimensions", and
 * WidgetTypography.apply falls back to them. refresh asks the provider to redraw every widget, and
 * count reports how many widgets are placed.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Locale;

public final class WidgetStudio {
  private static final String FILE = "ixtevik_widget_studio";
  /**
   * KEYS and DEFAULTS are parallel arrays, and option(context, i) reads KEYS[i] with DEFAULTS[i].
   * So 0 is weekday (on), 1 is plan (off), 2 is next (on), 3 is reminder (on) and 4 is hours (on).
   */
  private static final String[] KEYS = { "weekday", "plan", "next", "reminder", "hours" };
  private static final boolean[] DEFAULTS = { true, false, true, true, true };
  /**
   * Ten preset text colours, indexed by the "palette" preference, which apply clamps to 0..9.
   */
  private static final int[] TEXT = {
      0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
      0xffffffff, 0xff162735, 0xff573b02, 0xffffffff,
      0xffffffff, 0xff17333c
  };

  private WidgetStudio() {
  }

  private static SharedPreferences pref(Context context) {
    return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  private static int id(Context context, String name) {
    return context.getResources().getIdentifier(name, "id", context.getPackageName());
  }

  private static boolean option(Context context, int index) {
    return pref(context).getBoolean(KEYS[index], DEFAULTS[index]);
  }

  /**
   * Per-row colour overrides are stored as "color_" plus the row key; for example, "date" reads
   * "color_date".
   */
  private static int color(SharedPreferences preferences, String key, int fallback) {
    return preferences.getInt("color_" + key, fallback);
  }

  // Calls the provider's static updateAll(Context) reflectively.
  public static boolean refresh(Context context) {
    try {
      // The provider is found by class name and updateAll is called with a null receiver, because
      // it is static. The application context is passed, not the caller's context.
      Class<?> provider = Class.forName("com.ixtevik.taghvimeshift.widget.ShiftWidgetProvider");
      Method method = provider.getMethod("updateAll", Context.class);
      method.invoke(null, context.getApplicationContext());
      return true;
    } catch (Exception error) {
      Log.e("IXTEVIK_Widget", "Refresh failed", error);
      // A toast can be shown only when the caller is an Activity; from other contexts the failure
      // shows up only in the log.
      if (context instanceof Activity) {
        Toast.makeText(context, "به‌روزرسانی ویجت انجام نشد", Toast.LENGTH_LONG).show();
      }
      return false;
    }
  }

  private static int countOne(Context context, String provider) {
    try {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      ComponentName component = new ComponentName(context.getPackageName(), provider);
      // getAppWidgetIds returns the ids of every placed instance of this provider, so its length
      // is the count. Any Throwable gives 0.
      return manager.getAppWidgetIds(component).length;
    } catch (Throwable error) {
      Log.w("IXTEVIK_Widget", "Widget count unavailable for " + provider, error);
      return 0;
    }
  }

  public static int count(Context context) {
    // Only the ShiftWidgetProviderLarge provider is counted.
    return countOne(context, "com.ixtevik.taghvimeshift.widget.ShiftWidgetProviderLarge");
  }

  // Stores the widget's minimum width and height for later typography sizing.
  public static void captureOptions(Context context, int widgetId, Bundle options) {
    // Nothing is stored when options is null or either minimum size is missing (the default is -1)
    // or not positive. Otherwise, widget 42 is stored as "width_42" and "height_42", and commit
    // writes both synchronously.
    if (options == null)
      return;
    int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
    int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
    if (width <= 0 || height <= 0)
      return;
    context.getSharedPreferences("ixtevik_widget_dimensions", Context.MODE_PRIVATE)
        .edit().putInt("width_" + widgetId, width).putInt("height_" + widgetId, height).commit();
  }

  public static void apply(Context context, RemoteViews views, int widgetId) {
    SharedPreferences preferences = pref(context);
    // Clamping keeps the TEXT index in range; for example, a stored 12 becomes 9 and -3 becomes 0.
    int preset = Math.max(0, Math.min(9, preferences.getInt("palette", 0)));
    // Each row takes its "color_<key>" override if there is one. Otherwise date, shift and
    // settings use the primary colour, and the other rows use the secondary one; both default to
    // the palette colour.
    int customText = preferences.getInt("text_custom", TEXT[preset]);
    int customSecondary = preferences.getInt("secondary_custom", TEXT[preset]);

    views.setTextColor(id(context, "widget_date"), color(preferences, "date", customText));
    views.setTextColor(id(context, "widget_weekday"), color(preferences, "weekday", customSecondary));
    views.setTextColor(id(context, "widget_shift"), color(preferences, "shift", customText));
    views.setTextColor(id(context, "widget_plan"), color(preferences, "plan", customSecondary));
    views.setTextColor(id(context, "widget_hours"), color(preferences, "hours", customSecondary));
    views.setTextColor(id(context, "widget_groups"), color(preferences, "groups", customSecondary));
    views.setTextColor(id(context, "widget_next"), color(preferences, "next", customSecondary));
    views.setTextColor(id(context, "widget_reminder"), color(preferences, "reminder", customSecondary));
    // The settings view reuses the "color_date" override, so it follows the date colour.
    views.setTextColor(id(context, "widget_settings"), color(preferences, "date", customText));

    // These calls only hide rows; apart from the reminder, nothing is set back to VISIBLE here.
    // Date and shift read their own keys with a default of true, while the other rows go through
    // the KEYS/DEFAULTS table.
    if (!preferences.getBoolean("date", true))
      views.setViewVisibility(id(context, "widget_date"), android.view.View.GONE);
    if (!option(context, 0))
      views.setViewVisibility(id(context, "widget_weekday"), android.view.View.GONE);
    if (!preferences.getBoolean("shift", true))
      views.setViewVisibility(id(context, "widget_shift"), android.view.View.GONE);
    if (!option(context, 1))
      views.setViewVisibility(id(context, "widget_plan"), android.view.View.GONE);
    if (!option(context, 2))
      views.setViewVisibility(id(context, "widget_next"), android.view.View.GONE);
    if (!option(context, 4))
      views.setViewVisibility(id(context, "widget_hours"), android.view.View.GONE);
    // Whether the groups row shows comes from the app settings, not the studio file.
    SharedPreferences settings = context.getSharedPreferences("taghvimeshift_preferences", Context.MODE_PRIVATE);
    if (!settings.getBoolean("widget_show_groups", true))
      views.setViewVisibility(id(context, "widget_groups"), android.view.View.GONE);
    // The reminder row needs both studio option 3 and "reminder_enabled", which defaults to false.
    // Its text ends with the lead time, which defaults to 30 minutes.
    boolean showReminder = option(context, 3)
        && settings.getBoolean("reminder_enabled", false);
    if (showReminder) {
      views.setTextViewText(
          id(context, "widget_reminder"),
          "◉ یادآوری: " + settings.getInt("reminder_lead_minutes", 30) + " دقیقه");
      views.setViewVisibility(id(context, "widget_reminder"), android.view.View.VISIBLE);
    } else {
      views.setViewVisibility(id(context, "widget_reminder"), android.view.View.GONE);
    }

    Intent intent = new Intent();
    intent.setClassName(context, "com.ixtevik.taghvimeshift.ui.WidgetSettingsActivity");
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    // The request code widgetId + 1000 (for example, 1007 for widget 7) gives each widget its own
    // PendingIntent. Extras do not make two intents distinct, so with a shared code
    // FLAG_UPDATE_CURRENT would overwrite one widget's id with another's.
    views.setOnClickPendingIntent(
        id(context, "widget_settings"),
        PendingIntent.getActivity(
            context, widgetId + 1000, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
  }

  /**
   * The shift must not be null, because shift.equals is called on it. Default times are minutes
   * from midnight: D is 420–900 (07:00–15:00), E is 900–1380, N is 1380–420 (it crosses midnight),
   * C2 is 960–0, and any other code is 480–960. Stored "<shift>.start" and "<shift>.end" values
   * override these defaults.
   */
  public static void hours(Context context, RemoteViews views, String shift) {
    SharedPreferences types = context.getSharedPreferences("taghvimeshift_shift_types", Context.MODE_PRIVATE);
    // Default start and end times in minutes from midnight.
    int defaultStart = shift.equals("D")?420:shift.equals("E")?900:shift.equals("N")?1380:shift.equals("C2")?960:480;
    int defaultEnd = shift.equals("D")?900:shift.equals("E")?1380:shift.equals("N")?420:shift.equals("C2")?0:960;
    int startMinute = types.getInt(shift + ".start", defaultStart);
    int endMinute = types.getInt(shift + ".end", defaultEnd);
    int hoursId = id(context, "widget_hours");
    // Only "O" defaults to not working. A negative time or a non-working shift hides the hours
    // row.
    boolean working = types.getBoolean(shift + ".working", !shift.equals("O"));
    if (startMinute < 0 || endMinute < 0 || !working) {
      views.setViewVisibility(hoursId, android.view.View.GONE);
    } else {
      // Locale.US keeps the digits ASCII; for example, 1380 minutes formats as 23:00, and an end
      // of 0 gives 00:00.
      String text = String.format(Locale.US, "ساعت: %02d:%02d تا %02d:%02d",
          startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60);
      views.setTextViewText(hoursId, text);
      // When option 4 is off, the text is still set but visibility is left unchanged; apply hides
      // the row in that case.
      if (option(context, 4)) views.setViewVisibility(hoursId, android.view.View.VISIBLE);
    }
  }
}
