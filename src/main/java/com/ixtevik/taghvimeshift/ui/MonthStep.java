/*
 * Steps a date value by whole months through reflection and remembers, per activity, the day the
 * user started on, so passing through a shorter month does not permanently lower the day. The
 * value must expose int fields year, month and day, a plusMonths(int) method and an (int, int,
 * int) constructor, and its toString serves as its identity.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.util.Log;

import java.util.WeakHashMap;

/** Keeps the selected Jalali day while month navigation clamps short months. */
public final class MonthStep {
    /**
     * Weak keys let an activity's entry disappear once that activity is garbage collected.
     */
    private static final WeakHashMap<Activity, State> states = new WeakHashMap<>();
    private MonthStep() {}
    private static final class State { int desiredDay; String last; }
    /** Forgets the stored state for the activity. */
    public static void reset(Activity activity) { states.remove(activity); }
    /** Snapshot of the per-activity state. Returns null if no state. */
    public static Object[] snapshot(Activity activity) {
        State s = states.get(activity);
        return s == null ? null : new Object[]{s.desiredDay, s.last};
    }
    /** Restore per-activity state from snapshot. */
    public static void restore(Activity activity, Object[] data) {
        if (data == null) { states.remove(activity); return; }
        State s = new State();
        s.desiredDay = (Integer) data[0];
        s.last = (String) data[1];
        states.put(activity, s);
    }
    public static Object next(Activity activity, Object raw, int delta) {
        if (raw == null || delta == 0) return raw;
        try {
            String id = raw.toString();
            State s = states.get(activity);
            // Text that differs from the last value returned means a fresh selection, so that
            // value's own day becomes the wanted day.
            if (s == null || !id.equals(s.last)) {
                s = new State();
                s.desiredDay = raw.getClass().getField("day").getInt(raw);
                states.put(activity, s);
            }
            Object moved = raw.getClass().getMethod("plusMonths", int.class).invoke(raw, delta);
            int y = moved.getClass().getField("year").getInt(moved);
            int mo = moved.getClass().getField("month").getInt(moved);
            Class<?> calCls = Class.forName("com.ixtevik.taghvimeshift.core.JalaliCalendar");
            int cap = (int) calCls.getMethod("daysInMonth", int.class, int.class).invoke(null, y, mo);
            Object stepped = raw.getClass().getConstructor(int.class,int.class,int.class)
                    .newInstance(y, mo, Math.min(s.desiredDay, cap));
            s.last = stepped.toString(); return stepped;
        } catch (Exception e) { Log.e("IXTEVIK_MONTH","Month navigation failed",e); return raw; }
    }
}
