/*
 * Highlights holiday and weekday-6 cells in a calendar month and appends a list of that month's
 * holidays, reaching EventRepository, PersianDate, JalaliCalendar and PersianDigits through
 * reflection. events() and reasons() turn one date into a list of trimmed holiday titles.
 * decorate() restyles a single cell from that list, a day-of-week check and a today check.
 * footer() calls reasons() for each day of the month and appends a summary panel to the table.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FourShiftPolish {
    private FourShiftPolish() {
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> events(Activity activity, Object day) {
        try {
            Class<?> repository = Class.forName("com.ixtevik.taghvimeshift.events.EventRepository");
            Object instance = repository.getMethod("get", Context.class).invoke(null, activity);
            Class<?> date = Class.forName("com.ixtevik.taghvimeshift.core.PersianDate");
            return (List<Object>) repository.getMethod("forDate", date).invoke(instance, day);
        } catch (Exception e) {
            Log.e("IXTEVIK_HOLIDAY", "Events", e);
            return Collections.emptyList();
        }
    }

    private static List<String> reasons(Activity activity, Object day) {
        ArrayList<String> result = new ArrayList<>();
        // Only events whose public holiday field is true count, and blank titles and the one fixed
        // excluded title are dropped. An event that throws is skipped without affecting the
        // others.
        for (Object event : events(activity,day)) {
            try {
                if (!event.getClass().getField("holiday").getBoolean(event)) {
                    continue;
                }
                String title = (String) event.getClass().getField("title").get(event);
                if (title != null && !title.trim().isEmpty()
                        && !title.trim().equals("جمعه")) {
                    result.add(title.trim());
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Returns the cell's first child when it is a TextView. When the first child is a group, it
     * returns that group's first child tagged four_date_text. In every other case it returns null.
     */
    private static TextView dateLabel(LinearLayout cell) {
        if (cell == null || cell.getChildCount() == 0) {
            return null;
        }
        View first = cell.getChildAt(0);
        if (first instanceof TextView) {
            return (TextView) first;
        }
        if (first instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) first;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && "four_date_text".equals(child.getTag())) {
                    return (TextView) child;
                }
            }
        }
        return null;
    }

    public static void decorate(Activity activity, Object day, LinearLayout cell) {
        TextView number = dateLabel(cell);
        if (number == null) {
            return;
        }
        // friday becomes true only when dayOfWeek() returns 6; a reflection failure leaves it
        // false.
        boolean friday = false;
        try {
            friday = ((Integer) day.getClass().getMethod("dayOfWeek")
                    .invoke(day)) == 6;
        } catch (Exception ignored) {
        }
        List<String> reasons = reasons(activity,day);
        boolean holiday = !reasons.isEmpty();
        // A holiday takes the red fill even when friday is also true; the secondary colour is used
        // only when friday holds alone.
        if (friday || holiday) {
            number.setTextColor(Color.WHITE);
            number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            GradientDrawable background = new GradientDrawable();
            background.setColor(holiday ? 0xFFC43E51 : Ui.SECONDARY);
            background.setCornerRadius(dp(activity, 9));
            number.setBackground(background);
        }
        try {
            Object today = Class.forName("com.ixtevik.taghvimeshift.core.PersianDate")
                    .getMethod("todayTehran").invoke(null);
            // The match relies on the date class's equals. On a match, the earlier label
            // background is replaced but keeps the same holiday-over-friday colour order, gains a
            // 3 dp outline and a marker prefix, and the whole cell gets an outlined background.
            if (today.equals(day)) {
                GradientDrawable circle = new GradientDrawable();
                circle.setColor(holiday ? 0xFFC43E51
                        : (friday ? Ui.SECONDARY : Ui.SURFACE_ALT));
                circle.setCornerRadius(dp(activity, 9));
                circle.setStroke(dp(activity, 3), Ui.SECONDARY);
                number.setBackground(circle);
                number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                number.setTextColor(!holiday && !friday ? Ui.PRIMARY : Color.WHITE);
                number.setText("● " + number.getText());
                GradientDrawable todayCell = new GradientDrawable();
                todayCell.setColor(Ui.SURFACE_ALT);
                todayCell.setCornerRadius(dp(activity, 10));
                todayCell.setStroke(dp(activity, 3), Ui.SECONDARY);
                cell.setBackground(todayCell);
                cell.setPadding(dp(activity, 3), dp(activity, 2), dp(activity, 3),
                        dp(activity, 2));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds nothing when the table is null or when the year, the month or the day count cannot be
     * read.
     */
    public static void footer(Activity activity, Object month, LinearLayout table) {
        if (table == null) {
            return;
        }
        int year;
        int current;
        int days;
        try {
            Class<?> calendar = Class.forName("com.ixtevik.taghvimeshift.core.JalaliCalendar");
            year = month.getClass().getField("year").getInt(month);
            current = month.getClass().getField("month").getInt(month);
            days = (Integer) calendar.getMethod("daysInMonth",int.class,int.class)
                    .invoke(null,year,current);
        } catch (Exception e) {
            return;
        }
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 12), dp(activity, 11), dp(activity, 12), dp(activity, 12));
        GradientDrawable background = new GradientDrawable();
        // Blends 10% of the holiday red into the card colour for a faint tint.
        background.setColor(mix(0xFFC43E51,Ui.CARD,10));
        background.setCornerRadius(dp(activity, 12));
        panel.setBackground(background);
        TextView header = new TextView(activity);
        header.setText("تعطیلات رسمی مناسبتی این ماه");
        header.setTextColor(0xFF982D42);
        header.setTextSize(16f);
        header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.setGravity(Gravity.RIGHT);
        panel.addView(header);
        int shown = 0;
        // Each day builds its own date and asks reasons() separately, so a 31-day month makes 31
        // repository lookups. Each row shows the day passed through PersianDigits.of, a dash, and
        // then the reasons joined together.
        for (int day = 1; day <= days; day++) {
            try {
                Object date = month.getClass()
                        .getConstructor(int.class,int.class,int.class)
                        .newInstance(month.getClass().getField("year").getInt(month),
                                month.getClass().getField("month").getInt(month),day);
                List<String> reasons = reasons(activity,date);
                if (reasons.isEmpty()) {
                    continue;
                }
                TextView row = new TextView(activity);
                row.setText((String) Class.forName("com.ixtevik.taghvimeshift.core.PersianDigits")
                        .getMethod("of",Object.class).invoke(null,day)
                        + " — " + TextUtils.join("، ",reasons));
                row.setTextSize(13f);
                row.setTextColor(0xFF65404B);
                row.setGravity(Gravity.RIGHT);
                row.setPadding(0,dp(activity,5),0,dp(activity,5));
                panel.addView(row);
                shown++;
            } catch (Exception e) {
                Log.e("IXTEVIK_HOLIDAY", "List row", e);
            }
        }
        // shown counts only the rows actually added, so when no day has reasons, or every day
        // fails, a placeholder line follows the header.
        if (shown == 0) {
            TextView empty = new TextView(activity);
            empty.setText("تعطیلی رسمی مناسبتی برای این ماه ثبت نشده است.");
            empty.setTextColor(0xFF785D68);
            empty.setGravity(Gravity.RIGHT);
            empty.setTextSize(13f);
            panel.addView(empty);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,dp(activity,12),0,dp(activity,8));
        // The panel is appended as the table's last child, with 12 dp above and 8 dp below.
        table.addView(panel,params);
    }

    /**
     * After clamping p to 0..100, each channel is first·p + second·(100 − p), divided by 100 with
     * truncation. For example, reds 196 and 250 at p = 10 give (1960 + 22500)/100 = 244. Both
     * alphas are discarded and the result is opaque.
     */
    private static int mix(int first,int second,int firstPercent) {
        int p = Math.max(0,Math.min(100,firstPercent));
        return Color.rgb(
                (Color.red(first)*p+Color.red(second)*(100-p))/100,
                (Color.green(first)*p+Color.green(second)*(100-p))/100,
                (Color.blue(first)*p+Color.blue(second)*(100-p))/100);
    }
}
