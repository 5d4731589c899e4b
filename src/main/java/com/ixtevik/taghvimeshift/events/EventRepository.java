/*
 * Loads a bank of calendar events from JSON and answers which events and holidays fall on a
 * Persian date. It prefers a copy installed under the app's files directory and falls back to a
 * bundled asset. parse accepts two JSON layouts: a canonical one, marked by schemaVersion, and an
 * older one, marked by schema. Either becomes an EventPack of yearly rules, exact-date rules and
 * an optional Hijri month-start policy. The singleton guards its current pack with synchronized
 * methods, and reload swaps the whole pack in one assignment, so readers see either the old pack
 * or the new one; static validate methods apply the same parsing to downloaded bytes or files.
 */
package com.ixtevik.taghvimeshift.events;

import android.content.Context;

import com.ixtevik.taghvimeshift.core.Event;
import com.ixtevik.taghvimeshift.core.GregorianDate;
import com.ixtevik.taghvimeshift.core.HijriDate;
import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.hijri.HijriResolver;
import com.ixtevik.taghvimeshift.update.UpdateValidation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventRepository {
    private static final String FILE_NAME = "event_bank.json";
    private static final String ASSET_NAME = "event_bank.json";
    private static final String DIRECTORY_NAME = "content";
    /**
     * 64 MiB, that is 67,108,864 bytes; it is checked against the file length, against the bytes
     * actually read, and again at the start of parse.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Created lazily by get while holding the class lock.
     */
    private static EventRepository instance;

    private final Context context;
    private EventPack pack;

    /**
     * Only the first call uses its argument, keeping the application context. That first call also
     * loads the pack in the constructor, so it throws IllegalStateException if neither the
     * installed file nor the asset parses.
     */
    public static synchronized EventRepository get(Context context) {
        if (instance == null) instance = new EventRepository(context.getApplicationContext());
        return instance;
    }

    private EventRepository(Context context) {
        this.context = context;
        reload();
    }

    /**
     * Any failure with the installed file is swallowed, whether it is missing, too large,
     * malformed or fails a range check, and the asset is used instead. Only an unreadable asset
     * throws; pack is then left at its previous value.
     */
    public synchronized void reload() {
        EventPack installed = null;
        File file = installedFile(context);
        if (file.isFile()) {
            try { installed = parse(readFile(file), false); } catch (Exception ignored) {}
        }
        try {
            // The builtIn flag passed to parse is what PackInfo.builtIn later reports: true only
            // for the asset.
            pack = installed == null ? parse(readAsset(context), true) : installed;
        } catch (Exception e) {
            throw new IllegalStateException("بانک داخلی مناسبت‌ها قابل خواندن نیست", e);
        }
    }

    public synchronized PackInfo info() { return pack.info(); }
    public synchronized HijriDate resolveServerHijri(PersianDate date) { return pack.resolveServerHijri(date); }
    public synchronized boolean hasAuthoritativeHijri(PersianDate date) { return pack.hasAuthoritativeHijri(date); }
    public synchronized int hijriCorrectionVersion() { return pack.hijriCorrectionVersion(); }
    public synchronized boolean hasHijriPolicy() { return pack.hijriPolicy.present; }
    /**
     * The manual Hijri offset is read from Prefs on every call, so a changed preference applies
     * without reload.
     */
    public synchronized List<Event> forDate(PersianDate date) {
        return pack.eventsForDate(date, Prefs.hijriManualOffset(context));
    }

    /**
     * A dayOfWeek value of 6 counts as a holiday whatever the events say; otherwise any matching
     * event with its holiday flag set makes the date a holiday.
     */
    public synchronized boolean isHoliday(PersianDate date) {
        if (date.dayOfWeek() == 6) return true;
        for (Event e : forDate(date)) if (e.holiday) return true;
        return false;
    }

    /**
     * Same checks used for the installed file, with builtIn false; no comparison against expected
     * metadata, unlike validateCanonical.
     */
    public static EventPack validate(byte[] bytes) throws JSONException { return parse(bytes, false); }

    /**
     * Resolves to filesDir/content/event_bank.json, the path reload tries before the asset.
     */
    public static File installedFile(Context context) {
        return new File(new File(context.getFilesDir(), DIRECTORY_NAME), FILE_NAME);
    }

    /**
     * Read-only snapshot for display; revision always equals dataVersion, and eventCount is exact
     * rules plus yearly rules.
     */
    public static final class PackInfo {
        public final int dataVersion, revision, coverageFrom, coverageTo, eventCount;
        public final String version, publishedAt;
        public final boolean builtIn;
        PackInfo(int dataVersion, String version, int coverageFrom, int coverageTo, String publishedAt, boolean builtIn, int eventCount) {
            this.dataVersion = dataVersion; revision = dataVersion; this.version = version;
            this.coverageFrom = coverageFrom; this.coverageTo = coverageTo; this.publishedAt = publishedAt;
            this.builtIn = builtIn; this.eventCount = eventCount;
        }
    }

    /**
     * Fields are fixed at construction and the lists are only read afterwards, so a pack can be
     * shared across threads through the repository's lock.
     */
    public static final class EventPack {
        final int dataVersion, revision, coverageFrom, coverageTo;
        final String version, publishedAt;
        final boolean builtIn;
        final List<Rule> rules;
        final List<ExactRule> exactRules;
        final HijriPolicy hijriPolicy;

        EventPack(int dataVersion, String version, int coverageFrom, int coverageTo, String publishedAt,
                  boolean builtIn, List<Rule> rules, List<ExactRule> exactRules, HijriPolicy hijriPolicy) {
            this.dataVersion = dataVersion; revision = dataVersion; this.version = version;
            this.coverageFrom = coverageFrom; this.coverageTo = coverageTo; this.publishedAt = publishedAt;
            this.builtIn = builtIn; this.rules = rules; this.exactRules = exactRules;
            // A null policy becomes the empty one, so hijriPolicy is never null for the methods
            // below.
            this.hijriPolicy = hijriPolicy == null ? HijriPolicy.empty() : hijriPolicy;
        }

        public PackInfo info() {
            return new PackInfo(revision, version, coverageFrom, coverageTo, publishedAt, builtIn,
                exactRules.size() + rules.size());
        }
        public HijriDate resolveServerHijri(PersianDate date) { return hijriPolicy.resolve(date); }
        public boolean hasAuthoritativeHijri(PersianDate date) { return hijriPolicy.isAuthoritativeFor(date); }
        public int hijriCorrectionVersion() { return hijriPolicy.correctionVersion; }

        /**
         * Converts the date to Gregorian and Hijri once, then scans yearly rules before exact
         * rules. solar matches the Persian month and day, hijri matches the resolved Hijri date,
         * and anything else matches Gregorian; parse admits only gregorian there. Because yearly
         * rules come first, an exact rule duplicating one by title and holiday flag is dropped,
         * and the yearly rule's category is kept.
         */
        public List<Event> eventsForDate(PersianDate date, int hijriOffset) {
            ArrayList<Event> result = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            GregorianDate g = JalaliCalendar.toGregorian(date);
            // HijriResolver receives the user's offset and this pack's resolveServerHijri as a
            // callback, so the pack's month starts can take part in the result.
            HijriDate hijri = HijriResolver.resolve(date, hijriOffset, EventPack.this::resolveServerHijri);
            for (Rule r : rules) {
                boolean match = "solar".equals(r.calendar) ? r.month == date.month && r.day == date.day
                    : "hijri".equals(r.calendar) ? r.month == hijri.month && r.day == hijri.day
                    : r.month == g.month && r.day == g.day;
                if (match) addUnique(result, seen, r.title, r.holiday, r.category);
            }
            for (ExactRule r : exactRules) {
                if (r.year == date.year && r.month == date.month && r.day == date.day) {
                    addUnique(result, seen, r.title, r.holiday, r.category);
                }
            }
            return result;
        }
    }

    /**
     * Deduplicates on title plus holiday flag, ignoring category. For example, "A" with true and
     * "A" with false give keys "A\0true" and "A\0false", and both are kept.
     */
    private static void addUnique(List<Event> result, Set<String> seen, String title,
                                  boolean holiday, String category) {
        String key = title + '\0' + holiday;
        if (seen.add(key)) result.add(new Event(title, holiday, category));
    }

    /**
     * Rejects the older layout outright by requiring a schemaVersion key and an exactEvents array,
     * then runs the full parse. Finally it compares version, coverage and publishedAt with the
     * expected values; publishedAt has already been trimmed by parse, so the expected string must
     * match that trimmed form.
     */
    public static EventPack validateCanonical(byte[] bytes, int expectedVersion, int from, int to,
                                              String publishedAt) throws JSONException {
        JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (!o.has("schemaVersion") || o.optJSONArray("exactEvents") == null) {
            throw new JSONException("Canonical schema required");
        }
        EventPack pack = parse(bytes, false);
        if (pack.dataVersion != expectedVersion || pack.coverageFrom != from
            || pack.coverageTo != to || !pack.publishedAt.equals(publishedAt)) {
            throw new JSONException("Metadata بانک مناسبت‌ها با Manifest مطابقت ندارد");
        }
        return pack;
    }

    public static EventPack validateFile(File file) throws Exception {
        return parse(readFile(file), false);
    }

    private static EventPack parse(byte[] bytes, boolean builtIn) throws JSONException {
        // Empty or oversized input is rejected before any JSON work, so an empty file never
        // reaches the JSON parser.
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new JSONException("اندازه بانک مناسبت‌ها نامعتبر است");
        }
        JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        int dataVersion, coverageFrom, coverageTo;
        String publishedAt, version;
        JSONArray exactArray;
        // The two layouts differ in key names: camelCase keys in the canonical one, snake_case
        // keys in the older one.
        boolean canonical = o.has("schemaVersion");
        if (canonical) {
            if (UpdateValidation.integer(o, "schemaVersion") != 1) {
                throw new JSONException("نسخه ساختار بانک مناسبت‌ها پشتیبانی نمی‌شود");
            }
            dataVersion = UpdateValidation.integer(o, "dataVersion");
            coverageFrom = UpdateValidation.integer(o, "coverageFrom");
            coverageTo = UpdateValidation.integer(o, "coverageTo");
            publishedAt = o.optString("publishedAt", "").trim();
            // The canonical version string is derived from dataVersion, for example 7 becomes "7",
            // so it is never empty there.
            version = String.valueOf(dataVersion);
            exactArray = o.optJSONArray("exactEvents");
            // The publishedAt format is checked only on the canonical path.
            UpdateValidation.publishedAt(publishedAt);
            if (exactArray == null) throw new JSONException("exactEvents required");
        } else {
            // Missing keys default to -1 or "", which the shared range check below then rejects.
            if (o.optInt("schema", -1) != 1) throw new JSONException("نسخه ساختار بانک مناسبت‌ها پشتیبانی نمی‌شود");
            dataVersion = o.optInt("revision", -1);
            coverageFrom = o.optInt("coverage_from", -1);
            coverageTo = o.optInt("coverage_to", -1);
            publishedAt = o.optString("published_at", "").trim();
            version = o.optString("version", "").trim();
            exactArray = o.optJSONArray("exact_events");
        }
        // Coverage is a span of Persian years within 1200..2000. For example, 1403..1405 passes,
        // while from 1405 with to 1403 fails.
        if (dataVersion < 1 || version.isEmpty() || coverageFrom < 1200 || coverageTo < coverageFrom
            || coverageTo > 2000) {
            throw new JSONException("مشخصات پوشش بانک مناسبت‌ها نامعتبر است");
        }
        // The older layout never carries a Hijri policy, so hijri rules there always match the
        // resolver's date without pack month starts.
        HijriPolicy hijriPolicy = canonical
            ? parseHijriPolicy(o.optJSONObject("hijri"), coverageFrom, coverageTo)
            : HijriPolicy.empty();
        JSONArray array = o.optJSONArray("events");
        // The events array must exist and hold at most 5000 yearly rules; an empty array is
        // accepted.
        if (array == null || array.length() > 5000) throw new JSONException("فهرست مناسبت‌ها نامعتبر است");
        ArrayList<Rule> rules = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String calendar = item.optString("calendar", "");
            if (!"solar".equals(calendar) && !"hijri".equals(calendar)
                && !"gregorian".equals(calendar)) {
                throw new JSONException("نوع تقویم نامعتبر است");
            }
            int month = validMonth(item);
            int day = validDay(item);
            // Day limits per calendar hold for any year: 30 for every Hijri month, 31 for solar
            // months 1 to 6 and 30 for months 7 to 12, and Gregorian lengths with February allowed
            // 29.
            int maxDay = "hijri".equals(calendar) ? 30
                : "solar".equals(calendar) ? (month <= 6 ? 31 : 30)
                : (month == 2 ? 29 : (month == 4 || month == 6 || month == 9 || month == 11 ? 30 : 31));
            if (day > maxDay) throw new JSONException("روز نامعتبر برای نوع تقویم");
            // The canonical layout needs a real Boolean holiday and String category; the older
            // layout falls back to false and "".
            if (canonical && (!(item.opt("holiday") instanceof Boolean)
                || !(item.opt("category") instanceof String))) {
                throw new JSONException("نوع رکورد نامعتبر است");
            }
            rules.add(new Rule(calendar, month, day, validTitle(item),
                item.optBoolean("holiday"), item.optString("category", "")));
        }

        ArrayList<ExactRule> exactRules = new ArrayList<>();
        if (exactArray != null) {
            if (exactArray.length() > 5000) {
                throw new JSONException("فهرست اصلاحات مناسبتی بیش از حد بزرگ است");
            }
            for (int i = 0; i < exactArray.length(); i++) {
                JSONObject item = exactArray.getJSONObject(i);
                int year, month, day;
                // A canonical item may give numeric year, month and day. Otherwise, as in the
                // older layout or a canonical item without year, a "date" string goes through
                // PersianDate.parse.
                if (canonical && item.has("year")) {
                    year = UpdateValidation.integer(item, "year");
                    month = UpdateValidation.integer(item, "month");
                    day = UpdateValidation.integer(item, "day");
                    if (year < 1200 || year > 2000 || month < 1 || month > 12 || day < 1 || day > 31) {
                        throw new JSONException("تاریخ مناسبت دقیق نامعتبر است");
                    }
                } else {
                    PersianDate date = PersianDate.parse(item.getString("date"));
                    year = date.year; month = date.month; day = date.day;
                }
                // The year must lie inside the pack's coverage, and the day is checked against the
                // actual Jalali month length of that year.
                if (year < coverageFrom || year > coverageTo || day > JalaliCalendar.daysInMonth(year, month)) {
                    throw new JSONException("تاریخ دقیق خارج از پوشش یا نامعتبر است");
                }
                if (canonical && (!(item.opt("holiday") instanceof Boolean)
                    || !(item.opt("category") instanceof String))) {
                    throw new JSONException("نوع رکورد دقیق نامعتبر است");
                }
                exactRules.add(new ExactRule(year, month, day, validTitle(item),
                    item.optBoolean("holiday"), item.optString("category", "")));
            }
        }
        return new EventPack(dataVersion, version, coverageFrom, coverageTo, publishedAt,
            builtIn, rules, exactRules, hijriPolicy);
    }

    /**
     * A missing "hijri" object yields the empty policy. If present, it needs the tabular
     * algorithm, a correctionVersion of at least 1 and at most 256 month starts.
     */
    private static HijriPolicy parseHijriPolicy(JSONObject o, int coverageFrom, int coverageTo)
        throws JSONException {
        if (o == null) return HijriPolicy.empty();
        if (!"tabular".equals(o.optString("algorithm", ""))) {
            throw new JSONException("الگوریتم تاریخ قمری پشتیبانی نمی‌شود");
        }
        int correction = UpdateValidation.integer(o, "correctionVersion");
        if (correction < 1) throw new JSONException("نسخه اصلاح قمری نامعتبر است");
        JSONArray array = o.optJSONArray("monthStarts");
        if (array == null || array.length() > 256) {
            throw new JSONException("فهرست شروع ماه‌های قمری نامعتبر است");
        }
        ArrayList<HijriMonthStart> starts = new ArrayList<>();
        // Minimum-value sentinels let the first entry pass the strictly-ascending check.
        long previousStartJdn = Long.MIN_VALUE;
        int previousIndex = Integer.MIN_VALUE;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            int hijriYear = UpdateValidation.integer(item, "hijriYear");
            int hijriMonth = UpdateValidation.integer(item, "hijriMonth");
            if (hijriYear < 1 || hijriMonth < 1 || hijriMonth > 12) {
                throw new JSONException("ماه قمری مرجع نامعتبر است");
            }
            if (!(item.opt("persianDate") instanceof String)) {
                throw new JSONException("تاریخ شمسی شروع ماه قمری باید متن باشد");
            }
            PersianDate persian;
            try {
                String text = item.getString("persianDate");
                // Requires zero-padded yyyy/mm/dd text before PersianDate.parse; any failure in
                // this block becomes a JSONException.
                if (!text.matches("\\d{4}/\\d{2}/\\d{2}")) throw new IllegalArgumentException();
                persian = PersianDate.parse(text);
            } catch (Exception e) {
                throw new JSONException("تاریخ شمسی شروع ماه قمری نامعتبر است");
            }
            if (persian.year < coverageFrom || persian.year > coverageTo) {
                throw new JSONException("شروع ماه قمری خارج از پوشش بانک داده است");
            }
            // The Julian day number of the Persian date is a plain day count, so it can be compared
            // directly with the tabular Hijri day number.
            long startJdn = persian.toJdn();
            long tabular = HijriDate.toJdn(hijriYear, hijriMonth, 1);
            // An official month start may sit at most 2 days from the computed tabular start for
            // the same Hijri month.
            if (Math.abs(startJdn - tabular) > 2) {
                throw new JSONException("شروع ماه رسمی بیش از ۲ روز با پایه محاسباتی اختلاف دارد");
            }
            // A linear month count used for ordering and adjacency. For example, 1446/9 gives
            // 1446*12+8 = 17360.
            int hijriIndex = hijriYear * 12 + hijriMonth - 1;
            // Persian starts and Hijri months must both strictly increase; skipped months are
            // allowed.
            if (startJdn <= previousStartJdn || hijriIndex <= previousIndex) {
                throw new JSONException("شروع ماه‌های قمری باید صعودی و بدون تکرار باشند");
            }
            // Length is checked only between adjacent Hijri months. For example, starts 17359 and
            // 17360 must be 29 or 30 days apart, while a gap skips the check.
            if (!starts.isEmpty() && hijriIndex == previousIndex + 1) {
                if (startJdn - previousStartJdn != 29 && startJdn - previousStartJdn != 30) {
                    throw new JSONException("فاصله دو ماه قمری متوالی باید ۲۹ یا ۳۰ روز باشد");
                }
            }
            starts.add(new HijriMonthStart(hijriYear, hijriMonth, persian, startJdn));
            previousStartJdn = startJdn;
            previousIndex = hijriIndex;
        }
        return new HijriPolicy(true, correction, starts);
    }

    /**
     * Range check only; per-calendar day limits are applied by the caller.
     */
    private static int validMonth(JSONObject item) throws JSONException {
        int month = UpdateValidation.integer(item, "month");
        if (month < 1 || month > 12) throw new JSONException("ماه مناسبت نامعتبر است");
        return month;
    }

    private static int validDay(JSONObject item) throws JSONException {
        int day = UpdateValidation.integer(item, "day");
        if (day < 1 || day > 31) throw new JSONException("روز مناسبت نامعتبر است");
        return day;
    }

    /**
     * The title must be a JSON string, non-empty after trimming and at most 240 UTF-16 chars; the
     * trimmed text is what is stored.
     */
    private static String validTitle(JSONObject item) throws JSONException {
        if (!(item.opt("title") instanceof String)) {
            throw new JSONException("عنوان باید متن باشد");
        }
        String title = item.optString("title", "").trim();
        if (title.isEmpty() || title.length() > 240) throw new JSONException("عنوان مناسبت نامعتبر است");
        return title;
    }

    /**
     * The stream is closed in finally even when readLimited throws.
     */
    private static byte[] readAsset(Context c) throws IOException {
        InputStream in = c.getAssets().open(ASSET_NAME);
        try { return readLimited(in, MAX_BYTES); }
        finally { in.close(); }
    }

    /**
     * The length pre-check rejects an oversized file cheaply, while readLimited still caps the
     * bytes if the file grows during reading.
     */
    private static byte[] readFile(File file) throws IOException {
        if (file.length() > MAX_BYTES) throw new IOException("بانک مناسبت‌ها بیش از حد بزرگ است");
        FileInputStream in = new FileInputStream(file);
        try { return readLimited(in, MAX_BYTES); }
        finally { in.close(); }
    }

    /**
     * The running total is checked before each write, so reading stops as soon as the sum would
     * exceed maximum rather than after buffering everything.
     */
    private static byte[] readLimited(InputStream in, int maximum) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int read, total = 0;
        while ((read = in.read(buf)) >= 0) {
            total += read;
            if (total > maximum) throw new IOException("حجم داده دریافتی بیش از حد مجاز است");
            out.write(buf, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * A yearly event keyed by month and day in one of three calendars.
     */
    private static final class Rule {
        final String calendar; final int month, day; final String title, category; final boolean holiday;
        Rule(String calendar, int month, int day, String title, boolean holiday, String category) {
            this.calendar = calendar; this.month = month; this.day = day;
            this.title = title; this.holiday = holiday; this.category = category;
        }
    }

    /**
     * A one-off event on a single Persian year, month and day.
     */
    private static final class ExactRule {
        final int year, month, day; final String title, category; final boolean holiday;
        ExactRule(int year, int month, int day, String title, boolean holiday, String category) {
            this.year = year; this.month = month; this.day = day;
            this.title = title; this.holiday = holiday; this.category = category;
        }
    }

    /**
     * present is false only for the empty policy, which resolves every date with the tabular
     * fallback.
     */
    private static final class HijriPolicy {
        final boolean present; final int correctionVersion; final List<HijriMonthStart> monthStarts;

        HijriPolicy(boolean present, int correctionVersion, List<HijriMonthStart> monthStarts) {
            this.present = present; this.correctionVersion = correctionVersion; this.monthStarts = monthStarts;
        }

        static HijriPolicy empty() { return new HijriPolicy(false, 0, new ArrayList<>()); }

        /**
         * Relies on monthStarts being ascending, as parse enforces. It finds the last start on or
         * before the date (previous) and the first one after it (next). With an adjacent next
         * month, the date is inside previous while delta is below the real month length; for
         * example, starts at day numbers 100 and 130 and a date of 129 give delta 29, length 30,
         * day 30. Without an adjacent next, only the first 29 days are taken from the list.
         */
        HijriDate resolve(PersianDate date) {
            long jdn = date.toJdn();
            HijriMonthStart previous = null, next = null;
            for (HijriMonthStart item : monthStarts) {
                if (item.persianJdn <= jdn) previous = item;
                else { next = item; break; }
            }
            // Dates before the first listed start, or outside the trusted window below, fall back
            // to HijriDate.fromJdn with 0.
            if (previous == null) return HijriDate.fromJdn(jdn, 0);
            long delta = jdn - previous.persianJdn;
            if (next != null && next.hijriIndex == previous.hijriIndex + 1) {
                long length = next.persianJdn - previous.persianJdn;
                if (delta >= 0 && delta < length) {
                    return new HijriDate(previous.hijriYear, previous.hijriMonth, (int) delta + 1);
                }
            } else if (delta >= 0 && delta < 29) {
                return new HijriDate(previous.hijriYear, previous.hijriMonth, (int) delta + 1);
            }
            return HijriDate.fromJdn(jdn, 0);
        }

        /**
         * Uses the same windows as resolve, so it returns true exactly when resolve answers from
         * the month-start list instead of the fallback.
         */
        boolean isAuthoritativeFor(PersianDate date) {
            long jdn = date.toJdn();
            HijriMonthStart previous = null, next = null;
            for (HijriMonthStart item : monthStarts) {
                if (item.persianJdn <= jdn) previous = item;
                else { next = item; break; }
            }
            if (previous == null) return false;
            long delta = jdn - previous.persianJdn;
            if (next != null && next.hijriIndex == previous.hijriIndex + 1) {
                return delta >= 0 && delta < next.persianJdn - previous.persianJdn;
            }
            return delta >= 0 && delta < 29;
        }
    }

    /**
     * hijriIndex uses the same formula as parseHijriPolicy, so adjacency checks in resolve agree
     * with those made at parse time.
     */
    private static final class HijriMonthStart {
        final int hijriYear, hijriMonth, hijriIndex; final PersianDate persianDate; final long persianJdn;
        HijriMonthStart(int hijriYear, int hijriMonth, PersianDate persianDate, long persianJdn) {
            this.hijriYear = hijriYear; this.hijriMonth = hijriMonth;
            hijriIndex = hijriYear * 12 + hijriMonth - 1;
            this.persianDate = persianDate; this.persianJdn = persianJdn;
        }
    }
}
