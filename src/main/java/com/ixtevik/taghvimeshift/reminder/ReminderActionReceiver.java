/*
 * Handles the two reminder notification buttons. Either action cancels the notification whose id
 * the intent carries, and snooze also passes that same intent, with the value 10, to
 * ReminderScheduler.scheduleSnooze.
 */
package com.ixtevik.taghvimeshift.reminder;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderActionReceiver extends BroadcastReceiver {
    public static final String ACTION_SNOOZE = "com.ixtevik.taghvimeshift.action.REMINDER_SNOOZE";
    public static final String ACTION_DISMISS = "com.ixtevik.taghvimeshift.action.REMINDER_DISMISS";

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Falls back to 41000, the same default used by show and copyExtras, so a missing id still
        // targets the notification those methods post.
        int id = intent.getIntExtra("notification_id", 41000);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(id);
        if (ACTION_SNOOZE.equals(intent.getAction())) ReminderScheduler.scheduleSnooze(context, intent, 10);
    }
}
