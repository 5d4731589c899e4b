/*
 * Works out what work a Persian date holds by taking the pattern-based shift profile and layering
 * that date's cardex record on top. The resolve overloads read the base profile from the shift
 * pattern and the cardex from the database. They then pick a single mode and apply a swap
 * replacement, an overtime profile or a full-day suppression, and pack the result into an
 * immutable State. State derives display titles, hours text and epoch instants for the shift, its
 * reminder and the overtime in a given time zone, converting between Persian dates and instants
 * with civilEpoch and dateAt. Times are minutes of the day from 0 to 1439, and an end at or before
 * the start means the work crosses midnight.
 */
package com.ixtevik.taghvimeshift.work;

import android.content.Context;

import com.ixtevik.taghvimeshift.core.GregorianDate;
import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.ShiftEngine;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.ui.GeneralWork;
import com.ixtevik.taghvimeshift.ui.ShiftExtras;
import com.ixtevik.taghvimeshift.ui.ShiftOccurrence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Resolves the exact work owned by a date, including cardex overrides. */
public final class DayWorkResolver {
    /**
     * Mode values returned by mode(CardexRecord), which keeps exactly one of them even when a
     * record sets several flags.
     */
    public static final int MODE_NORMAL = 0, MODE_REST = 1, MODE_LEAVE = 2,
            MODE_SWAP = 3, MODE_OVERTIME = 4;

    /**
     * Immutable snapshot built only by resolve; every display and timing method below reads these
     * fields and computes nothing else stored.
     */
    public static final class State {
        public final PersianDate date;
        public final ShiftPlan plan;
        public final CardexRecord cardex;
        public final int mode;
        /**
         * Code from the pattern before any cardex change; effectiveCode below differs from it only
         * when a swap was applied.
         */
        public final String baseCode;
        public final ShiftPreferences.Profile baseProfile;
        public final String effectiveCode;
        public final ShiftPreferences.Profile effectiveProfile;
        public final boolean swapApplied;
        /**
         * True for a full-day rest or leave, or for a swap that could not be applied;
         * suppressionReason then holds the label shown in place of the shift, otherwise it is
         * empty.
         */
        public final boolean shiftSuppressed;
        public final String suppressionReason;
        public final boolean hasOvertime;
        public final ShiftPreferences.Profile overtimeProfile;
        /**
         * Carries resolve's overtimeContinuesWork result, meaning the overtime begins at the
         * minute the base shift ends.
         */
        public final boolean overtimeFromOwnShift;
        public final int overtimeStartMinute, overtimeEndMinute;
        /**
         * Copied from the cardex, where 99 is the value for no recorded day offset; with no cardex
         * it is also 99.
         */
        public final int overtimeDayOffset;

        State(PersianDate date, ShiftPlan plan, CardexRecord cardex, int mode, String baseCode,
              ShiftPreferences.Profile baseProfile, String effectiveCode,
              ShiftPreferences.Profile effectiveProfile, boolean swapApplied,
              boolean shiftSuppressed, String suppressionReason, boolean hasOvertime,
              ShiftPreferences.Profile overtimeProfile, boolean overtimeFromOwnShift) {
            this.date = date;
            this.plan = plan;
            this.cardex = cardex;
            this.mode = mode;
            this.baseCode = baseCode;
            this.baseProfile = baseProfile;
            this.effectiveCode = effectiveCode;
            this.effectiveProfile = effectiveProfile;
            this.swapApplied = swapApplied;
            this.shiftSuppressed = shiftSuppressed;
            this.suppressionReason = suppressionReason;
            this.hasOvertime = hasOvertime;
            this.overtimeProfile = overtimeProfile;
            this.overtimeFromOwnShift = overtimeFromOwnShift;
            // Minutes are -1 when there is no overtime, so callers must check hasOvertime before
            // using them.
            this.overtimeStartMinute = overtimeProfile == null ? -1 : overtimeProfile.startMinute;
            this.overtimeEndMinute = overtimeProfile == null ? -1 : overtimeProfile.endMinute;
            this.overtimeDayOffset = cardex == null ? 99 : cardex.overtimeDayOffset;
        }

        /** Whether Android may schedule a local notification for the effective shift. */
        public boolean shouldScheduleShift() {
            // Needs the profile's reminder flag on top of the hasBaseWork conditions.
            return !shiftSuppressed && validWork(effectiveProfile) && effectiveProfile.reminder;
        }

