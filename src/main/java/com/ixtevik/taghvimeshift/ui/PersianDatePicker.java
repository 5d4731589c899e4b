/*
 * Shows a dialog with day, month and year wheels laid out right to left. The day's range is kept
 * matching the chosen month and year, and confirm hands a new PersianDate to the listener, while
 * cancel calls nothing.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;

/** Dialog for picking a Jalali day, month and year. */
public final class PersianDatePicker {
    public interface Listener { void onPicked(PersianDate date); }

    private PersianDatePicker() { }

    public static void show(Activity activity, PersianDate initial, Listener listener) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 6));

        // The wheel starts at 1 to 31 so that any initial day can be set, then its maximum is
        // narrowed to the initial month's length below.
        NumberPicker day = picker(activity, 1, 31, initial.day);
        NumberPicker month = picker(activity, 1, 12, initial.month);
        // NumberPicker throws if fewer than 12 names are given for the 1 to 12 range.
        month.setDisplayedValues(PersianDate.MONTH_NAMES);
        NumberPicker year = picker(activity, 1200, 1700, initial.year);
        root.addView(day, new LinearLayout.LayoutParams(0, Ui.dp(activity, 150), 0.8f));
        root.addView(month, new LinearLayout.LayoutParams(0, Ui.dp(activity, 150), 1.4f));
        root.addView(year, new LinearLayout.LayoutParams(0, Ui.dp(activity, 150), 1f));

        // Both month and year changes recheck the day; if daysInMonth returns 30 while 31 is
        // selected, the maximum drops to 30 and the day moves to 30.
        NumberPicker.OnValueChangeListener keepValid = (picker, oldValue, newValue) -> {
            int max = JalaliCalendar.daysInMonth(year.getValue(), month.getValue());
            day.setMaxValue(max);
            if (day.getValue() > max) day.setValue(max);
        };
        month.setOnValueChangedListener(keepValid);
        year.setOnValueChangedListener(keepValid);
        // Without this, the day wheel would allow 31 for every initial month until the month or
        // year changed.
        day.setMaxValue(JalaliCalendar.daysInMonth(initial.year, initial.month));

        new AlertDialog.Builder(activity)
                .setTitle("انتخاب تاریخ شمسی")
                .setView(root)
                .setPositiveButton("تأیید", (d, w) -> listener.onPicked(
                        new PersianDate(year.getValue(), month.getValue(), day.getValue())))
                .setNegativeButton("انصراف", null)
                .show();
    }

    private static NumberPicker picker(Activity activity, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(min); picker.setMaxValue(max); picker.setValue(value);
        // With wrap off, scrolling stops at the ends instead of jumping from the maximum back to
        // the minimum.
        picker.setWrapSelectorWheel(false);
        return picker;
    }

}
