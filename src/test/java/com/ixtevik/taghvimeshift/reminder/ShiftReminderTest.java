/*
 * Tests reminders end to end on the alarm and notification shadows. A plan with one night shift is
 * stored and ReminderScheduler.sync schedules the alarms. Firing the earliest alarm posts a
 * notification through a receiver that finishes on a named thread, and the notification's two
 * actions snooze it or dismiss it. The other tests reschedule the alarms on boot and check that a
 * shift with its own tone gets a channel matching the current vibration setting. The fields are
 * created per test instance, so they always point at that test's fresh application.
 */
package com.ixtevik.taghvimeshift.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;
import com.ixtevik.taghvimeshift.work.DayWorkResolverTest;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(AppTestRunner.class)
public class ShiftReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final TimeZone tehran = TimeZone.getTimeZone("Asia/Tehran");

    /** Reminders on, 45 minutes ahead, and a plan whose only N falls the day after tomorrow. */
    private long nightReminderAt() {
        Prefs.setReminderEnabled(app, true);
        Prefs.setReminderLeadMinutes(app, 45);
        Prefs.setReminderZone(app, "tehran");
        PersianDate today = PersianDate.today(tehran);
        DayWorkResolverTest.activePlan("O,O,O,N", today.plusDays(-1));
        return DayWorkResolver.civilEpoch(today.plusDays(1), 23 * 60, tehran) - 45 * 60_000L;
    }

    private ShadowAlarmManager.ScheduledAlarm earliest() {
        ShadowAlarmManager.ScheduledAlarm first = null;
        // Picks the alarm with the smallest trigger time and returns null when none is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) if (first == null || a.getTriggerAtMs() < first.getTriggerAtMs()) first = a;
        return first;
    }

    /** Runs the broadcasts queued on the main looper, then waits for the thread (if any) a receiver started. */
    private static void deliver(String thread) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Only threads alive at this moment are listed, and each matching thread is joined for at
        // most 60 s. With a null name, equals never matches, so the method only idles the looper.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join(60_000);
    }

    @Test
    public void nightReminderFiresTheEveningBeforeAndItsActionsSnoozeAndDismiss() throws Exception {
        long expected = nightReminderAt();
        // sync returns the number of reminders it scheduled, and the same count of alarms
        // reappears after boot.
        assertEquals(92, ReminderScheduler.sync(app).count);
        ShadowAlarmManager.ScheduledAlarm alarm = earliest();
        assertEquals(expected, alarm.getTriggerAtMs());
        // The alarm's PendingIntent carries the shift code as an extra, so the receiver knows the
        // alarm is for the N shift.
        assertEquals("N", shadowOf(alarm.operation).getSavedIntent().getStringExtra(ReminderScheduler.EXTRA_SHIFT_CODE));

        alarms.fireAlarm(alarm);
        // Firing only queues the broadcast on the looper. The notification is posted by the
        // refresh thread, so the test joins it before counting notifications.
        deliver("taghvimeshift-reminder-refresh");
        assertEquals(1, notifications.getAllNotifications().size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("شیفت شبکار ساعت 23:00 شروع می‌شود.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        long before = System.currentTimeMillis();
        // Action 0 snoozes: the notification is cancelled and a new alarm is set 600 000 ms (10
        // minutes) after the send. Taking the clock before and after bounds the time that the code
        // read.
        shown.actions[0].actionIntent.send();
        deliver(null);
        assertEquals(0, notifications.getAllNotifications().size());
        ShadowAlarmManager.ScheduledAlarm snooze = earliest();
        assertTrue(snooze.getTriggerAtMs() >= before + 600_000L && snooze.getTriggerAtMs() <= System.currentTimeMillis() + 600_000L);

        alarms.fireAlarm(snooze);
        deliver("taghvimeshift-reminder-refresh");
        assertEquals(1, notifications.getAllNotifications().size());
        // Action 1 dismisses. After it the earliest alarm is the original reminder again, so no
        // extra snooze alarm is left behind.
        notifications.getAllNotifications().get(0).actions[1].actionIntent.send();
        deliver(null);
        assertEquals(0, notifications.getAllNotifications().size());
        assertEquals(expected, earliest().getTriggerAtMs());
    }

    @Test
    public void bootCompletedSchedulesTheRemindersAgain() throws Exception {
        long expected = nightReminderAt();
        // nightReminderAt only stores preferences and the plan, so no alarm exists until something
        // runs a sync.
        assertEquals(0, alarms.getScheduledAlarms().size());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver reschedules on a thread with its own name, which is joined before the
        // alarms are counted.
        deliver("taghvimeshift-reminder-reschedule");
        assertEquals(92, alarms.getScheduledAlarms().size());
        assertEquals(expected, earliest().getTriggerAtMs());
    }

    /** A shift's own tone gets a channel that follows the vibration setting as it is now. */
    @Test
    public void aShiftsOwnToneFollowsTheVibrationSetting() throws Exception {
        nightReminderAt();
        // A per-type entry for N in a separate preferences file gives the night shift its own
        // tone, which leads to its own channel.
        app.getSharedPreferences("ixtevik_shift_audio", Context.MODE_PRIVATE).edit().putString("type_N", "silent").commit();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (boolean vibration : new boolean[] {true, false}) {
            Prefs.setReminderVibration(app, vibration);
            ReminderScheduler.sync(app);
            alarms.fireAlarm(earliest());
            deliver("taghvimeshift-reminder-refresh");
            Notification shown = notifications.getAllNotifications().get(0);
            // The channel is read back from the manager by the notification's channel id. Running
            // with true and then false checks that the channel follows the current setting rather
            // than the one from the first sync. cancelAll empties the list, so get(0) is the new
            // notification next time.
            assertEquals(vibration, manager.getNotificationChannel(shown.getChannelId()).shouldVibrate());
            manager.cancelAll();
        }
    }
}