        /** Whether the stored effective profile contains real work, even if reminders are off. */
        public boolean hasBaseWork() {
            return !shiftSuppressed && validWork(effectiveProfile);
        }

        public boolean isAbsenceMode() { return mode == MODE_REST || mode == MODE_LEAVE; }
        /**
         * In rest or leave mode, suppression only comes from resolve's fullDayAbsence check, so
         * suppressed here means the whole shift is absent.
         */
        public boolean isFullDayAbsence() { return isAbsenceMode() && shiftSuppressed; }
        public boolean isHourlyAbsence() {
            // An absence that was not judged full-day is shown as a time range inside the shift.
            return isAbsenceMode() && !shiftSuppressed && cardex != null;
        }
        public int absenceStartMinute() {
            if (!isHourlyAbsence()) return -1;
            // parseMinute gives -1 for a missing or malformed time.
            return parseMinute(mode == MODE_REST ? cardex.restStart : cardex.leaveStart);
        }
        public int absenceEndMinute() {
            if (!isHourlyAbsence()) return -1;
            return parseMinute(mode == MODE_REST ? cardex.restEnd : cardex.leaveEnd);
        }
        public int absenceMinutes() {
            int start = absenceStartMinute();
            int end = absenceEndMinute();
            // Counts only a range that AbsencePolicy accepts for the effective profile; when not
            // hourly both ends are -1 and durationMinutes returns 0 anyway.
            return AbsencePolicy.hourlyRangeAllowed(effectiveProfile, start, end)
                    ? durationMinutes(start, end) : 0;
        }
        public String absenceTitle() {
            if (mode == MODE_REST) return isFullDayAbsence()
                    ? "استراحت روزانه" : "استراحت ساعتی";
            if (mode == MODE_LEAVE) return isFullDayAbsence()
                    ? "مرخصی روزانه" : "مرخصی ساعتی";
            return "";
        }

        /** Real worked duration for the shift itself, after subtracting an hourly absence. */
        public int baseWorkedMinutes() {
            if (!hasBaseWork()) return 0;
            // For example a 07:00–19:00 shift (720 minutes) with a 120-minute hourly absence gives
            // 600; the max keeps the result from going negative.
            return Math.max(0, durationMinutes(effectiveProfile.startMinute,
                    effectiveProfile.endMinute) - absenceMinutes());
        }

        /** The overtime profile on days without own work, otherwise the effective profile. */
        public ShiftPreferences.Profile displayProfile() {
            // A day whose pattern gives no work but that has overtime shows the overtime profile
            // instead.
            return hasOvertime && !baseProfile.working ? overtimeProfile : effectiveProfile;
        }

        public String effectiveTitle() {
            return effectiveProfile.title + (swapApplied ? " (تعویض شیفت)" : "");
        }
        public String overtimeTitle() {
            return overtimeProfile == null ? "اضافه‌کاری" : overtimeProfile.title;
        }
        public String actualTitle() {
            if (shiftSuppressed) return suppressionReason;
            // Builds the title in order: main work, then any hourly absence range, then overtime
            // appended when it sits on top of a working day.
            String value = hasOvertime && !baseProfile.working
                    ? "اضافه‌کاری — " + overtimeTitle() : effectiveTitle();
            if (isHourlyAbsence()) value += " • " + absenceTitle() + " "
                    + ShiftPreferences.formatMinute(absenceStartMinute()) + "–"
                    + ShiftPreferences.formatMinute(absenceEndMinute());
            if (hasOvertime && baseProfile.working) value += " + اضافه‌کاری " + overtimeTitle();
            // Flags a record in overtime mode for which resolve found no usable overtime profile.
            if (mode == MODE_OVERTIME && !hasOvertime) value += " (شیفت اضافه‌کاری نامعتبر)";
            return value;
        }
        public String shortTitle() {
            if (shiftSuppressed) return suppressionReason;
            ShiftPreferences.Profile display = displayProfile();
            // The trailing plus sign marks that overtime exists, whichever profile is displayed.
            String value = display.shortTitle + (isHourlyAbsence() ? " • ساعتی" : "");
            return value + (hasOvertime ? " +" : "");
        }

