/*
 * Adds or updates a small line in a calendar day cell that shows the Gregorian day number and,
 * enlarged, bold and lowered, the Hijri day in Persian digits. attach gets both dates through
 * reflection on core and hijri classes, finds the line by its tag or creates it once, and dims it
 * when the date lies outside the displayed month. setTextColor later recolors that same tagged
 * view. Any exception in attach is logged, and the rest of that call is skipped.
 */
package com.ixtevik.taghvimeshift.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

public final class GregorianDay {

    /**
     * Tag on the meta TextView, so repeated attach calls on the same cell reuse it instead of
     * adding another.
     */
    private static final String META_TAG = "ixtevik_calendar_numeric_meta";

    private GregorianDay() { }

    /**
     * Shifts each ASCII digit by its offset from '۰' and leaves other characters unchanged; for
     * example, 14 becomes "۱۴", and a minus sign passes through.
     */
    private static String persianDigits(int value) {
        String source = String.valueOf(value);
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < source.length(); index++) {
            char character = source.charAt(index);
            output.append(
                character >= '0' && character <= '9'
                    ? (char) ('۰' + (character - '0'))
                    : character
            );
        }
        return output.toString();
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Null-safe; does nothing when the cell has no meta line, for example when attach never
     * reached the point of creating it.
     */
    public static void setTextColor(LinearLayout cell, int color) {
        TextView meta = cell == null ? null : cell.findViewWithTag(META_TAG);
        if (meta != null) {
            meta.setTextColor(color);
        }
    }

    public static void attach(Context context, LinearLayout cell, Object persianDate) {
        try {
            Class<?> persianDateClass =
                Class.forName("com.ixtevik.taghvimeshift.core.PersianDate");
            Class<?> calendarClass =
                Class.forName("com.ixtevik.taghvimeshift.core.JalaliCalendar");
            Object gregorian =
                calendarClass.getMethod("toGregorian", persianDateClass).invoke(null, persianDate);
            int gregorianDay = gregorian.getClass().getField("day").getInt(gregorian);

            Class<?> resolverClass =
                Class.forName("com.ixtevik.taghvimeshift.hijri.HijriResolver");
            Object hijri = resolverClass
                .getMethod("resolve", Context.class, persianDateClass)
                .invoke(null, context, persianDate);
            int hijriDay = hijri.getClass().getField("day").getInt(hijri);

            // Reads a private displayedMonth field from the context object itself, so the check
            // only works when the context declares that field. Any reflection failure, including a
            // different context class or a null displayed value, counts the date as in month.
            boolean inMonth;
            try {
                Field displayedField =
                    context.getClass().getDeclaredField("displayedMonth");
                displayedField.setAccessible(true);
                Object displayed = displayedField.get(context);
                inMonth =
                    persianDate.getClass().getField("year").getInt(persianDate)
                        == displayed.getClass().getField("year").getInt(displayed)
                    && persianDate.getClass().getField("month").getInt(persianDate)
                        == displayed.getClass().getField("month").getInt(displayed);
            } catch (Exception ignored) {
                inMonth = true;
            }

            // Created only on the first attach for a cell; later calls just replace the text and
            // color.
            TextView meta = cell.findViewWithTag(META_TAG);
            if (meta == null) {
                meta = new TextView(context);
                meta.setTag(META_TAG);
                meta.setTextSize(9.5f);
                meta.setIncludeFontPadding(false);
                meta.setGravity(Gravity.CENTER);
                meta.setSingleLine(true);
                cell.addView(
                    meta,
                    new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(context, 22)
                    )
                );
            }

            // Gregorian day keeps ASCII digits, while the Hijri day uses Persian digits.
            String left = String.valueOf(gregorianDay);
            String right = persianDigits(hijriDay);
            // Hijri day is drawn 33% larger and bold next to the Gregorian day.
            SpannableString text = new SpannableString(left + "    " + right);
            // Spans start after the four-space separator; for a Gregorian day of 7, the Hijri
            // number begins at index 5.
            int hijriStart = left.length() + 4;
            text.setSpan(
                new RelativeSizeSpan(1.33f),
                hijriStart,
                text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            text.setSpan(
                new StyleSpan(Typeface.BOLD),
                hijriStart,
                text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // Lower the Hijri number slightly below the baseline.
            text.setSpan(
                new BaselineLowerSpan(dp(context, 2)),
                hijriStart,
                text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            meta.setText(text);
            // Picks one of two fixed colors depending on inMonth.
            meta.setTextColor(inMonth ? 0xFF53626D : 0xFFB2B7BB);
        } catch (Exception ex) {
            Log.e("ORVANTIS_DATE", "Cell calendar days failed", ex);
        }
    }

    /**
     * Adds the same pixel shift in both measure and draw state, so the measured line height
     * matches where the number is drawn; at density 2.0, the 2dp shift is 4 pixels.
     */
    private static final class BaselineLowerSpan extends MetricAffectingSpan {
        private final int px;

        BaselineLowerSpan(int px) {
            this.px = px;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.baselineShift += px;
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            textPaint.baselineShift += px;
        }
    }
}
