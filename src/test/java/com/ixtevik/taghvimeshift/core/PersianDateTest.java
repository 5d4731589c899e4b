/*
 * Checks the calendar core against fixed dates on the plain JVM, with no runner. It covers Jalali
 * to Gregorian conversion and back, weekday, day and month arithmetic with clamping, the check on
 * the leap Esfand, the padded string form with its parser, round trips of tabular Hijri dates
 * through a day number with an offset, and conversion to Persian digits.
 */
package com.ixtevik.taghvimeshift.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PersianDateTest {

    @Test
    public void knownConversionsAndLeapEsfand() {
        // 1403 is a leap year, so its Esfand has a 30th day (kept below), while the same day in
        // 1402 is refused by the constructor.
        PersianDate nowruz = new PersianDate(1403, 1, 1);
        GregorianDate g = JalaliCalendar.toGregorian(nowruz);
        assertEquals("2024/03/20", g.toString());
        assertEquals(4, nowruz.dayOfWeek());
        assertEquals("چهارشنبه", nowruz.weekdayName());
        assertEquals(nowruz, JalaliCalendar.fromGregorian(2024, 3, 20));
        assertEquals(new PersianDate(1403, 1, 2), nowruz.plusDays(1L));
        // One day back from 1 Farvardin crosses into the previous year and lands on 29 Esfand,
        // because 1402 has no 30th day.
        assertEquals(new PersianDate(1402, 12, 29), nowruz.plusDays(-1));
        assertEquals("چهارشنبه 1 فروردین 1403", nowruz.displayLong());
        assertEquals(30, new PersianDate(1403, 12, 30).day);
        assertThrows(IllegalArgumentException.class, () -> new PersianDate(1402, 12, 30));
    }

    @Test
    public void toStringAndParseRoundTrip() {
        PersianDate date = new PersianDate(1403, 1, 5);
        assertEquals("1403/01/05", date.toString());
        assertEquals(date, PersianDate.parse(date.toString()));
        assertEquals(date.hashCode(), PersianDate.parse("1403/01/05").hashCode());
        // Each input is refused for a different reason: null, unpadded month and day, a dash
        // separator, month 13, and a day that does not exist in 1402. parse accepts only the
        // zero-padded form that toString writes.
        for (String bad : new String[]{null, "1403/1/5", "1403-01-05", "1403/13/01", "1402/12/30"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> PersianDate.parse(bad));
        }
    }

    @Test
    public void plusMonthsClampsTheDay() {
        // The day is clamped to the target month's length: 31 Shahrivar plus one month gives 30
        // Mehr, and 31 Farvardin minus one month gives 29 Esfand 1402. Plus twelve months keeps
        // day 31.
        assertEquals(new PersianDate(1403, 7, 30), new PersianDate(1403, 6, 31).plusMonths(1));
        assertEquals(new PersianDate(1402, 12, 29), new PersianDate(1403, 1, 31).plusMonths(-1));
        assertEquals(new PersianDate(1404, 2, 31), new PersianDate(1403, 2, 31).plusMonths(12));
        assertEquals(new PersianDate(1403, 6, 1), new PersianDate(1403, 6, 31).firstOfMonth());
    }

    @Test
    public void hijriTabularRoundTrip() {
        for (int year = 1300; year <= 1600; year++) {
            for (int month = 1; month <= 12; month++) {
                long next = month == 12 ? HijriDate.toJdn(year + 1, 1, 1) : HijriDate.toJdn(year, month + 1, 1);
                int length = (int) (next - HijriDate.toJdn(year, month, 1));
                // Months 1 to 11 alternate 30 and 29 days starting with 30. Month 12 is skipped
                // because its length depends on whether the year is a leap year.
                if (month < 12) assertEquals(month % 2 == 1 ? 30 : 29, length);
                for (int day = 1; day <= length; day++) {
                    // Every day converts to a day number and back with offset 0, across the years
                    // 1300 to 1600.
                    HijriDate back = HijriDate.fromJdn(HijriDate.toJdn(year, month, day), 0);
                    assertEquals(year + "/" + month + "/" + day, String.format("%04d/%02d/%02d", year, month, day), back.toString());
                }
            }
        }
        int leapYears = 0;
        // 1441 to 1470 is one whole 30-year cycle, and the tabular scheme puts 11 leap years of
        // 355 days into it.
        for (int year = 1441; year <= 1470; year++) if (HijriDate.toJdn(year + 1, 1, 1) - HijriDate.toJdn(year, 1, 1) == 355) leapYears++;
        assertEquals(11, leapYears);
        // Day 30 of a 29-day month is the next month's first day.
        assertEquals(HijriDate.toJdn(1446, 3, 1), HijriDate.toJdn(1446, 2, 30));
        // 1 Ramadan 1446 (tabular) falls on 1403/12/11; the offset moves the answer.
        long ramadan = HijriDate.toJdn(1446, 9, 1);
        assertEquals("1403/12/11", JalaliCalendar.fromJdn(ramadan).toString());
        // An offset of 1 moves the converted Hijri date one day later, from 09/01 to 09/02, for
        // the same day number.
        assertEquals("1446/09/02", HijriDate.fromJdn(ramadan, 1).toString());
    }

    @Test
    public void persianDigits() {
        assertEquals("۱۴۰۳/۰۱/۰۵ A", PersianDigits.of("1403/01/05 A"));
        assertEquals("۴۲", PersianDigits.of(42));
        assertEquals("۷", PersianDigits.of((Object) 7L));
        // A null string gives an empty result, not an exception.
        assertEquals("", PersianDigits.of((String) null));
    }
}
