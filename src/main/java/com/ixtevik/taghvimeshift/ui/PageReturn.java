package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Moves the calendar, Cardex and four-shift pages back to today when they are
 * entered, unless the first entry of an Activity instance was opened for a
 * specific date.
 */
public final class PageReturn {
    private PageReturn() { }

    /**
     * Weak keys let destroyed Activities drop out, so the map does not keep them alive.
     */
    private static final WeakHashMap<Activity, Boolean> seen = new WeakHashMap<>();

    private static Object today() throws Exception {
        return Class.forName("com.ixtevik.taghvimeshift.core.PersianDate")
                .getMethod("todayTehran").invoke(null);
    }

    private static void put(Activity activity, String fieldName, Object value) throws Exception {
        Field field = activity.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(activity, value);
    }

    public static void reset(Activity activity) {
        // The Activity is marked seen before the early return. Only its very first entry can keep
        // a requested date, and later entries reset to today.
        boolean already = seen.containsKey(activity);
        seen.put(activity, Boolean.TRUE);

        // A page opened for a specific date keeps that date on its first entry.
        if (!already && activity.getIntent() != null && activity.getIntent().hasExtra("date")) return;

        // Fields and methods are looked up by name on the Activity's simple class name. A rename
        // makes the reset quietly stop, and only a log line shows it.
        try {
            String name = activity.getClass().getSimpleName();
            Object today = today();
            if ("MainActivity".equals(name)) {
                put(activity, "selected", today);
                put(activity, "displayedMonth", today.getClass().getMethod("firstOfMonth").invoke(today));
                MonthStep.reset(activity);
            } else if ("CardexActivity".equals(name)) {
                put(activity, "selected", today);
                MonthStep.reset(activity);
                Method refresh = activity.getClass().getDeclaredMethod("updateSelectedButton");
                refresh.setAccessible(true);
                refresh.invoke(activity);
            } else if ("FourShiftActivity".equals(name)) {
                put(activity, "month", today.getClass().getMethod("firstOfMonth").invoke(today));
                FourShiftPage.clear(activity);
            }
        } catch (Exception e) {
            Log.e("IXTEVIK_RETURN", "Today on page entry", e);
        }
    }
}
