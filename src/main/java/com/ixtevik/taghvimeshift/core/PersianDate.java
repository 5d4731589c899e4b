package com.ixtevik.taghvimeshift.core;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A Jalali date. Immutable and compared by value; toString gives the "1403/01/05" form that parse
 * reads back, which is the cardex key and the form used in intents and backups.
 */
public final class PersianDate {
    public static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    /** Indexed by dayOfWeek: 0 is Saturday and 6 is Friday. */
    private static final String[] WEEKDAY_NAMES = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};

    public final int year;
    public final int month;
    public final int day;

    public PersianDate(int year, int month, int day) {
        JalaliCalendar.validate(year, month, day);
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** Reads only the exact toString form; anything else throws IllegalArgumentException. */
    public static PersianDate parse(String s) {
        if (s == null || !s.matches("\\d{4}/\\d{2}/\\d{2}")) {
            throw new IllegalArgumentException("تاریخ نامعتبر است: " + s);
        }
        String[] parts = s.split("/");
        return new PersianDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    public static PersianDate todayTehran() {
        return today(TimeZone.getTimeZone("Asia/Tehran"));
    }

    public static PersianDate today(TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone, Locale.US);
        return JalaliCalendar.fromGregorian(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public long toJdn() {
        return JalaliCalendar.toJdn(year, month, day);
    }

    public PersianDate plusDays(long days) {
        return JalaliCalendar.fromJdn(toJdn() + days);
    }

    /** The day is clamped to the new month's length: 1403/06/31 plus one month is 1403/07/30. */
    public PersianDate plusMonths(int months) {
        int index = year * 12 + (month - 1) + months;
        int y = Math.floorDiv(index, 12);
        int m = Math.floorMod(index, 12) + 1;
        return new PersianDate(y, m, Math.min(day, JalaliCalendar.daysInMonth(y, m)));
    }

    public PersianDate firstOfMonth() {
        return new PersianDate(year, month, 1);
    }

    /** 0 is Saturday and 6 is Friday. */
    public int dayOfWeek() {
        return JalaliCalendar.dayOfWeek(toJdn());
    }

    public String monthName() {
        return MONTH_NAMES[month - 1];
    }

    public String weekdayName() {
        return WEEKDAY_NAMES[dayOfWeek()];
    }

    public String displayLong() {
        return weekdayName() + " " + day + " " + monthName() + " " + year;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof PersianDate)) return false;
        PersianDate other = (PersianDate) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override public int hashCode() {
        return (year * 13 + month) * 32 + day;
    }

    @Override public String toString() {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }
}
