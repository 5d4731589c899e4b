/*
 * Counts, for one Jalali month or a whole year, how the days of a shift plan split into shift
 * kinds, rest, leave, Friday work and holiday work. Each step goes through reflection helpers.
 * date builds a PersianDate, token derives a day's shift code from the plan, working decides
 * whether that code is a working shift, and reasons collects holiday titles. calculate runs these
 * for each day and fills a Stats, and callers can sum several Stats with add. reasons and
 * calculate log a failure and return what they had gathered so far.
 */
package com.ixtevik.taghvimeshift.ui;

import android.content.Context;
import android.util.Log;

import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Duty and rest-day accounting, including work on Fridays and official holidays. */
public final class OfficialHoliday {
    private OfficialHoliday() { }

    private static final String CORE = "com.ixtevik.taghvimeshift.core.";
    private static final String DATA = "com.ixtevik.taghvimeshift.data.";

    /**
     * Calls the static AppDatabase.get(Context) by reflection; a lookup or invocation failure
     * propagates as a checked exception.
     */
    public static Object db(Context context) throws Exception {
        return Class.forName(DATA + "AppDatabase").getMethod("get", Context.class).invoke(null, context);
    }

    public static Object active(Context context) throws Exception {
        return db(context).getClass().getMethod("activePlan").invoke(db(context));
    }

    public static Object date(int year, int month, int day) throws Exception {
        return Class.forName(CORE + "PersianDate")
                .getConstructor(int.class, int.class, int.class)
                .newInstance(year, month, day);
    }

    /**
     * Reads a public int field by name, e.g. num(d, "month") gives the month of d; a missing or
     * non-int field throws.
     */
    public static int num(Object date, String field) throws Exception {
        return date.getClass().getField(field).getInt(date);
    }

