/*
 * Builds and posts the shift or overtime reminder notification from the extras of an incoming
 * intent. show first registers the channels and derives the heading and body text from the extras.
 * It then wires three PendingIntents: tapping opens MainActivity at the reminder's date, and the
 * two buttons broadcast snooze or dismiss to ReminderActionReceiver. On Android O and later, sound
 * and vibration come from a channel picked from the user's Prefs; older versions apply them
 * through notification defaults. showTest runs the same path with fixed sample extras.
 */
package com.ixtevik.taghvimeshift.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import com.ixtevik.taghvimeshift.R;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.ui.MainActivity;
import com.ixtevik.taghvimeshift.ui.ShiftAudio;

public final class ReminderNotifications {
    private static final String CHANNEL_SOUND_VIBRATE = "shift_reminder_sound_vibrate";
    private static final String CHANNEL_SOUND = "shift_reminder_sound";
    private static final String CHANNEL_VIBRATE = "shift_reminder_vibrate";
    private static final String CHANNEL_SILENT = "shift_reminder_silent";

    private ReminderNotifications() {}

    /**
     * Creates one high-importance channel for each sound and vibration combination. Re-creating an
     * existing channel does no harm, so show calls this every time. These ids must stay in step
     * with selectedChannel.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager m = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (m == null) return;
        m.createNotificationChannel(channel(CHANNEL_SOUND_VIBRATE, "یادآوری شیفت — صدا و لرزش", true, true));
        m.createNotificationChannel(channel(CHANNEL_SOUND, "یادآوری شیفت — فقط صدا", true, false));
        m.createNotificationChannel(channel(CHANNEL_VIBRATE, "یادآوری شیفت — فقط لرزش", false, true));
        m.createNotificationChannel(channel(CHANNEL_SILENT, "یادآوری شیفت — بی‌صدا", false, false));
    }

    public static void show(Context context, Intent intent) {
        ensureChannels(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Uses the same 41000 default as ReminderActionReceiver and copyExtras, so notify and
        // cancel agree on the id.
        int id = intent.getIntExtra("notification_id", 41000);
        String title = safe(intent.getStringExtra("shift_title"), "شیفت کاری");
        String time = safe(intent.getStringExtra("shift_time"), "");
        String date = safe(intent.getStringExtra("date"), "");
        String plan = safe(intent.getStringExtra("plan"), "");
        String customMessage = safe(intent.getStringExtra("message"), "");
        String kind = safe(intent.getStringExtra("reminder_kind"), "shift");
        // A non-blank custom message replaces the generated sentence. Otherwise the title, or a
        // fixed label when it is missing, is followed by the time in Persian digits, but only if a
        // time was given.
        String body = customMessage.isEmpty() ? title + (time.isEmpty() ? "" : " ساعت " + PersianDigits.of(time)) + " شروع می‌شود." : customMessage;

        Intent openIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("date", date)
                .putExtra(MainActivity.EXTRA_SKIP_DEFAULT, true);
        // Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing PendingIntent that has the same request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentPending = PendingIntent.getActivity(context, id, openIntent, flags);

        Intent snoozeIntent = new Intent(context, ReminderActionReceiver.class)
                .setAction(ReminderActionReceiver.ACTION_SNOOZE);
        copyExtras(intent, snoozeIntent);
        // The offsets keep the three request codes apart so the PendingIntents don't replace each
        // other. For id 41000 the content, snooze and dismiss codes are 41000, 61000 and 81000.
        PendingIntent snoozePending = PendingIntent.getBroadcast(context, id + 20000, snoozeIntent, flags);
        // Dismiss only needs the id to cancel the notification, so it carries no other extras.
        Intent dismissIntent = new Intent(context, ReminderActionReceiver.class)
                .setAction(ReminderActionReceiver.ACTION_DISMISS)
                .putExtra("notification_id", id);
        PendingIntent dismissPending = PendingIntent.getBroadcast(context, id + 40000, dismissIntent, flags);

        // On O and later, ShiftAudio.channel returns the channel id, given the incoming intent and
        // the Prefs-based choice. The older builder takes no channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, ShiftAudio.channel(context, intent, selectedChannel(context)))
                : new Notification.Builder(context);
        // Any kind other than overtime, including the default "shift", gets the shift heading.
        String heading = "overtime".equals(kind) ? "یادآوری اضافه‌کاری" : "یادآوری شیفت";
        builder.setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.rgb(23, 126, 121))
                .setContentTitle(heading)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body
                        + (date.isEmpty() ? "" : "\nتاریخ: " + PersianDigits.of(date))
                        + (plan.isEmpty() ? "" : "\nالگو: " + plan)))
                .setContentIntent(contentPending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPriority(Notification.PRIORITY_HIGH)
                .addAction(new Notification.Action.Builder(0, "۱۰ دقیقه بعد", snoozePending).build())
                .addAction(new Notification.Action.Builder(0, "متوجه شدم", dismissPending).build());

        // Pre-O notifications have no channel, so the same Prefs flags are applied as defaults.
        // With both flags off, defaults stays 0 and the notification is silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int defaults = 0;
            if (Prefs.reminderSound(context)) defaults |= Notification.DEFAULT_SOUND;
            if (Prefs.reminderVibration(context)) defaults |= Notification.DEFAULT_VIBRATE;
            builder.setDefaults(defaults);
        }
        manager.notify(id, builder.build());
    }

    /**
     * Uses the fixed id 40999 and sets no message or kind, so it shows the generated shift
     * sentence with today's Tehran date.
     */
    public static void showTest(Context context) {
        Intent test = new Intent();
        test.putExtra("notification_id", 40999);
        test.putExtra("shift_title", "اعلان آزمایشی شیفت");
        test.putExtra("shift_time", "07:00");
        test.putExtra("date", PersianDate.todayTehran().toString());
        test.putExtra("plan", "تنظیمات فعلی تقویم شیفت");
        show(context, test);
    }

