/*
 * Forces the shift code for shifts whose public company or team field holds one of two fixed
 * labels. Such a day becomes "O" on weekend days or official holidays and "D" on other days.
 * Fields and calendar methods are reached by reflection, and any failure returns the caller's
 * current code unchanged.
 */
package com.ixtevik.taghvimeshift.ui;

import android.content.Context;
import android.util.Log;

public final class GeneralWork {

    private GeneralWork() { }

    /**
     * A null shift or a missing public field throws and yields false. A null field value is turned
     * into the text "null" by String.valueOf, which matches neither label.
     */
    public static boolean isGeneral(Object shift) {
        try {
            String company = String.valueOf(shift.getClass().getField("company").get(shift)).trim();
            String team = String.valueOf(shift.getClass().getField("team").get(shift)).trim();
            return "جنرال".equals(company) || "روزکار".equals(team);
        } catch (Exception ex) {
            return false;
        }
    }

    public static String adjust(Context context, Object date, Object shift, String current) {
        if (!isGeneral(shift)) {
            return current;
        }
        try {
            int dow = (Integer) date.getClass().getMethod("dayOfWeek").invoke(date);
            // dayOfWeek values 5 and 6 count as weekend. With dow 5 the result is "O" without
            // calling OfficialHoliday, because of short-circuit evaluation.
            boolean weekend = dow == 5 || dow == 6;
            return weekend || OfficialHoliday.official(context, date) ? "O" : "D";
        } catch (Exception ex) {
            Log.e("ORVANTIS_GENERAL", "General schedule", ex);
            return current;
        }
    }

    /**
     * Checks isGeneral before any reflection, then builds a date with JalaliCalendar.fromJdn and
     * defers to adjust.
     */
    public static String adjustJdn(Context context, long jdn, Object shift, String current) {
        if (!isGeneral(shift)) {
            return current;
        }
        try {
            Class<?> calendar = Class.forName("com.ixtevik.taghvimeshift.core.JalaliCalendar");
            Object date = calendar.getMethod("fromJdn", long.class).invoke(null, jdn);
            return adjust(context, date, shift, current);
        } catch (Exception ex) {
            Log.e("ORVANTIS_GENERAL", "General JDN", ex);
            return current;
        }
    }
}
