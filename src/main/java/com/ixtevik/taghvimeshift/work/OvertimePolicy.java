/*
 * Rules for which shift an overtime record may target, whether a recorded time range fits inside
 * that shift, and on which day relative to the record's date the overtime begins. Codes N, D and E
 * are the core shifts; necessity overtime is limited to D or E, while every other type follows the
 * general targetAllowed rule. Times are minutes of the day in 0..1439, and the private forward
 * helper measures distances that wrap past midnight. Day offsets returned here stay within -2..2,
 * plus one from actualStartOffset.
 */
package com.ixtevik.taghvimeshift.work;

import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.ui.ShiftOccurrence;

/** Shift algebra for overtime records. */
public final class OvertimePolicy {

    public static final String TYPE_NECESSITY = "NECESSITY";
    public static final String TYPE_REPLACEMENT = "REPLACEMENT";

    private OvertimePolicy() { }

    public static String typeTitle(String type) {
        return CardexRecord.overtimeTypeTitle(type);
    }

    /**
     * Matching is exact, so null, unknown or differently cased types become the empty string.
     */
    public static String normalizeType(String type) {
        if (TYPE_REPLACEMENT.equals(type)) return TYPE_REPLACEMENT;
        if (TYPE_NECESSITY.equals(type)) return TYPE_NECESSITY;
        return "";
    }

    public static boolean isCoreShift(String code) {
        return "N".equals(code) || "D".equals(code) || "E".equals(code);
    }

    /**
     * Without a working base only core shifts are accepted; a core base needs a different core
     * shift, so base D allows N or E but not D or a custom code.
     */
    public static boolean targetAllowed(ShiftPreferences.Profile base,
                                        ShiftPreferences.Profile target) {
        if (!DayWorkResolver.validWork(target)) return false;
        if (base == null || !base.working) return isCoreShift(target.code);

        if (isCoreShift(base.code)) {
            return isCoreShift(target.code) && !target.code.equals(base.code);
        }
        // A custom base accepts any valid shift other than itself.
        return !target.code.equals(base.code);
    }

    /**
     * Any type other than NECESSITY, including the empty normalized type, uses the general rule.
     */
    public static boolean targetAllowed(String type,
                                        ShiftPreferences.Profile base,
                                        ShiftPreferences.Profile target) {
        if (TYPE_NECESSITY.equals(type)) return necessityTargetAllowed(base, target);
        return targetAllowed(base, target);
    }

    /**
     * The target must be D or E; a working D base forces E, a working E base forces D, and an N,
     * custom or non-working base accepts either.
     */
    public static boolean necessityTargetAllowed(ShiftPreferences.Profile base,
                                                 ShiftPreferences.Profile target) {
        if (!DayWorkResolver.validWork(target)) return false;
        if (!"D".equals(target.code) && !"E".equals(target.code)) return false;
        if (base != null && base.working) {
            if ("D".equals(base.code)) return "E".equals(target.code);
            if ("E".equals(base.code)) return "D".equals(target.code);
            return true;
        }
        return true;
    }

    public static boolean actualRangeAllowed(ShiftPreferences.Profile target,
                                             int actualStart, int actualEnd) {
        // Same containment rules as recordedRangeAllowed, plus at least 60 worked minutes.
        if (!recordedRangeAllowed(target, actualStart, actualEnd)) return false;
        return DayWorkResolver.durationMinutes(actualStart, actualEnd) >= 60;
    }

    public static boolean recordedRangeAllowed(ShiftPreferences.Profile target,
                                               int actualStart, int actualEnd) {
        if (!DayWorkResolver.validWork(target)) return false;
        // Equal start and end is rejected rather than read as a full day.
        if (actualStart < 0 || actualEnd < 0 || actualStart >= 1440
                || actualEnd >= 1440 || actualStart == actualEnd) return false;
        int shiftSpan = DayWorkResolver.durationMinutes(target.startMinute,
                target.endMinute);
        if (shiftSpan <= 0) return false;
        int actualSpan = DayWorkResolver.durationMinutes(actualStart, actualEnd);
        if (actualSpan <= 0 || actualSpan > shiftSpan) return false;
        // The actual segment must lie inside the shift's span.
        int inset = forward(target.startMinute, actualStart);
        return inset >= 0 && inset < shiftSpan && actualSpan + inset <= shiftSpan;
    }

    /**
     * N is fixed at -1 and D and E at 0; other shifts ask ShiftOccurrence for their start date and
     * clamp the difference in days to -2..2. A null day or invalid target gives 0.
     */
    public static int occurrenceOffset(ShiftPlan plan, PersianDate day,
                                       ShiftPreferences.Profile target) {
        if (day == null || !DayWorkResolver.validWork(target)) return 0;
        if ("N".equals(target.code)) return -1;
        if ("D".equals(target.code) || "E".equals(target.code)) return 0;
        PersianDate occurrence = ShiftOccurrence.startDate(plan, day, target);
        long delta = occurrence.toJdn() - day.toJdn();
        if (delta < -2) return -2;
        if (delta > 2) return 2;
        return (int) delta;
    }

    public static int actualStartOffset(ShiftPlan plan, PersianDate day,
                                        ShiftPreferences.Profile target, int actualStart) {
        int offset = occurrenceOffset(plan, day, target);
        // Only a shift whose end is not after its start crosses midnight; an actual start below
        // the shift start then falls after midnight, so one day is added, e.g. shift 1320..360
        // with actual start 120.
        if (!DayWorkResolver.validWork(target) || target.endMinute > target.startMinute
                || actualStart < 0 || actualStart >= target.startMinute) return offset;
        return offset + 1;
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives are shifted into 0..1439: start 1320
     * and minute 60 give -1260, then 180.
     */
    private static int forward(int start, int minute) {
        int value = (minute - start) % 1440;
        return value < 0 ? value + 1440 : value;
    }
}
