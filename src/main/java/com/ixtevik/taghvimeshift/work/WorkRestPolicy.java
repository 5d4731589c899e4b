/*
 * Decides whether saving a day's overtime would put it in a run of work longer than 16 hours
 * without an 8-hour break. canSave resolves the edited day and two days on each side into work
 * intervals in epoch milliseconds in the Asia/Tehran zone, flagging the proposed overtime as the
 * candidate. respectsRestWindow merges intervals separated by less than 8 hours into blocks and
 * rejects only when a block holding the candidate exceeds 16 worked hours. fullShiftChoiceAllowed
 * builds a candidate record covering a whole shift and runs the same check.
 */
package com.ixtevik.taghvimeshift.work;

import android.content.Context;

import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/** Enforces an eight-hour rest corridor within a Tehran-civil +/- two-day window. */
public final class WorkRestPolicy {

    public static final long HOUR_MS = 60L * 60L * 1000L;
    public static final long MIN_REST_MS = 8L * HOUR_MS;
    public static final long MAX_WORK_MS = 16L * HOUR_MS;

    public static final class Interval {
        public final long start;
        public final long end;
        /**
         * Marks the proposed overtime; only blocks containing a candidate are held to the 16-hour
         * limit.
         */
        public final boolean candidate;

        public Interval(long start, long end, boolean candidate) {
            this.start = start;
            this.end = end;
            this.candidate = candidate;
        }

        long duration() { return Math.max(0, end - start); }
    }

    private WorkRestPolicy() { }

    public static boolean canSave(Context context, AppDatabase db, ShiftPlan plan,
                                  PersianDate day, CardexRecord candidate) {
        // Missing inputs skip the check and permit saving.
        if (context == null || db == null || plan == null || day == null || candidate == null) {
            return true;
        }
        TimeZone tz = TimeZone.getTimeZone("Asia/Tehran");
        DayWorkResolver.State candidateState =
                DayWorkResolver.resolve(context, day, plan, candidate);
        // A record without overtime adds nothing to check, while an overtime interval that does
        // not end after it starts is refused.
        if (!candidateState.hasOvertime) return true;
        long candidateStart = candidateState.overtimeStartEpoch(context, tz);
        long candidateEnd = candidateState.overtimeEndEpoch(context, tz);
        if (candidateEnd <= candidateStart) return false;

        ArrayList<Interval> intervals = new ArrayList<>();
        // The edited day uses the candidate instead of the stored record, so the record being
        // replaced is not counted twice.
        for (int offset = -2; offset <= 2; offset++) {
            PersianDate currentDay = day.plusDays(offset);
            boolean editedDay = currentDay.equals(day);
            CardexRecord record = editedDay
                    ? candidate : db.cardex(currentDay.toString());
            addStateIntervals(intervals, DayWorkResolver.resolve(context, currentDay, plan, record),
                    context, tz, editedDay, candidateStart, candidateEnd);
        }
        return respectsRestWindow(intervals);
    }

    public static boolean fullShiftChoiceAllowed(Context context, AppDatabase db,
                                                 ShiftPlan plan, PersianDate day,
                                                 CardexRecord base,
                                                 ShiftPreferences.Profile shift,
                                                 String type) {
        if (!DayWorkResolver.validWork(shift)) return false;
        // Works on a copy so the caller's base record is not changed; the overtime fields are then
        // set to the shift's own start and end, with the day offset derived from the shift start.
        CardexRecord candidate = base == null ? new CardexRecord() : base.copy();
        candidate.date = day.toString();
        candidate.jdn = day.toJdn();
        candidate.clearOperational();
        candidate.overtime = true;
        candidate.overtimeShiftCode = shift.code;
        candidate.overtimeStart = ShiftPreferences.formatMinute(shift.startMinute);
        candidate.overtimeEnd = ShiftPreferences.formatMinute(shift.endMinute);
        candidate.overtimeDayOffset = OvertimePolicy.actualStartOffset(
                plan, day, shift, shift.startMinute);
        candidate.overtimeType = OvertimePolicy.normalizeType(type);
        return canSave(context, db, plan, day, candidate);
    }

