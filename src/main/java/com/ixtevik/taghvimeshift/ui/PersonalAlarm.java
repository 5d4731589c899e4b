/*
 * Keeps one AlarmManager alarm for each stored personal reminder. syncOne cancels that alarm and
 * re-arms it only while the reminder is pending, and reschedule does this for every record in
 * PersonalStore. The alarm's broadcast reaches PersonalReceiver, which calls fire. fire checks the
 * record again, posts a notification on a channel made for that reminder, and marks the reminder
 * fired so later syncs skip it.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Schedules and shows alarms for personal reminders, one alarm per reminder. */
public final class PersonalAlarm {
  public static final String ACTION = "com.ixtevik.taghvimeshift.PERSONAL_ALERT";

  private PersonalAlarm() { }

  /**
   * PendingIntent matching ignores extras, so the request code 100000 + id (100005 for id 5) keeps
   * reminders apart and lets cancel find the same intent.
   */
  private static PendingIntent pending(Context a, int id, int extraFlags) {
    Intent intent = new Intent(a, PersonalReceiver.class)
        .setAction(ACTION).putExtra("id", id);
    return PendingIntent.getBroadcast(a, 100000 + id, intent, extraFlags | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void cancel(Context a, int id) {
    AlarmManager manager = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
    if (manager == null || id <= 0) return;
    PendingIntent existing = pending(a, id, PendingIntent.FLAG_NO_CREATE);
    // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null.
    if (existing != null) { manager.cancel(existing); existing.cancel(); }
  }

  public static void syncOne(Context a, JSONObject r) {
    int id = r.optInt("id");
    // Cancelling first means an edited, finished or disabled reminder never keeps its old alarm.
    cancel(a, id);
    long when = r.optLong("when", 0);
    // A missing when defaults to 0 and is skipped, as is any time at most one second ahead, e.g.
    // now 1,000,000 with when 1,000,500.
    if (id <= 0 || r.optBoolean("done") || !r.optBoolean("alert") || r.optBoolean("fired")
        || when <= System.currentTimeMillis() + 1000L) return;
    AlarmManager manager = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
    if (manager == null) return;
    PendingIntent operation = pending(a, id, PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
        // Exact alarms are not allowed; fall back to an inexact wake-up alarm.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, operation);
      } else {
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, operation);
      }
    } catch (SecurityException ignored) {
      // setExactAndAllowWhileIdle can throw SecurityException when exact alarms are refused, so
      // the inexact call serves as the fallback.
      manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, operation);
    }
  }

  public static void reschedule(Context a) {
    JSONArray all = PersonalStore.all(a);
    for (int i = 0; i < all.length(); i++) {
      JSONObject item = all.optJSONObject(i);
      if (item != null) syncOne(a, item);
    }
  }

  /** Creates/updates an independent channel for one reminder's selected sound. */
  public static String channel(Context a, int id, String key, long updated) {
    NotificationManager manager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    // A channel's sound cannot be changed after creation, so the id combines the reminder id with
    // a hash of the sound key and updated time, and a new sound or update time gives a new
    // channel.
    String channelId = "ixtevik_personal_" + id + "_" + Math.abs((key + updated).hashCode());
    if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          channelId, "رخداد شخصی " + id, NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("زنگ مستقل برای یک یادآوری شخصی");
      channel.enableVibration(true);
      Uri uri = SoundPicker.uri(key);
      if ("silent".equals(key)) channel.setSound(null, null);
      else channel.setSound(uri, new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
      manager.createNotificationChannel(channel);
    }
    return channelId;
  }

  public static void fire(Context a, int id) {
    JSONObject r = PersonalStore.get(a, id);
    // The record is rechecked because it may have been finished, disabled or fired after the alarm
    // was set.
    if (r == null || r.optBoolean("done") || !r.optBoolean("alert") || r.optBoolean("fired")) return;
    long when = r.optLong("when");
    if (when <= 0) return;
    String key = r.optString("sound", "default_notification");
    int displayId = 120000 + id;
    NotificationManager manager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    String channel = channel(a, id, key, r.optLong("updated"));
    PendingIntent open = PendingIntent.getActivity(a, 110000 + id,
        new Intent(a, PlannerActivity.class).putExtra("focus", id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(a, channel) : new Notification.Builder(a);
    int icon = a.getResources().getIdentifier("ic_notification", "drawable", a.getPackageName());
    builder.setSmallIcon(icon)
        .setContentTitle(r.optString("title", "یادآوری شخصی"))
        .setContentText(r.optString("note", "زمان انجام این کار رسیده است."))
        .setContentIntent(open).setAutoCancel(true)
        .setPriority(Notification.PRIORITY_HIGH).setCategory(Notification.CATEGORY_REMINDER);
    // Before Android 8 there are no channels, so sound and vibration go on the builder: wait 0 ms,
    // vibrate 250, pause 160, vibrate 250.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      if ("silent".equals(key)) builder.setSound(null); else builder.setSound(SoundPicker.uri(key));
      builder.setVibrate(new long[]{0, 250, 160, 250});
    }
    manager.notify(displayId, builder.build());
    // After this, syncOne and later fire calls skip this reminder.
    PersonalStore.markFired(a, id, when);
  }
}