    public static boolean friday(Object date) {
        try {
            // True only when dayOfWeek returns 6; a reflection failure or a non-Integer result
            // reports false instead of throwing.
            return ((Integer) date.getClass().getMethod("dayOfWeek").invoke(date)) == 6;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Gathers holiday titles from official repository events first, then from the user's own
     * events in the database; the LinkedHashSet keeps a title found in both only once, in
     * first-seen order.
     */
    public static List<String> reasons(Context context, Object date) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        try {
            Class<?> dateClass = Class.forName(CORE + "PersianDate");
            Class<?> eventRepository = Class.forName("com.ixtevik.taghvimeshift.events.EventRepository");
            Object repository = eventRepository.getMethod("get", Context.class).invoke(null, context);
            List<?> official = (List<?>) eventRepository.getMethod("forDate", dateClass).invoke(repository, date);
            for (Object event : official) {
                if (event.getClass().getField("holiday").getBoolean(event)) {
                    String title = String.valueOf(event.getClass().getField("title").get(event)).trim();
                    // Blank titles and the one excluded literal are not counted as reasons.
                    if (!title.isEmpty() && !title.equals("جمعه")) out.add(title);
                }
            }
            List<?> local = (List<?>) db(context).getClass().getMethod("userEvents", dateClass)
                    .invoke(db(context), date);
            for (Object event : local) {
                if (event.getClass().getField("holiday").getBoolean(event)) {
                    String title = String.valueOf(event.getClass().getField("title").get(event)).trim();
                    if (!title.isEmpty() && !title.equals("جمعه")) out.add(title);
                }
            }
        } catch (Exception e) {
            // A failure part-way, such as a missing class or field, is logged, and the titles
            // gathered before it are still returned.
            Log.e("IXTEVIK_HOLIDAY", "Holiday reasons", e);
        }
        return new ArrayList<>(out);
    }

    /**
     * A failed lookup yields no titles and so reads as not a holiday.
     */
    public static boolean official(Context context, Object date) {
        return !reasons(context, date).isEmpty();
    }

    /**
     * Shifts each ASCII digit to the Persian digit at the same offset from '۰' and leaves other
     * characters as they are, e.g. "Day 12" becomes "Day ۱۲".
     */
    public static String fa(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9') ch = (char) ('۰' + ch - '0');
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * The date's toJdn value and the plan's anchorJdn and pattern go to ShiftEngine.tokenFor, the
     * result is normalized, then GeneralWork.adjust may replace it for this context and date.
     */
    public static String token(Context context, Object date, Object plan) throws Exception {
        long jdn = (Long) date.getClass().getMethod("toJdn").invoke(date);
        long anchor = plan.getClass().getField("anchorJdn").getLong(plan);
        String pattern = (String) plan.getClass().getField("pattern").get(plan);
        Class<?> engine = Class.forName(CORE + "ShiftEngine");
        String token = (String) engine.getMethod("tokenFor", long.class, long.class, String.class)
                .invoke(null, jdn, anchor, pattern);
        token = (String) engine.getMethod("normalize", String.class).invoke(null, token);
        return GeneralWork.adjust(context, date, plan, token);
    }

    public static boolean working(Context context, String shiftCode) {
        try {
            Object preference = Class.forName(DATA + "ShiftPreferences").getMethod("get", Context.class, String.class)
                    .invoke(null, context, shiftCode);
            return preference.getClass().getField("working").getBoolean(preference);
        } catch (Exception ignored) {
            // If the preference lookup fails for any reason, every code except "O" counts as
            // working.
            return !"O".equals(shiftCode);
        }
    }

    /**
     * fromMonth 0 walks months 1 to 12, and any other value walks that month only, e.g. 3 covers
     * just month 3. Each processed day lands in exactly one of leaveExcluded, rest or a shift
     * bucket, and working days may also add to fridayWork, officialWork or overlap.
     */
    public static Stats calculate(Context context, Object plan, int year, int fromMonth, boolean includeLeave) {
        Stats stats = new Stats();
        int startMonth = fromMonth == 0 ? 1 : fromMonth;
        int endMonth = fromMonth == 0 ? 12 : fromMonth;
        try {
            Class<?> jalali = Class.forName(CORE + "JalaliCalendar");
            Method daysInMonth = jalali.getMethod("daysInMonth", int.class, int.class);
            for (int month = startMonth; month <= endMonth; month++) {
                int days = (Integer) daysInMonth.invoke(null, year, month);
                for (int day = 1; day <= days; day++) {
                    Object current = date(year, month, day);
                    String base = token(context, current, plan);
                    boolean baseWorking = working(context, base);
                    boolean suppressed = false;
                    String display = base;

                    // The resolver state overrides the base token, so an overtime day on a rest
                    // token still counts as working; the casts need a real PersianDate and
                    // ShiftPlan, or the walk stops in the catch below.
                    if (includeLeave) {
                        DayWorkResolver.State state = DayWorkResolver.resolve(
                                context, (PersianDate) current, (ShiftPlan) plan);
                        suppressed = state.shiftSuppressed;
                        display = state.displayProfile().code;
                        baseWorking = state.hasBaseWork() || state.hasOvertime;
                    }

                    // Leave is checked before working status, so leave on a rest day counts in
                    // leaveExcluded, not rest.
                    if (suppressed) {
                        stats.leaveExcluded++;
                        continue;
                    }
                    if (!baseWorking) {
                        stats.rest++;
                        continue;
                    }

                    // Buckets follow the displayed code, not the base token; any code other than
                    // D, E or N goes to other.
                    if ("D".equals(display)) stats.day++;
                    else if ("E".equals(display)) stats.evening++;
                    else if ("N".equals(display)) stats.night++;
                    else stats.other++;

                    boolean friday = friday(current);
                    boolean holiday = official(context, current);
                    // Friday wins: a Friday holiday adds to fridayWork and overlap but not to
                    // officialWork, so officialWork counts only non-Friday holidays.
                    if (friday) {
                        stats.fridayWork++;
                        if (holiday) stats.overlap++;
                    } else if (holiday) stats.officialWork++;
                }
            }
        } catch (Exception e) {
            // An exception ends the whole walk, and the counts made up to that day are returned.
            Log.e("IXTEVIK_HOLIDAY", "Stats", e);
        }
        return stats;
    }

    /**
     * fridayWork, officialWork and overlap are subsets of the working days, not extra days.
     */
    public static final class Stats {
        public int day;
        public int evening;
        public int night;
        public int rest;
        public int other;
        public int fridayWork;
        public int officialWork;
        public int overlap;
        public int leaveExcluded;
        /**
         * Only the four shift buckets are summed, because adding fridayWork or officialWork would
         * count those days twice.
         */
        public int workingTotal() { return day + evening + night + other; }
        public void add(Stats o) {
            day += o.day; evening += o.evening; night += o.night; rest += o.rest;
            other += o.other; fridayWork += o.fridayWork; officialWork += o.officialWork;
            overlap += o.overlap; leaveExcluded += o.leaveExcluded;
        }
    }
}