    private static void addStateIntervals(List<Interval> intervals,
                                          DayWorkResolver.State state,
                                          Context context, TimeZone tz,
                                          boolean candidateDay,
                                          long candidateStart,
                                          long candidateEnd) {
        if (state == null) return;
        if (state.hasBaseWork()) {
            long base = fatigueBaseStartEpoch(state, tz);
            long baseEnd = fatigueBaseEndEpoch(state, tz, base);
            if (baseEnd > base) {
                // An hourly absence splits the base interval into the parts before and after it.
                // Reference 420 and absence at 600 give offset 180, so with 120 absent minutes the
                // work runs from base to base+3h and from base+5h to the end; absence 60 against
                // reference 1320 wraps to 180.
                if (state.isHourlyAbsence() && state.absenceMinutes() > 0) {
                    int rawReference = state.effectiveProfile.startMinute;
                    int rawAbsence = state.absenceStartMinute();
                    int referenceOffset = rawAbsence >= rawReference
                            ? rawAbsence - rawReference
                            : (rawAbsence + 1440) - rawReference;
                    long absenceStart = base + referenceOffset * 60_000L;
                    long absenceEnd = absenceStart + state.absenceMinutes() * 60_000L;
                    if (absenceStart > base) intervals.add(new Interval(base, absenceStart, false));
                    if (absenceEnd < baseEnd) intervals.add(new Interval(absenceEnd, baseEnd, false));
                } else {
                    intervals.add(new Interval(base, baseEnd, false));
                }
            }
        }
        if (state.hasOvertime) {
            long start = state.overtimeStartEpoch(context, tz);
            long end = state.overtimeEndEpoch(context, tz);
            if (end > start) {
                // The candidate is recognised by an exact match of start and end on the edited
                // day.
                boolean candidate = candidateDay && start == candidateStart && end == candidateEnd;
                intervals.add(new Interval(start, end, candidate));
            }
        }
    }

    static long fatigueBaseStartEpoch(DayWorkResolver.State state, TimeZone tz) {
        // Returns a fixed far-negative value without base work; addStateIntervals only calls these
        // after hasBaseWork is true.
        if (state == null || !state.hasBaseWork()) return -2305843009213693952L;
        // The start day is shifted by occurrenceOffset, so an N base begins on the previous date.
        int dayOffset = OvertimePolicy.occurrenceOffset(
                state.plan, state.date, state.effectiveProfile);
        return DayWorkResolver.civilEpoch(state.date.plusDays(dayOffset),
                state.effectiveProfile.startMinute, tz);
    }

    static long fatigueBaseEndEpoch(DayWorkResolver.State state, TimeZone tz,
                                    long fatigueBaseStart) {
        if (state == null || !state.hasBaseWork()) return -2305843009213693952L;
        int length = DayWorkResolver.durationMinutes(
                state.effectiveProfile.startMinute, state.effectiveProfile.endMinute);
        // A zero-length profile ends where it starts, and addStateIntervals then drops it because
        // baseEnd is not after base.
        return length <= 0 ? fatigueBaseStart : fatigueBaseStart + length * 60_000L;
    }

    /**
     * Sorting by start lets one pass build blocks; last is the running end of the current block,
     * with Long.MIN_VALUE meaning no block yet.
     */
    public static boolean respectsRestWindow(List<Interval> source) {
        if (source == null || source.isEmpty()) return true;
        List<Interval> intervals = new ArrayList<>();
        for (Interval interval : source) {
            if (interval != null && interval.end > interval.start) intervals.add(interval);
        }
        if (intervals.isEmpty()) return true;
        Collections.sort(intervals, Comparator.comparingLong(value -> value.start));
        long last = Long.MIN_VALUE;
        long longest = 0L;
        boolean candidateBlock = false;
        for (Interval interval : intervals) {
            // A gap of 8 hours or more starts a new block; otherwise only the part beyond last is
            // added, so longest sums worked time with gaps excluded. Example: 07:00-15:00 then
            // overtime 18:00-02:00 is a 3-hour gap, giving 16 hours, allowed; one more minute
            // fails.
            if (last == Long.MIN_VALUE || interval.start - last >= MIN_REST_MS) {
                longest = interval.duration();
                last = interval.end;
                candidateBlock = interval.candidate;
            } else {
                candidateBlock |= interval.candidate;
                if (interval.start >= last) longest += interval.duration();
                else if (interval.end > last) longest += interval.end - last;
                last = Math.max(last, interval.end);
            }
            // Checked after every interval, so work following the candidate in the same block can
            // also push it over the limit.
            if (candidateBlock && longest > MAX_WORK_MS) return false;
        }
        return true;
    }
}