    /**
     * Callers reach this only after the API 26 check in ensureChannels. Passing a null sound
     * clears the default, so that channel plays nothing.
     */
    private static NotificationChannel channel(String id, String name, boolean sound, boolean vibration) {
        NotificationChannel c = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("اعلان‌های کاربرمحور قبل از شروع نوبت کاری");
        c.enableVibration(vibration);
        if (sound) {
            c.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        } else {
            c.setSound(null, null);
        }
        c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return c;
    }

    /**
     * Maps the two reminder preferences to one of the four channel ids. For example, sound off and
     * vibration on yields CHANNEL_VIBRATE.
     */
    private static String selectedChannel(Context context) {
        boolean sound = Prefs.reminderSound(context);
        boolean vibration = Prefs.reminderVibration(context);
        if (sound && vibration) return CHANNEL_SOUND_VIBRATE;
        if (sound) return CHANNEL_SOUND;
        if (vibration) return CHANNEL_VIBRATE;
        return CHANNEL_SILENT;
    }

    /**
     * Copies the reminder extras onto the snooze intent so the scheduler gets the same reminder
     * data back. An absent original_trigger_at becomes Long.MIN_VALUE and an absent id becomes
     * 41000.
     */
    private static void copyExtras(Intent source, Intent target) {
        target.putExtra("date", source.getStringExtra("date"));
        target.putExtra("nominal_date", source.getStringExtra("nominal_date"));
        target.putExtra("original_trigger_at", source.getLongExtra("original_trigger_at", Long.MIN_VALUE));
        target.putExtra("shift_code", source.getStringExtra("shift_code"));
        target.putExtra("shift_title", source.getStringExtra("shift_title"));
        target.putExtra("shift_time", source.getStringExtra("shift_time"));
        target.putExtra("plan", source.getStringExtra("plan"));
        target.putExtra("reminder_kind", source.getStringExtra("reminder_kind"));
        target.putExtra("message", source.getStringExtra("message"));
        target.putExtra("notification_id", source.getIntExtra("notification_id", 41000));
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace. For
     * example, " 7:00 " becomes "7:00" and "   " gives the fallback.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
