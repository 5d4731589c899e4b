/*
 * Holds a Gregorian year, month and day without checking them, and prints them zero-padded as
 * year/month/day in Western digits.
 */
package com.ixtevik.taghvimeshift.core;

import java.util.Locale;

/** A Gregorian date; month runs 1 to 12. */
public final class GregorianDate {
    public final int year;
    public final int month;
    public final int day;

    public GregorianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override public String toString() {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }
}
