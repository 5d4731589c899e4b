/*
 * Wraps one private SharedPreferences file in typed static getters and setters for app settings:
 * Hijri offset, onboarding, install and update source, update checks, pending app update, start
 * screen, lunch exclusion, reminders and widget display. Network, screen, reminder-zone and
 * widget-theme strings are checked against fixed choices both when written and when read, so an
 * unknown stored value falls back to a default. Writes use apply(), which updates the in-memory
 * values at once and saves in the background, so a getter called right after a setter sees the new
 * value. Install-source detection and the update-source default are one-time steps guarded by
 * stored flags.
 */
package com.ixtevik.taghvimeshift.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtevik.taghvimeshift.update.InstallSourceDetector;
import com.ixtevik.taghvimeshift.update.UpdateSource;

public final class Prefs {
    /**
     * The single file every accessor reads and writes; renaming it would leave all saved settings
     * behind.
     */
    private static final String FILE = "taghvimeshift_preferences";
    private static final String HIJRI_OFFSET = "hijri_offset";
    private static final String ONBOARDING = "onboarding_complete";
    /**
     * Set together with the detected source values, so detection runs only once per install.
     */
    private static final String INITIAL_SOURCE_SAVED = "initial_source_saved";
    private static final String INITIAL_SOURCE_LABEL = "initial_source_label";
    private static final String INITIAL_SOURCE_PACKAGE = "initial_source_package";
    private static final String INITIAL_SOURCE_KEY = "initial_source_key";
    private static final String UPDATE_SOURCE = "update_source";
    private static final String AUTO_APP_UPDATE = "auto_app_update";
    private static final String AUTO_DATA_UPDATE = "auto_data_update";
    private static final String UPDATE_NETWORK = "update_network";
    private static final String LAST_DATA_CHECK = "last_data_check";
    private static final String LAST_DATA_SUCCESS = "last_data_success";
    private static final String LAST_DATA_STATUS = "last_data_status";
    private static final String LAST_APP_CHECK = "last_app_check";
    /**
     * These four keys are written together by setPendingAppUpdate and removed together by
     * clearPendingAppUpdate.
     */
    private static final String PENDING_APP_VERSION_CODE = "pending_app_version_code";
    private static final String PENDING_APP_VERSION_NAME = "pending_app_version_name";
    private static final String PENDING_APP_CHANGELOG = "pending_app_changelog";
    private static final String PENDING_APP_DOWNLOAD_URL = "pending_app_download_url";

    /**
     * The only accepted network choices; anything else is stored and read as NETWORK_ANY.
     */
    public static final String NETWORK_ANY = "any";
    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_ASK = "ask";

    private static final String DEFAULT_SCREEN = "default_screen";
    /**
     * Accepted start screens, together with the literal "settings", which has no constant;
     * SCREEN_GRAPHIC is turned into "settings" on read and on write.
     */
    public static final String SCREEN_CALENDAR = "calendar";
    public static final String SCREEN_FOUR_SHIFT = "four_shift";
    public static final String SCREEN_CARDEX = "cardex";
    public static final String SCREEN_GRAPHIC = "graphic"; // سازگاری با ذخیره‌سازی قدیمی
    public static final String SCREEN_FEATURES = "features";

    private Prefs() {
    }