        public String hoursText() {
            if (shiftSuppressed) return "";
            ShiftPreferences.Profile p = displayProfile();
            // Returns empty text for a display profile with no valid hours, such as a non-working
            // day without overtime.
            if (!validWork(p)) return "";
            String base = ShiftPreferences.formatMinute(p.startMinute) + " تا "
                    + ShiftPreferences.formatMinute(p.endMinute);
            if (isHourlyAbsence()) base += " • " + absenceTitle() + " "
                    + ShiftPreferences.formatMinute(absenceStartMinute()) + "–"
                    + ShiftPreferences.formatMinute(absenceEndMinute());
            return hasOvertime && baseProfile.working ? base + " + "
                    + ShiftPreferences.formatMinute(overtimeStartMinute) + " تا "
                    + ShiftPreferences.formatMinute(overtimeEndMinute) : base;
        }

        public String nextLabel(PersianDate today, TimeZone zone) {
            if (shiftSuppressed) return "فردا: " + actualTitle();
            // Uses the start instant of whatever is displayed (overtime on a non-working day,
            // otherwise the shift) with no Context, and picks the tonight prefix when that start
            // falls on today in the given zone, otherwise the tomorrow prefix.
            PersianDate nextDate = dateAt(hasOvertime && !baseProfile.working
                    ? overtimeStartEpoch(null, zone) : shiftStartEpoch(null, zone), zone);
            String prefix = nextDate.equals(today) ? "امشب: " : "فردا: ";
            return prefix + actualTitle();
        }

        public long shiftStartEpoch(Context context, TimeZone zone) {
            // Context may be null here, as nextLabel and overtimeStartDate pass null.
            return ShiftOccurrence.startEpoch(context, plan, date, effectiveProfile, zone);
        }

        /** Whether an hourly absence covers the start of the shift. */
        public boolean reminderStartsAfterAbsence() {
            // Holds when an accepted hourly absence begins exactly at the shift start, so the
            // reminder should wait until the absence ends.
            return isHourlyAbsence()
                    && absenceStartMinute() == effectiveProfile.startMinute
                    && absenceMinutes() > 0;
        }

        public int shiftReminderStartMinute() {
            return reminderStartsAfterAbsence() ? absenceEndMinute() : effectiveProfile.startMinute;
        }

        public long shiftReminderStartEpoch(Context context, TimeZone zone) {
            long start = shiftStartEpoch(context, zone);
            // Adds elapsed milliseconds rather than rebuilding a civil time: a 07:00 start with a
            // 07:00–09:00 absence gives 120 minutes and a reminder two hours after the start.
            return reminderStartsAfterAbsence() ? start + absenceMinutes() * 60_000L : start;
        }

        public long shiftEndEpoch(Context context, TimeZone zone) {
            // Ends on the start date, or the following day when the end minute is not after the
            // start; a 19:00–07:00 shift starting on one date ends at 07:00 the next day.
            PersianDate end = shiftStartDate().plusDays(
                    effectiveProfile.endMinute <= effectiveProfile.startMinute ? 1 : 0);
            return civilEpoch(end, effectiveProfile.endMinute, zone);
        }

        public PersianDate shiftStartDate() {
            return ShiftOccurrence.startDate(plan, date, effectiveProfile);
        }

        public PersianDate overtimeStartDate() {
            // Fixes the zone to Asia/Tehran for callers that do not pass one.
            return overtimeStartDate(TimeZone.getTimeZone("Asia/Tehran"));
        }

        public PersianDate overtimeStartDate(TimeZone zone) {
            // Without overtime the record's own date is returned.
            return hasOvertime ? dateAt(overtimeStartEpoch(null, zone), zone) : date;
        }

        public long overtimeStartEpoch(Context context, TimeZone zone) {
            // Without overtime a fixed negative constant is returned rather than a real instant.
            if (!hasOvertime) return -2305843009213693952L;
            // A recorded day offset places the overtime on that date at the overtime start minute,
            // ignoring the base shift.
            if (overtimeDayOffset != 99) return civilEpoch(date.plusDays(overtimeDayOffset),
                    overtimeStartMinute, zone);
            // Continuous overtime begins at the exact instant the base shift ends.
            if (overtimeFromOwnShift) return shiftEndEpoch(context, zone);
            long start = ShiftOccurrence.startEpoch(context, plan, date, overtimeProfile, zone);
            // When the base shift is real work, the overtime is moved forward one day at a time
            // until it no longer starts before the shift ends; with a 07:00–19:00 shift and
            // overtime starting at 14:00, the overtime moves to 14:00 the next day.
            if (validWork(baseProfile)) {
                long shiftEnd = shiftEndEpoch(context, zone);
                while (start < shiftEnd) start = civilEpoch(
                        dateAt(start, zone).plusDays(1), overtimeStartMinute, zone);
            }
            return start;
        }

