/*
 * Sums a day's base worked minutes, counted only when base work exists, and its overtime span; a
 * null state gives 0.
 */
package com.ixtevik.taghvimeshift.work;

/** Work-duration algebra for premiums. */
public final class PremiumWorkPolicy {

    private PremiumWorkPolicy() { }

    public static int workedMinutes(DayWorkResolver.State state) {
        int regular = state == null ? 0 : (state.hasBaseWork() ? state.baseWorkedMinutes() : 0);
        int overtime = (state != null && state.hasOvertime)
                ? DayWorkResolver.durationMinutes(state.overtimeStartMinute, state.overtimeEndMinute)
                : 0;
        return Math.max(0, regular + overtime);
    }
}
