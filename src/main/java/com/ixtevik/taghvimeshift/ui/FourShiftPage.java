/*
 * Adds month navigation to a calendar activity, reaching the activity and the date objects only
 * through reflection. It reads public int fields year, month and day, calls the static
 * PersianDate.todayTehran(), writes the activity's private month field and invokes its private
 * render() method. afterRender is the hook after each render: it delegates to ShiftMonth and, the
 * first time it sees a given activity, scrolls the table to today's row. The static weak map is
 * the only shared state, and clear() resets it so that the next afterRender scrolls again.
 * choose() opens a month and year picker whose confirmation replaces the month and re-renders.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class FourShiftPage {
    /**
     * Records the activities whose one-time scroll to today has already run. Weak keys let a
     * destroyed activity be collected without a call to clear(). Only key presence matters; the
     * Boolean value is never read.
     */
    private static final WeakHashMap<Activity, Boolean> initial = new WeakHashMap<>();

    private FourShiftPage() {
    }

    /**
     * Forgets that the first render of this activity has already scrolled to today.
     */
    public static void clear(Activity activity) {
        initial.remove(activity);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, 8 dp becomes 22 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public static void afterRender(Activity activity, Object month, LinearLayout table) {
        // These ShiftMonth calls run on every render, before the one-time scroll check.
        ShiftMonth.footer(activity, month, table);
        ShiftMonth.picker(activity);
        // Only the first call for an activity scrolls, so later renders of the same activity do
        // not auto-scroll until clear() is called.
        if (!initial.containsKey(activity)) {
            initial.put(activity, true);
            try {
                Object today = Class.forName("com.ixtevik.taghvimeshift.core.PersianDate")
                        .getMethod("todayTehran").invoke(null);
                if (month.getClass().getField("year").getInt(month)
                        == today.getClass().getField("year").getInt(today)
                        && month.getClass().getField("month").getInt(month)
                        == today.getClass().getField("month").getInt(today)) {
                    // Rows here are zero-based while days start at 1, so day 5 maps to child index
                    // 4. The bounds check skips a day with no rendered row, and it skips a table
                    // not hosted directly in a ScrollView.
                    int offset = today.getClass().getField("day").getInt(today) - 1;
                    if (offset >= 0 && offset < table.getChildCount()
                            && table.getParent() instanceof ScrollView) {
                        ScrollView scroll = (ScrollView) table.getParent();
                        // Posting means the row's getTop() is read after layout. The target is 8
                        // dp above the row, clamped to 0 so that a row near the top gives no
                        // negative scroll.
                        table.post(() -> scroll.smoothScrollTo(0,
                                Math.max(0, table.getChildAt(offset).getTop() - dp(activity, 8))));
                    }
                }
            } catch (Exception e) {
                Log.e("IXTEVIK_FOUR", "Initial scroll", e);
            }
        }
    }

    /**
     * The class and method are looked up by name on each call, so a lookup failure surfaces as an
     * exception for the caller's catch.
     */
    private static Object today() throws Exception {
        return Class.forName("com.ixtevik.taghvimeshift.core.PersianDate")
                .getMethod("todayTehran").invoke(null);
    }

    /**
     * Two dates are in the same month when both the year and the month fields match; the day field
     * is ignored.
     */
    private static boolean currentMonth(Object month, Object today) throws Exception {
        return month.getClass().getField("year").getInt(month)
                == today.getClass().getField("year").getInt(today)
                && month.getClass().getField("month").getInt(month)
                == today.getClass().getField("month").getInt(today);
    }

    private static void scrollToday(Activity activity, LinearLayout table, Object month) {
        try {
            Object today = today();
            if (!currentMonth(month, today)) {
                return;
            }
            // Unlike the initial scroll, the day number itself is used as the child index, so day
            // 5 targets child 5. The scroll leaves that row 85 dp below the top edge of the
            // viewport.
            int offset = today.getClass().getField("day").getInt(today);
            if (offset < 1 || offset >= table.getChildCount()
                    || !(table.getParent() instanceof ScrollView)) {
                return;
            }
            ScrollView scroll = (ScrollView) table.getParent();
            table.post(() -> scroll.smoothScrollTo(0,
                    Math.max(0, table.getChildAt(offset).getTop() - dp(activity, 85))));
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Scroll today", e);
        }
    }

    /**
     * Hides the today button when today's row is already near where scrollToday would put it. At
     * density 2 the target is row top − 170 px; with the row top at 1000 and scrollY at 700, delta
     * is |1000 − 700 − 170| = 130, which is within 220 px, so the button is hidden. Outside
     * today's month, or when the day has no row, the button is shown. When the table is not in a
     * ScrollView, the visibility is left unchanged.
     */
    private static void status(Activity activity, Object month, LinearLayout table, Button button) {
        try {
            Object today = today();
            if (!currentMonth(month, today)) {
                button.setVisibility(View.VISIBLE);
                return;
            }
            int offset = today.getClass().getField("day").getInt(today);
            if (offset < 1 || offset >= table.getChildCount()) {
                button.setVisibility(View.VISIBLE);
                return;
            }
            if (!(table.getParent() instanceof ScrollView)) {
                return;
            }
            ScrollView scroll = (ScrollView) table.getParent();
            int delta = Math.abs(table.getChildAt(offset).getTop()
                    - scroll.getScrollY() - dp(activity, 85));
            button.setVisibility(delta <= dp(activity, 110)
                    ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Today visibility", e);
        }
    }

    /**
     * Installs or reuses a tagged today button beside the activity's private monthTitle view. It
     * rebinds the button's click to the given month and table and ties the button's visibility to
     * scrolling.
     */
    private static void ensureToday(Activity activity, Object month, LinearLayout table) {
        try {
            Field titleField = activity.getClass().getDeclaredField("monthTitle");
            titleField.setAccessible(true);
            View titleView = (View) titleField.get(activity);
            if (!(titleView.getParent() instanceof LinearLayout)) {
                return;
            }
            LinearLayout header = (LinearLayout) titleView.getParent();
            Button existing = null;
            // The tag lets repeated calls find the button added earlier instead of stacking
            // another copy; if several children carry the tag, the last one is used.
            for (int i = 0; i < header.getChildCount(); i++) {
                if ("ixtevik_four_today".equals(header.getChildAt(i).getTag())) {
                    existing = (Button) header.getChildAt(i);
                }
            }
            Button today = existing;
            if (today == null) {
                today = new Button(activity);
                today.setTag("ixtevik_four_today");
                today.setText("⌖ امروز");
                today.setAllCaps(false);
                today.setTextSize(12f);
                today.setMinHeight(0);
                today.setMinimumWidth(0);
                today.setTextColor(Ui.SECONDARY);
                GradientDrawable background = new GradientDrawable();
                background.setColor(Ui.SURFACE_ALT);
                background.setCornerRadius(dp(activity, 13));
                background.setStroke(dp(activity, 1), Ui.SECONDARY);
                today.setBackground(background);
                // This runs before the new button is inserted, so only the header's existing
                // buttons are narrowed to 70 dp.
                for (int i = 0; i < header.getChildCount(); i++) {
                    if (header.getChildAt(i) instanceof Button) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                                header.getChildAt(i).getLayoutParams();
                        params.width = dp(activity, 70);
                        header.getChildAt(i).setLayoutParams(params);
                    }
                }
                int titleIndex = header.indexOfChild(titleView);
                // The new button goes immediately after the title, at a fixed 73 by 36 dp.
                header.addView(today, titleIndex + 1,
                        new LinearLayout.LayoutParams(dp(activity, 73), dp(activity, 36)));
            }
            // The listener is replaced on every call, so a click acts on the month and table
            // passed most recently.
            today.setOnClickListener(view -> {
                try {
                    Object now = today();
                    if (!currentMonth(month, now)) {
                        // For another month, the activity is switched to the first day of today's
                        // month and re-rendered. The table is then read back from the activity's
                        // field, rather than taken from the captured one, before scrolling.
                        Object todayMonth = now.getClass().getMethod("firstOfMonth").invoke(now);
                        Field monthField = activity.getClass().getDeclaredField("month");
                        monthField.setAccessible(true);
                        monthField.set(activity, todayMonth);
                        Method render = activity.getClass().getDeclaredMethod("render");
                        render.setAccessible(true);
                        render.invoke(activity);
                        Field tableField = activity.getClass().getDeclaredField("table");
                        tableField.setAccessible(true);
                        scrollToday(activity, (LinearLayout) tableField.get(activity), todayMonth);
                        return;
                    }
                    scrollToday(activity, table, month);
                } catch (Exception e) {
                    Log.e("IXTEVIK_FOUR", "Today action", e);
                }
            });
            // A view keeps one scroll-change listener, so this replaces any earlier one; each
            // scroll then recomputes the button's visibility.
            if (table.getParent() instanceof ScrollView) {
                Button scrollButton = today;
                ((ScrollView) table.getParent()).setOnScrollChangeListener((v, x, y, ox, oy) ->
                        status(activity, month, table, scrollButton));
            }
            Button todayFinal = today;
            // Posting means the first visibility check uses laid-out row positions.
            table.post(() -> status(activity, month, table, todayFinal));
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Today button", e);
        }
    }

    /**
     * Opens a dialog preset to the given year and month. On confirm it builds day 1 of the chosen
     * month through the date class's (int, int, int) constructor, stores that in the activity's
     * month field and calls render().
     */
    public static void choose(Activity activity, Object month) {
        try {
            int year = month.getClass().getField("year").getInt(month);
            int current = month.getClass().getField("month").getInt(month);
            LinearLayout box = new LinearLayout(activity);
            box.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 12));
            box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            NumberPicker months = new NumberPicker(activity);
            NumberPicker years = new NumberPicker(activity);
            months.setMinValue(1);
            months.setMaxValue(12);
            months.setValue(current);
            // NumberPicker needs at least max − min + 1 = 12 displayed values. A shorter array
            // throws, which the outer catch logs, and no dialog is shown.
            months.setDisplayedValues((String[]) Class.forName("com.ixtevik.taghvimeshift.core.PersianDate")
                    .getField("MONTH_NAMES").get(null));
            years.setMinValue(1200);
            years.setMaxValue(1700);
            years.setValue(year);
            // Blocking descendant focus keeps each picker's inner text field from taking focus, so
            // values change by scrolling rather than by typing.
            months.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            years.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // With weights 1.35 and 1 on zero widths, the month picker takes 1.35/2.35 of the row,
            // about 57%.
            box.addView(months, new LinearLayout.LayoutParams(0, dp(activity, 210), 1.35f));
            box.addView(years, new LinearLayout.LayoutParams(0, dp(activity, 210), 1f));
            // A null negative listener only dismisses the dialog. Failures in the positive
            // callback are logged separately, because that callback runs after choose() has
            // returned.
            new AlertDialog.Builder(activity)
                    .setTitle("انتخاب ماه و سال")
                    .setView(box)
                    .setNegativeButton("انصراف", null)
                    .setPositiveButton("تأیید", (dialog, which) -> {
                        try {
                            Class<?>[] args = new Class<?>[]{int.class, int.class, int.class};
                            Object selected = month.getClass()
                                    .getConstructor(args)
                                    .newInstance(years.getValue(), months.getValue(), 1);
                            Field monthField = activity.getClass().getDeclaredField("month");
                            monthField.setAccessible(true);
                            monthField.set(activity, selected);
                            Method render = activity.getClass().getDeclaredMethod("render");
                            render.setAccessible(true);
                            render.invoke(activity);
                        } catch (Exception e) {
                            Log.e("IXTEVIK_FOUR", "Month choose", e);
                        }
                    }).show();
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Month picker", e);
        }
    }

}