        public long overtimeEndEpoch(Context context, TimeZone zone) {
            // Ends on the overtime's start date, or the next day when its end minute is not after
            // its start minute.
            return civilEpoch(dateAt(overtimeStartEpoch(context, zone), zone).plusDays(
                    overtimeEndMinute <= overtimeStartMinute ? 1 : 0), overtimeEndMinute, zone);
        }

        public boolean overtimeContinuesWork(Context context, TimeZone zone) {
            // Compares instants, so a night shift ending the next morning still counts when
            // overtime starts then.
            return hasOvertime && overtimeStartEpoch(context, zone) == shiftEndEpoch(context, zone);
        }

        public boolean overtimeEndsAtOwnShiftStart(Context context, TimeZone zone) {
            // True when overtime runs right up to the start of the date's own shift.
            return hasOvertime && validWork(baseProfile)
                    && overtimeEndEpoch(context, zone) == shiftStartEpoch(context, zone);
        }
    }

    private DayWorkResolver() { }

    public static ShiftPreferences.Profile baseProfile(Context context, PersianDate date, ShiftPlan plan) {
        // Takes the pattern token for the date's Julian day number relative to the plan's anchor,
        // lets GeneralWork adjust it, and then looks up the profile stored for the resulting code.
        return ShiftPreferences.get(context, GeneralWork.adjust(context, date, plan,
                ShiftEngine.tokenFor(date.toJdn(), plan.anchorJdn, plan.pattern)));
    }

    public static String baseCode(Context context, PersianDate date, ShiftPlan plan) {
        return baseProfile(context, date, plan).code;
    }

    /**
     * The checks run in priority order, so a record with both leave and overtime set resolves to
     * leave.
     */
    public static int mode(CardexRecord cardex) {
        if (cardex == null) return MODE_NORMAL;
        if (cardex.rest) return MODE_REST;
        if (cardex.leave) return MODE_LEAVE;
        if (cardex.swap) return MODE_SWAP;
        if (cardex.overtime) return MODE_OVERTIME;
        return MODE_NORMAL;
    }

    /**
     * D, E and N always come first, followed by visible extra codes whose profile is working; the
     * linked set drops duplicates and keeps this order.
     */
    public static String[] workingCodes(Context context) {
        LinkedHashSet<String> codes = new LinkedHashSet<>();
        codes.add("D");
        codes.add("E");
        codes.add("N");
        for (String code : ShiftExtras.visibleCodes(context)) {
            if (ShiftPreferences.get(context, code).working) codes.add(code);
        }
        return codes.toArray(new String[0]);
    }

    private static List<ShiftPreferences.Profile> profiles(Context context) {
        List<ShiftPreferences.Profile> result = new ArrayList<>();
        for (String code : workingCodes(context)) result.add(ShiftPreferences.get(context, code));
        return result;
    }

    public static boolean validWork(ShiftPreferences.Profile profile) {
        return profile != null && profile.working
                && profile.startMinute >= 0 && profile.startMinute < 1440
                && profile.endMinute >= 0 && profile.endMinute < 1440
                && profile.startMinute != profile.endMinute;
    }

    /**
     * Only D, E or N can follow, and they must be valid, have a different code, and start at the
     * current end minute; with D 07:00–14:00 and E 14:00–21:00, D yields E. Two candidates make
     * the result ambiguous, so null is returned, as it is when none is found.
     */
    public static ShiftPreferences.Profile nextContinuousProfile(
            ShiftPreferences.Profile current, List<ShiftPreferences.Profile> profiles) {
        if (!validWork(current)) return null;
        ShiftPreferences.Profile found = null;
        for (ShiftPreferences.Profile profile : profiles) {
            if ((!"D".equals(profile.code)
                    && !"E".equals(profile.code)
                    && !"N".equals(profile.code))
                    || !validWork(profile) || profile.code.equals(current.code)
                    || profile.startMinute != current.endMinute) continue;
            if (found != null) return null;
            found = profile;
        }
        return found;
    }

    public static ShiftPreferences.Profile nextContinuousProfile(
            Context context, ShiftPreferences.Profile current) {
        return nextContinuousProfile(current, profiles(context));
    }

    /**
     * The code passed in is trimmed before comparing, while profile codes are compared as stored.
     */
    private static ShiftPreferences.Profile find(List<ShiftPreferences.Profile> profiles, String code) {
        for (ShiftPreferences.Profile profile : profiles) {
            if (profile.code.equals(clean(code))) return profile;
        }
        return null;
    }

