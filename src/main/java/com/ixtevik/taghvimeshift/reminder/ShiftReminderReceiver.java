/*
 * Handles a fired reminder broadcast: it shows the notification only when isCurrent confirms the
 * alarm still matches the plan, then resynchronizes all alarms.
 */
package com.ixtevik.taghvimeshift.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Posts a due shift reminder and refreshes the scheduled alarms. */
public final class ShiftReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !ReminderScheduler.ACTION_FIRE.equals(intent.getAction())) return;
        if (ReminderScheduler.isCurrent(context, intent)) {
            ReminderNotifications.show(context, intent);
        }
        // Always reschedule from the current state.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                ReminderScheduler.sync(context);
            } finally {
                pending.finish();
            }
        }, "taghvimeshift-reminder-refresh").start();
    }
}
