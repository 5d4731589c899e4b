/*
 * Computes a month's overtime and rest totals from cardex records, optionally on a copied list in
 * which one day's records are removed or replaced, and compares the totals before and after such a
 * change. The private monthBalance loads the month, applies the proposed change and hands the list
 * to CardexStats. requiredRestReleaseMinutes calls it twice, plain and changed, and measures how
 * far the rest deficit grows. mutationAllowed accepts a change only when that growth is zero, so
 * shrinking or unchanged deficits pass.
 */
package com.ixtevik.taghvimeshift.work;

import android.content.Context;

import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.data.CardexStats;
import com.ixtevik.taghvimeshift.data.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Recomputes the monthly overtime/rest balance. It compares the current month
 * against the same month after the proposed create/edit/delete mutation is
 * applied to a copy.
 */
public final class OvertimeBalancePolicy {

    /**
     * Month totals in minutes, each clamped to zero or more by the constructor.
     */
    public static final class Balance {
        public final int grossOvertimeMinutes;
        public final int restMinutes;
        public final int netOvertimeMinutes;

        Balance(int grossOvertimeMinutes, int restMinutes, int netOvertimeMinutes) {
            this.grossOvertimeMinutes = Math.max(0, grossOvertimeMinutes);
            this.restMinutes = Math.max(0, restMinutes);
            this.netOvertimeMinutes = Math.max(0, netOvertimeMinutes);
        }

        /**
         * Rest beyond gross overtime, for example gross 120 and rest 200 give 80, while gross 200
         * and rest 120 give 0.
         */
        public int deficitMinutes() {
            return Math.max(0, restMinutes - grossOvertimeMinutes);
        }
    }

    private OvertimeBalancePolicy() { }

    public static Balance monthBalance(Context context, AppDatabase db, PersianDate month) {
        return monthBalance(context, db, month, null, false);
    }

    /**
     * Any day of the month selects the month; replacement null with delete false gives the plain
     * month balance.
     */
    public static Balance monthBalanceAfter(Context context, AppDatabase db, PersianDate day,
                                            CardexRecord replacement, boolean delete) {
        return monthBalance(context, db, day, replacement, delete);
    }

    public static boolean mutationAllowed(Context context, AppDatabase db, PersianDate day,
                                          CardexRecord replacement, boolean delete) {
        return requiredRestReleaseMinutes(context, db, day, replacement, delete) == 0;
    }

    /**
     * Returns by how many minutes the proposed change grows the month's
     * rest deficit (rest minutes beyond gross overtime).
     */
    public static int requiredRestReleaseMinutes(Context context, AppDatabase db, PersianDate day,
                                                 CardexRecord replacement, boolean delete) {
        Balance before = monthBalance(context, db, day);
        Balance after = monthBalanceAfter(context, db, day, replacement, delete);
        return requiredRestReleaseMinutes(before.grossOvertimeMinutes, before.restMinutes,
                after.grossOvertimeMinutes, after.restMinutes);
    }

    /**
     * Only growth of the deficit counts: before gross 300 and rest 250 gives deficit 0, after
     * gross 200 and rest 260 gives 60, so 60 is returned; a smaller deficit afterwards returns 0.
     */
    public static int requiredRestReleaseMinutes(int beforeGross, int beforeRest,
                                                 int afterGross, int afterRest) {
        int beforeDeficit = Math.max(0, beforeRest - beforeGross);
        int afterDeficit = Math.max(0, afterRest - afterGross);
        return Math.max(0, afterDeficit - beforeDeficit);
    }

    public static boolean allowsChange(int beforeGrossOvertimeMinutes, int beforeRestMinutes,
                                       int afterGrossOvertimeMinutes, int afterRestMinutes) {
        return requiredRestReleaseMinutes(beforeGrossOvertimeMinutes, beforeRestMinutes,
                afterGrossOvertimeMinutes, afterRestMinutes) == 0;
    }

    private static Balance monthBalance(Context context, AppDatabase db, PersianDate day,
                                        CardexRecord replacement, boolean delete) {
        PersianDate first = day.firstOfMonth();
        // The month's last day is one day before the first of the next month, so month lengths
        // come from PersianDate.
        PersianDate last = first.plusMonths(1).plusDays(-1);
        // Copied into a new list so the removals below do not touch the list returned by the
        // database call.
        List<CardexRecord> records = new ArrayList<>(db.cardexBetween(first.toJdn(), last.toJdn()));
        // Every record whose date string equals the day is removed, duplicates included; iterating
        // backwards keeps indices valid while removing.
        if (replacement != null || delete) {
            String date = day.toString();
            for (int i = records.size() - 1; i >= 0; i--) {
                if (date.equals(records.get(i).date)) records.remove(i);
            }
            // An empty replacement acts like a delete, and a copy is added rather than the
            // caller's instance.
            if (!delete && replacement != null && !replacement.isEmpty()) {
                records.add(replacement.copy());
            }
        }
        // The lunch-hour preference is passed through, so the same records can yield different
        // totals.
        CardexStats stats = CardexStats.calculate(context, records, Prefs.excludeLunchHour(context));
        return new Balance(stats.grossOvertimeMinutes, stats.restMinutes, stats.overtimeMinutes);
    }
}