    public static State resolve(Context context, PersianDate date, ShiftPlan plan) {
        // The cardex is looked up by the date's string form.
        return resolve(context, date, plan, AppDatabase.get(context).cardex(date.toString()));
    }

    public static State resolve(Context context, PersianDate date, ShiftPlan plan, CardexRecord cardex) {
        return resolve(date, plan, baseProfile(context, date, plan), cardex, profiles(context));
    }

    /**
     * Builds the State from an already known base profile and working profiles, applying swap,
     * then overtime, then suppression.
     */
    public static State resolve(PersianDate date, ShiftPlan plan,
                                ShiftPreferences.Profile base, CardexRecord cardex,
                                List<ShiftPreferences.Profile> profiles) {
        int mode = mode(cardex);
        ShiftPreferences.Profile effective = base;
        boolean swapApplied = false;
        // A swap only replaces a day that already has valid work.
        if (mode == MODE_SWAP && validWork(base)) {
            // A recorded shift code takes precedence; if it is unknown, invalid or equal to the
            // base, swapApplied stays false and the day is later suppressed as an invalid swap.
            if (!clean(cardex.swapShiftCode).isEmpty()) {
                ShiftPreferences.Profile found = find(profiles, cardex.swapShiftCode);
                if (validWork(found) && !found.code.equals(base.code)) {
                    effective = found;
                    swapApplied = true;
                }
            } else {
                // Records with only a swap time are matched to the single valid profile starting
                // then, excluding the base; an unparsable time leaves the swap unapplied.
                int start = parseMinute(cardex.swapTime);
                if (start >= 0) {
                    ShiftPreferences.Profile match = null;
                    boolean multiple = false;
                    for (ShiftPreferences.Profile profile : profiles) {
                        if (!validWork(profile) || profile.startMinute != start
                                || profile.code.equals(base.code)) continue;
                        if (match != null) multiple = true;
                        else match = profile;
                    }
                    if (match != null && !multiple) {
                        effective = match;
                        swapApplied = true;
                    } else {
                        // With no unique match, a LEGACY_SWAP profile keeps the base duration from
                        // the recorded start: a 07:00–19:00 base (720 minutes) swapped to 19:00
                        // becomes 19:00 to (1140 + 720) % 1440 = 420, that is 07:00.
                        int duration = validWork(base)
                                ? durationMinutes(base.startMinute, base.endMinute) : 480;
                        effective = new ShiftPreferences.Profile(
                                "LEGACY_SWAP", "تعویض شیفت ثبت‌شده", "ت", start,
                                (start + duration) % 1440, base.color, true, base.reminder);
                        swapApplied = true;
                    }
                }
            }
        }

        ShiftPreferences.Profile overtime = null;
        boolean suppressBase = false;
        String suppression = "";
        boolean overtimeContinuesWork = false;
        if (mode == MODE_OVERTIME) {
            String otCode = clean(cardex.overtimeShiftCode);
            int otStart = parseMinute(cardex.overtimeStart);
            int otEnd = parseMinute(cardex.overtimeEnd);
            ShiftPreferences.Profile shift = otCode.isEmpty() ? null : find(profiles, otCode);
            if (validWork(shift)) {
                // Without a day offset, recorded times that form a nonzero range replace the
                // chosen shift's hours; otherwise the shift is used as stored.
                if (cardex.overtimeDayOffset == 99) {
                    if (otStart >= 0 && otEnd >= 0 && otStart != otEnd) {
                        overtime = new ShiftPreferences.Profile(shift.code, shift.title,
                                shift.shortTitle, otStart, otEnd, shift.color, true, shift.reminder);
                    } else overtime = shift;
                } else if (OvertimePolicy.targetAllowed(cardex.overtimeType, base, shift)
                        && OvertimePolicy.recordedRangeAllowed(shift, otStart, otEnd)) {
                    // With a day offset, the overtime is kept only if OvertimePolicy accepts both
                    // the target shift and the recorded range; otherwise it stays null.
                    overtime = new ShiftPreferences.Profile(shift.code, shift.title,
                            shift.shortTitle, otStart, otEnd, shift.color, true, shift.reminder);
                }
            } else if (otStart >= 0 && otEnd >= 0 && otStart != otEnd
                    && cardex.overtimeDayOffset == 99) {
                // A valid recorded range without a usable shift code becomes a LEGACY_OT profile
                // in the base colour with reminders on.
                overtime = new ShiftPreferences.Profile(
                        "LEGACY_OT", "اضافه‌کاری ثبت‌شده", "ا", otStart, otEnd,
                        base.color, true, true);
            } else if (base.working && cardex.overtimeDayOffset == 99) {
                // Ordinary overtime starts immediately when the regular shift ends.
                // A selected shift is surfaced only when it forms one true continuous block.
                overtime = nextContinuousProfile(base, profiles);
            }
            if (overtime != null) {
                if (cardex.overtimeDayOffset == 99) {
                    // Without an offset, continuity is a match of minutes only: the overtime must
                    // start at the base end minute.
                    overtimeContinuesWork = validWork(base)
                            && overtime.startMinute == base.endMinute;
                } else if (validWork(base)) {
                    // With an offset, the date on which the base shift ends must equal the date
                    // plus the offset: a 19:00–07:00 base with offset 1 and overtime from 07:00
                    // continues the shift.
                    PersianDate overtimeDate = ShiftOccurrence.startDate(plan, date, base)
                            .plusDays(base.endMinute <= base.startMinute ? 1 : 0);
                    overtimeContinuesWork = overtimeDate.equals(date.plusDays(cardex.overtimeDayOffset))
                            && base.endMinute == overtime.startMinute;
                }
            }
        }

        // Modes are exclusive, so at most one suppression branch runs.
        if (mode == MODE_REST && fullDayAbsence(cardex, base, true)) {
            suppressBase = true;
            suppression = "استراحت روزانه";
        } else if (mode == MODE_LEAVE && fullDayAbsence(cardex, base, false)) {
            suppressBase = true;
            suppression = "مرخصی روزانه";
        } else if (mode == MODE_SWAP && !swapApplied) {
            suppressBase = true;
            suppression = "تعویض شیفت نامعتبر";
        }
        return new State(date, plan, cardex, mode, base.code, base,
                effective.code, effective, swapApplied, suppressBase, suppression,
                overtime != null, overtime, overtimeContinuesWork);
    }

