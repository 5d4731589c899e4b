/*
 * Pins the app's home-screen widget from an activity. On Android versions before O, or when the
 * launcher does not accept pin requests, it shows a toast and stops; otherwise it builds a
 * ComponentName from the app's package and asks the launcher to pin it. A refused request or any
 * exception ends in a toast, and exceptions are also logged.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * Asks the launcher to pin the shift widget through
 * AppWidgetManager#requestPinAppWidget; every size maps to the same provider.
 */
public final class WidgetSizePicker {
  private WidgetSizePicker() {
  }

  private static String className(String size) {
    return "com.ixtevik.taghvimeshift.widget.ShiftWidgetProviderLarge";
  }

  public static void pin(Activity activity, String size) {
    try {
      // requestPinAppWidget and isRequestPinAppWidgetSupported exist only from API 26 (O), so this
      // check has to come before either call.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        Toast.makeText(activity, "این لانچر افزودن مستقیم ویجت را پشتیبانی نمی‌کند", Toast.LENGTH_LONG).show();
        return;
      }
      AppWidgetManager manager = AppWidgetManager.getInstance(activity);
      if (!manager.isRequestPinAppWidgetSupported()) {
        Toast.makeText(activity, "از فهرست ویجت‌های صفحه اصلی، ویجت تقویم شیفت را اضافه کنید",
            Toast.LENGTH_LONG).show();
        return;
      }
      ComponentName provider = new ComponentName(activity.getPackageName(), className(size));
      // Passing null extras and a null callback means the launcher gets no configuration bundle
      // and the app is not told when the pin finishes; false means the request could not be made.
      boolean accepted = manager.requestPinAppWidget(provider, null, null);
      if (!accepted) {
        Toast.makeText(activity, "لانچر درخواست افزودن ویجت را نپذیرفت", Toast.LENGTH_LONG).show();
      }
    } catch (Exception error) {
      Log.e("IXTEVIK_WIDGET", "Pin preset", error);
      Toast.makeText(activity, "افزودن ویجت با این اندازه انجام نشد", Toast.LENGTH_LONG).show();
    }
  }
}
