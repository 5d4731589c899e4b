/*
 * Robolectric tests of the shift-reminder settings screen. The first test picks a 30-minute lead,
 * switches reminders on and checks the earliest scheduled alarm: it carries the D shift code and a
 * start time equal to its trigger plus 30 minutes, and it lies in the future. Switching reminders
 * off then clears every alarm. The second test edits the D shift card, turning its reminder switch
 * off and setting its start to 09:15, and picks the silent general tone. Each change is checked
 * both in stored preferences and in the labels on screen.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.dialog;
import static com.ixtevik.taghvimeshift.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.reminder.ReminderScheduler;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ReminderSettingsActivityTest {

    @Test
    public void onWithThirtyMinuteLeadSchedulesTheNextShiftAndOffCancelsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The notification permission is granted before the screen opens, so enabling does not
        // depend on a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReminderSettingsActivity screen = SettingsRow.open("یادآوری شروع شیفت");
        View root = contentRoot(screen);
        click(root, "زمان اعلان");
        // Item 5 of the lead-time list is the one stored as 30 minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals(30, Prefs.reminderLeadMinutes(app));
        assertNotNull(find(root, "زمان اعلان: ۳۰ دقیقه قبل از شروع"));

        click(root, "یادآوری شروع شیفت فعال باشد");
        SettingsRow.settle();
        assertTrue(Prefs.reminderEnabled(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertFalse(scheduled.isEmpty());
        // Several alarms may be scheduled; the one with the smallest trigger time is the next
        // shift's.
        ScheduledAlarm first = scheduled.stream().min(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs)).get();
        Intent fired = shadowOf(first.operation).getSavedIntent();
        // The fresh install's active plan is the day-work one: a D shift at 07:00, announced 30 minutes before.
        assertEquals("D", fired.getStringExtra(ReminderScheduler.EXTRA_SHIFT_CODE));
        Calendar at = Calendar.getInstance();
        // Adding the 30-minute lead back to the trigger gives the shift start; a 06:30 trigger
        // yields 07:00. It is formatted with Locale.US so the digits compare as ASCII.
        at.setTimeInMillis(first.getTriggerAtMs() + 30 * 60_000L);
        assertEquals(fired.getStringExtra(ReminderScheduler.EXTRA_SHIFT_TIME),
                String.format(Locale.US, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        assertTrue(first.getTriggerAtMs() > System.currentTimeMillis());
        assertNotNull(find(root, "یادآوری آینده با زمان‌بندی"));

        // A second tap on the same row turns reminders off again, which must cancel every
        // scheduled alarm.
        click(root, "یادآوری شروع شیفت فعال باشد");
        assertFalse(Prefs.reminderEnabled(app));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNotNull(find(root, "یادآوری اصلی غیرفعال است"));
    }

    @Test
    public void panelSwitchAndHoursAndTheChosenToneAreSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        View root = contentRoot(Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get());
        // ReminderPanel replaced the shift-type button with one card per type.
        assertNull(find(root, "تنظیم ساعت و اعلان هر نوع شیفت"));
        // The text «  ·  D» sits in the D card's header row, whose child 1 is that type's reminder
        // switch; one click leaves the stored flag false.
        ViewGroup top = (ViewGroup) find(root, "  ·  D").getParent();
        ((Switch) top.getChildAt(1)).performClick();
        // The card's second child is its times row, whose first child opens the start-time picker.
        ViewGroup times = (ViewGroup) ((ViewGroup) top.getParent()).getChildAt(1);
        times.getChildAt(0).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 09:15 is stored as minutes from midnight, 9 * 60 + 15 = 555, and the button label shows
        // it with ASCII digits.
        picker.updateTime(9, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsRow.settle();
        ShiftPreferences.Profile day = ShiftPreferences.get(app, "D");
        assertFalse(day.reminder);
        assertEquals(9 * 60 + 15, day.startMinute);
        assertEquals("شروع: 09:15", ((TextView) times.getChildAt(0)).getText().toString());

        click(root, "زنگ عمومی: ");
        // Item 2 of the tone list is stored as "silent" under the key "global" once the dialog is
        // confirmed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(dialog(), "تأیید");
        assertEquals("silent", app.getSharedPreferences("ixtevik_shift_audio", Context.MODE_PRIVATE).getString("global", null));
        assertNotNull(find(root, "زنگ عمومی: بی‌صدا"));
    }
}
