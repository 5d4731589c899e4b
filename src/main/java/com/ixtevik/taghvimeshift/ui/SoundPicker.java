package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tone keys: "default_notification", "default_alarm", "silent", or a tone's URI. The callers
 * store the key; a URI's title is remembered from the last list that showed it.
 */
public final class SoundPicker {
    public interface Listener { void picked(String key); }

    private static final String[] KEYS = {"default_notification", "default_alarm", "silent"};
    private static final String[] TITLES = {"صدای پیش‌فرض اعلان", "زنگ هشدار پیش‌فرض", "بی‌صدا"};
    private static final HashMap<String, String> names = new HashMap<>();

    private SoundPicker() { }

    /** Null for "silent"; a blank key is the default notification sound. */
    public static Uri uri(String key) {
        if ("silent".equals(key)) return null;
        if ("default_alarm".equals(key)) return Settings.System.DEFAULT_ALARM_ALERT_URI;
        if (key == null || key.trim().isEmpty() || "default_notification".equals(key)) return Settings.System.DEFAULT_NOTIFICATION_URI;
        return Uri.parse(key);
    }

    public static String title(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return TITLES[i];
        if (key == null || key.trim().isEmpty()) return TITLES[0];
        String name = names.get(key);
        return name == null ? "آهنگ انتخابی" : name;
    }

    /** The fixed keys, then the device's notification and alarm tones; the current one is checked. */
    public static void open(Activity a, String current, Listener listener) {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) { keys.add(KEYS[i]); titles.add(TITLES[i]); }
        for (int type : new int[]{RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            try {
                RingtoneManager manager = new RingtoneManager(a);
                manager.setType(type);
                Cursor cursor = manager.getCursor();
                while (cursor != null && cursor.moveToNext()) {
                    String key = manager.getRingtoneUri(cursor.getPosition()).toString();
                    if (keys.contains(key)) continue;
                    String name = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    names.put(key, name);
                    keys.add(key);
                    titles.add(name);
                }
            } catch (Exception e) { Log.e("IXTEVIK_TONE", "Tone list", e); }
        }
        int checked = Math.max(0, keys.indexOf(current == null ? KEYS[0] : current));
        final int[] choice = {checked};
        new AlertDialog.Builder(a).setTitle("انتخاب آهنگ")
                .setSingleChoiceItems(titles.toArray(new String[0]), checked, (d, which) -> choice[0] = which)
                .setPositiveButton("تأیید", (d, w) -> listener.picked(keys.get(choice[0])))
                .setNegativeButton("انصراف", null).show();
    }
}
