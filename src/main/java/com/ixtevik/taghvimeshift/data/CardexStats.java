/*
 * Turns cardex day records into counts and minute totals. The Context-taking calculate resolves
 * each record's day state against the active shift plan and writes the derived start and end times
 * into copies. It then groups the copies by Persian year and month, runs the list-based calculate
 * on each month and sums the months with merge. duration and parseMinute turn HH:MM strings into
 * minute spans, and formatDuration renders a total as text.
 */
package com.ixtevik.taghvimeshift.data;

import android.content.Context;

import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CardexStats {
    /**
     * Counts every row passed in, whatever its mode.
     */
    public int recordedDays;
    public int noteCount;
    public int swapCount;
    public int restMinutes;
    public int leaveMinutes;
    public int grossOvertimeMinutes;
    /**
     * Gross overtime minus rest minutes, floored at 0; the Context path does this per month and
     * then adds the months together.
     */
    public int overtimeMinutes;

    private CardexStats() {
    }

    public static CardexStats calculate(Context context, List<CardexRecord> rows, boolean excludeLunch) {
        Map<String, List<CardexRecord>> grouped = new LinkedHashMap<>();
        // Fetched once before the loop and shared by every row's resolution.
        ShiftPlan plan = AppDatabase.get(context).activePlan();
        for (CardexRecord row : rows) {
            // زمان‌های خالی از روی وضعیت محاسبه‌شده‌ی روز پر می‌شوند و رکوردها به تفکیک ماه گروه‌بندی می‌شوند.
            CardexRecord inspected = row.copy();
            PersianDate date = PersianDate.parse(inspected.date);
            DayWorkResolver.State state = DayWorkResolver.resolve(context, date, plan, inspected);
            // The overtime span comes from the resolved state. Minutes are formatted back into
            // strings so that duration can parse them later like stored values.
            if (state.mode == DayWorkResolver.MODE_OVERTIME && state.hasOvertime) {
                inspected.overtimeStart = ShiftPreferences.formatMinute(state.overtimeStartMinute);
                inspected.overtimeEnd = ShiftPreferences.formatMinute(state.overtimeEndMinute);
            }
            // A full-day rest with a valid base profile counts as the whole base shift, for
            // example a base profile of 480 to 960 gives rest from 08:00 to 16:00.
            if (state.mode == DayWorkResolver.MODE_REST
                    && state.isFullDayAbsence() && DayWorkResolver.validWork(state.baseProfile)) {
                inspected.restStart = ShiftPreferences.formatMinute(state.baseProfile.startMinute);
                inspected.restEnd = ShiftPreferences.formatMinute(state.baseProfile.endMinute);
            }
            if (state.mode == DayWorkResolver.MODE_LEAVE
                    && state.isFullDayAbsence() && DayWorkResolver.validWork(state.baseProfile)) {
                inspected.leaveStart = ShiftPreferences.formatMinute(state.baseProfile.startMinute);
                inspected.leaveEnd = ShiftPreferences.formatMinute(state.baseProfile.endMinute);
            }
            // The key joins year and month without padding, e.g. 1402 and 7 give "1402-7".
            // LinkedHashMap keeps months in first-seen order.
            String key = date.year + "-" + date.month;
            List<CardexRecord> group = grouped.get(key);
            if (group == null) {
                group = new ArrayList<>();
                grouped.put(key, group);
            }
            group.add(inspected);
        }

        CardexStats total = new CardexStats();
        // Netting per month changes the result: month A with 300 gross and 120 rest gives 180, and
        // month B with 0 gross and 200 rest gives 0, so the total is 180. Netting everything at
        // once would give max(0, 300 - 320) = 0.
        for (List<CardexRecord> group : grouped.values()) {
            merge(total, calculate(group, excludeLunch));
        }
        return total;
    }

    /**
     * Uses the stored time strings as they are, with the mode taken from
     * DayWorkResolver.mode(row). Only leave minutes honour excludeLunch.
     */
    public static CardexStats calculate(List<CardexRecord> rows, boolean excludeLunch) {
        CardexStats stats = new CardexStats();
        for (CardexRecord row : rows) {
            stats.recordedDays++;
            // A row counts once when any one of its three note fields is non-blank.
            if (!blank(row.note) || !blank(row.noteTime) || !blank(row.noteInk)) stats.noteCount++;
            int mode = DayWorkResolver.mode(row);
            if (mode == DayWorkResolver.MODE_SWAP) stats.swapCount++;
            if (mode == DayWorkResolver.MODE_REST) stats.restMinutes += duration(row.restStart, row.restEnd, false);
            if (mode == DayWorkResolver.MODE_LEAVE) stats.leaveMinutes += duration(row.leaveStart, row.leaveEnd, excludeLunch);
            if (mode == DayWorkResolver.MODE_OVERTIME) stats.grossOvertimeMinutes += duration(row.overtimeStart, row.overtimeEnd, false);
        }
        // E.g. 300 gross and 120 rest give 180; 300 gross and 400 rest give 0.
        stats.overtimeMinutes = Math.max(0, stats.grossOvertimeMinutes - stats.restMinutes);
        return stats;
    }

    /**
     * Adds each field, including overtimeMinutes that was already clamped in each source.
     */
    private static void merge(CardexStats target, CardexStats source) {
        target.recordedDays += source.recordedDays;
        target.noteCount += source.noteCount;
        target.swapCount += source.swapCount;
        target.restMinutes += source.restMinutes;
        target.leaveMinutes += source.leaveMinutes;
        target.grossOvertimeMinutes += source.grossOvertimeMinutes;
        target.overtimeMinutes += source.overtimeMinutes;
    }

    /**
     * Returns 0 when either time is invalid and when the two times are equal, so a start equal to
     * the end is not read as 24 hours.
     */
    public static int duration(String start, String end, boolean excludeLunch) {
        int begin = parseMinute(start);
        int finish = parseMinute(end);
        if (begin < 0 || finish < 0 || begin == finish) return 0;
        // An end earlier than the start means the span crosses midnight: 22:00 to 06:00 is 1320 to
        // 360+1440=1800, which is 480 minutes.
        if (finish < begin) finish += 1440;
        int total = finish - begin;
        if (excludeLunch) {
            // The windows are 12:00 to 13:00 on the first day and on the day after the wrap. 08:00
            // to 16:00 gives 480-60=420. 20:00 to 14:00 gives 1200 to 2280, 1080 minutes, minus
            // the 60 minutes of 2160 to 2220, which is 1020.
            total -= overlap(begin, finish, 720, 780);
            total -= overlap(begin, finish, 2160, 2220);
        }
        return Math.max(0, total);
    }

    /**
     * Negative input is shown as zero minutes; 90 gives one hour and 30 minutes, and 120 gives
     * whole hours only.
     */
    public static String formatDuration(int totalMinutes) {
        int safe = Math.max(0, totalMinutes);
        int hours = safe / 60;
        int minutes = safe % 60;
        if (hours == 0) return minutes + " دقیقه";
        if (minutes == 0) return hours + " ساعت";
        return hours + " ساعت و " + minutes + " دقیقه";
    }

    /**
     * Returns minutes since midnight, or -1 when the value is blank or invalid. Persian digits are
     * mapped to ASCII first, so "۰۸:۳۰" gives 510, while "8:30:00" and "24:00" give -1.
     */
    private static int parseMinute(String value) {
        if (blank(value)) return -1;
        try {
            String clean = value.trim()
                    .replace('۰', '0').replace('۱', '1').replace('۲', '2').replace('۳', '3').replace('۴', '4')
                    .replace('۵', '5').replace('۶', '6').replace('۷', '7').replace('۸', '8').replace('۹', '9');
            String[] parts = clean.split(":");
            if (parts.length != 2) return -1;
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return -1;
            return hour * 60 + minute;
        } catch (RuntimeException ignore) {
            return -1;
        }
    }

    /**
     * Length of the shared part of two [start, end) intervals, or 0 when they do not meet.
     */
    private static int overlap(int aStart, int aEnd, int bStart, int bEnd) {
        return Math.max(0, Math.min(aEnd, bEnd) - Math.max(aStart, bStart));
    }

    /**
     * True for null and for whitespace-only strings.
     */
    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
