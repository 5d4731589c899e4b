package com.ixtevik.taghvimeshift.hijri;

import android.content.Context;

import com.ixtevik.taghvimeshift.core.HijriDate;
import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.Prefs;

/**
 * Resolves Hijri dates through a server calendar, shifted by the user's
 * manual day offset.
 */
public final class HijriResolver {
    /**
     * The search checks 21 candidate days, and each one is a server lookup.
     */
    private static final int REVERSE_SEARCH_DAYS = 10;

    public interface ServerCalendar {
        HijriDate resolve(PersianDate date);
    }

    private HijriResolver() {}

    public static HijriDate resolve(Context context, PersianDate date) {
        com.ixtevik.taghvimeshift.events.EventRepository repository =
                com.ixtevik.taghvimeshift.events.EventRepository.get(context);
        return resolve(date, Prefs.hijriManualOffset(context), repository::resolveServerHijri);
    }

    public static HijriDate resolve(PersianDate date, int manualOffset, ServerCalendar calendar) {
        // The offset moves the Persian date before lookup. With an offset of 1, day D shows the
        // server Hijri date of D+1.
        return calendar.resolve(date.plusDays(manualOffset));
    }

    public static int manualOffset(Context context) {
        return Prefs.hijriManualOffset(context);
    }

    /** Converts a server Hijri date to the Persian date under the manual offset. */
    public static PersianDate fromHijri(Context context, int year, int month, int day) {
        com.ixtevik.taghvimeshift.events.EventRepository repository =
                com.ixtevik.taghvimeshift.events.EventRepository.get(context);
        return fromHijri(year, month, day, Prefs.hijriManualOffset(context),
                repository::resolveServerHijri);
    }

    public static PersianDate fromHijri(int year, int month, int day, int manualOffset,
                                        ServerCalendar calendar) {
        // Day 30 is accepted here. Whether the month really has a 30th day depends on the server
        // result.
        if (month < 1 || month > 12 || day < 1 || day > 30) {
            throw new IllegalArgumentException("تاریخ قمری نامعتبر است");
        }
        // The manual offset is inverted first, then nearby days are checked
        // against the server result after applying the offset again.
        long approximateJdn = HijriDate.toJdn(year, month, day) - manualOffset;
        PersianDate best = null;
        long bestDistance = Long.MAX_VALUE;
        // Only candidates whose shifted server result equals the requested date count. The closest
        // one wins, and ties go to the earlier day.
        for (int delta = -REVERSE_SEARCH_DAYS; delta <= REVERSE_SEARCH_DAYS; delta++) {
            PersianDate candidate = JalaliCalendar.fromJdn(approximateJdn + delta);
            HijriDate actual = resolve(candidate, manualOffset, calendar);
            if (same(actual, year, month, day)) {
                long distance = Math.abs(candidate.toJdn() - approximateJdn);
                if (best == null || distance < bestDistance
                        || distance == bestDistance && candidate.toJdn() < best.toJdn()) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        if (best == null) {
            // This is thrown when no day within the window resolves to the requested date.
            throw new IllegalArgumentException(
                    "تاریخ قمری انتخاب‌شده با اطلاعات فعلی قابل تبدیل نیست");
        }
        return best;
    }

    /**
     * A Hijri month can be 29 or 30 days; this checks whether the server
     * resolves a 30th day for the month.
     */
    public static int daysInMonth(Context context, int year, int month) {
        com.ixtevik.taghvimeshift.events.EventRepository repository =
                com.ixtevik.taghvimeshift.events.EventRepository.get(context);
        return daysInMonth(year, month, Prefs.hijriManualOffset(context), repository::resolveServerHijri);
    }

    public static int daysInMonth(int year, int month, int manualOffset, ServerCalendar calendar) {
        try {
            // This probes a 30th day through the reverse search. A month without one makes
            // fromHijri throw.
            PersianDate candidate = fromHijri(year, month, 30, manualOffset, calendar);
            HijriDate actual = resolve(candidate, manualOffset, calendar);
            if (same(actual, year, month, 30)) return 30;
        } catch (RuntimeException ignored) {
            // No 30th day was found; any failure falls back to 29 days.
        }
        return 29;
    }

    private static boolean same(HijriDate date, int year, int month, int day) {
        return date.year == year && date.month == month && date.day == day;
    }
}
