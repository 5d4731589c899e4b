/*
 * Builds the list of upcoming shift and overtime reminders from the active plan and installs them
 * as AlarmManager broadcasts to ShiftReminderReceiver. sync clears every owned request-code slot
 * and resolves each day from yesterday through the next year with DayWorkResolver. It then sorts
 * the candidates by trigger time and gives the earliest 128 the slots from 31000 onward. When an
 * alarm fires, the receiver calls isCurrent, which re-derives the same day to confirm the alarm
 * still matches; snoozes reuse the alarm's extras in a separate slot range starting at 39000. sync
 * and cancelAll share the class lock, so concurrent resyncs never interleave cancelling and
 * installing.
 */
package com.ixtevik.taghvimeshift.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;
import com.ixtevik.taghvimeshift.work.OvertimePolicy;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Schedules AlarmManager alarms for upcoming shift and overtime reminders. */
public final class ReminderScheduler {
    /**
     * Action shared by every alarm and snooze intent. cancelRequest rebuilds intents with only
     * this action and the receiver class, which is enough to match because extras are ignored when
     * PendingIntents are compared.
     */
    public static final String ACTION_FIRE = "com.ixtevik.taghvimeshift.action.SHIFT_REMINDER";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_SHIFT_CODE = "shift_code";
    public static final String EXTRA_SHIFT_TITLE = "shift_title";
    public static final String EXTRA_SHIFT_TIME = "shift_time";
    public static final String EXTRA_PLAN = "plan";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_NOMINAL_DATE = "nominal_date";
    public static final String EXTRA_REMINDER_KIND = "reminder_kind";
    /**
     * Holds the trigger time computed at scheduling; a snooze copies it unchanged so isCurrent can
     * still match the alarm after it is delayed.
     */
    public static final String EXTRA_TRIGGER_AT = "original_trigger_at";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String KIND_SHIFT = "shift";
    public static final String KIND_OVERTIME = "overtime";

    /**
     * Scheduled alarms use request codes 31000–31127 and snoozes use 39000–39699; the ranges do
     * not overlap, so cancelAll can clear each one by code alone.
     */
    private static final int REQUEST_BASE = 31000;
    private static final int SNOOZE_BASE = 39000;
    /**
     * Caps both the number of alarms installed per sync and the slot indices accepted by
     * alarmRequestCode.
     */
    private static final int MAX_ALARMS = 128;
    private static final int SNOOZE_COUNT = 700;
    /**
     * Days resolved after today; because the loop starts at -1, 371 days are examined.
     */
    private static final int SEARCH_DAYS = 370;

    private ReminderScheduler() {}

