/*
 * Decides whether an hourly absence fits inside a profile's scheduled shift, and converts a
 * full-day or hourly absence into minutes, giving zero when the profile or range is not allowed.
 */
package com.ixtevik.taghvimeshift.work;

import com.ixtevik.taghvimeshift.data.ShiftPreferences;

public final class AbsencePolicy {
    private AbsencePolicy() {}

    public static boolean hourlyRangeAllowed(ShiftPreferences.Profile p, int start, int end) {
        if (!DayWorkResolver.validWork(p) || start < 0 || end < 0 || start == end) return false;
        int scheduled = DayWorkResolver.durationMinutes(p.startMinute, p.endMinute);
        int absence = DayWorkResolver.durationMinutes(start, end);
        // An absence as long as the whole shift is rejected here; a full-shift absence goes
        // through the fullDay branch instead.
        if (absence <= 0 || absence >= scheduled) return false;
        int gap = forward(p.startMinute, start);
        // The gap is measured from the shift start, so the absence must begin inside the shift and
        // end no later than the shift end.
        return gap >= 0 && gap < scheduled && absence + gap <= scheduled;
    }

    public static int durationMinutes(boolean fullDay, ShiftPreferences.Profile p,
                                      String startText, String endText) {
        if (fullDay) {
            return DayWorkResolver.validWork(p) ? DayWorkResolver.durationMinutes(
                    p.startMinute, p.endMinute) : 0;
        }
        int start = DayWorkResolver.parseMinute(startText);
        int end = DayWorkResolver.parseMinute(endText);
        return hourlyRangeAllowed(p, start, end)
                ? DayWorkResolver.durationMinutes(start, end) : 0;
    }

    // Minutes from 'from' forward to 'to', wrapping past midnight.
    private static int forward(int from, int to) {
        // Example: from 1320 to 60 gives 1440 - 1320 + 60 = 180.
        return to >= from ? to - from : 1440 - from + to;
    }
}
