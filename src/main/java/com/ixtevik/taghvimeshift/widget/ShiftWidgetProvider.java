/*
 * Renders the shift-calendar home-screen widget into RemoteViews. A system update, an options
 * change or the custom refresh broadcast all lead to update(). update() themes the board from the
 * widget_board shared preferences, resolves today's and tomorrow's work for the active plan, fills
 * a four-team board from plans of the same company, wires click intents and pushes the views.
 * modeFor always reports MODE_LARGE, so the layout is fixed and the board is always filled.
 * updateAll and the refresh intent both address ShiftWidgetProviderLarge.
 */
package com.ixtevik.taghvimeshift.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.ixtevik.taghvimeshift.R;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.core.ShiftEngine;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.ui.FourShiftActivity;
import com.ixtevik.taghvimeshift.ui.GeneralWork;
import com.ixtevik.taghvimeshift.ui.MainActivity;
import com.ixtevik.taghvimeshift.ui.WidgetSettingsActivity;
import com.ixtevik.taghvimeshift.ui.WidgetStudio;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class ShiftWidgetProvider extends AppWidgetProvider {
  private static final String BOARD_PREFS = "ixtevik_widget_board";
  private static final String BOARD_THEME = "theme";
  private static final String BOARD_CUSTOM_COLOR = "custom_color";
  /**
   * Theme index for a user-chosen color. Indices 0 to 4 select drawables from the arrays below,
   * and 5 renders a generated bitmap instead.
   */
  private static final int CUSTOM_THEME = 5;
  private static final int MODE_COMPACT = 0;
  private static final int MODE_MEDIUM = 1;
  private static final int MODE_LARGE = 2;
  private static final String ACTION_REFRESH = "com.ixtevik.taghvimeshift.widget.ACTION_BOARD_REFRESH";

  /**
   * Indexed by themes 0 to 4, in parallel with ACTIVE_BACKGROUNDS. Both arrays need five entries,
   * because themeIndex can return up to 4 for these lookups.
   */
  private static final int[] BOARD_BACKGROUNDS = {
    R.drawable.widget_board_bg, R.drawable.widget_board_bg_blue, R.drawable.widget_board_bg_graphite,
    R.drawable.widget_board_bg_indigo, R.drawable.widget_board_bg_forest
  };
  private static final int[] ACTIVE_BACKGROUNDS = {
    R.drawable.widget_group_active, R.drawable.widget_group_active_blue, R.drawable.widget_group_active_graphite,
    R.drawable.widget_group_active_indigo, R.drawable.widget_group_active_forest
  };
  /**
   * Parallel id arrays for the four board cells. Index i names team slot i's header and value
   * views.
   */
  private static final int[] GROUP_HEADERS = {
    R.id.widget_group_header_1, R.id.widget_group_header_2, R.id.widget_group_header_3, R.id.widget_group_header_4
  };
  private static final int[] GROUP_VALUES = {
    R.id.widget_group_value_1, R.id.widget_group_value_2, R.id.widget_group_value_3, R.id.widget_group_value_4
  };

  /**
   * Reaches only widget ids registered under ShiftWidgetProviderLarge. Instances of other
   * subclasses are not redrawn by this call.
   */
  public static void updateAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    updateComponent(context, manager, ShiftWidgetProviderLarge.class);
  }

  private static void updateComponent(Context context, AppWidgetManager manager, Class<?> type) {
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, type));
    for (int id : ids) update(context, manager, id);
  }

  /**
   * The custom refresh action is handled and returns before the superclass dispatch. The redraw
   * runs with the application context.
   */
  @Override public void onReceive(Context context, Intent intent) {
    if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
      updateAll(context.getApplicationContext());
      return;
    }
    super.onReceive(context, intent);
  }

  /**
   * The new options go to WidgetStudio.captureOptions first, and then the widget is redrawn.
   */
  @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
    super.onAppWidgetOptionsChanged(context, manager, id, options);
    WidgetStudio.captureOptions(context, id, options);
    update(context, manager, id);
  }

  @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) update(context, manager, id);
  }

  /**
   * mode is ignored, so every mode maps to the large layout.
   */
  private static int layoutFor(int mode) {
    return R.layout.widget_shift_large;
  }

  /**
   * A fresh RemoteViews is built on each call and replaces the widget's content, so each view used
   * must be set on every path.
   */
  private static void update(Context context, AppWidgetManager manager, int id) {
    int mode = modeFor(manager, id);
    RemoteViews views = new RemoteViews(context.getPackageName(), layoutFor(mode));
    applyBoardTheme(context, views);
    // Today is taken in Tehran time, and tomorrow's label below uses the same zone.
    PersianDate today = PersianDate.todayTehran();
    AppDatabase database = AppDatabase.get(context);
    ShiftPlan plan = database.activePlan();

    views.setTextViewText(R.id.widget_date, PersianDigits.of(today.day + " " + today.monthName()));
    views.setTextViewText(R.id.widget_weekday, today.weekdayName());

    // Without an active plan, the text fields are blanked and the board cells are reset to dashes.
    if (plan == null) {
      views.setTextViewText(R.id.widget_shift, "الگوی فعال انتخاب نشده");
      views.setTextViewText(R.id.widget_hours, "");
      views.setTextViewText(R.id.widget_next, "");
      views.setTextViewText(R.id.widget_plan, "");
      if (mode != MODE_COMPACT) clearGroupBoard(views);
    } else {
      DayWorkResolver.State state = DayWorkResolver.resolve(context, today, plan);
      String hours = state.hoursText();
      views.setTextViewText(R.id.widget_shift, "شیفت شما • " + state.actualTitle());
      views.setTextViewText(R.id.widget_hours, hours.isEmpty() ? "بدون ساعت کاری" : PersianDigits.of(hours));
      views.setTextViewText(R.id.widget_plan, "گروه " + plan.team + " • " + state.actualTitle());
      // Tomorrow is resolved from the same plan with plusDays(1), and nextLabel formats it
      // relative to today.
      DayWorkResolver.State next = DayWorkResolver.resolve(context, today.plusDays(1), plan);
      views.setTextViewText(R.id.widget_next, "بعدی • " + PersianDigits.of(next.nextLabel(today, TimeZone.getTimeZone("Asia/Tehran"))));
      if (mode != MODE_COMPACT) applyGroupBoard(context, views, database, plan, today);
    }

    // Runs after the texts are set. In the current layout it shows only the group board and hides
    // the text rows.
    applyCandidateVisibility(context, views, mode);
    applyActions(context, views, id, mode);
    manager.updateAppWidget(id, views);
  }

  /**
   * Ignores context and mode, so every call applies the same visibility.
   */
  private static void applyCandidateVisibility(Context context, RemoteViews views, int mode) {
    views.setViewVisibility(R.id.widget_group_board, View.VISIBLE);
    views.setViewVisibility(R.id.widget_shift, View.GONE);
    views.setViewVisibility(R.id.widget_hours, View.GONE);
    views.setViewVisibility(R.id.widget_next, View.GONE);
    views.setViewVisibility(R.id.widget_groups, View.GONE);
    views.setViewVisibility(R.id.widget_reminder, View.GONE);
  }

  private static void applyActions(Context context, RemoteViews views, int id, int mode) {
    // Request codes are offset by 0, 10000, 20000 and 30000 from the widget id. This keeps one
    // widget's four PendingIntents distinct while ids stay below 10000, so FLAG_UPDATE_CURRENT
    // does not overwrite another intent's extras.
    PendingIntent open = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    views.setOnClickPendingIntent(R.id.widget_root, open);
    Intent settingsIntent = new Intent(context, WidgetSettingsActivity.class);
    settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    PendingIntent settings = PendingIntent.getActivity(context, id + 10000, settingsIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    views.setOnClickPendingIntent(R.id.widget_settings, settings);
    // The broadcast targets the Large subclass. Its onReceive refreshes all of that class's
    // widgets and does not read the id extra.
    Intent refreshIntent = new Intent(context, ShiftWidgetProviderLarge.class);
    refreshIntent.setAction(ACTION_REFRESH);
    refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    PendingIntent refresh = PendingIntent.getBroadcast(context, id + 20000, refreshIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    views.setOnClickPendingIntent(R.id.widget_refresh, refresh);
    PendingIntent board = PendingIntent.getActivity(context, id + 30000,
        new Intent(context, FourShiftActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    views.setOnClickPendingIntent(R.id.widget_group_board, board);
  }

  /**
   * Resets all four cells to dashes on the plain cell background. Used when no plan is active.
   */
  private static void clearGroupBoard(RemoteViews views) {
    for (int i = 0; i < 4; i++) {
      views.setTextViewText(GROUP_HEADERS[i], "—");
      views.setTextViewText(GROUP_VALUES[i], "—");
      views.setInt(GROUP_HEADERS[i], "setBackgroundResource", R.drawable.widget_group_cell);
      views.setInt(GROUP_VALUES[i], "setBackgroundResource", R.drawable.widget_group_cell);
      views.setTextColor(GROUP_HEADERS[i], 0xFFBFE5E5);
      views.setTextColor(GROUP_VALUES[i], 0xFFFFFFFF);
    }
  }

  private static void applyGroupBoard(Context context, RemoteViews views,
      AppDatabase database, ShiftPlan active, PersianDate date) {
    // Collects plans whose company equals the active plan's, which requires active.company to be
    // non-null. Only the first four after sorting are shown.
    ArrayList<ShiftPlan> companyPlans = new ArrayList<>();
    for (ShiftPlan plan : database.plans()) if (active.company.equals(plan.company)) companyPlans.add(plan);
    Collections.sort(companyPlans, new Comparator<ShiftPlan>() {
      @Override public int compare(ShiftPlan a, ShiftPlan b) {
        // Plain String order on trimmed names with blanks shown as a dash, so team "10" sorts
        // before "2".
        return safe(a.team).compareTo(safe(b.team));
      }
    });
    for (int i = 0; i < GROUP_HEADERS.length; i++) {
      // Slots beyond the number of company plans get dimmed dashes.
      if (i >= companyPlans.size()) {
        views.setTextViewText(GROUP_HEADERS[i], "—");
        views.setTextViewText(GROUP_VALUES[i], "—");
        views.setInt(GROUP_HEADERS[i], "setBackgroundResource", R.drawable.widget_group_cell);
        views.setInt(GROUP_VALUES[i], "setBackgroundResource", R.drawable.widget_group_cell);
        views.setTextColor(GROUP_HEADERS[i], 0xFF759CA1);
        views.setTextColor(GROUP_VALUES[i], 0xFF759CA1);
        continue;
      }
      ShiftPlan plan = companyPlans.get(i);
      // ShiftEngine derives the day's token from the date's JDN, the plan anchor and the pattern.
      // GeneralWork then adjusts it, and ShiftPreferences turns it into a display title.
      String title = ShiftPreferences.title(context, GeneralWork.adjust(context, date, plan,
          ShiftEngine.tokenFor(date.toJdn(), plan.anchorJdn, plan.pattern)));
      // Matched by id. The active team gets a bullet, white header text and the theme's active
      // background.
      boolean activeTeam = plan.id == active.id;
      views.setTextViewText(GROUP_HEADERS[i], activeTeam ? "● " + safe(plan.team) : safe(plan.team));
      views.setTextViewText(GROUP_VALUES[i], title == null || title.trim().isEmpty() ? "—" : title);
      int cellBackground = activeTeam ? activeBackground(context) : R.drawable.widget_group_cell;
      views.setInt(GROUP_HEADERS[i], "setBackgroundResource", cellBackground);
      views.setInt(GROUP_VALUES[i], "setBackgroundResource", cellBackground);
      views.setTextColor(GROUP_HEADERS[i], activeTeam ? 0xFFFFFFFF : 0xFFBFE5E5);
      views.setTextColor(GROUP_VALUES[i], 0xFFFFFFFF);
    }
  }

  /**
   * Clamps the stored theme to 0 to 5. For example, 9 becomes the custom theme 5 and -1 becomes 0.
   */
  private static int themeIndex(Context context) {
    int value = context.getSharedPreferences(BOARD_PREFS, Context.MODE_PRIVATE).getInt(BOARD_THEME, 0);
    return Math.max(0, Math.min(CUSTOM_THEME, value));
  }

  private static void applyBoardTheme(Context context, RemoteViews views) {
    int index = themeIndex(context);
    // The custom theme makes the content background transparent and shows a generated bitmap. The
    // other branch hides that bitmap view explicitly.
    if (index == CUSTOM_THEME) {
      int customColor = context.getSharedPreferences(BOARD_PREFS, Context.MODE_PRIVATE)
          .getInt(BOARD_CUSTOM_COLOR, 0xFF8A3FFC);
      views.setInt(R.id.widget_content, "setBackgroundResource", android.R.color.transparent);
      views.setViewVisibility(R.id.widget_custom_background, View.VISIBLE);
      views.setImageViewBitmap(R.id.widget_custom_background, customBackground(customColor));
    } else {
      views.setViewVisibility(R.id.widget_custom_background, View.GONE);
      views.setInt(R.id.widget_content, "setBackgroundResource", BOARD_BACKGROUNDS[index]);
    }
  }

  /**
   * Draws a 640x144 horizontal gradient with a 36px corner radius from three darker shades of the
   * base color. The bitmap is rebuilt on every update.
   */
  private static Bitmap customBackground(int base) {
    int width = 640;
    int height = 144;
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new LinearGradient(0, 0, width, 0,
        new int[]{shade(base, .46f), shade(base, .70f), shade(base, .88f)}, null, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(0, 0, width, height, 36, 36, paint);
    return bitmap;
  }

  /**
   * Scales the HSV value by factor, clamped to 0.08 to 1, and keeps hue and saturation. For
   * example, value 0.5 at factor .46 gives 0.23, and near-black colors stay at 0.08.
   */
  private static int shade(int color, float factor) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    hsv[2] = Math.max(.08f, Math.min(1f, hsv[2] * factor));
    return Color.HSVToColor(hsv);
  }

  /**
   * The custom theme reuses the default active drawable, which is also ACTIVE_BACKGROUNDS[0].
   */
  private static int activeBackground(Context context) {
    int index = themeIndex(context);
    return index == CUSTOM_THEME ? R.drawable.widget_group_active : ACTIVE_BACKGROUNDS[index];
  }

  /**
   * Null or blank becomes a dash. Other values are trimmed, so team names sort and display without
   * padding.
   */
  private static String safe(String value) {
    return value == null || value.trim().isEmpty() ? "—" : value.trim();
  }

  /**
   * Ignores its arguments and always returns MODE_LARGE, so the MODE_COMPACT checks in update
   * never skip the board.
   */
  private static int modeFor(AppWidgetManager manager, int id) {
    return MODE_LARGE;
  }
}
