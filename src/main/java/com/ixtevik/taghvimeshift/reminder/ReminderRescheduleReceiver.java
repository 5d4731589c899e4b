/*
 * When reminders are enabled in Prefs, resynchronizes them through ReminderScheduler.sync on a
 * background thread. goAsync keeps the broadcast alive until the finally block calls finish, even
 * if sync throws.
 */
package com.ixtevik.taghvimeshift.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtevik.taghvimeshift.data.Prefs;

public final class ReminderRescheduleReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Prefs.reminderEnabled(context)) return;
        final PendingResult result = goAsync();
        new Thread(() -> {
            try { ReminderScheduler.sync(context); } finally { result.finish(); }
        }, "taghvimeshift-reminder-reschedule").start();
    }
}