    /**
     * A day counts as a full absence when the full-shift flag is set or when AbsencePolicy rejects
     * the recorded hourly range, so an unusable range suppresses the whole shift.
     */
    private static boolean fullDayAbsence(
            CardexRecord cardex, ShiftPreferences.Profile profile, boolean rest) {
        if (cardex == null) return false;
        if (rest ? cardex.restFullShift : cardex.leaveFullShift) return true;
        int start = parseMinute(rest ? cardex.restStart : cardex.leaveStart);
        int end = parseMinute(rest ? cardex.restEnd : cardex.leaveEnd);
        return !AbsencePolicy.hourlyRangeAllowed(profile, start, end);
    }

    /**
     * Converts Persian and Arabic-Indic digits to ASCII, then accepts only H:MM or HH:MM within
     * 00:00–23:59; "07:30" gives 450, and anything else gives -1.
     */
    public static int parseMinute(String value) {
        String text = clean(value);
        StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '۰' && c <= '۹') c = (char) (c - '۰' + '0');
            else if (c >= '٠' && c <= '٩') c = (char) (c - '٠' + '0');
            normalized.append(c);
        }
        text = normalized.toString();
        if (!text.matches("[0-9]{1,2}:[0-9]{2}")) return -1;
        try {
            String[] parts = text.split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return -1;
            return hour * 60 + minute;
        } catch (RuntimeException error) {
            return -1;
        }
    }

    /**
     * Builds the wall-clock instant in the given zone from the Gregorian form of the date; clear()
     * zeroes the milliseconds and any leftover fields.
     */
    public static long civilEpoch(PersianDate pd, int minute, TimeZone zone) {
        GregorianDate g = JalaliCalendar.toGregorian(pd);
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.clear();
        // Calendar months start at zero, hence the month - 1.
        c.set(g.year, g.month - 1, g.day, minute / 60, minute % 60, 0);
        return c.getTimeInMillis();
    }

    /**
     * Inverse of civilEpoch at day precision: the instant's calendar date in the zone, converted
     * back to a Persian date.
     */
    public static PersianDate dateAt(long epoch, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.setTimeInMillis(epoch);
        return JalaliCalendar.fromGregorian(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Gives 0 for out-of-range or equal minutes; a span that wraps past midnight adds the rest of
     * the day, so 19:00 (1140) to 07:00 (420) gives 1440 - 1140 + 420 = 720.
     */
    public static int durationMinutes(int start, int end) {
        if (start < 0 || end < 0 || start >= 1440 || end >= 1440 || start == end) return 0;
        return end > start ? end - start : 1440 - start + end;
    }
}
