/*
 * Posts a status notification saying that a new app build is ready on the direct-download channel,
 * using the version name and changelog of an app update result. It returns without posting when
 * Android 13 or later has not granted the notification permission, or when no notification service
 * is available. On Android 8 and later the channel is registered before each post. Tapping the
 * notification and tapping its single action both open the update center. The fixed notification
 * ID makes a later call replace the earlier notification instead of adding a second one.
 */
package com.ixtevik.taghvimeshift.update;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import com.ixtevik.taghvimeshift.R;
import com.ixtevik.taghvimeshift.ui.UpdateCenterActivity;

final class AppUpdateNotifications {
    /**
     * Channel ID used both for registering the channel and for the Android 8+ builder; changing it
     * would create a separate channel in system settings.
     */
    private static final String CHANNEL = "direct_app_updates";
    private static final int NOTIFICATION_ID = 47001;

    private AppUpdateNotifications() {}

    static void show(Context context, AppUpdateManager.Result result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "به‌روزرسانی نسخه مستقیم", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("اطلاع از آماده‌شدن نسخه جدید تقویم شیفت در کانال دانلود مستقیم");
            manager.createNotificationChannel(channel);
        }
        // NEW_TASK is needed because the context is not required to be an activity; CLEAR_TOP
        // reuses an update center already in the task and drops any activities above it.
        Intent intent = new Intent(context, UpdateCenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Using the notification ID as the request code together with FLAG_UPDATE_CURRENT keeps
        // one PendingIntent that is refreshed on each call; FLAG_IMMUTABLE declares mutability,
        // which Android 12 and later require.
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, flags);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        final StringBuilder body = new StringBuilder("نسخه ")
                .append(result.versionName)
                .append(" برای دانلود مستقیم منتشر شده است.");
        // A blank or whitespace-only changelog adds nothing, so the expanded text is then just the
        // one-line announcement.
        if (!result.changelog.trim().isEmpty()) {
            body.append("\n").append(result.changelog.trim());
        }
        // Auto-cancel dismisses the notification when it is tapped, and public visibility shows
        // the full text on the lock screen.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.rgb(23, 126, 121))
                .setContentTitle("نسخه جدید تقویم شیفت آماده است")
                .setContentText("نسخه " + result.versionName + " برای دانلود مستقیم منتشر شده است.")
                .setStyle(new Notification.BigTextStyle().bigText(body.toString()))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(0, "مرکز به‌روزرسانی", open).build());
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
