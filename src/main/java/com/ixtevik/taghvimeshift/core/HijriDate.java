package com.ixtevik.taghvimeshift.core;

import java.util.Locale;

/**
 * A Hijri date. toJdn and fromJdn are the tabular (arithmetic) calendar, civil epoch: 1 Muharram
 * of year 1 is JDN 1948440, and 11 of every 30 years are leap. toJdn accepts day 30 in a 29-day
 * month, because an official month start can make such a month 30 days long.
 */
public final class HijriDate {
    public static final String[] MONTH_NAMES = {"محرم", "صفر", "ربیع‌الاول", "ربیع‌الثانی", "جمادی‌الاول",
            "جمادی‌الثانی", "رجب", "شعبان", "رمضان", "شوال", "ذی‌القعده", "ذی‌الحجه"};
    private static final long EPOCH = 1948439;

    public final int year;
    public final int month;
    public final int day;

    public HijriDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static long toJdn(int year, int month, int day) {
        return day + monthStart(month) + (year - 1) * 354L + Math.floorDiv(3 + 11L * year, 30) + EPOCH;
    }

    /** The tabular date of jdn + offset; the inverse of toJdn for every real date. */
    public static HijriDate fromJdn(long jdn, int offset) {
        long j = jdn + offset;
        int year = (int) Math.floorDiv(30 * (j - EPOCH) + 10646, 10631);
        while (j < toJdn(year, 1, 1)) year--;
        while (j >= toJdn(year + 1, 1, 1)) year++;
        int month = 12;
        while (j < toJdn(year, month, 1)) month--;
        return new HijriDate(year, month, (int) (j - toJdn(year, month, 1)) + 1);
    }

    /** Days before the month in the tabular calendar: odd months 30 days, even months 29. */
    private static long monthStart(int month) {
        return (long) Math.ceil(29.5 * (month - 1));
    }

    public String displayLong() {
        return day + " " + MONTH_NAMES[month - 1] + " " + year;
    }

    @Override public String toString() {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }
}