    /** Runs {@link #sync} on a background thread. */
    public static void syncAsync(Context context) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> sync(appContext), "taghvimeshift-reminder-resync").start();
    }

    /**
     * Returns the number of alarms installed, the earliest reminder or null, and whether exact
     * timing was used, and records each outcome through Prefs.recordReminderSchedule. When
     * reminders are disabled, the result reports exact as true without checking the permission.
     */
    public static synchronized ScheduleResult sync(Context context) {
        Context appContext = context.getApplicationContext();
        // Delete every installed slot first; a newly disabled/denied day cannot survive a republish.
        cancelAll(appContext);
        // Channels are set up before any early return, so they exist even when reminders are off.
        ReminderNotifications.ensureChannels(appContext);
        if (!Prefs.reminderEnabled(appContext)) {
            Prefs.recordReminderSchedule(appContext, "یادآوری شیفت غیرفعال است");
            return new ScheduleResult(0, null, true);
        }
        AlarmManager alarms = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            Prefs.recordReminderSchedule(appContext,
                    "سرویس زمان‌بندی دستگاه در دسترس نیست");
            return new ScheduleResult(0, null, false);
        }
        // Decided once, so every alarm of this run and the recorded status agree on exact versus
        // inexact timing.
        boolean exact = canScheduleExact(alarms);
        // Limiting the list to MAX_ALARMS keeps alarmCount within the slots that alarmRequestCode
        // accepts.
        List<NextReminder> reminders = collectUpcoming(appContext, MAX_ALARMS, exact);
        int alarmCount = 0;
        for (NextReminder reminder : reminders) {
            // Prefixing with the kind makes overtime codes start with "overtime", which gives them
            // the odd notification id; a shift kind gives "shift:<code>" and an even id.
            PendingIntent pending = alarmIntent(appContext, alarmRequestCode(alarmCount), reminder,
                    notificationId(reminder.date, reminder.kind + ":" + reminder.code));
            schedule(alarms, reminder.triggerAtMillis, pending, exact);
            alarmCount++;
        }
        Prefs.recordReminderSchedule(appContext, alarmCount == 0
                ? "در وضعیت کاری فعلی یادآوری آینده‌ای پیدا نشد"
                : alarmCount + " یادآوری آینده با زمان‌بندی "
                        + (exact ? "دقیق"
                        : "تقریبی؛ مجوز زمان‌بندی دقیق داده نشده") + " ثبت شد");
        // The list is sorted, so element 0 is the earliest trigger.
        return new ScheduleResult(alarmCount, reminders.isEmpty() ? null : reminders.get(0), exact);
    }

    /** Non-persisting preview of the next reminder. */
    public static NextReminder previewNext(Context context) {
        // A limit of 1 still resolves the full 371-day range but keeps only the earliest entry;
        // nothing is cancelled or scheduled.
        List<NextReminder> upcoming = previewUpcoming(context, 1);
        return upcoming.isEmpty() ? null : upcoming.get(0);
    }

    /**
     * Unlike sync, only reads state; a missing AlarmManager is treated as no exact permission
     * rather than as an error.
     */
    public static List<NextReminder> previewUpcoming(Context context, int limit) {
        if (!Prefs.reminderEnabled(context)) {
            return Collections.emptyList();
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean exact = alarms != null && canScheduleExact(alarms);
        // Clamps the limit to 1..128: for example, 0 becomes 1 and 500 becomes 128.
        return collectUpcoming(context.getApplicationContext(),
                Math.max(1, Math.min(limit, MAX_ALARMS)), exact);
    }

    private static List<NextReminder> collectUpcoming(Context context, int limit, boolean exact) {
        // The chosen zone decides both which date counts as today and the epoch of every trigger.
        TimeZone zone = selectedTimeZone(context);
        PersianDate today = PersianDate.today(zone);
        ShiftPlan plan = AppDatabase.get(context).activePlan();
        // now is read once, so every day is filtered against the same instant.
        long now = System.currentTimeMillis();
        int lead = Prefs.reminderLeadMinutes(context);
        List<NextReminder> all = new ArrayList<>();
        // Starting at yesterday keeps a reminder whose resolved day was yesterday but whose
        // trigger is still ahead, since candidates are filtered by time, not by date.
        for (int offset = -1; offset < SEARCH_DAYS; offset++) {
            DayWorkResolver.State state = DayWorkResolver.resolve(context, today.plusDays(offset), plan);
            all.addAll(remindersForDay(state, zone, lead, now, exact));
        }
        // Compares instead of subtracting, so distant triggers cannot overflow an int result.
        // Collections.sort is stable, so ties keep day order with the shift before the overtime.
        Collections.sort(all, new Comparator<NextReminder>() {
            @Override public int compare(NextReminder first, NextReminder second) {
                if (first.triggerAtMillis < second.triggerAtMillis) return -1;
                if (first.triggerAtMillis > second.triggerAtMillis) return 1;
                return 0;
            }
        });
        // The sublist is copied so the returned list is not a view of the larger one.
        return all.size() <= limit ? all : new ArrayList<>(all.subList(0, limit));
    }

    /** Shift and overtime reminders of one resolved day that trigger after {@code now}. */
    public static List<NextReminder> remindersForDay(DayWorkResolver.State state, TimeZone zone,
            int lead, long now, boolean exactPermission) {
        // The shift is added before the overtime, so a day yields zero to two entries in that
        // order; context is passed as null to both builders.
        List<NextReminder> result = new ArrayList<>();
        addShiftCandidate(null, state, zone, lead, now, exactPermission, result);
        addOvertimeCandidate(null, state, zone, lead, now, exactPermission, result);
        return result;
    }

    /**
     * Re-resolves the alarm's nominal day with the current plan and settings, then checks that an
     * identical reminder (same kind, code, original trigger time and plan name) would still be
     * produced. A changed shift, lead time or zone makes the alarm stale.
     */
    public static boolean isCurrent(Context context, Intent intent) {
        if (!Prefs.reminderEnabled(context)) return false;
        try {
            DayWorkResolver.State state = DayWorkResolver.resolve(context,
                    PersianDate.parse(intent.getStringExtra(EXTRA_NOMINAL_DATE)),
                    AppDatabase.get(context).activePlan());
            // A now of Long.MIN_VALUE / 4 lets every candidate pass the past-time filter, since
            // the alarm has already fired; the division keeps now + 5000 from overflowing.
            for (NextReminder reminder : remindersForDay(state, selectedTimeZone(context),
                    Prefs.reminderLeadMinutes(context), Long.MIN_VALUE / 4L, true)) {
                if (reminder.kind.equals(intent.getStringExtra(EXTRA_REMINDER_KIND))
                        && reminder.code.equals(intent.getStringExtra(EXTRA_SHIFT_CODE))
                        && reminder.triggerAtMillis == intent.getLongExtra(EXTRA_TRIGGER_AT,
                                Long.MIN_VALUE)
                        && reminder.plan.equals(intent.getStringExtra(EXTRA_PLAN))) {
                    return true;
                }
            }
        } catch (RuntimeException exception) {
            // A missing or unparsable date, or any failure while resolving, counts as not current,
            // so no notification is shown.
            return false;
        }
        return false;
    }

    private static void addShiftCandidate(Context context, DayWorkResolver.State state,
            TimeZone zone, int lead, long now, boolean exact, List<NextReminder> result) {
        // Days on which the resolver says no shift should be reminded add nothing.
        if (!state.shouldScheduleShift()) return;
        // Lead minutes are converted to milliseconds before the subtraction: with a lead of 30,
        // the trigger is 1,800,000 ms before the start epoch.
        long triggerAt = state.shiftReminderStartEpoch(context, zone) - lead * 60_000L;
        // Triggers in the past or within the next five seconds are dropped.
        if (triggerAt <= now + 5_000L) return;
        ShiftPreferences.Profile work = state.effectiveProfile;
        // The reminder's date is the calendar date of the start in the zone, which can differ from
        // the resolved day state.date kept as nominalDate.
        PersianDate date = DayWorkResolver.dateAt(state.shiftReminderStartEpoch(context, zone),
                zone);
        String time = ShiftPreferences.formatMinute(state.shiftReminderStartMinute());
        String message;
        // The message has three forms, chosen in this priority: the start follows an absence, the
        // shift is swapped, or it is a plain shift start.
        if (state.reminderStartsAfterAbsence()) {
            // The start is covered by an absence; announce when work resumes.
            message = state.absenceTitle() + " تا ساعت " + time
                    + " ثبت شده است؛ ادامه شیفت " + work.title + " از ساعت " + time + ".";
        } else if (state.swapApplied) {
            message = "تعویض شیفت: " + work.title + " ساعت " + time + " شروع می‌شود.";
        } else {
            message = "شیفت " + work.title + " ساعت " + time + " شروع می‌شود.";
        }
        // shiftTime holds the formatted start minute, the same value used in the message.
        result.add(new NextReminder(date, state.date, state.effectiveCode, state.effectiveTitle(),
                time, state.plan.displayName(), triggerAt, exact, zone.getID(), KIND_SHIFT, message));
    }

    private static void addOvertimeCandidate(Context context, DayWorkResolver.State state,
            TimeZone zone, int lead, long now, boolean exact, List<NextReminder> result) {
        // Only days with recorded overtime produce an entry; the lead time and five-second filter
        // work as in the shift case.
        if (!state.hasOvertime) return;
        long triggerAt = state.overtimeStartEpoch(context, zone) - lead * 60_000L;
        if (triggerAt <= now + 5_000L) return;
        String startTime = ShiftPreferences.formatMinute(state.overtimeStartMinute);
        String endTime = ShiftPreferences.formatMinute(state.overtimeEndMinute);
        boolean afterOwnShift = state.overtimeContinuesWork(context, zone);
        boolean continuesBeforeOwnShift = state.overtimeEndsAtOwnShiftStart(context, zone);
        // A cardex entry supplies its overtime-type title; with no cardex the method is empty and
        // the title falls back to the overtime's position relative to the own shift.
        String method = state.cardex == null ? "" : OvertimePolicy.typeTitle(state.cardex.overtimeType);
        String title;
        // Title priority: the method title first, then continuing after the own shift, then ending
        // at the own shift's start, then plain.
        if (!method.isEmpty()) {
            title = "اضافه‌کاری — " + method;
        } else if (afterOwnShift) {
            title = "اضافه‌کاری — ادامه حضور";
        } else if (continuesBeforeOwnShift) {
            title = "اضافه‌کاری — قبل از شیفت";
        } else {
            title = "اضافه‌کاری";
        }
        String message;
        // Unlike the title, the message ignores the method and depends only on the position
        // relative to the own shift.
        if (afterOwnShift) {
            message = "اضافه‌کاری پس از نوبت اصلی ثبت شده است؛ "
                    + state.overtimeTitle() + "، " + startTime + " تا " + endTime + ".";
        } else if (continuesBeforeOwnShift) {
            message = "اضافه‌کاری پیش از نوبت اصلی ثبت شده است؛ "
                    + state.overtimeTitle() + "، " + startTime + " تا " + endTime + ".";
        } else {
            message = "اضافه‌کاری برای " + state.overtimeTitle() + " ثبت شده است؛ "
                    + startTime + " تا " + endTime + ".";
        }
        // The overtime is dated by its own start date in the zone, which need not match the
        // shift's date.
        PersianDate overtimeDate = state.overtimeStartDate(zone);
        // Uses the overtime profile's code when one is set, otherwise the day's effective shift
        // code; isCurrent compares against this code.
        String overtimeShiftCode = state.overtimeProfile == null
                ? state.effectiveCode : state.overtimeProfile.code;
        result.add(new NextReminder(overtimeDate, state.date, overtimeShiftCode, title,
                startTime, state.plan.displayName(), triggerAt, exact, zone.getID(), KIND_OVERTIME,
                message));
    }

    /**
     * Below Android 12 (API S) this is true whenever an AlarmManager exists; from then on it
     * follows canScheduleExactAlarms, and it is false when no AlarmManager is available.
     */
    public static boolean exactPermissionGranted(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarms != null && canScheduleExact(alarms);
    }

    /**
     * Cancels every slot in both ranges: 128 alarm codes and 700 snooze codes.
     */
    public static synchronized void cancelAll(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        for (int index = 0; index < MAX_ALARMS; index++) {
            cancelRequest(context, alarms, REQUEST_BASE + index);
        }
        for (int index = 0; index < SNOOZE_COUNT; index++) {
            cancelRequest(context, alarms, SNOOZE_BASE + index);
        }
    }

    private static void cancelRequest(Context context, AlarmManager alarms, int request) {
        // FLAG_NO_CREATE only looks up an existing PendingIntent; null means the slot is empty, so
        // nothing is created just to be cancelled.
        PendingIntent pending = PendingIntent.getBroadcast(context, request,
                new Intent(context, ShiftReminderReceiver.class).setAction(ACTION_FIRE),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending == null) return;
        // Cancelling the alarm and then the PendingIntent itself removes both the scheduled
        // trigger and the stored intent, so a later FLAG_NO_CREATE lookup finds nothing.
        alarms.cancel(pending);
        pending.cancel();
    }

    /**
     * Re-sends the same reminder after a delay, copying the source extras so the snoozed broadcast
     * still passes isCurrent.
     */
    static void scheduleSnooze(Context context, Intent source, int minutes) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        Intent snooze = new Intent(context, ShiftReminderReceiver.class).setAction(ACTION_FIRE);
        copyExtras(source, snooze);
        // Maps the notification id into 39000..39699: for example, 4961001 % 700 = 101 gives
        // 39101. abs keeps a negative id's remainder in range; ids with the same remainder share a
        // slot, and the later snooze replaces the earlier one.
        int request = SNOOZE_BASE + Math.abs(source.getIntExtra(EXTRA_NOTIFICATION_ID, 39001)
                % SNOOZE_COUNT);
        // Minutes below 1 are raised to 1; the delay counts from now, not from the original
        // trigger.
        long time = System.currentTimeMillis() + Math.max(1, minutes) * 60_000L;
        schedule(alarms, time, PendingIntent.getBroadcast(context, request, snooze,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                canScheduleExact(alarms));
    }

    /**
     * Any preference value other than "tehran" falls back to the device's default zone.
     */
    static TimeZone selectedTimeZone(Context context) {
        if ("tehran".equals(Prefs.reminderZone(context))) return TimeZone.getTimeZone("Asia/Tehran");
        return TimeZone.getDefault();
    }

    private static PendingIntent alarmIntent(Context context, int request, NextReminder reminder,
            int notificationId) {
        Intent intent = new Intent(context, ShiftReminderReceiver.class).setAction(ACTION_FIRE);
        intent.putExtra(EXTRA_DATE, reminder.date.toString());
        intent.putExtra(EXTRA_NOMINAL_DATE, reminder.nominalDate.toString());
        intent.putExtra(EXTRA_TRIGGER_AT, reminder.triggerAtMillis);
        intent.putExtra(EXTRA_SHIFT_CODE, reminder.code);
        intent.putExtra(EXTRA_SHIFT_TITLE, reminder.title);
        intent.putExtra(EXTRA_SHIFT_TIME, reminder.shiftTime);
        intent.putExtra(EXTRA_PLAN, reminder.plan);
        intent.putExtra(EXTRA_REMINDER_KIND, reminder.kind);
        intent.putExtra(EXTRA_MESSAGE, reminder.message);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // Uses the same action and receiver as cancelRequest, so the request code alone tells
        // slots apart; FLAG_UPDATE_CURRENT replaces the extras of a reused slot.
        return PendingIntent.getBroadcast(context, request, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The 39001 default applies when the source carries no notification id.
     */
    private static void copyExtras(Intent source, Intent target) {
        target.putExtra(EXTRA_DATE, source.getStringExtra(EXTRA_DATE));
        target.putExtra(EXTRA_NOMINAL_DATE, source.getStringExtra(EXTRA_NOMINAL_DATE));
        target.putExtra(EXTRA_TRIGGER_AT, source.getLongExtra(EXTRA_TRIGGER_AT, Long.MIN_VALUE));
        target.putExtra(EXTRA_SHIFT_CODE, source.getStringExtra(EXTRA_SHIFT_CODE));
        target.putExtra(EXTRA_SHIFT_TITLE, source.getStringExtra(EXTRA_SHIFT_TITLE));
        target.putExtra(EXTRA_SHIFT_TIME, source.getStringExtra(EXTRA_SHIFT_TIME));
        target.putExtra(EXTRA_PLAN, source.getStringExtra(EXTRA_PLAN));
        target.putExtra(EXTRA_REMINDER_KIND, source.getStringExtra(EXTRA_REMINDER_KIND));
        target.putExtra(EXTRA_MESSAGE, source.getStringExtra(EXTRA_MESSAGE));
        target.putExtra(EXTRA_NOTIFICATION_ID, source.getIntExtra(EXTRA_NOTIFICATION_ID, 39001));
    }

    private static boolean canScheduleExact(AlarmManager alarms) {
        // canScheduleExactAlarms exists only from API S, so the version check has to short-circuit
        // first.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms();
    }

    /**
     * RTC_WAKEUP reads at as wall-clock milliseconds and wakes the device; both calls allow
     * delivery in idle mode.
     */
    private static void schedule(AlarmManager alarms, long at, PendingIntent pending,
            boolean exact) {
        try {
            if (exact) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            } else {
                // Inexact fallback when exact alarms are not permitted.
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            }
        } catch (SecurityException denied) {
            // If exact scheduling is refused at call time, the alarm is still installed inexactly
            // rather than lost.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        }
    }

    /**
     * Gives each date two ids: even for a shift, and odd when the code starts with "overtime".
     * Reducing the JDN mod 10,000,000 keeps ids between 41000 and 20,040,999; for example, JDN
     * 2460000 gives 4961000 for a shift and 4961001 for overtime.
     */
    public static int notificationId(PersianDate date, String code) {
        return (int) Math.floorMod(date.toJdn(), 10_000_000L) * 2 + 41000
                + (code.startsWith(KIND_OVERTIME) ? 1 : 0);
    }

    /** Maps an alarm slot index to its PendingIntent request code. */
    public static int alarmRequestCode(int index) {
        // Rejects indices outside 0..127.
        if (index < 0 || index >= MAX_ALARMS) throw new IllegalArgumentException("Alarm index");
        return REQUEST_BASE + index;
    }

    /**
     * Outcome of sync: the installed alarm count, the earliest reminder or null, and whether exact
     * alarms were used.
     */
    public static final class ScheduleResult {
        public final int count;
        public final NextReminder next;
        public final boolean exact;

        ScheduleResult(int count, NextReminder next, boolean exact) {
            this.count = count;
            this.next = next;
            this.exact = exact;
        }
    }

    /**
     * One candidate reminder: date is the calendar date of its start, nominalDate is the resolved
     * day, and plan is the plan's display name.
     */
    public static final class NextReminder {
        public final PersianDate date;
        public final PersianDate nominalDate;
        public final String code;
        public final String title;
        public final String shiftTime;
        public final String plan;
        /**
         * Epoch milliseconds, already reduced by the lead time.
         */
        public final long triggerAtMillis;
        public final boolean exact;
        /**
         * Zone id captured when the reminder was built, used by triggerDisplay.
         */
        public final String zoneId;
        public final String kind;
        public final String message;

        NextReminder(PersianDate date, PersianDate nominalDate, String code, String title,
                String shiftTime, String plan, long triggerAtMillis, boolean exact, String zoneId,
                String kind, String message) {
            this.date = date;
            this.nominalDate = nominalDate;
            this.code = code;
            this.title = title;
            this.shiftTime = shiftTime;
            this.plan = plan;
            this.triggerAtMillis = triggerAtMillis;
            this.exact = exact;
            this.zoneId = zoneId;
            this.kind = kind;
            this.message = message;
        }

        /**
         * Formats the trigger with a Persian locale in the captured zone, so the display matches
         * the zone used to compute it even if the preference later changes.
         */
        public String triggerDisplay() {
            DateFormat format = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT, new Locale("fa"));
            format.setTimeZone(TimeZone.getTimeZone(zoneId));
            return format.format(new Date(triggerAtMillis));
        }
    }
}
