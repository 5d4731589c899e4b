/*
 * A mutable record of one day: note fields plus four work blocks (rest, leave, swap, overtime),
 * each a flag with its details. `DayWorkResolver.mode` picks which block applies.
 * `normalizeOperational` blanks the others, and `summary` describes only the chosen one. Strings
 * default to "" and the overtime offset to 99.
 */
package com.ixtevik.taghvimeshift.data;

import android.content.Context;

import com.ixtevik.taghvimeshift.work.DayWorkResolver;

public final class CardexRecord {
    public String date;
    public long jdn;
    public String note = "";
    public String noteTime = "";
    public String noteInk = "";
    public boolean rest;
    public boolean restFullShift;
    public String restStart = "";
    public String restEnd = "";
    public boolean leave;
    public boolean leaveFullShift;
    public String leaveStart = "";
    public String leaveEnd = "";
    public boolean swap;
    public String swapNote = "";
    public String swapTime = "";
    public String swapShiftCode = "";
    public boolean overtime;
    public String overtimeStart = "";
    public String overtimeEnd = "";
    public String overtimeShiftCode = "";
    public String overtimeType = "";
    public int overtimeDayOffset = 99;

    /**
     * Copies field by field; a new field needs a line here, in `clearOperational`, in
     * `normalizeOperational` and in `CardexCodec`.
     */
    public CardexRecord copy() {
        CardexRecord r = new CardexRecord();
        r.date = date;
        r.jdn = jdn;
        r.note = note;
        r.noteTime = noteTime;
        r.noteInk = noteInk;
        r.rest = rest;
        r.restFullShift = restFullShift;
        r.restStart = restStart;
        r.restEnd = restEnd;
        r.leave = leave;
        r.leaveFullShift = leaveFullShift;
        r.leaveStart = leaveStart;
        r.leaveEnd = leaveEnd;
        r.swap = swap;
        r.swapNote = swapNote;
        r.swapTime = swapTime;
        r.swapShiftCode = swapShiftCode;
        r.overtime = overtime;
        r.overtimeStart = overtimeStart;
        r.overtimeEnd = overtimeEnd;
        r.overtimeShiftCode = overtimeShiftCode;
        r.overtimeDayOffset = overtimeDayOffset;
        r.overtimeType = overtimeType;
        return r;
    }

    /**
     * Resets all four work blocks to their defaults while keeping the note fields.
     */
    public void clearOperational() {
        rest = false;
        restFullShift = false;
        restStart = "";
        restEnd = "";
        leave = false;
        leaveFullShift = false;
        leaveStart = "";
        leaveEnd = "";
        swap = false;
        swapNote = "";
        swapTime = "";
        swapShiftCode = "";
        overtime = false;
        overtimeStart = "";
        overtimeEnd = "";
        overtimeShiftCode = "";
        overtimeDayOffset = 99;
        overtimeType = "";
    }

    /**
     * The mode is read once before any clearing, so blanking one block cannot change which block
     * survives.
     */
    public void normalizeOperational() {
        int selected = DayWorkResolver.mode(this);
        if (selected != DayWorkResolver.MODE_REST) { rest = false; restFullShift = false; restStart = ""; restEnd = ""; }
        if (selected != DayWorkResolver.MODE_LEAVE) { leave = false; leaveFullShift = false; leaveStart = ""; leaveEnd = ""; }
        if (selected != DayWorkResolver.MODE_SWAP) { swap = false; swapNote = ""; swapTime = ""; swapShiftCode = ""; }
        if (selected != DayWorkResolver.MODE_OVERTIME) { overtime = false; overtimeStart = ""; overtimeEnd = ""; overtimeShiftCode = ""; overtimeDayOffset = 99; overtimeType = ""; }
    }

    /**
     * Counts only the three note fields and the four flags; whitespace-only text is blank, and
     * times or codes without a set flag do not make a record non-empty.
     */
    public boolean isEmpty() {
        return blank(note) && blank(noteTime) && blank(noteInk) && !rest && !leave && !swap && !overtime;
    }

    public String summary() { return summary(null, null); }

    /**
     * A shift title is looked up only when a context is given and the code is not blank; otherwise
     * the raw code is shown.
     */
    public String summary(Context context) {
        return summary(context == null || blank(swapShiftCode) ? "" : ShiftPreferences.title(context, swapShiftCode),
                context == null || blank(overtimeShiftCode) ? "" : ShiftPreferences.title(context, overtimeShiftCode));
    }

    /**
     * Parts are joined with " • " and blank ones are skipped; with note "x", a blank note time and
     * no mode this gives "x".
     */
    private String summary(String swapTitle, String overtimeTitle) {
        StringBuilder b = new StringBuilder();
        add(b, join(" ", note, noteTime));
        if (blank(note) && !blank(noteInk)) add(b, "دست‌نویس");
        int selected = DayWorkResolver.mode(this);
        // The hourly wording needs full-shift off and both times set; otherwise the daily wording
        // is used.
        if (selected == DayWorkResolver.MODE_REST) add(b, !restFullShift && !blank(restStart) && !blank(restEnd) ? "استراحت ساعتی " + range(restStart, restEnd) : "استراحت روزانه");
        if (selected == DayWorkResolver.MODE_LEAVE) add(b, !leaveFullShift && !blank(leaveStart) && !blank(leaveEnd) ? "مرخصی استحقاقی ساعتی " + range(leaveStart, leaveEnd) : "مرخصی استحقاقی روزانه");
        if (selected == DayWorkResolver.MODE_SWAP) add(b, "تعویض شیفت " + join(" ", !blank(swapTitle) ? "→ " + swapTitle : (!blank(swapShiftCode) ? "→ " + swapShiftCode : ""), swapNote, swapTime));
        if (selected == DayWorkResolver.MODE_OVERTIME) add(b, "اضافه‌کاری " + join(" ", overtimeTypeTitle(overtimeType), (!blank(overtimeTitle) ? "→ " + overtimeTitle : (!blank(overtimeShiftCode) ? "→ " + overtimeShiftCode : "")), range(overtimeStart, overtimeEnd)));
        return b.toString();
    }

    public static String overtimeTypeTitle(String type) {
        if ("REPLACEMENT".equals(type)) return "پوشش شیفت";
        if ("NECESSITY".equals(type)) return "ضرورت کاری";
        return "";
    }

    /**
     * Joins two times with an en dash and falls back to whichever is set: ("08:00", "") gives
     * "08:00", and ("08:00", "12:00") gives "08:00–12:00".
     */
    private static String range(String a, String b) {
        if (blank(a)) return blank(b) ? "" : b;
        if (blank(b)) return a;
        return a + "–" + b;
    }

    /**
     * Trims each part and skips blank ones, so no separator is ever doubled.
     */
    private static String join(String separator, String... parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) {
            if (blank(part)) continue;
            if (b.length() > 0) b.append(separator);
            b.append(part.trim());
        }
        return b.toString();
    }

    private static void add(StringBuilder b, String part) {
        if (blank(part)) return;
        if (b.length() > 0) b.append(" • ");
        b.append(part.trim());
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
}
