/*
 * Marks official holidays on a month calendar: cell gives one day's cell a hatched background, a
 * bold colored label and a spoken description, and month adds a list of the month's holiday
 * reasons beside the grid. Both read date fields and reasons through OfficialHoliday and reach the
 * activity's private fields and core date classes by reflection, so they depend on those names;
 * failures are logged, not thrown. month first removes any list it added before, found by TAG, so
 * repeated calls keep a single list.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

public final class HolidayCalendar {
    private HolidayCalendar() {}

    /**
     * Tag set on the holiday list view so a later month call can find and remove it.
     */
    private static final String TAG = "ixtevik_official_month_list";

    /** Hatched, rounded background for official holiday cells. */
    static final class Hatch extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Whole pixels per dp, which cell passes in as dp(activity, 1).
         */
        private final int density;
        private final boolean selected;
        private final boolean today;
        Hatch(int density, boolean selected, boolean today) {
            // Clamping to at least 1 keeps the stripe step positive; a density that rounds to 0
            // would stop x from advancing in the stripe loop.
            this.density = Math.max(1, density);
            this.selected = selected; this.today = today;
        }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float radius = 9 * density;
            Path clip = new Path();
            clip.addRoundRect(new RectF(b), radius, radius, Path.Direction.CW);
            int saved = canvas.save();
            canvas.clipPath(clip);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xffffe9ed);
            canvas.drawRect(b, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.4f * density);
            p.setColor(0x88d77c90);
            int step = 9 * density;
            // Each stripe runs at 45 degrees from (x, bottom) to (x + height, top); starting at
            // -height and stopping before width + height covers both corners. For a 90 by 60 pixel
            // cell at density 3 the step is 27 and x takes -60, -33, -6 and so on up to 129.
            for (int x = -b.height(); x < b.width() + b.height(); x += step) {
                canvas.drawLine(b.left + x, b.bottom, b.left + x + b.height(), b.top, p);
            }
            // The clip is undone before the border, and the border is inset by one dp so its
            // stroke stays inside the bounds.
            canvas.restoreToCount(saved);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth((selected || today ? 2.2f : 1.0f) * density);
            // Selected wins over today when both hold.
            p.setColor(selected ? 0xff224d76 : today ? 0xff00866e : 0xffc75d76);
            canvas.drawRoundRect(new RectF(b.left + density, b.top + density,
                    b.right - density, b.bottom - density), radius, radius, p);
            p.setStyle(Paint.Style.FILL);
        }
        @Override public void setAlpha(int alpha) { p.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); invalidateSelf(); }
        /**
         * Translucent because the corners outside the rounded shape stay unpainted and the stripe
         * color is partly transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private static int dp(Activity a, int value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Decorates a cell only when its date lies in the activity's displayed month and is an
     * official holiday; otherwise the views are left untouched. The activity's own class must
     * declare displayedMonth and selected, since getDeclaredField does not search superclasses.
     */
    public static void cell(Activity activity, Object date, LinearLayout box, TextView label) {
        try {
            Field monthField = activity.getClass().getDeclaredField("displayedMonth");
            monthField.setAccessible(true);
            Object month = monthField.get(activity);
            boolean current = OfficialHoliday.num(date, "year") == OfficialHoliday.num(month, "year")
                    && OfficialHoliday.num(date, "month") == OfficialHoliday.num(month, "month");
            if (!current || !OfficialHoliday.official(activity, date)) return;

            Field selectedField = activity.getClass().getDeclaredField("selected");
            selectedField.setAccessible(true);
            boolean selected = date.equals(selectedField.get(activity));
            // Today comes from invoking the static todayTehran method, and the match relies on the
            // date class's equals.
            Object today = Class.forName("com.ixtevik.taghvimeshift.core.PersianDate")
                    .getMethod("todayTehran").invoke(null);
            boolean isToday = date.equals(today);

            box.setBackground(new Hatch(dp(activity, 1), selected, isToday));
            label.setTextColor(0xffa02846);
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            box.setContentDescription(OfficialHoliday.fa(
                    OfficialHoliday.num(date, "day")) + "؛ تعطیلی مناسبتی: " +
                    TextUtils.join("، ", OfficialHoliday.reasons(activity, date)));
        } catch (Exception e) {
            Log.e("IXTEVIK_HOLIDAY", "Decorate calendar", e);
        }
    }

    public static void month(Activity activity, Object month, GridLayout grid) {
        // The list is added to the grid's direct parent, so that parent must be a LinearLayout;
        // otherwise nothing is built.
        if (!(grid.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) grid.getParent();
        // Drop a list added by an earlier call.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            // Iterating backwards keeps a removal from shifting the children still to be checked.
            if (TAG.equals(parent.getChildAt(i).getTag())) parent.removeViewAt(i);
        }

        LinearLayout list = new LinearLayout(activity);
        list.setTag(TAG);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(activity, 13), dp(activity, 11),
                dp(activity, 13), dp(activity, 12));
        list.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xfffff4f5);
        bg.setCornerRadius(dp(activity, 12));
        bg.setStroke(dp(activity, 1), 0xffedbdc6);
        list.setBackground(bg);

        TextView heading = new TextView(activity);
        heading.setText("تعطیلات مناسبتی این ماه");
        heading.setTextSize(16);
        heading.setTextColor(0xff8e2843);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setGravity(Gravity.RIGHT);
        list.addView(heading);

        // Counts rows added; if an exception stops the loop, rows already added stay in the list.
        int count = 0;
        try {
            int year = OfficialHoliday.num(month, "year");
            int monthNo = OfficialHoliday.num(month, "month");
            String monthName = String.valueOf(month.getClass()
                    .getMethod("monthName").invoke(month));
            int total = (int) Class.forName("com.ixtevik.taghvimeshift.core.JalaliCalendar")
                    .getMethod("daysInMonth", int.class, int.class)
                    .invoke(null, year, monthNo);
            for (int day = 1; day <= total; day++) {
                Object date = OfficialHoliday.date(year, monthNo, day);
                List<String> reasons = OfficialHoliday.reasons(activity, date);
                if (reasons.isEmpty()) continue;
                TextView item = new TextView(activity);
                item.setText(OfficialHoliday.fa(day) + " " + monthName +
                        " — " + TextUtils.join("، ", reasons));
                item.setTextColor(0xff633e49);
                item.setTextSize(13);
                item.setGravity(Gravity.RIGHT);
                item.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
                list.addView(item);
                count++;
            }
        } catch (Exception e) {
            Log.e("IXTEVIK_HOLIDAY", "Monthly list", e);
        }
        // The empty message appears when no day had reasons or the lookup failed before the first
        // row.
        if (count == 0) {
            TextView empty = new TextView(activity);
            empty.setText("تعطیلی مناسبتی برای این ماه ثبت نشده است.");
            empty.setTextColor(0xff705965);
            empty.setTextSize(13);
            empty.setGravity(Gravity.RIGHT);
            list.addView(empty);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(activity, 8), 0, dp(activity, 7));
        // Appended as the parent's last child, after the grid.
        parent.addView(list, params);
    }
}