    /**
     * Looks up the file by name in MODE_PRIVATE; the platform caches the instance, so calling this
     * on every access does not reopen the file.
     */
    private static SharedPreferences values(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Clamped on read as well, so a stored 5 reads as 2 and a stored -4 reads as -2.
     */
    public static int hijriManualOffset(Context context) {
        return Math.max(-2, Math.min(2, values(context).getInt(HIJRI_OFFSET, 0)));
    }

    /**
     * Stores the clamped value, e.g. -3 is saved as -2.
     */
    public static void setHijriManualOffset(Context context, int offset) {
        values(context).edit().putInt(HIJRI_OFFSET, Math.max(-2, Math.min(2, offset))).apply();
    }

    /**
     * hijriOffset and setHijriOffset only delegate, so both pairs of names share the same key.
     */
    public static int hijriOffset(Context context) {
        return hijriManualOffset(context);
    }

    public static void setHijriOffset(Context context, int offset) {
        setHijriManualOffset(context, offset);
    }

    public static boolean onboardingComplete(Context context) {
        return values(context).getBoolean(ONBOARDING, false);
    }

    public static void setOnboardingComplete(Context context, boolean complete) {
        values(context).edit().putBoolean(ONBOARDING, complete).apply();
    }

    /**
     * Once the flag is set it returns straight away. Otherwise it runs detection and stores label,
     * package and suggested key, and also seeds UPDATE_SOURCE, all in one editor so the flag and
     * the values land together.
     */
    public static void ensureInitialInstallSource(Context context) {
        SharedPreferences preferences = values(context);
        if (preferences.getBoolean(INITIAL_SOURCE_SAVED, false)) return;

        InstallSourceDetector.Detection detection = InstallSourceDetector.detect(context);
        preferences.edit()
                .putBoolean(INITIAL_SOURCE_SAVED, true)
                .putString(INITIAL_SOURCE_LABEL, detection.label)
                .putString(INITIAL_SOURCE_PACKAGE, detection.packageName)
                .putString(INITIAL_SOURCE_KEY, detection.suggestedSource.key)
                .putString(UPDATE_SOURCE, detection.suggestedSource.key)
                .apply();
    }

    /**
     * Runs detection first if needed; the fallback text appears only when the label is absent,
     * e.g. a null label passed to putString removes the key.
     */
    public static String initialInstallSourceLabel(Context context) {
        ensureInitialInstallSource(context);
        return values(context).getString(INITIAL_SOURCE_LABEL, "منبع نامشخص");
    }

    public static String initialInstallSourcePackage(Context context) {
        ensureInitialInstallSource(context);
        return values(context).getString(INITIAL_SOURCE_PACKAGE, "");
    }

    /**
     * The first call ever sets UPDATE_SOURCE to "bazaar" whatever was stored, including a value
     * seeded by ensureInitialInstallSource, and sets a flag; later calls keep the user's choice.
     * Because apply() updates memory at once, the read below already sees the new value. fromKey
     * falls back to BAZAAR for unknown keys.
     */
    public static UpdateSource updateSource(Context context) {
        SharedPreferences preferences = values(context);
        // یک‌بار منبع به‌روزرسانی روی بازار تنظیم و این کار با یک پرچم ثبت می‌شود.
        if (!preferences.getBoolean("update_source_default_bazaar_v1", false)) {
            preferences.edit()
                    .putString(UPDATE_SOURCE, "bazaar")
                    .putBoolean("update_source_default_bazaar_v1", true)
                    .apply();
        }
        return UpdateSource.fromKey(preferences.getString(UPDATE_SOURCE, "bazaar"), UpdateSource.BAZAAR);
    }

    /**
     * Until updateSource has run once, its one-time default will overwrite the value stored here,
     * so a lasting choice depends on that call happening first.
     */
    public static void setUpdateSource(Context context, UpdateSource source) {
        values(context).edit().putString(UPDATE_SOURCE, source.key).apply();
    }

    /**
     * Defaults to enabled when never set; autoDataUpdate does the same.
     */
    public static boolean autoAppUpdate(Context context) {
        return values(context).getBoolean(AUTO_APP_UPDATE, true);
    }

    public static void setAutoAppUpdate(Context context, boolean enabled) {
        values(context).edit().putBoolean(AUTO_APP_UPDATE, enabled).apply();
    }

    public static boolean autoDataUpdate(Context context) {
        return values(context).getBoolean(AUTO_DATA_UPDATE, true);
    }

    public static void setAutoDataUpdate(Context context, boolean enabled) {
        values(context).edit().putBoolean(AUTO_DATA_UPDATE, enabled).apply();
    }

    /**
     * Unknown or missing values read as NETWORK_ANY, e.g. a stored "cellular" reads as "any".
     */
    public static String updateNetwork(Context context) {
        String value = values(context).getString(UPDATE_NETWORK, NETWORK_ANY);
        if (NETWORK_WIFI.equals(value) || NETWORK_ASK.equals(value)) return value;
        return NETWORK_ANY;
    }

    /**
     * Applies the same rule as the getter, so null and unknown input are stored as NETWORK_ANY.
     */
    public static void setUpdateNetwork(Context context, String network) {
        String clean = NETWORK_WIFI.equals(network) || NETWORK_ASK.equals(network)
                ? network : NETWORK_ANY;
        values(context).edit().putString(UPDATE_NETWORK, clean).apply();
    }

    /**
     * 0 means no check has been recorded yet; lastDataSuccess and lastAppCheck follow the same
     * rule.
     */
    public static long lastDataCheck(Context context) {
        return values(context).getLong(LAST_DATA_CHECK, 0L);
    }

    public static long lastDataSuccess(Context context) {
        return values(context).getLong(LAST_DATA_SUCCESS, 0L);
    }

    public static String lastDataStatus(Context context) {
        return values(context).getString(LAST_DATA_STATUS, "هنوز بررسی نشده است");
    }

    /**
     * The check time and status are always stamped, but the success time only on success, so
     * lastDataSuccess keeps the last good run through later failures. A null status is stored as
     * empty.
     */
    public static void recordDataCheck(Context context, String status, boolean success) {
        SharedPreferences.Editor editor = values(context).edit()
                .putLong(LAST_DATA_CHECK, System.currentTimeMillis())
                .putString(LAST_DATA_STATUS, status == null ? "" : status);
        if (success) editor.putLong(LAST_DATA_SUCCESS, System.currentTimeMillis());
        editor.apply();
    }

    public static long lastAppCheck(Context context) {
        return values(context).getLong(LAST_APP_CHECK, 0L);
    }

    /**
     * Takes the caller's timestamp, whereas recordDataCheck reads the clock itself.
     */
    public static void setLastAppCheck(Context context, long timeMillis) {
        values(context).edit().putLong(LAST_APP_CHECK, timeMillis).apply();
    }

    /**
     * Null strings are stored as empty text, so the getters return "" rather than null for them.
     */
    public static void setPendingAppUpdate(Context context, int versionCode, String versionName,
                                           String changelog, String downloadUrl) {
        values(context).edit()
                .putInt(PENDING_APP_VERSION_CODE, versionCode)
                .putString(PENDING_APP_VERSION_NAME, versionName == null ? "" : versionName)
                .putString(PENDING_APP_CHANGELOG, changelog == null ? "" : changelog)
                .putString(PENDING_APP_DOWNLOAD_URL, downloadUrl == null ? "" : downloadUrl)
                .apply();
    }

    public static void clearPendingAppUpdate(Context context) {
        values(context).edit()
                .remove(PENDING_APP_VERSION_CODE)
                .remove(PENDING_APP_VERSION_NAME)
                .remove(PENDING_APP_CHANGELOG)
                .remove(PENDING_APP_DOWNLOAD_URL)
                .apply();
    }

    /**
     * Returns 0 when nothing is pending, because clearPendingAppUpdate removes the key.
     */
    public static int pendingAppVersionCode(Context context) {
        return values(context).getInt(PENDING_APP_VERSION_CODE, 0);
    }

    public static String pendingAppVersionName(Context context) {
        return values(context).getString(PENDING_APP_VERSION_NAME, "");
    }

    public static String pendingAppChangelog(Context context) {
        return values(context).getString(PENDING_APP_CHANGELOG, "");
    }

    public static String pendingAppDownloadUrl(Context context) {
        return values(context).getString(PENDING_APP_DOWNLOAD_URL, "");
    }

    /**
     * A legacy "graphic" is read as "settings". Only features, four_shift, cardex and settings are
     * returned as stored, and everything else, calendar included, yields SCREEN_CALENDAR; e.g.
     * "foo" reads as "calendar".
     */
    public static String defaultScreen(Context context) {
        String value = values(context).getString(DEFAULT_SCREEN, SCREEN_CALENDAR);
        if (SCREEN_GRAPHIC.equals(value)) value = "settings";
        if (SCREEN_FEATURES.equals(value) || SCREEN_FOUR_SHIFT.equals(value)
                || SCREEN_CARDEX.equals(value) || "settings".equals(value)) return value;
        return SCREEN_CALENDAR;
    }

    /**
     * Applies the same mapping before writing, so "graphic" is never stored again and unknown
     * input is stored as calendar.
     */
    public static void setDefaultScreen(Context context, String screen) {
        if (SCREEN_GRAPHIC.equals(screen)) screen = "settings";
        String clean = SCREEN_FEATURES.equals(screen) || SCREEN_FOUR_SHIFT.equals(screen)
                || SCREEN_CARDEX.equals(screen) || "settings".equals(screen)
                ? screen : SCREEN_CALENDAR;
        values(context).edit().putString(DEFAULT_SCREEN, clean).apply();
    }

    private static final String EXCLUDE_LUNCH_HOUR = "exclude_lunch_hour";
    private static final String REMINDER_ENABLED = "reminder_enabled";
    private static final String REMINDER_LEAD_MINUTES = "reminder_lead_minutes";
    private static final String REMINDER_SOUND = "reminder_sound";
    private static final String REMINDER_VIBRATION = "reminder_vibration";
    private static final String REMINDER_ZONE = "reminder_zone";
    private static final String LAST_REMINDER_SCHEDULE = "last_reminder_schedule";
    private static final String LAST_REMINDER_STATUS = "last_reminder_status";

    /**
     * Off unless set.
     */
    public static boolean excludeLunchHour(Context context) {
        return values(context).getBoolean(EXCLUDE_LUNCH_HOUR, false);
    }

    public static void setExcludeLunchHour(Context context, boolean enabled) {
        values(context).edit().putBoolean(EXCLUDE_LUNCH_HOUR, enabled).apply();
    }

    public static boolean reminderEnabled(Context context) {
        return values(context).getBoolean(REMINDER_ENABLED, false);
    }

    public static void setReminderEnabled(Context context, boolean enabled) {
        values(context).edit().putBoolean(REMINDER_ENABLED, enabled).apply();
    }

    /**
     * Defaults to 30 and is clamped to 0 to 1440 on read and write, e.g. a stored 2000 reads as
     * 1440.
     */
    public static int reminderLeadMinutes(Context context) {
        return Math.max(0, Math.min(1440, values(context).getInt(REMINDER_LEAD_MINUTES, 30)));
    }

    public static void setReminderLeadMinutes(Context context, int minutes) {
        values(context).edit().putInt(REMINDER_LEAD_MINUTES,
                Math.max(0, Math.min(1440, minutes))).apply();
    }

    public static boolean reminderSound(Context context) {
        return values(context).getBoolean(REMINDER_SOUND, true);
    }

    public static void setReminderSound(Context context, boolean enabled) {
        values(context).edit().putBoolean(REMINDER_SOUND, enabled).apply();
    }

    public static boolean reminderVibration(Context context) {
        return values(context).getBoolean(REMINDER_VIBRATION, true);
    }

    public static void setReminderVibration(Context context, boolean enabled) {
        values(context).edit().putBoolean(REMINDER_VIBRATION, enabled).apply();
    }

    public static final String REMINDER_ZONE_DEVICE = "device";
    public static final String REMINDER_ZONE_TEHRAN = "tehran";

    /**
     * Any value other than "tehran", a missing one included, reads as "device".
     */
    public static String reminderZone(Context context) {
        String value = values(context).getString(REMINDER_ZONE, REMINDER_ZONE_DEVICE);
        return REMINDER_ZONE_TEHRAN.equals(value) ? REMINDER_ZONE_TEHRAN : REMINDER_ZONE_DEVICE;
    }

    public static void setReminderZone(Context context, String zoneId) {
        String clean = REMINDER_ZONE_TEHRAN.equals(zoneId)
                ? REMINDER_ZONE_TEHRAN : REMINDER_ZONE_DEVICE;
        values(context).edit().putString(REMINDER_ZONE, clean).apply();
    }

    public static long lastReminderSchedule(Context context) {
        return values(context).getLong(LAST_REMINDER_SCHEDULE, 0L);
    }

    public static String lastReminderStatus(Context context) {
        return values(context).getString(LAST_REMINDER_STATUS, "هنوز زمان‌بندی نشده است");
    }

    /**
     * Stamps the current time with the given status; a null status is stored as empty.
     */
    public static void recordReminderSchedule(Context context, String status) {
        values(context).edit()
                .putLong(LAST_REMINDER_SCHEDULE, System.currentTimeMillis())
                .putString(LAST_REMINDER_STATUS, status == null ? "" : status)
                .apply();
    }

    private static final String WIDGET_THEME = "widget_theme";
    private static final String WIDGET_SHOW_GROUPS = "widget_show_groups";
    private static final String WIDGET_SHOW_NEXT = "widget_show_next";

    public static final String WIDGET_DARK = "dark";
    public static final String WIDGET_LIGHT = "light";
    public static final String WIDGET_TEAL = "teal";

    /**
     * Only light and teal are kept; anything else, a missing value included, reads as dark, and
     * the setter below stores it the same way.
     */
    public static String widgetTheme(Context context) {
        String value = values(context).getString(WIDGET_THEME, WIDGET_DARK);
        if (WIDGET_LIGHT.equals(value) || WIDGET_TEAL.equals(value)) return value;
        return WIDGET_DARK;
    }

    public static void setWidgetTheme(Context context, String theme) {
        String clean = WIDGET_LIGHT.equals(theme) || WIDGET_TEAL.equals(theme)
                ? theme : WIDGET_DARK;
        values(context).edit().putString(WIDGET_THEME, clean).apply();
    }

    /**
     * Both widget display flags default to shown.
     */
    public static boolean widgetShowGroups(Context context) {
        return values(context).getBoolean(WIDGET_SHOW_GROUPS, true);
    }

    public static void setWidgetShowGroups(Context context, boolean enabled) {
        values(context).edit().putBoolean(WIDGET_SHOW_GROUPS, enabled).apply();
    }

    public static boolean widgetShowNext(Context context) {
        return values(context).getBoolean(WIDGET_SHOW_NEXT, true);
    }

    public static void setWidgetShowNext(Context context, boolean enabled) {
        values(context).edit().putBoolean(WIDGET_SHOW_NEXT, enabled).apply();
    }
}
