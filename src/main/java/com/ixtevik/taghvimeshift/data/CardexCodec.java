/*
 * Converts a `CardexRecord` to and from two shapes: a JSON object with camelCase keys for backups,
 * and a map of snake_case SQL column values. `COLUMNS` and `FIELDS` are parallel arrays. Index i
 * pairs a column name with its JSON key, and both SQL directions go through a JSON object built by
 * `toJson` or fed to `decode`. Records read from JSON are normalized to their selected work mode;
 * records read from SQL are taken as stored.
 */
package com.ixtevik.taghvimeshift.data;

import com.ixtevik.taghvimeshift.core.PersianDate;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CardexCodec {
    /**
     * Must keep the same length and order as `FIELDS`; a new field needs an entry in both, plus
     * lines in `toJson` and `decode`.
     */
    public static final String[] COLUMNS = {
            "date", "jdn", "note", "note_time", "note_ink",
            "rest_enabled", "rest_start", "rest_end",
            "leave_enabled", "leave_start", "leave_end",
            "swap_enabled", "swap_note", "swap_time", "overtime_enabled", "overtime_start", "overtime_end",
            "swap_shift_code", "rest_full_shift", "leave_full_shift",
            "overtime_shift_code", "overtime_day_offset", "overtime_type"
    };

    private static final String[] FIELDS = {
            "date", "jdn", "note", "noteTime", "noteInk",
            "rest", "restStart", "restEnd",
            "leave", "leaveStart", "leaveEnd",
            "swap", "swapNote", "swapTime", "overtime", "overtimeStart", "overtimeEnd",
            "swapShiftCode", "restFullShift", "leaveFullShift",
            "overtimeShiftCode", "overtimeDayOffset", "overtimeType"
    };

    private CardexCodec() {
    }

    /**
     * Normalizing here means an imported record keeps only the fields of the work mode
     * `DayWorkResolver` selects for it.
     */
    public static CardexRecord fromJson(JSONObject object) throws JSONException {
        return decode(object, true);
    }

    /**
     * `date` is required and `jdn` is always recomputed from it, so any stored jdn is ignored; an
     * unparseable date becomes a `JSONException`. Missing strings read as "" and missing flags as
     * false.
     */
    private static CardexRecord decode(JSONObject object, boolean normalize) throws JSONException {
        CardexRecord record = new CardexRecord();
        record.date = object.getString("date");
        try {
            record.jdn = PersianDate.parse(record.date).toJdn();
        } catch (RuntimeException exception) {
            throw new JSONException("تاریخ کارکرد نامعتبر است");
        }
        record.note = object.optString("note");
        record.noteTime = object.optString("noteTime");
        record.noteInk = object.optString("noteInk");
        record.rest = object.optBoolean("rest");
        // When the key is absent, full-shift copies the flag, so {"rest":true} decodes with
        // `restFullShift` true.
        record.restFullShift = object.optBoolean("restFullShift", record.rest);
        record.restStart = object.optString("restStart");
        record.restEnd = object.optString("restEnd");
        record.leave = object.optBoolean("leave");
        record.leaveFullShift = object.optBoolean("leaveFullShift", record.leave);
        record.leaveStart = object.optString("leaveStart");
        record.leaveEnd = object.optString("leaveEnd");
        record.swap = object.optBoolean("swap");
        record.swapNote = object.optString("swapNote");
        record.swapTime = object.optString("swapTime");
        record.swapShiftCode = object.optString("swapShiftCode");
        record.overtime = object.optBoolean("overtime");
        record.overtimeStart = object.optString("overtimeStart");
        record.overtimeEnd = object.optString("overtimeEnd");
        record.overtimeShiftCode = object.optString("overtimeShiftCode");
        // A missing offset gets 99, the same default `CardexRecord` uses.
        record.overtimeDayOffset = object.optInt("overtimeDayOffset", 99);
        record.overtimeType = object.optString("overtimeType");
        if (normalize) record.normalizeOperational();
        return record;
    }

    public static JSONObject toJson(CardexRecord record) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("date", record.date);
        object.put("jdn", record.jdn);
        object.put("note", record.note);
        object.put("noteTime", record.noteTime);
        object.put("noteInk", record.noteInk);
        object.put("rest", record.rest);
        object.put("restFullShift", record.restFullShift);
        object.put("restStart", record.restStart);
        object.put("restEnd", record.restEnd);
        object.put("leave", record.leave);
        object.put("leaveFullShift", record.leaveFullShift);
        object.put("leaveStart", record.leaveStart);
        object.put("leaveEnd", record.leaveEnd);
        object.put("swap", record.swap);
        object.put("swapNote", record.swapNote);
        object.put("swapTime", record.swapTime);
        object.put("swapShiftCode", record.swapShiftCode);
        object.put("overtime", record.overtime);
        object.put("overtimeStart", record.overtimeStart);
        object.put("overtimeEnd", record.overtimeEnd);
        object.put("overtimeShiftCode", record.overtimeShiftCode);
        object.put("overtimeDayOffset", record.overtimeDayOffset);
        object.put("overtimeType", record.overtimeType);
        return object;
    }

    /**
     * Rows are keyed in `COLUMNS` order via `LinkedHashMap`; booleans become 1 or 0, so `rest`
     * true gives rest_enabled = 1. The checked `JSONException` is rethrown unchecked.
     */
    public static Map<String, Object> sqlValues(CardexRecord record) {
        Map<String, Object> values = new LinkedHashMap<>();
        try {
            JSONObject json = toJson(record);
            for (int i = 0; i < COLUMNS.length; i++) {
                Object value = json.opt(FIELDS[i]);
                if (value instanceof Boolean) value = ((Boolean) value) ? 1 : 0;
                // A null field is absent from the JSON built by `toJson`, so `opt` returns null
                // and the column gets "" instead of SQL NULL.
                values.put(COLUMNS[i], value == null || value == JSONObject.NULL ? "" : value);
            }
            return values;
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * Columns ending in _enabled or _full_shift become booleans, true only for a nonzero `Number`;
     * a missing column or a string gives false. Null values leave the JSON key unset, so the
     * defaults in `decode` apply.
     */
    public static CardexRecord fromSql(Map<String, Object> row) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < COLUMNS.length; i++) {
                Object value = row.get(COLUMNS[i]);
                if (COLUMNS[i].endsWith("_enabled") || COLUMNS[i].endsWith("_full_shift")) {
                    value = value instanceof Number && ((Number) value).intValue() != 0;
                }
                json.put(FIELDS[i], value);
            }
            // No normalization: a stored row is returned exactly as written.
            return decode(json, false);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }
}
