package com.ixtevik.taghvimeshift.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;

import org.json.JSONArray;

/**
 * The note of one work day, opened from the cardex row with the day in the "date" extra. Only
 * note, noteTime and noteInk of the day's record are edited; the rest of the record is saved back
 * as it was read. A record left without any note or mode is deleted by the save.
 */
public final class WorkNoteActivity extends BaseActivity implements BackDock.LocalBackHandler {
    private AppDatabase db;
    private CardexRecord record;
    private EditText note;
    private TextView timeText;
    private String time = "", initialInk = "";
    private Pad pad;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        PersianDate day;
        try { day = PersianDate.parse(getIntent().getStringExtra("date")); } catch (RuntimeException e) { finish(); return; }
        db = AppDatabase.get(this);
        record = db.cardex(day.toString());
        if (record == null) { record = new CardexRecord(); record.date = day.toString(); record.jdn = day.toJdn(); }
        time = nz(record.noteTime).trim();
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "یادداشت روز", false));
        LinearLayout actions = new LinearLayout(this); actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); actions.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 4));
        Button save = Ui.button(this, "✓ ذخیره"); save.setOnClickListener(v -> save()); actions.addView(save, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        Button cancel = Ui.tonalButton(this, "✕ لغو"); cancel.setOnClickListener(v -> requestClose()); actions.addView(cancel, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        root.addView(actions);
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout card = Ui.card(this); LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 24)); form.addView(card); scroll.addView(form);
        card.addView(Ui.title(this, PersianDigits.of(day.displayLong()), 18));
        note = Ui.input(this, "متن یادداشت"); note.setSingleLine(false); note.setMinLines(3); note.setGravity(Gravity.TOP | Gravity.RIGHT); note.setText(nz(record.note));
        card.addView(note, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 6));
        LinearLayout timeRow = new LinearLayout(this); timeRow.setGravity(Gravity.CENTER_VERTICAL); timeRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        timeText = Ui.text(this, "", 14.5f, Ui.TEXT); timeRow.addView(timeText, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        Button pick = Ui.tonalButton(this, "انتخاب ساعت"); pick.setOnClickListener(v -> pickTime()); timeRow.addView(pick, Ui.margins(this, Ui.dp(this, 112), Ui.dp(this, 46), 4, 0, 4, 0));
        Button noTime = Ui.tonalButton(this, "بدون ساعت"); noTime.setOnClickListener(v -> { time = ""; showTime(); }); timeRow.addView(noTime, Ui.margins(this, Ui.dp(this, 100), Ui.dp(this, 46), 4, 0, 0, 0));
        card.addView(timeRow); showTime();
        LinearLayout inkRow = new LinearLayout(this); inkRow.setGravity(Gravity.CENTER_VERTICAL); inkRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        inkRow.addView(Ui.title(this, "دست‌نویس", 14.5f), new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        Button clear = Ui.tonalButton(this, "پاک‌کردن"); inkRow.addView(clear, Ui.margins(this, Ui.dp(this, 100), Ui.dp(this, 46), 4, 0, 0, 0));
        card.addView(inkRow, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 4));
        pad = new Pad(this); pad.load(record.noteInk); initialInk = pad.json(); clear.setOnClickListener(v -> pad.clear());
        pad.setBackground(Ui.roundedStroke(0xFFFFFFFF, Ui.BORDER, 12, this)); card.addView(pad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 320)));
        setContentView(root);
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private void showTime() { timeText.setText(time.isEmpty() ? "ساعت: —" : "ساعت: " + PersianDigits.of(time)); }

    private void pickTime() {
        int m = DayWorkResolver.parseMinute(time); if (m < 0) m = 480;
        new TimePickerDialog(this, (view, h, min) -> { time = ShiftPreferences.formatMinute(h * 60 + min); showTime(); }, m / 60, m % 60, true).show();
    }

    private boolean dirty() {
        return record != null && (!nz(record.note).trim().equals(note.getText().toString().trim()) || !nz(record.noteTime).trim().equals(time) || !initialInk.equals(pad.json()));
    }

    /**
     * Saves a copy, so a refused save leaves the screen and the read record as they were. Clearing
     * all three fields saves an empty note, which drops the day's row if nothing else is set.
     */
    private void save() {
        if (!dirty()) { finish(); return; }
        CardexRecord r = record.copy();
        r.note = note.getText().toString().trim(); r.noteTime = time; r.noteInk = pad.json();
        try { db.saveCardex(r); finish(); } catch (IllegalStateException e) { Ui.toast(this, e.getMessage()); }
    }

    private void requestClose() {
        if (!dirty()) { finish(); return; }
        new AlertDialog.Builder(this).setTitle("تغییرات ذخیره نشده").setMessage("یادداشت این روز تغییر کرده است. می‌خواهید قبل از بازگشت ذخیره شود؟")
                .setNegativeButton("انصراف", null).setNeutralButton("بدون ذخیره", (d, w) -> finish()).setPositiveButton("ذخیره و بازگشت", (d, w) -> save()).show();
    }

    @Override public boolean onDockBack() { if (!dirty()) return false; requestClose(); return true; }

    /**
     * Finger drawing kept as NotebookActivity keeps its strokes: [color, width in dp, [[x, y], ...]]
     * with x and y as 0..1 fractions of the view size. json() is "" when there is no stroke.
     */
    private static final class Pad extends View {
        private static final int COLOR = 0xFF17665C, WIDTH = 3;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private JSONArray strokes = new JSONArray(), current;

        Pad(Context c) { super(c); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(COLOR); }

        void load(String s) { try { strokes = s == null || s.trim().isEmpty() ? new JSONArray() : new JSONArray(s); } catch (Exception e) { strokes = new JSONArray(); } invalidate(); }
        String json() { return strokes.length() == 0 ? "" : strokes.toString(); }
        void clear() { strokes = new JSONArray(); current = null; invalidate(); }

        private void point(float x, float y) {
            if (current.length() >= 2500) return;
            JSONArray p = new JSONArray();
            try { p.put(Math.max(0, Math.min(1, x / Math.max(1, getWidth())))); p.put(Math.max(0, Math.min(1, y / Math.max(1, getHeight())))); } catch (Exception ignored) { return; }
            current.put(p);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: getParent().requestDisallowInterceptTouchEvent(true); current = new JSONArray(); point(e.getX(), e.getY()); break;
                case MotionEvent.ACTION_MOVE: if (current != null) { for (int i = 0; i < e.getHistorySize(); i++) point(e.getHistoricalX(i), e.getHistoricalY(i)); point(e.getX(), e.getY()); } break;
                case MotionEvent.ACTION_UP: if (current != null) { point(e.getX(), e.getY()); if (strokes.length() < 500) strokes.put(new JSONArray().put(COLOR).put(WIDTH).put(current)); } current = null; getParent().requestDisallowInterceptTouchEvent(false); performClick(); break;
                case MotionEvent.ACTION_CANCEL: current = null; getParent().requestDisallowInterceptTouchEvent(false); break;
                default: return true;
            }
            invalidate();
            return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (int i = 0; i < strokes.length(); i++) { JSONArray s = strokes.optJSONArray(i); if (s != null) draw(canvas, s.optInt(0, COLOR), s.optInt(1, WIDTH), s.optJSONArray(2)); }
            if (current != null) draw(canvas, COLOR, WIDTH, current);
        }

        /** A 0.1px step after the first point lets a single tap show as a dot. */
        private void draw(Canvas canvas, int color, int width, JSONArray points) {
            if (points == null || points.length() == 0) return;
            paint.setColor(color); paint.setStrokeWidth(width * getResources().getDisplayMetrics().density);
            Path path = new Path();
            for (int j = 0; j < points.length(); j++) {
                JSONArray xy = points.optJSONArray(j); if (xy == null) continue;
                float x = (float) xy.optDouble(0) * getWidth(), y = (float) xy.optDouble(1) * getHeight();
                if (j == 0) { path.moveTo(x, y); path.lineTo(x + .1f, y + .1f); } else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
    }
}
