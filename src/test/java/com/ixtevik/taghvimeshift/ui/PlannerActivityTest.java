/*
 * Robolectric tests of the reminder form on the planner screen. A titled reminder dated far in the
 * future must be stored as an "event" item and get an alarm at its stored time. Delivering that
 * alarm's intent to the receiver must post a notification whose tap intent reopens the planner
 * with that reminder's card outlined. An empty title must be refused with a toast, leaving the
 * dialog open and nothing stored.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.find;
import static com.ixtevik.taghvimeshift.ui.FeatureHubActivityTest.pickDate;
import static com.ixtevik.taghvimeshift.ui.FeatureHubActivityTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixtevik.taghvimeshift.AppTestRunner;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PlannerActivityTest {

    /** Opens the "new reminder" form on a planner started as the hub starts it. */
    private static AlertDialog newForm() {
        // The "mode" extra set to "event" matches how the hub starts the planner, and the
        // new-reminder button is then tapped.
        PlannerActivity a = Robolectric.buildActivity(PlannerActivity.class, new Intent().putExtra("mode", "event")).setup().get();
        click(contentRoot(a), "یادآوری جدید");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void save(AlertDialog form) {
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the save handler finish before the test
        // checks the dialog and the store.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void futureReminderSetsAnAlarmWhoseNotificationOpensThePlannerOnIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlertDialog form = newForm();
        View box = form.getWindow().getDecorView();
        // The dialog's first EditText is the reminder title.
        views(box, EditText.class, new ArrayList<>()).get(0).setText("نوبت دندانپزشکی");
        click(box, "تاریخ:");
        // Year 1450 keeps the chosen date in the future, so an alarm is expected.
        pickDate(1450, 1, 1);
        save(form);
        assertFalse(form.isShowing());

        JSONObject item = PersonalStore.all(app).getJSONObject(0);
        assertEquals("event", item.getString("kind"));
        // The next scheduled alarm must fire exactly at the stored item's "when" value.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(item.getLong("when"), alarm.triggerAtTime);

        // The alarm's saved PendingIntent intent is handed straight to a new receiver, standing in
        // for the alarm firing.
        new PersonalReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("نوبت دندانپزشکی", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PlannerActivity.class.getName(), tap.getComponent().getClassName());
        // The activity is rebuilt from the notification's tap intent so it gets the same extras a
        // real tap would give.
        PlannerActivity opened = Robolectric.buildActivity(PlannerActivity.class, tap).setup().get();
        // The reminder the notification is for is outlined.
        View card = (View) find(contentRoot(opened), "نوبت دندانپزشکی").getParent();
        // The card is the title's parent, and its GradientDrawable stroke marks the reminder the
        // intent points at.
        assertEquals(Ui.SECONDARY, shadowOf((GradientDrawable) card.getBackground()).getStrokeColor());
    }

    @Test
    public void emptyTitleIsRefusedAndTheFormKept() {
        AlertDialog form = newForm();
        // Pressing save with no title leaves the dialog showing, so the positive button's handler
        // keeps the form open on refusal.
        save(form);
        assertEquals("عنوان یادآوری را بنویسید (حداکثر ۱۴۰ نویسه).", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertEquals(0, PersonalStore.all(RuntimeEnvironment.getApplication()).length());
    }
}
