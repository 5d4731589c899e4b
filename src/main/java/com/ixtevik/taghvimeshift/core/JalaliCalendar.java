/*
 * Converts between Jalali dates, Gregorian dates and day numbers, with the day number as the pivot
 * of every conversion. jalCal walks the BREAKS table to find, for a Jalali year, its Gregorian
 * year, the March day it starts on and a leap value; toJdn, fromJdn and isLeapYear all build on
 * it. Years outside the table's first and last entries are rejected.
 */
package com.ixtevik.taghvimeshift.core;

public final class JalaliCalendar {
    /**
     * Ascending boundaries walked by jalCal; the first entry (inclusive) and last (exclusive)
     * bound every supported Jalali year.
     */
    private static final int[] BREAKS = {
            -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181,
            1210, 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178
    };

    private JalaliCalendar() {
    }

    public static GregorianDate toGregorian(PersianDate date) {
        return toGregorian(date.year, date.month, date.day);
    }

    public static GregorianDate toGregorian(int jy, int jm, int jd) {
        validate(jy, jm, jd);
        return fromGregorianJdn(toJdn(jy, jm, jd));
    }

    public static PersianDate fromGregorian(int y, int m, int d) {
        validateGregorian(y, m, d);
        return fromJdn(toGregorianJdn(y, m, d));
    }

    public static long toJdn(int jy, int jm, int jd) {
        JalCal cal = jalCal(jy, false);
        long gdn = toGregorianJdn(cal.gregorianYear, 3, cal.marchDay);
        // Month offsets are 31 days through month 6, then 30, since div(jm, 7) turns 1 at month 7;
        // jm = 8 gives 7*31 - 1 = 216.
        return gdn + mul(jm - 1, 31) - div(jm, 7) * (jm - 7) + (jd - 1);
    }

    public static PersianDate fromJdn(long jdn) {
        GregorianDate g = fromGregorianJdn(jdn);
        int jy = g.year - 621;
        JalCal cal = jalCal(jy, false);
        long jdn1f = toGregorianJdn(g.year, 3, cal.marchDay);
        long k = jdn - jdn1f;
        long jm, jd;
        if (k >= 0) {
            // Months 1 to 6 hold 31 days, offsets 0 to 185: k = 40 gives month 2, day 10; k = 186
            // gives month 7, day 1.
            if (k <= 185) {
                jm = 1 + div(k, 31);
                jd = 1 + mod(k, 31);
            } else {
                jm = 7 + div(k - 186, 30);
                jd = 1 + mod(k - 186, 30);
            }
        } else {
            // A negative k falls in months 7 to 12 of the previous Jalali year, so it is rebased
            // onto that year's month 7.
            k += cal.leap == 1 ? 180 : 179;
            jy -= 1;
            jm = 7 + div(k, 30);
            jd = 1 + mod(k, 30);
        }
        return new PersianDate(jy, (int) jm, (int) jd);
    }

    public static int dayOfWeek(long jdn) {
        // Java's remainder keeps the dividend's sign, so a negative value is lifted into 0 to 6.
        long w = mod(jdn + 2, 7);
        if (w < 0) {
            w += 7;
        }
        return (int) w;
    }

    public static int daysInMonth(int jy, int jm) {
        if (jm < 1 || jm > 12) {
            throw new IllegalArgumentException("ماه نامعتبر است");
        }
        if (jm <= 6) {
            return 31;
        }
        if (jm <= 11) {
            return 30;
        }
        return isLeapYear(jy) ? 30 : 29;
    }

    public static boolean isLeapYear(int jy) {
        // A leap value of 0 marks a leap year, which gives month 12 thirty days.
        return jalCal(jy, false).leap == 0;
    }

    public static void validate(int y, int m, int d) {
        if (y < BREAKS[0] || y >= BREAKS[BREAKS.length - 1]) {
            throw new IllegalArgumentException("سال جلالی خارج از بازهٔ پشتیبانی است: " + y);
        }
        if (m < 1 || m > 12) {
            throw new IllegalArgumentException("ماه نامعتبر است: " + m);
        }
        int max = daysInMonth(y, m);
        if (d < 1 || d > max) {
            throw new IllegalArgumentException("روز نامعتبر است: " + d);
        }
    }

