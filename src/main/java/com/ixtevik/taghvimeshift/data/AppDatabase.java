/*
 * Keeps the app's SQLite store of shift plans, daily cardex records, colleagues and user calendar
 * events, and backs it up to and restores it from JSON. Callers share one instance from get().
 * Cardex writes pass through two checks first, CardexCompanyPolicy and OvertimeBalancePolicy,
 * which read the active plan and other records through this same object. CardexMutations then
 * turns each record into rows through a Store callback. After a committed cardex change, reminders
 * are resynced and widgets are refreshed. Import replaces every table it finds in the backup
 * inside one transaction, then reseeds presets or picks an active plan if none is left.
 */
package com.ixtevik.taghvimeshift.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.core.ShiftEngine;
import com.ixtevik.taghvimeshift.reminder.ReminderScheduler;
import com.ixtevik.taghvimeshift.ui.WidgetStudio;
import com.ixtevik.taghvimeshift.work.CardexCompanyPolicy;
import com.ixtevik.taghvimeshift.work.OvertimeBalancePolicy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppDatabase extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    /**
     * Schema version handed to SQLiteOpenHelper; a device holding a lower version runs onUpgrade
     * on the next open.
     */
    private static final int DB_VERSION = 7;
    private static final String NAME = "taghvimeshift.db";
    /**
     * Process-wide singleton guarded by the synchronized get(), so every caller shares one helper
     * and its connection.
     */
    private static AppDatabase instance;
    /**
     * Application context, kept for the overtime policy checks and for the reminder and widget
     * refresh after cardex changes.
     */
    private final Context appContext;

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CardexSchema.upgrade(new CardexSchema.Store() {
            @Override
            public boolean hasColumn(String name) {
                return AppDatabase.hasColumn(db, "cardex", name);
            }

            @Override
            public void exec(String sql) {
                db.execSQL(sql);
            }
        });
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) if (column.equals(cursor.getString(nameIndex))) return true;
            return false;
        } finally {
            cursor.close();
        }
    }

    public static synchronized AppDatabase get(Context context) {
        // The application context is stored rather than the caller's, so that a passed Activity is
        // not kept alive by the static field.
        if (instance == null) instance = new AppDatabase(context.getApplicationContext());
        return instance;
    }

    private AppDatabase(Context context) {
        super(context, NAME, null, DB_VERSION);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs each time a connection is opened, so the foreign key setting has to be
        // applied here rather than once in onCreate.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shift_plans (id INTEGER PRIMARY KEY AUTOINCREMENT, company TEXT NOT NULL, team TEXT NOT NULL, anchor_jdn INTEGER NOT NULL, pattern TEXT NOT NULL, active INTEGER NOT NULL DEFAULT 0)");
        // date is the primary key, so each calendar day has at most one cardex row; the jdn index
        // below serves the range and ordering queries.
        db.execSQL("CREATE TABLE cardex (date TEXT PRIMARY KEY, jdn INTEGER NOT NULL, note TEXT NOT NULL DEFAULT '', note_time TEXT NOT NULL DEFAULT '', note_ink TEXT NOT NULL DEFAULT '', rest_enabled INTEGER NOT NULL DEFAULT 0, rest_start TEXT NOT NULL DEFAULT '', rest_end TEXT NOT NULL DEFAULT '', leave_enabled INTEGER NOT NULL DEFAULT 0, leave_start TEXT NOT NULL DEFAULT '', leave_end TEXT NOT NULL DEFAULT '', swap_enabled INTEGER NOT NULL DEFAULT 0, swap_note TEXT NOT NULL DEFAULT '', swap_time TEXT NOT NULL DEFAULT '', overtime_enabled INTEGER NOT NULL DEFAULT 0, overtime_start TEXT NOT NULL DEFAULT '', overtime_end TEXT NOT NULL DEFAULT '', swap_shift_code TEXT NOT NULL DEFAULT '', rest_full_shift INTEGER NOT NULL DEFAULT 0, leave_full_shift INTEGER NOT NULL DEFAULT 0, overtime_shift_code TEXT NOT NULL DEFAULT '', overtime_day_offset INTEGER NOT NULL DEFAULT 99, overtime_type TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX cardex_jdn ON cardex(jdn)");
        db.execSQL("CREATE TABLE colleagues (id INTEGER PRIMARY KEY AUTOINCREMENT, team TEXT NOT NULL DEFAULT '', name TEXT NOT NULL, role TEXT NOT NULL DEFAULT '', mobile1 TEXT NOT NULL DEFAULT '', mobile2 TEXT NOT NULL DEFAULT '', phone TEXT NOT NULL DEFAULT '', info TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE user_events (id INTEGER PRIMARY KEY AUTOINCREMENT, year INTEGER NOT NULL DEFAULT 0, month INTEGER NOT NULL, day INTEGER NOT NULL, title TEXT NOT NULL, holiday INTEGER NOT NULL DEFAULT 0)");
        // Presets are inserted in the same onCreate call, so a fresh database always opens with
        // plans and exactly one of them active.
        seedPresets(db);
    }

    /**
     * Each group of four teams shares one pattern and differs only in anchor day; for example,
     * anchors on day 1 and day 3 put two teams two steps apart in the same cycle. Only the last
     * preset is seeded active.
     */
    private static void seedPresets(SQLiteDatabase db) {
        String rotation14 = "D,D,E,E,O,N,N,O";
        String factory = "D,N,O,O";
        addPlan(db, "پلی اکریل ایران", "A", 1398, 1, 5, rotation14, false);
        addPlan(db, "پلی اکریل ایران", "B", 1398, 1, 1, rotation14, false);
        addPlan(db, "پلی اکریل ایران", "C", 1398, 1, 7, rotation14, false);
        addPlan(db, "پلی اکریل ایران", "D", 1398, 1, 3, rotation14, false);
        addPlan(db, "فولاد مبارکه", "A", 1398, 1, 1, factory, false);
        addPlan(db, "فولاد مبارکه", "B", 1398, 1, 3, factory, false);
        addPlan(db, "فولاد مبارکه", "C", 1398, 1, 4, factory, false);
        addPlan(db, "فولاد مبارکه", "D", 1398, 1, 2, factory, false);
        addPlan(db, "ذوب آهن", "A", 1398, 1, 1, rotation14, false);
        addPlan(db, "ذوب آهن", "B", 1398, 1, 3, rotation14, false);
        addPlan(db, "ذوب آهن", "C", 1398, 1, 5, rotation14, false);
        addPlan(db, "ذوب آهن", "D", 1398, 1, 7, rotation14, false);
        addPlan(db, "جنرال", "روزکار", 1398, 1, 1, "O,O,D,D,D,D,D", true);
    }

    private static long addPlan(SQLiteDatabase db, String company, String team, int y, int m, int d, String pattern, boolean active) {
        ContentValues v = new ContentValues();
        v.put("company", company); v.put("team", team);
        // The anchor is stored as a Julian day number, which lets shift positions be computed by
        // subtracting day counts with no calendar arithmetic.
        v.put("anchor_jdn", JalaliCalendar.toJdn(y, m, d));
        v.put("pattern", pattern); v.put("active", active ? 1 : 0);
        return db.insertOrThrow("shift_plans", null, v);
    }

    public Set<String> cardexShiftCodes() {
        Set<String> codes = new HashSet<>();
        // A row qualifies if either feature is enabled, and both code columns are read from it. A
        // code can therefore be collected from a column whose own feature is off.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT swap_shift_code, overtime_shift_code FROM cardex WHERE swap_enabled=1 OR overtime_enabled=1", null)) {
            while (c.moveToNext()) for (int i = 0; i < 2; i++) {
                String s = c.getString(i);
                // Codes are trimmed and upper-cased with Locale.US so that " n " and "N" count as
                // one entry and the result does not depend on the device locale.
                if (s != null && !s.trim().isEmpty()) codes.add(s.trim().toUpperCase(Locale.US));
            }
        }
        return codes;
    }

    // Shift plans
    public List<ShiftPlan> plans() {
        List<ShiftPlan> out = new ArrayList<>();
        // Sorted by company then team; activePlan falls back to the first entry of this order.
        Cursor c = getReadableDatabase().query("shift_plans", null, null, null, null, null, "company, team");
        try { while (c.moveToNext()) out.add(readPlan(c)); } finally { c.close(); }
        return out;
    }
    public ShiftPlan activePlan() {
        // If several rows are flagged active, the lowest id wins.
        Cursor c = getReadableDatabase().query("shift_plans", null, "active=1", null, null, null, "id", "1");
        try { if (c.moveToFirst()) return readPlan(c); }
        finally { c.close(); }
        // When no plan is flagged, the first plan in company/team order is made active and
        // persisted. Reading the active plan can therefore write to the database.
        List<ShiftPlan> all = plans();
        // An empty plan table is an error here; onCreate and importJson both refill the table, so
        // this is only reached if every plan was deleted some other way.
        if (all.isEmpty()) throw new IllegalStateException("هیچ الگوی شیفتی وجود ندارد");
        setActivePlan(all.get(0).id);
        return all.get(0);
    }
    public void setActivePlan(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // All flags are cleared before one is set, inside one transaction, so at most one plan
            // is ever active. If the id does not exist, none is active until activePlan repairs
            // it.
            ContentValues off = new ContentValues(); off.put("active", 0); db.update("shift_plans", off, null, null);
            ContentValues on = new ContentValues(); on.put("active", 1); db.update("shift_plans", on, "id=?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    public long savePlan(ShiftPlan plan) {
        ContentValues v = planValues(plan);
        long id;
        // An id above zero means an update of an existing row; otherwise the new row id is written
        // back into the plan object.
        if (plan.id > 0) { getWritableDatabase().update("shift_plans", v, "id=?", new String[]{String.valueOf(plan.id)}); id = plan.id; }
        else { id = getWritableDatabase().insertOrThrow("shift_plans", null, v); plan.id = id; }
        // Saving a plan with active off does not pick a replacement. If it was the active plan,
        // none stays flagged until the next activePlan call.
        if (plan.active) setActivePlan(id);
        return id;
    }
    public boolean deletePlan(long id) {
        // The active plan cannot be deleted. This call may itself throw on an empty table or
        // activate a plan first.
        if (activePlan().id == id) return false;
        return getWritableDatabase().delete("shift_plans", "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    // Cardex
    public CardexRecord cardex(String date) {
        Cursor c = getReadableDatabase().query("cardex", null, "date=?", new String[]{date}, null, null, null);
        try { return c.moveToFirst() ? readCardex(c) : null; } finally { c.close(); }
    }
    public List<CardexRecord> recentCardex(int limit) {
        List<CardexRecord> out = new ArrayList<>();
        // The limit is passed as text because SQLiteDatabase.query takes LIMIT as a String;
        // exportJson passes Integer.MAX_VALUE to read every row.
        Cursor c = getReadableDatabase().query("cardex", null, null, null, null, null, "jdn DESC", String.valueOf(limit));
        try { while (c.moveToNext()) out.add(readCardex(c)); } finally { c.close(); }
        return out;
    }
    public List<CardexRecord> cardexBetween(long firstJdn, long lastJdn) {
        // The bounds are ordered before querying, so cardexBetween(20, 10) returns the same rows
        // as cardexBetween(10, 20), sorted by jdn.
        long from = Math.min(firstJdn, lastJdn), to = Math.max(firstJdn, lastJdn);
        List<CardexRecord> out = new ArrayList<>();
        Cursor c = getReadableDatabase().query("cardex", null, "jdn>=? AND jdn<=?", new String[]{String.valueOf(from), String.valueOf(to)}, null, null, "jdn");
        try { while (c.moveToNext()) out.add(readCardex(c)); } finally { c.close(); }
        return out;
    }
    public void saveCardex(CardexRecord record) {
        // A null record or a record with no date skips both policy checks and goes straight to
        // CardexMutations.
        if (record != null && record.date != null) {
            PersianDate changedDate = PersianDate.parse(record.date);
            String companyError = CardexCompanyPolicy.validationError(this, changedDate, activePlan(), record);
            if (companyError != null) throw new IllegalStateException(companyError);
            // The final false is the same flag that deleteCardex passes as true.
            if (!OvertimeBalancePolicy.mutationAllowed(appContext, this, changedDate, record, false)) {
                throw new IllegalStateException("موجودی اضافه\u200cکاری این ماه برای این مقدار استراحت کافی نیست");
            }
        }
        CardexMutations.save(record, cardexStore());
    }

    public void saveCardexBatch(List<CardexRecord> records) {
        if (records == null || records.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // The active plan is read once, before the transaction, and is used to validate every
        // record in the batch.
        ShiftPlan plan = activePlan();
        CardexMutations.Store store = new CardexMutations.Store() {
            @Override public void write(Map<String, Object> row) {
                if (db.insertWithOnConflict("cardex", null, sqlContentValues(row), SQLiteDatabase.CONFLICT_REPLACE) < 0)
                    throw new SQLiteException("Cardex batch save failed");
            }
            @Override public void delete(String key) { db.delete("cardex", "date=?", new String[]{key}); }
            // The change hook does nothing per record, so the reminder sync and widget refresh run
            // once, after the commit.
            @Override public void changed() { }
        };
        db.beginTransaction();
        try {
            for (CardexRecord record : records) {
                // Any invalid record throws inside the transaction, so endTransaction rolls back
                // every row the batch had already written.
                if (record == null || record.date == null) throw new IllegalArgumentException("Cardex batch record/date is required");
                PersianDate date = PersianDate.parse(record.date);
                String companyError = CardexCompanyPolicy.validationError(this, date, plan, record);
                if (companyError != null) throw new IllegalStateException(companyError);
                if (!OvertimeBalancePolicy.mutationAllowed(appContext, this, date, record, false)) {
                    throw new IllegalStateException("موجودی اضافه\u200cکاری این ماه برای این مقدار استراحت کافی نیست");
                }
                CardexMutations.save(record, store);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Only reached when the whole batch committed; a failed batch triggers no refresh.
        cardexChanged();
    }

    public void deleteCardex(String date) {
        PersianDate changedDate = PersianDate.parse(date);
        // A negative or zero result means the day can be removed as is. A positive result is the
        // number of rest minutes that must first be cut from the same month.
        int requiredRelease = OvertimeBalancePolicy.requiredRestReleaseMinutes(
                appContext, this, changedDate, null, true);
        if (requiredRelease > 0) {
            throw new IllegalStateException(
                    "اول " + PersianDigits.of(CardexStats.formatDuration(requiredRelease))
                            + " از استراحت\u200cهای همین ماه را کم کن");
        }
        CardexMutations.delete(date, cardexStore());
    }
    private CardexMutations.Store cardexStore() {
        return new CardexMutations.Store() {
            @Override public void write(Map<String, Object> values) {
                // CONFLICT_REPLACE turns the write into an upsert on the date key; a negative row
                // id reports failure, so it is raised as an exception instead of being dropped.
                if (getWritableDatabase().insertWithOnConflict("cardex", null, sqlContentValues(values), SQLiteDatabase.CONFLICT_REPLACE) < 0)
                    throw new SQLiteException("Cardex save failed");
            }
            @Override public void delete(String date) { getWritableDatabase().delete("cardex", "date=?", new String[]{date}); }
            @Override public void changed() { cardexChanged(); }
        };
    }
    private void cardexChanged() {
        // Reminder scheduling and widgets both depend on cardex data, so both are refreshed after
        // every committed cardex change.
        ReminderScheduler.syncAsync(appContext);
        WidgetStudio.refresh(appContext);
    }

    // Colleagues
    public List<Colleague> colleagues() {
        List<Colleague> out = new ArrayList<>();
        Cursor c = getReadableDatabase().query("colleagues", null, null, null, null, null, "team, name");
        try { while (c.moveToNext()) out.add(readColleague(c)); } finally { c.close(); }
        return out;
    }
    public long saveColleague(Colleague x) {
        ContentValues v = colleagueValues(x);
        if (x.id > 0) {
            getWritableDatabase().update("colleagues", v, "id=?", new String[]{String.valueOf(x.id)});
            return x.id;
        } else {
            x.id = getWritableDatabase().insertOrThrow("colleagues", null, v);
            return x.id;
        }
    }
    public void deleteColleague(long id) { getWritableDatabase().delete("colleagues", "id=?", new String[]{String.valueOf(id)}); }

    // user_events
    public List<UserEvent> userEvents(PersianDate day) {
        List<UserEvent> out = new ArrayList<>();
        // A stored year of 0 marks an event that recurs every year on that month and day; other
        // rows match only their own year.
        Cursor c = getReadableDatabase().query("user_events", null, "month=? AND day=? AND (year=0 OR year=?)", new String[]{String.valueOf(day.month), String.valueOf(day.day), String.valueOf(day.year)}, null, null, "id");
        try { while(c.moveToNext()) out.add(readUserEvent(c)); } finally { c.close(); }
        return out;
    }
    public List<UserEvent> allUserEvents() {
        List<UserEvent> out = new ArrayList<>();
        Cursor c = getReadableDatabase().query("user_events", null, null, null, null, null, "month, day, year");
        try { while(c.moveToNext()) out.add(readUserEvent(c)); } finally { c.close(); }
        return out;
    }
    public long saveUserEvent(UserEvent x) {
        ContentValues v = userEventValues(x);
        if (x.id > 0) { getWritableDatabase().update("user_events", v, "id=?", new String[]{String.valueOf(x.id)}); return x.id; }
        else { x.id = getWritableDatabase().insertOrThrow("user_events", null, v); return x.id; }
    }
    public void deleteUserEvent(long id) { getWritableDatabase().delete("user_events", "id=?", new String[]{String.valueOf(id)}); }

    // Backup export & import
    public JSONObject exportJson(int hijriOffset) throws JSONException {
        JSONObject root = new JSONObject();
        // "format" is the marker that importJson checks before touching any data.
        root.put("format", "taghvimeshift-backup"); root.put("version", 1); root.put("hijriOffset", hijriOffset);
        root.put("plans", plansJson()); root.put("cardex", cardexJson()); root.put("colleagues", colleaguesJson()); root.put("events", eventsJson());
        return root;
    }
    public ImportResult importJson(JSONObject root) throws JSONException {
        // The marker is checked before any transaction starts, so a foreign file changes nothing.
        if (!"taghvimeshift-backup".equals(root.optString("format"))) throw new JSONException("قالب فایل پشتیبان شناخته\u200cشده نیست");
        ImportResult r = new ImportResult();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // A section missing from the backup leaves its table untouched; a section that is
            // present, even empty, replaces the whole table.
            JSONArray arr = root.optJSONArray("plans");
            if (arr != null) {
                db.delete("shift_plans", null, null);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i); ContentValues v = new ContentValues();
                    v.put("company", o.optString("company", "سفارشی")); v.put("team", o.optString("team", "A"));
                    // anchorJdn is the only required plan field: getLong throws on a missing value
                    // and rolls back the whole import. The pattern is stored as given, without the
                    // normalizing that savePlan applies.
                    v.put("anchor_jdn", o.getLong("anchorJdn")); v.put("pattern", o.optString("pattern", "O"));
                    v.put("active", o.optBoolean("active") ? 1 : 0); db.insertOrThrow("shift_plans", null, v); r.plans++;
                }
            }
            r.cardex = importArray(db, "cardex", root.optJSONArray("cardex"));
            // The reported cardex count is the table's row count after import.
            r.cardex = (int) queryLong(db, "SELECT COUNT(*) FROM cardex");
            r.colleagues = importArray(db, "colleagues", root.optJSONArray("colleagues"));
            r.events = importArray(db, "events", root.optJSONArray("events"));
            // An empty or missing plan list would leave the table empty, which makes activePlan
            // throw, so the presets are restored.
            if (queryLong(db, "SELECT COUNT(*) FROM shift_plans") == 0) seedPresets(db);
            // If no imported plan was flagged active, the one with the lowest id is flagged so
            // that activePlan finds one directly.
            if (queryLong(db, "SELECT COUNT(*) FROM shift_plans WHERE active=1") == 0) db.execSQL("UPDATE shift_plans SET active=1 WHERE id=(SELECT MIN(id) FROM shift_plans)");
            // The offset is clamped to the range -2..2, so a stored 5 becomes 2 and a stored -3
            // becomes -2.
            db.setTransactionSuccessful(); r.hijriOffset = Math.max(-2, Math.min(2, root.optInt("hijriOffset", 0)));
        } finally { db.endTransaction(); }
        return r;
    }

    private static String normalizedPattern(String pattern) {
        // Pattern text is rebuilt from ShiftEngine's parsed codes joined by commas, so stored
        // patterns always use the form the engine reads back.
        String[] parsed = ShiftEngine.parsePattern(pattern);
        StringBuilder out = new StringBuilder();
        for (String code : parsed) {
            if (out.length() > 0) out.append(',');
            out.append(code);
        }
        return out.toString();
    }

    private int importArray(SQLiteDatabase db, String type, JSONArray arr) throws JSONException {
        if (arr == null) return 0;
        // The backup calls the events section "events" while the table is user_events; every other
        // type name is used as the table name.
        int count = 0; String table = type.equals("events") ? "user_events" : type;
        // The target table is cleared only once the array is known to exist.
        db.delete(table, null, null);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i); ContentValues v = new ContentValues();
            if (type.equals("cardex")) {
                // Cardex rows go through CardexCodec, the same mapping used for export and normal
                // saves, so backup and SQL columns stay in step.
                v = cardexValues(CardexCodec.fromJson(o));
            } else if (type.equals("colleagues")) {
                v.put("team", o.optString("team")); v.put("name", o.optString("name"));
                v.put("role", o.optString("role")); v.put("mobile1", o.optString("mobile1"));
                v.put("mobile2", o.optString("mobile2")); v.put("phone", o.optString("phone"));
                v.put("info", o.optString("info"));
            } else {
                // Month and day are required (getInt throws when they are missing), while a
                // missing year becomes 0, which makes the event recur every year.
                v.put("year", o.optInt("year")); v.put("month", o.getInt("month"));
                v.put("day", o.getInt("day")); v.put("title", o.optString("title"));
                v.put("holiday", o.optBoolean("holiday") ? 1 : 0);
            }
            db.insertOrThrow(table, null, v); count++;
        }
        return count;
    }
    private JSONArray plansJson() throws JSONException {
        JSONArray a = new JSONArray();
        for (ShiftPlan p : plans()) {
            JSONObject o = new JSONObject(); o.put("company", p.company); o.put("team", p.team);
            // Plan ids are not exported; import lets SQLite assign new ones.
            o.put("anchorJdn", p.anchorJdn); o.put("pattern", p.pattern); o.put("active", p.active); a.put(o);
        }
        return a;
    }
    private JSONArray cardexJson() throws JSONException {
        JSONArray a = new JSONArray();
        for (CardexRecord c : recentCardex(Integer.MAX_VALUE)) a.put(CardexCodec.toJson(c));
        return a;
    }
    private JSONArray colleaguesJson() throws JSONException {
        JSONArray a = new JSONArray();
        for (Colleague x : colleagues()) {
            JSONObject o = new JSONObject(); o.put("team", x.team); o.put("name", x.name); o.put("role", x.role);
            o.put("mobile1", x.mobile1); o.put("mobile2", x.mobile2); o.put("phone", x.phone); o.put("info", x.info); a.put(o);
        }
        return a;
    }
    private JSONArray eventsJson() throws JSONException {
        JSONArray a = new JSONArray();
        for (UserEvent e : allUserEvents()) {
            JSONObject o = new JSONObject(); o.put("year", e.year); o.put("month", e.month); o.put("day", e.day); o.put("title", e.title); o.put("holiday", e.holiday); a.put(o);
        }
        return a;
    }

    private static ShiftPlan readPlan(Cursor c) {
        ShiftPlan p = new ShiftPlan(); p.id = c.getLong(c.getColumnIndexOrThrow("id")); p.company = c.getString(c.getColumnIndexOrThrow("company")); p.team = c.getString(c.getColumnIndexOrThrow("team"));
        p.anchorJdn = c.getLong(c.getColumnIndexOrThrow("anchor_jdn")); p.pattern = c.getString(c.getColumnIndexOrThrow("pattern")); p.active = c.getInt(c.getColumnIndexOrThrow("active")) != 0; return p;
    }
    private static CardexRecord readCardex(Cursor c) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String col : CardexCodec.COLUMNS) {
            int i = c.getColumnIndexOrThrow(col);
            // The jdn, *_enabled and *_full_shift columns are read as numbers; every other cardex
            // column is read as text before CardexCodec rebuilds the record.
            values.put(col, col.equals("jdn") || col.endsWith("_enabled") || col.endsWith("_full_shift") ? c.getLong(i) : c.getString(i));
        }
        return CardexCodec.fromSql(values);
    }
    private static Colleague readColleague(Cursor c) {
        Colleague x = new Colleague(); x.id = c.getLong(c.getColumnIndexOrThrow("id")); x.team = c.getString(c.getColumnIndexOrThrow("team")); x.name = c.getString(c.getColumnIndexOrThrow("name"));
        x.role = c.getString(c.getColumnIndexOrThrow("role")); x.mobile1 = c.getString(c.getColumnIndexOrThrow("mobile1")); x.mobile2 = c.getString(c.getColumnIndexOrThrow("mobile2"));
        x.phone = c.getString(c.getColumnIndexOrThrow("phone")); x.info = c.getString(c.getColumnIndexOrThrow("info")); return x;
    }
    private static UserEvent readUserEvent(Cursor c) {
        UserEvent e = new UserEvent(); e.id = c.getLong(c.getColumnIndexOrThrow("id")); e.year = c.getInt(c.getColumnIndexOrThrow("year"));
        e.month = c.getInt(c.getColumnIndexOrThrow("month")); e.day = c.getInt(c.getColumnIndexOrThrow("day"));
        e.title = c.getString(c.getColumnIndexOrThrow("title")); e.holiday = c.getInt(c.getColumnIndexOrThrow("holiday")) != 0; return e;
    }
    private static ContentValues planValues(ShiftPlan p) {
        // A missing company or team falls back to the same defaults importJson uses for missing
        // fields.
        ContentValues v = new ContentValues(); v.put("company", p.company == null ? "سفارشی" : p.company.trim()); v.put("team", p.team == null ? "A" : p.team.trim());
        v.put("anchor_jdn", p.anchorJdn); v.put("pattern", normalizedPattern(p.pattern)); v.put("active", p.active ? 1 : 0); return v;
    }
    private static ContentValues cardexValues(CardexRecord c) {
        return sqlContentValues(CardexCodec.sqlValues(c));
    }
    private static ContentValues sqlContentValues(Map<String, Object> values) {
        ContentValues v = new ContentValues();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            // Integer and Long values stay numeric; any other value is stored as its trimmed
            // string form.
            if (value instanceof Integer) v.put(e.getKey(), (Integer) value);
            else if (value instanceof Long) v.put(e.getKey(), (Long) value);
            else v.put(e.getKey(), safe(String.valueOf(value)));
        }
        return v;
    }
    private static ContentValues colleagueValues(Colleague x) {
        ContentValues v = new ContentValues(); v.put("team", safe(x.team)); v.put("name", safe(x.name)); v.put("role", safe(x.role));
        v.put("mobile1", safe(x.mobile1)); v.put("mobile2", safe(x.mobile2)); v.put("phone", safe(x.phone)); v.put("info", safe(x.info)); return v;
    }
    private static ContentValues userEventValues(UserEvent e) {
        ContentValues v = new ContentValues(); v.put("year", e.year); v.put("month", e.month); v.put("day", e.day); v.put("title", safe(e.title)); v.put("holiday", e.holiday ? 1 : 0); return v;
    }
    /**
     * Returns the first column of the first row, or 0 when the query yields no rows.
     */
    private static long queryLong(SQLiteDatabase db, String sql) { Cursor c = db.rawQuery(sql, null); try { return c.moveToFirst() ? c.getLong(0) : 0; } finally { c.close(); } }
    /**
     * Null becomes an empty string and the text is trimmed, which satisfies the NOT NULL DEFAULT
     * '' text columns.
     */
    private static String safe(String s) { return s == null ? "" : s.trim(); }

    /**
     * Counts of rows restored per section, plus the clamped Hijri offset, which the caller
     * applies.
     */
    public static final class ImportResult {
        public int plans, cardex, colleagues, events, hijriOffset;
        public String summary() { return "الگوها: " + plans + "، کارکرد: " + cardex + "، همکاران: " + colleagues + "، مناسبت\u200cها: " + events; }
    }
}
