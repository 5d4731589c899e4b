/*
 * Stores per-code shift-type settings in a private SharedPreferences file, layering stored values
 * over built-in defaults chosen by each code's position in the fixed code list. Reads go through
 * get, which cleans titles and clamps minutes so callers see bounded values, and save applies the
 * same cleaning before writing. Export and import move the same fields as JSON, and import also
 * passes each stored code to ShiftExtras.
 */
package com.ixtevik.taghvimeshift.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.ixtevik.taghvimeshift.core.ShiftEngine;
import com.ixtevik.taghvimeshift.ui.ShiftExtras;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShiftPreferences {
    private static final String FILE = "taghvimeshift_shift_types";
    /**
     * Order matters: a code's index here picks its defaults, so D, E, N, O, C1 and C2 have
     * hand-set values and later entries take the generic custom pattern.
     */
    private static final String[] CODES = {"D", "E", "N", "O", "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9", "C10", "C11", "C12"};

    /**
     * Minutes count from midnight; as produced by get they lie in -1..1439, where -1 means no time
     * set.
     */
    public static final class Profile {
        public final String code;
        public final String title;
        public final String shortTitle;
        public final int startMinute;
        public final int endMinute;
        public final int color;
        public final boolean working;
        public final boolean reminder;

        public Profile(String code, String title, String shortTitle, int startMinute,
                       int endMinute, int color, boolean working, boolean reminder) {
            this.code = ShiftEngine.normalize(code);
            this.title = title;
            this.shortTitle = shortTitle;
            this.startMinute = startMinute;
            this.endMinute = endMinute;
            this.color = color;
            this.working = working;
            this.reminder = reminder;
        }
    }

    private ShiftPreferences() {
    }

    public static String[] codes() {
        // Returns a copy so callers cannot reorder the array that indexOf and defaults rely on.
        return CODES.clone();
    }

    public static Profile get(Context context, String code) {
        String normalized = ShiftEngine.normalize(code);
        int index = indexOf(normalized);
        // Codes outside the list get a grey profile with no times and no reminder, built without
        // touching storage; its short title is the first character of the engine label.
        if (index < 0) {
            return new Profile(normalized, ShiftEngine.label(normalized), defaultShort(ShiftEngine.label(normalized)),
                    -1, -1, Color.rgb(80, 96, 112), true, false);
        }
        Profile fallback = defaults(index);
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Each field has its own key, such as N.start, so any unset field falls back to its
        // default on its own.
        String prefix = normalized + '.';
        String title = cleanTitle(sp.getString(prefix + "title", fallback.title), fallback.title);
        String shortTitle = cleanShort(sp.getString(prefix + "short", fallback.shortTitle), fallback.shortTitle);
        int start = clampMinute(sp.getInt(prefix + "start", fallback.startMinute));
        int end = clampMinute(sp.getInt(prefix + "end", fallback.endMinute));
        int color = sp.getInt(prefix + "color", fallback.color);
        boolean working = sp.getBoolean(prefix + "working", fallback.working);
        boolean reminder = sp.getBoolean(prefix + "reminder", fallback.reminder);
        // A reminder is only reported for working shifts, whatever was stored.
        return new Profile(normalized, title, shortTitle, start, end, color, working, working && reminder);
    }

    public static void save(Context context, Profile profile) {
        int index = indexOf(profile.code);
        // Only listed codes can be stored, because get never reads keys for unknown codes.
        if (index < 0) throw new IllegalArgumentException("نوع شیفت شناخته‌شده نیست");
        Profile fallback = defaults(index);
        // apply writes asynchronously, so a following get in the same process sees the values even
        // before they reach disk.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString(profile.code + ".title", cleanTitle(profile.title, fallback.title))
                .putString(profile.code + ".short", cleanShort(profile.shortTitle, fallback.shortTitle))
                .putInt(profile.code + ".start", clampMinute(profile.startMinute))
                .putInt(profile.code + ".end", clampMinute(profile.endMinute))
                .putInt(profile.code + ".color", profile.color)
                .putBoolean(profile.code + ".working", profile.working)
                .putBoolean(profile.code + ".reminder", profile.working && profile.reminder)
                .apply();
    }

    public static void reset(Context context) {
        // ShiftExtras is restored to its base state first, then every stored field is dropped so
        // get returns defaults again.
        ShiftExtras.restoreBase(context);
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static String title(Context context, String code) {
        return get(context, code).title;
    }

    public static String shortTitle(Context context, String code) {
        return get(context, code).shortTitle;
    }

    public static int color(Context context, String code) {
        return get(context, code).color;
    }

    public static String timeRange(Context context, String code) {
        Profile profile = get(context, code);
        // Non-working types, or types missing either time, give an empty string; otherwise minutes
        // 1380 and 420, for example, give 23:00 and 07:00 joined by the separator.
        if (!profile.working || profile.startMinute < 0 || profile.endMinute < 0) return "";
        return formatMinute(profile.startMinute) + " تا " + formatMinute(profile.endMinute);
    }

    public static JSONObject exportJson(Context context) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("version", 1);
        JSONArray items = new JSONArray();
        // Only codes ShiftExtras reports as visible are written, and values come through get, so
        // they are already cleaned and clamped.
        for (String code : ShiftExtras.visibleCodes(context)) {
            Profile profile = get(context, code);
            JSONObject item = new JSONObject();
            item.put("code", profile.code);
            item.put("title", profile.title);
            item.put("shortTitle", profile.shortTitle);
            item.put("startMinute", profile.startMinute);
            item.put("endMinute", profile.endMinute);
            item.put("color", profile.color);
            item.put("working", profile.working);
            item.put("reminder", profile.reminder);
            items.put(item);
        }
        root.put("profiles", items);
        return root;
    }

    public static void importJson(Context context, JSONObject root) throws JSONException {
        if (root == null) return;
        JSONArray items = root.optJSONArray("profiles");
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String code = ShiftEngine.normalize(item.optString("code"));
            int index = indexOf(code);
            // Entries that are not objects, or whose code is not in the list, are skipped
            // silently.
            if (index < 0) continue;
            Profile fallback = defaults(index);
            // Missing fields take the defaults; empty titles and out-of-range minutes that are
            // present are corrected later by save.
            Profile imported = new Profile(code,
                    item.optString("title", fallback.title),
                    item.optString("shortTitle", fallback.shortTitle),
                    item.optInt("startMinute", fallback.startMinute),
                    item.optInt("endMinute", fallback.endMinute),
                    item.optInt("color", fallback.color),
                    item.optBoolean("working", fallback.working),
                    item.optBoolean("reminder", fallback.reminder));
            save(context, imported);
            // Called only after the code's fields have been saved.
            ShiftExtras.enableImported(context, imported.code);
        }
    }

    public static String formatMinute(int minute) {
        if (minute < 0) return "—";
        // Values of a day or more wrap: 1500 becomes 60 and formats as 01:00.
        int clean = minute % 1440;
        return String.format(Locale.US, "%02d:%02d", clean / 60, clean % 60);
    }

    private static int indexOf(String code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) return i;
        }
        return -1;
    }

    private static int clampMinute(int value) {
        // All negatives collapse to -1, the no-time marker, and anything past 1439 is capped, so
        // 1500 becomes 1439.
        if (value < 0) return -1;
        return Math.min(1439, value);
    }

    private static String cleanTitle(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return fallback;
        // Null or blank input keeps the fallback; longer text is cut to its first 24 UTF-16
        // characters.
        return clean.length() > 24 ? clean.substring(0, 24) : clean;
    }

    private static String cleanShort(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return fallback;
        // Same rules as cleanTitle with a 3-character limit.
        return clean.length() > 3 ? clean.substring(0, 3) : clean;
    }

    private static String defaultShort(String label) {
        if (label == null || label.isEmpty()) return "؟";
        // Takes the first UTF-16 unit of the label.
        return label.substring(0, 1);
    }

    private static Profile defaults(int index) {
        // Indexes 6 to 15 map to C3 to C12 through index minus 3, all sharing an 08:00 to 16:00
        // purple default.
        if (index >= 6) {
            int number = index - 3;
            return new Profile("C" + number, "سفارشی " + number, String.valueOf(number),
                    8 * 60, 16 * 60, Color.rgb(126, 87, 194), true, true);
        }
        switch (index) {
            case 0: return new Profile("D", "روزکار", "ر", 7 * 60, 15 * 60, Color.rgb(216, 148, 47), true, true);
            case 1: return new Profile("E", "عصرکار", "ع", 15 * 60, 23 * 60, Color.rgb(201, 83, 122), true, true);
            // The night shift ends before it starts, crossing midnight from 23:00 to 07:00.
            case 2: return new Profile("N", "شبکار", "ش", 23 * 60, 7 * 60, Color.rgb(83, 103, 199), true, true);
            case 3: return new Profile("O", "استراحت", "ا", -1, -1, Color.rgb(23, 126, 121), false, false);
            case 4: return new Profile("C1", "سفارشی ۱", "۱", 8 * 60, 16 * 60, Color.rgb(126, 87, 194), true, true);
            // Index 5 is C2, whose default end of minute 0 means midnight.
            default: return new Profile("C2", "سفارشی ۲", "۲", 16 * 60, 0, Color.rgb(0, 137, 123), true, true);
        }
    }
}