    public static long toGregorianJdn(int gy, int gm, int gd) {
        long y = gy;
        long m = gm;
        // shift is -1 for January and February, 0 otherwise, and mod(m + 9, 12) maps March to 0,
        // so years are counted from March.
        long shift = div(m - 8L, 6L);
        return div((shift + y + 100100L) * 1461L, 4L) + div(mod(m + 9L, 12L) * 153L + 2L, 5L) + gd
                - 34840408L - div(div(y + 100100L + shift, 100L) * 3L, 4L) + 752L;
    }

    public static GregorianDate fromGregorianJdn(long j) {
        long j4 = j * 4L;
        long g = 139361631L + j4 + div(div(j4 + 183187720L, 146097L) * 3L, 4L) * 4L - 3908L;
        long i = div(mod(g, 1461L), 4L) * 5L + 308L;
        int gd = (int) (div(mod(i, 153L), 5L) + 1L);
        int gm = (int) (mod(div(i, 153L), 12L) + 1L);
        int gy = (int) (div(g, 1461L) - 100100L + div(8L - gm, 6L));
        return new GregorianDate(gy, gm, gd);
    }

    /**
     * Truncates toward zero like Java's operators, so mod keeps the dividend's sign.
     */
    private static int div(int a, int b) {
        return a / b;
    }

    private static int mod(int a, int b) {
        return a - div(a, b) * b;
    }

    private static long div(long a, long b) {
        return a / b;
    }

    private static long mod(long a, long b) {
        return a - div(a, b) * b;
    }

    private static long mul(long a, long b) {
        return a * b;
    }

    private static JalCal jalCal(int jy, boolean withoutLeap) {
        int bl = BREAKS.length;
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        if (jy < jp || jy >= BREAKS[bl - 1]) {
            throw new IllegalArgumentException("سال جلالی خارج از بازهٔ پشتیبانی است: " + jy);
        }
        int jump = 0;
        // Sums leap counts over each complete interval before jy's; jump ends as the length of the
        // interval containing jy.
        for (int i = 1; i < bl; i++) {
            int nextBreak = BREAKS[i];
            jump = nextBreak - jp;
            if (jy < nextBreak) {
                break;
            }
            leapJ += div(jump, 33) * 8 + div(mod(jump, 33), 4);
            jp = nextBreak;
        }
        int n = jy - jp;
        leapJ = leapJ + div(n, 33) * 8 + div(mod(n, 33) + 3, 4);
        if (mod(jump, 33) == 4 && jump - n == 4) {
            leapJ++;
        }
        int leapG = div(gy, 4) - div((div(gy, 100) + 1) * 3, 4) - 150;
        int marchDay = 20 + leapJ - leapG;
        // Within the last five years of an interval, n is rebased against its end before the leap
        // value is computed.
        if (jump - n < 6) {
            n = n - jump + div(jump + 4, 33) * 33;
        }
        // Java's remainder can be negative here; only -1 is remapped, to 4.
        int leap = mod(mod(n + 1, 33) - 1, 4);
        if (leap == -1) {
            leap = 4;
        }
        return withoutLeap ? new JalCal(0, gy, marchDay) : new JalCal(leap, gy, marchDay);
    }

    private static void validateGregorian(int y, int m, int d) {
        if (m < 1 || m > 12) {
            throw new IllegalArgumentException("ماه میلادی نامعتبر است");
        }
        int[] days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        if ((y % 4 == 0 && y % 100 != 0) || y % 400 == 0) {
            days[1] = 29;
        }
        if (d < 1 || d > days[m - 1]) {
            throw new IllegalArgumentException("روز میلادی نامعتبر است");
        }
    }

    /**
     * jalCal's result: leap value, Gregorian year jy + 621, and the March day the Jalali year
     * starts on.
     */
    private static final class JalCal {
        final int leap;
        final int gregorianYear;
        final int marchDay;

        JalCal(int leap, int gregorianYear, int marchDay) {
            this.leap = leap;
            this.gregorianYear = gregorianYear;
            this.marchDay = marchDay;
        }
    }
}
