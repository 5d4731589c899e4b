/*
 * Applies monthly caps on shift swaps, hourly leave and hourly rest to plans whose company matches
 * one fixed name. Every other plan passes unchecked. The three allowed methods decide whether an
 * option may be offered for a date. validationError checks a draft record and returns a message or
 * null. Both paths count matching records elsewhere in the same month, so the date being edited is
 * never counted against itself.
 */
package com.ixtevik.taghvimeshift.work;

import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.data.ShiftPlan;

public final class CardexCompanyPolicy {
    /**
     * Each cap is a number of matching records per month. The messages in validationError state
     * the same figure, so change them together.
     */
    private static final int ZOB_MONTHLY_SWAP_LIMIT = 2;
    private static final int ZOB_MONTHLY_HOURLY_LEAVE_LIMIT = 2;
    private static final int ZOB_MONTHLY_HOURLY_REST_LIMIT = 2;

    private CardexCompanyPolicy() {}

    public static boolean isZobAhan(ShiftPlan plan) {
        if (plan == null || plan.company == null) return false;
        // Zero-width non-joiners and runs of whitespace become single spaces, so spacing variants
        // of the name compare equal.
        String company = plan.company.replace('\u200C', ' ').trim().replaceAll("\\s+", " ");
        return "ذوب آهن".equals(company);
    }

    public static boolean swapOptionAllowed(AppDatabase db, PersianDate date, ShiftPlan plan,
                                            CardexRecord current) {
        return !isZobAhan(plan) || existingOrBelowLimit(db, date, current,
                ZOB_MONTHLY_SWAP_LIMIT, CardexCompanyPolicy::isSwap);
    }

    public static boolean hourlyLeaveAllowed(AppDatabase db, PersianDate date, ShiftPlan plan,
                                             CardexRecord current) {
        return !isZobAhan(plan) || existingOrBelowLimit(db, date, current,
                ZOB_MONTHLY_HOURLY_LEAVE_LIMIT, CardexCompanyPolicy::isHourlyLeave);
    }

    public static boolean hourlyRestAllowed(AppDatabase db, PersianDate date, ShiftPlan plan,
                                            CardexRecord current) {
        return !isZobAhan(plan) || existingOrBelowLimit(db, date, current,
                ZOB_MONTHLY_HOURLY_REST_LIMIT, CardexCompanyPolicy::isHourlyRest);
    }

    public static String validationError(AppDatabase db, PersianDate date, ShiftPlan plan,
                                         CardexRecord draft) {
        if (!isZobAhan(plan) || draft == null) return null;
        // The stored record for this date is compared with the draft, so editing a day that
        // already uses an option does not count as a new use. The checks run in the order swap,
        // leave, rest, and only the first exceeded cap is reported.
        CardexRecord existing = db.cardex(date.toString());
        if (wouldIncreasePastLimit(db, date, existing, draft,
                ZOB_MONTHLY_SWAP_LIMIT, CardexCompanyPolicy::isSwap)) {
            return "در شرکت ذوب آهن سقف تعویض شیفت در هر ماه ۲ بار است";
        }
        if (wouldIncreasePastLimit(db, date, existing, draft,
                ZOB_MONTHLY_HOURLY_LEAVE_LIMIT, CardexCompanyPolicy::isHourlyLeave)) {
            return "در شرکت ذوب آهن سقف مرخصی ساعتی در هر ماه ۲ بار است";
        }
        if (wouldIncreasePastLimit(db, date, existing, draft,
                ZOB_MONTHLY_HOURLY_REST_LIMIT, CardexCompanyPolicy::isHourlyRest)) {
            return "در شرکت ذوب آهن سقف استراحت ساعتی در هر ماه ۲ بار است";
        }
        return null;
    }

    private static boolean existingOrBelowLimit(AppDatabase db, PersianDate date,
            CardexRecord current, int limit, Matcher matcher) {
        // A date whose saved record already uses the option keeps it available even when the month
        // is at the cap.
        if (current != null && matcher.matches(current)) return true;
        // Example: with a limit of 2 and two other matching days, 2 < 2 is false, so the option is
        // withheld.
        return countOtherMonthRecords(db, date, matcher) < limit;
    }

    private static boolean wouldIncreasePastLimit(AppDatabase db, PersianDate date,
            CardexRecord existing, CardexRecord draft, int limit, Matcher matcher) {
        return !transitionAllowed(countOtherMonthRecords(db, date, matcher),
                existing != null && matcher.matches(existing), matcher.matches(draft), limit);
    }

    // Counts matching records in the date's month, excluding the date itself.
    private static int countOtherMonthRecords(AppDatabase db, PersianDate date, Matcher matcher) {
        PersianDate start = date.firstOfMonth();
        // The first of the next month minus one day gives the last day of this month.
        PersianDate end = start.plusMonths(1).plusDays(-1);
        int count = 0;
        for (CardexRecord item : db.cardexBetween(start.toJdn(), end.toJdn())) {
            // Records are matched to the date by its string form, the same key db.cardex is
            // queried with.
            if (item != null && !date.toString().equals(item.date) && matcher.matches(item)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isSwap(CardexRecord item) {
        return item != null && DayWorkResolver.mode(item) == DayWorkResolver.MODE_SWAP;
    }

    private static boolean isHourlyLeave(CardexRecord item) {
        // Only partial-shift leave with both times parsing to non-negative minutes counts as
        // hourly.
        return item != null && !item.leaveFullShift && DayWorkResolver.mode(item)
                == DayWorkResolver.MODE_LEAVE && hasRange(item.leaveStart, item.leaveEnd);
    }

    private static boolean isHourlyRest(CardexRecord item) {
        return item != null && !item.restFullShift && DayWorkResolver.mode(item)
                == DayWorkResolver.MODE_REST && hasRange(item.restStart, item.restEnd);
    }

    private static boolean hasRange(String start, String end) {
        return DayWorkResolver.parseMinute(start) >= 0 && DayWorkResolver.parseMinute(end) >= 0;
    }

    // Only a change that newly makes the record match counts against the limit.
    static boolean transitionAllowed(int otherMonthCount, boolean existingMatches,
                                     boolean draftMatches, int limit) {
        // Dropping a match or keeping one that already existed is always allowed. Example: a new
        // match with two others and a limit of 2 gives 3 <= 2, which is false.
        if (!draftMatches || existingMatches == draftMatches) return true;
        return otherMonthCount + 1 <= limit;
    }

    /**
     * Selects which records count toward a given cap; the predicates above are passed as method
     * references.
     */
    interface Matcher {
        boolean matches(CardexRecord item);
    }
}
