/*
 * Builds and reads the app's backup file and writes an iCalendar export to a document the user
 * picked through a content URI. A backup is one JSON object: the database export, plus a settings
 * block and the shift-type, personal-planner and notebook sections under fixed keys. `restore`
 * reads those keys back in the same shape. It then refreshes widgets and reminders so they see the
 * restored values. The calendar export asks `DayWorkResolver` to resolve each day of a range
 * against the active plan and writes one all-day event per day.
 */
package com.ixtevik.taghvimeshift.data;

import android.content.Context;
import android.net.Uri;

import com.ixtevik.taghvimeshift.core.GregorianDate;
import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.reminder.ReminderScheduler;
import com.ixtevik.taghvimeshift.ui.NotebookActivity;
import com.ixtevik.taghvimeshift.ui.PersonalStore;
import com.ixtevik.taghvimeshift.update.UpdateSource;
import com.ixtevik.taghvimeshift.widget.ShiftWidgetProvider;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class BackupService {
    /**
     * Caps restore input at 32 × 1024 × 1024 = 33,554,432 bytes; `readLimited` throws as soon as
     * the running total passes it, so an oversized file is never fully buffered.
     */
    private static final int MAX_JSON_BYTES = 32 * 1024 * 1024;
    private static final int BUFFER_SIZE = 16 * 1024;

    private BackupService() {
    }

    /**
     * The database export goes first so the settings and section keys are added to its object;
     * `restore` expects them at this top level.
     */
    public static void writeBackup(Context context, Uri uri) throws Exception {
        JSONObject backup = AppDatabase.get(context).exportJson(Prefs.hijriManualOffset(context));
        JSONObject settings = new JSONObject();
        settings.put("autoAppUpdate", Prefs.autoAppUpdate(context));
        settings.put("autoDataUpdate", Prefs.autoDataUpdate(context));
        settings.put("updateNetwork", Prefs.updateNetwork(context));
        settings.put("updateSource", Prefs.updateSource(context).key);
        settings.put("defaultScreen", Prefs.defaultScreen(context));
        settings.put("excludeLunchHour", Prefs.excludeLunchHour(context));
        settings.put("reminderEnabled", Prefs.reminderEnabled(context));
        settings.put("reminderLeadMinutes", Prefs.reminderLeadMinutes(context));
        settings.put("reminderSound", Prefs.reminderSound(context));
        settings.put("reminderVibration", Prefs.reminderVibration(context));
        settings.put("reminderZone", Prefs.reminderZone(context));
        settings.put("widgetTheme", Prefs.widgetTheme(context));
        settings.put("widgetShowGroups", Prefs.widgetShowGroups(context));
        settings.put("widgetShowNext", Prefs.widgetShowNext(context));
        backup.put("settings", settings);
        backup.put("shiftTypes", ShiftPreferences.exportJson(context));
        backup.put("personalPlanner", PersonalStore.exportJson(context));
        backup.put("notebook", NotebookActivity.exportJson(context));
        // Mode "wt" truncates the target, so a shorter backup cannot leave bytes of an older,
        // longer file behind.
        OutputStream raw = context.getContentResolver().openOutputStream(uri, "wt");
        if (raw == null) throw new IOException("فایل خروجی باز نشد");
        // Closing the writer also closes `raw`, including when writing throws.
        try (Writer writer = new OutputStreamWriter(raw, StandardCharsets.UTF_8)) {
            // Indent of 2 makes the file readable by hand; `restore` parses it the same either
            // way.
            writer.write(backup.toString(2));
            writer.flush();
        }
    }

    /**
     * The whole file is parsed before anything is written, so malformed JSON changes nothing.
     * Database rows and their Hijri offset are restored first, then settings (only if a settings
     * block exists, each key falling back to its default), then the other sections.
     */
    public static AppDatabase.ImportResult restore(Context context, Uri uri) throws Exception {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) throw new IOException("فایل ورودی باز نشد");
        try {
            JSONObject backup = new JSONObject(new String(readLimited(stream, MAX_JSON_BYTES), StandardCharsets.UTF_8));
            AppDatabase.ImportResult result = AppDatabase.get(context).importJson(backup);
            Prefs.setHijriManualOffset(context, result.hijriOffset);
            JSONObject settings = backup.optJSONObject("settings");
            if (settings != null) {
                Prefs.setAutoAppUpdate(context, settings.optBoolean("autoAppUpdate", true));
                Prefs.setAutoDataUpdate(context, settings.optBoolean("autoDataUpdate", true));
                Prefs.setUpdateNetwork(context, settings.optString("updateNetwork", "any"));
                // The current source is passed as the fallback for a missing or unrecognised key.
                Prefs.setUpdateSource(context, UpdateSource.fromKey(
                        settings.optString("updateSource", ""), Prefs.updateSource(context)));
                Prefs.setDefaultScreen(context, settings.optString("defaultScreen", "calendar"));
                Prefs.setExcludeLunchHour(context, settings.optBoolean("excludeLunchHour", true));
                Prefs.setReminderEnabled(context, settings.optBoolean("reminderEnabled", false));
                Prefs.setReminderLeadMinutes(context, settings.optInt("reminderLeadMinutes", 30));
                Prefs.setReminderSound(context, settings.optBoolean("reminderSound", true));
                Prefs.setReminderVibration(context, settings.optBoolean("reminderVibration", true));
                Prefs.setReminderZone(context, settings.optString("reminderZone", "device"));
                Prefs.setWidgetTheme(context, settings.optString("widgetTheme", "dark"));
                Prefs.setWidgetShowGroups(context, settings.optBoolean("widgetShowGroups", true));
                Prefs.setWidgetShowNext(context, settings.optBoolean("widgetShowNext", true));
            }
            ShiftPreferences.importJson(context, backup.optJSONObject("shiftTypes"));
            PersonalStore.importJson(context, backup.optJSONObject("personalPlanner"));
            NotebookActivity.importJson(context, backup.optJSONArray("notebook"));
            // Widgets and reminders are refreshed only after every preference and section is in
            // place, so they read the restored state.
            ShiftWidgetProvider.updateAll(context);
            ReminderScheduler.sync(context);
            return result;
        } finally {
            // The stream is closed whether parsing or importing succeeds or throws.
            stream.close();
        }
    }

    public static void writeIcs(Context context, Uri uri, PersianDate start, PersianDate end) throws Exception {
        // `start` and `end` may come in either order; min and max make the range inclusive from
        // the earlier day.
        long from = Math.min(start.toJdn(), end.toJdn());
        long to = Math.max(start.toJdn(), end.toJdn());
        // Checked before the file is opened, so a rejected range never truncates it. For example,
        // from 1000 to 4660 passes and yields 3661 events, while 4661 throws.
        if (to - from > 3660) {
            throw new IllegalArgumentException("بازهٔ خروجی بیشتر از ده سال است");
        }
        ShiftPlan plan = AppDatabase.get(context).activePlan();
        OutputStream raw = context.getContentResolver().openOutputStream(uri, "wt");
        if (raw == null) throw new IOException("فایل خروجی باز نشد");
        try (Writer out = new OutputStreamWriter(raw, StandardCharsets.UTF_8)) {
            out.write("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n");
            out.write("PRODID:-//SAMPLEVENDOR//Taghvim Shift//FA\r\nCALSCALE:GREGORIAN\r\n");
            // Each day number yields both a Persian date, for the description, and a Gregorian
            // date, for DTSTART.
            for (long jdn = from; jdn <= to; jdn++) {
                PersianDate day = JalaliCalendar.fromJdn(jdn);
                GregorianDate g = JalaliCalendar.fromGregorianJdn(jdn);
                DayWorkResolver.State state = DayWorkResolver.resolve(context, day, plan);
                String title = "شیفت: " + state.actualTitle();
                out.write("BEGIN:VEVENT\r\n");
                // The UID is built from the day number and plan id, so re-exporting the same day
                // for the same plan gives the same UID.
                out.write("UID:" + jdn + "-" + plan.id + "@taghvimeshift.local\r\n");
                // Locale.US keeps the digits ASCII; VALUE=DATE with only DTSTART marks an all-day
                // event.
                out.write(String.format(Locale.US, "DTSTART;VALUE=DATE:%04d%02d%02d\r\n", g.year, g.month, g.day));
                out.write("SUMMARY:" + icsEscape(title) + "\r\n");
                out.write("DESCRIPTION:" + icsEscape(day.displayLong() + " — " + plan.displayName()) + "\r\n");
                out.write("END:VEVENT\r\n");
            }
            out.write("END:VCALENDAR\r\n");
            out.flush();
        }
    }

    /**
     * Reads until end of stream, checking the total before each chunk is kept. With limit 10,
     * reads of 8 then 3 bytes throw on the second. The caller owns and closes the stream.
     */
    private static byte[] readLimited(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        byte[] buffer = new byte[BUFFER_SIZE];
        int total = 0;
        int count;
        while ((count = stream.read(buffer)) >= 0) {
            total += count;
            if (total > limit) {
                throw new IOException("فایل پشتیبان بیش از حد بزرگ است");
            }
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Backslashes are escaped first, so the backslashes added for `;`, `,` and newlines are not
     * doubled; for example "a;b" becomes "a\;b".
     */
    private static String icsEscape(String value) {
        return value.replace("\\", "\\\\")
                .replace(";", "\\;")
                .replace(",", "\\,")
                .replace("\n", "\\n");
    }
}
