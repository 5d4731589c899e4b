/*
 * Shows a daily to-do list stored as one JSON array string in private SharedPreferences, with add,
 * edit, toggle-done and delete actions plus a dialog that sets how normal and done tasks look.
 * onCreate builds a fixed header and an empty scrolling container, runs a one-time import from
 * PersonalStore, then render rebuilds every row from storage. Each change loads the array fresh,
 * edits it, saves it and calls render again, so the stored string is the only source of truth and
 * rows keep nothing but the task id captured in their listeners. Display settings share the same
 * preferences file under separate keys and are read again whenever a row is built or a strike line
 * is drawn.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TodoListActivity extends Activity {
    /**
     * One preferences file holds the task array, the migration flag and every display-setting key
     * below.
     */
    private static final String PREF = "ixtevik_todo_v2";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_MIGRATED = "legacy_migrated";
    /**
     * Container for the task rows; assigned in onCreate before the first render, then cleared and
     * refilled by each render.
     */
    private LinearLayout list;

    /**
     * dp() rounds to whole pixels, e.g. at density 2.75 dp(16) is 44 px and dp(2.15f) is 6 px.
     */
    private float density() { return getResources().getDisplayMetrics().density; }
    private int dp(float v) { return Math.round(v * density()); }
    /**
     * Looked up on every call rather than cached, so each reader sees the latest applied values.
     */
    private SharedPreferences prefs() { return getSharedPreferences(PREF, MODE_PRIVATE); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTheme.apply(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(Ui.SURFACE);
        Button addTop; Button settingsTop;

        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.VERTICAL); top.setPadding(dp(16), dp(14), dp(16), dp(12)); top.setBackground(bg(Ui.SURFACE_ALT, 18, 0));
        top.addView(text("کارهای روزانه", 22, Ui.PRIMARY, true));
        TextView caption = text("کارهایی که باید انجام شوند را ثبت کن و با یک تیک ببندشان.", 13, Ui.MUTED, false); caption.setPadding(0, dp(2), 0, dp(8)); top.addView(caption);
        LinearLayout topBar = new LinearLayout(this); topBar.setOrientation(LinearLayout.HORIZONTAL); topBar.setGravity(Gravity.CENTER_VERTICAL); topBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Passing -1 opens editTask in new-task mode, since no stored index is negative.
        addTop = softButton("＋  کار جدید", Ui.SECONDARY, Color.WHITE); addTop.setContentDescription("افزودن کار روزانه"); LiveTouch.bind(this, addTop, Ui.SECONDARY, Ui.PRIMARY, 14, () -> editTask(-1));
        settingsTop = softButton("⚙  ظاهر", Ui.CARD, Ui.TEXT); settingsTop.setContentDescription("تنظیم ظاهر کارهای روزانه"); LiveTouch.bind(this, settingsTop, Ui.CARD, Ui.SURFACE_ALT, 14, this::settings);
        // The tag lets render find this label by searching the view tree instead of keeping a
        // field; its text stays empty until the first render.
        TextView statRight = text("", 12.5f, Ui.SECONDARY, true); statRight.setTag("stats"); statRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the stats label whatever space the two fixed-width
        // buttons leave; under RTL the first child sits at the right edge.
        topBar.addView(statRight, new LinearLayout.LayoutParams(0, dp(50), 1));
        topBar.addView(settingsTop, new LinearLayout.LayoutParams(dp(98), dp(48)));
        topBar.addView(addTop, new LinearLayout.LayoutParams(dp(132), dp(48)));
        top.addView(topBar);
        LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); topLp.setMargins(dp(12), dp(10), dp(12), dp(6)); root.addView(top, topLp);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(true); scroll.setScrollbarFadingEnabled(false);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(12), dp(6), dp(12), dp(28));
        // Zero height with weight 1 makes the scroll area fill everything below the header.
        scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        BackDock.install(this, root);

        // Migration runs before render so any imported tasks show up on the first draw.
        migrateLegacyOnce();
        render();
    }

    @Override protected void onResume() { super.onResume(); BackDock.refresh(this); }
    @Override public void onBackPressed() { if (!BackDock.handleBack(this)) super.onBackPressed(); }

    private Button softButton(String label, int fill, int ink) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(ink); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setBackground(bg(fill, 14, 0)); return b;
    }
    private GradientDrawable bg(int fill, float radiusDp, int stroke) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(radiusDp)); if (stroke != 0) g.setStroke(dp(1), stroke); return g;
    }
    private TextView text(String value, float size, int color, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }

    /**
     * A missing key reads as "[]", and a string that fails to parse also yields an empty array, so
     * callers always get an array and never an exception.
     */
    private JSONArray load() { try { return new JSONArray(prefs().getString(KEY_ITEMS, "[]")); } catch (Exception e) { return new JSONArray(); } }
    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so the
     * load() inside the following render already sees the change.
     */
    private void save(JSONArray arr) { prefs().edit().putString(KEY_ITEMS, arr.toString()).apply(); }
    /**
     * Milliseconds times 1000 plus a random 0..998, e.g. 5,000 ms gives an id between 5,000,000
     * and 5,000,998; two ids made in the same millisecond differ only by the random part.
     */
    private long newId() { return System.currentTimeMillis() * 1000 + (long) (Math.random() * 999); }

    /**
     * Imports only when the current list is empty, and sets the flag afterwards even when nothing
     * was imported or the import threw, so the import is tried at most once per stored data.
     */
    private void migrateLegacyOnce() {
        if (prefs().getBoolean(KEY_MIGRATED, false)) return;
        JSONArray cur = load();
        if (cur.length() == 0) {
            try {
                JSONArray legacy = PersonalStore.all(this);
                long first = newId();
                for (int i = 0; i < legacy.length(); i++) {
                    JSONObject o = legacy.optJSONObject(i); if (o == null) continue; if (!"todo".equals(o.optString("kind", "todo"))) continue;
                    // One id plus the loop index keeps the imported ids distinct, however many are
                    // made within one millisecond.
                    String t = o.optString("title", "").trim(); if (t.isEmpty()) continue; JSONObject n = new JSONObject(); n.put("id", first + i); n.put("text", t); n.put("done", o.optBoolean("done", false)); cur.put(n);
                }
                // Nothing is written when no entry qualified, which leaves the stored items key
                // untouched.
                if (cur.length() > 0) save(cur);
            } catch (Exception ignored) {}
        }
        prefs().edit().putBoolean(KEY_MIGRATED, true).apply();
    }

    private void render() {
        // Counts done entries to feed the header stats; null entries add to the total but never to
        // the done count.
        list.removeAllViews(); JSONArray arr = load(); int done = 0; for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null && o.optBoolean("done", false)) done++; }
        // Remaining is total minus done, e.g. 5 tasks with 2 done shows 5, 2 and 3; the search
        // starts at the window content root, where onCreate placed the tagged label.
        TextView stats = findTaggedText(findViewById(android.R.id.content), "stats"); if (stats != null) stats.setText("همه: " + arr.length() + "   •   انجام‌شده: " + done + "   •   باقی‌مانده: " + (arr.length() - done));
        // An empty array gets a single placeholder card and returns before the row loop.
        if (arr.length() == 0) {
            LinearLayout empty = new LinearLayout(this); empty.setOrientation(LinearLayout.VERTICAL); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(18), dp(30), dp(18), dp(30)); empty.setBackground(bg(Color.WHITE, 18, Ui.BORDER));
            TextView ic = text("✓", 30, Ui.SECONDARY, true); ic.setGravity(Gravity.CENTER); empty.addView(ic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
            TextView emptyTitle = text("هنوز کاری ثبت نشده", 17, Ui.TEXT, true); emptyTitle.setGravity(Gravity.CENTER); empty.addView(emptyTitle);
            TextView emptyHint = text("با دکمه «کار جدید» اولین مورد را اضافه کن.", 13, 0xFF718194, false); emptyHint.setGravity(Gravity.CENTER); emptyHint.setPadding(0, dp(4), 0, 0); empty.addView(emptyHint);
            list.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return;
        }
        // The array position is passed even when a null entry is skipped, so row numbers follow
        // stored positions rather than counting visible rows.
        for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) row(arr, o, i); }
    }

    /**
     * Depth-first search that returns the first TextView whose tag equals the given string, or
     * null when the subtree holds none.
     */
    private TextView findTaggedText(View root, String tag) {
        if (root == null) return null; if (tag.equals(root.getTag()) && root instanceof TextView) return (TextView) root;
        if (root instanceof ViewGroup) { ViewGroup g = (ViewGroup) root; for (int i = 0; i < g.getChildCount(); i++) { TextView tv = findTaggedText(g.getChildAt(i), tag); if (tv != null) return tv; } } return null;
    }

    /**
     * The click, toggle and delete listeners capture only the id (and the text for the delete
     * prompt), so each action looks the task up again in freshly loaded data instead of trusting
     * this row's position.
     */
    private void row(JSONArray arr, JSONObject o, int index) {
        // Done rows get a tinted fill, a tinted border and lower elevation than open rows.
        boolean isDone = o.optBoolean("done", false); long id = o.optLong("id"); LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); r.setPadding(dp(10), dp(10), dp(10), dp(10)); r.setBackground(bg(isDone ? 0xFFEEF5F4 : Color.WHITE, 16, isDone ? 0xFFCFE5E2 : 0xFFDFE7EF)); r.setElevation(dp(isDone ? 1 : 3));
        TextView no = text(String.valueOf(index + 1), 13, 0xFF7D8B99, true); no.setGravity(Gravity.CENTER); r.addView(no, new LinearLayout.LayoutParams(dp(34), dp(48)));
        FancyCheck check = new FancyCheck(this); check.setChecked(isDone); r.addView(check, new LinearLayout.LayoutParams(dp(58), dp(58)));
        // Size, colour and weight come from the display settings chosen by done state; style()
        // hands the done flag and strike colour to TaskText.onDraw, and a tap edits the task by
        // id.
        TaskText title = new TaskText(this); title.setText(o.optString("text", "")); title.setTextSize(isDone ? doneSize() : normalSize()); title.setTextColor(isDone ? doneColor() : normalColor()); title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); title.setTypeface(Typeface.DEFAULT, (isDone ? boldDone() : boldNormal()) ? Typeface.BOLD : Typeface.NORMAL); title.setPadding(dp(6), dp(4), dp(6), dp(4)); title.setMaxLines(Integer.MAX_VALUE); title.style(isDone, strikeColor()); title.setOnClickListener(v -> editTaskById(id)); r.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button del = softButton("✕", 0xFFFFF1F1, 0xFFB33A44); del.setContentDescription("حذف کار"); LiveTouch.bind(this, del, 0xFFFFF1F1, 0xFFFFDDDD, 12, () -> deleteTask(id, o.optString("text", ""))); r.addView(del, new LinearLayout.LayoutParams(dp(58), dp(50)));
        // Each toggle saves at once and rebuilds the whole list, so the row and the stats always
        // match what was stored.
        check.setOnCheckedChangeListener(checked -> setDone(id, checked)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0, 0, 0, dp(9)); list.addView(r, lp);
    }

    private interface CheckListener { void changed(boolean checked); }
    /**
     * Linear scan returning the first position whose id matches, or -1; an entry without an id
     * reads as 0.
     */
    private int find(JSONArray arr, long id) { for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null && o.optLong("id") == id) return i; } return -1; }
    /**
     * When the id is no longer stored, nothing is saved and the list is not redrawn.
     */
    private void setDone(long id, boolean done) { JSONArray arr = load(); int i = find(arr, id); if (i >= 0) { try { arr.getJSONObject(i).put("done", done); save(arr); render(); } catch (Exception ignored) {} } }
    /**
     * The list is reloaded when the user confirms, and the new array keeps every entry whose id
     * differs, so all entries sharing that id are removed and null entries are dropped as well.
     */
    private void deleteTask(long id, String title) {
        new AlertDialog.Builder(this).setTitle("حذف کار").setMessage("«" + title + "» حذف شود؟").setNegativeButton("انصراف", null).setPositiveButton("حذف", (d, w) -> {
            JSONArray old = load(); JSONArray fresh = new JSONArray(); for (int i = 0; i < old.length(); i++) { JSONObject o = old.optJSONObject(i); if (o != null && o.optLong("id") != id) fresh.put(o); } save(fresh); render();
        }).show();
    }
    /**
     * Converts the id to its current position, because positions shift after deletes.
     */
    private void editTaskById(long id) { int i = find(load(), id); if (i >= 0) editTask(i); }

    /**
     * A negative index means a new task; otherwise the existing object is taken from the array
     * loaded here, and that same snapshot is what gets saved when the dialog confirms.
     */
    private void editTask(int index) {
        JSONArray arr = load(); JSONObject existing = index >= 0 ? arr.optJSONObject(index) : null; LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18), dp(12), dp(18), dp(6)); box.setBackground(bg(0xFFF8FBFC, 18, 0));
        TextView mark = text(existing == null ? "＋" : "✎", 28, Ui.SECONDARY, true); mark.setGravity(Gravity.CENTER); box.addView(mark, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        TextView h = text(existing == null ? "کار جدید" : "ویرایش کار", 20, Ui.TEXT, true); h.setGravity(Gravity.CENTER); box.addView(h);
        TextView hint = text(existing == null ? "کار موردنظرت را کوتاه یا با جزئیات بنویس." : "متن این کار را اصلاح کن.", 12.5f, 0xFF6D7F90, false); hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(2), 0, dp(10)); box.addView(hint);
        EditText input = new EditText(this); input.setHint("مثلاً: پیگیری سفارش قطعات"); input.setText(existing == null ? "" : existing.optString("text", "")); input.setMinLines(3); input.setMaxLines(10); input.setGravity(Gravity.TOP | Gravity.RIGHT); input.setTextSize(16); input.setPadding(dp(12), dp(12), dp(12), dp(12)); input.setBackground(bg(Color.WHITE, 15, 0xFFCCD9E3)); box.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)));
        TextView note = text("برای ذخیره، متن کار نمی‌تواند خالی باشد.", 11.5f, 0xFF7B8998, false); note.setPadding(0, dp(7), 0, 0); box.addView(note);
        // The positive button gets a null listener here and a real one in onShow, because a
        // builder listener would dismiss the dialog even when the text is empty.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(box).setNegativeButton("انصراف", null).setPositiveButton(existing == null ? "افزودن" : "ذخیره تغییرات", null).create();
        // Empty or whitespace-only text shows an error and keeps the dialog open; new tasks are
        // appended with done false, edits change the text in place, and the soft keyboard is
        // forced visible.
        dialog.setOnShowListener(d -> { Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE); save.setTextColor(Ui.SECONDARY); save.setTypeface(Typeface.DEFAULT, Typeface.BOLD); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Ui.MUTED); save.setOnClickListener(v -> { String t = input.getText().toString().trim(); if (t.isEmpty()) { input.setError("متن کار را وارد کنید"); input.requestFocus(); return; } try { if (existing == null) { JSONObject n = new JSONObject(); n.put("id", newId()); n.put("text", t); n.put("done", false); arr.put(n); } else existing.put("text", t); save(arr); dialog.dismiss(); render(); } catch (Exception ignored) {} }); input.requestFocus(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); });
        dialog.show();
    }

    // ─── Personal display settings ──────────────────────────────────────
    private static final String K_NORMAL_SIZE = "normal_size";
    private static final String K_DONE_SIZE = "done_size";
    private static final String K_NORMAL_COLOR = "normal_color";
    private static final String K_DONE_COLOR = "done_color";
    private static final String K_STRIKE_COLOR = "strike_color";
    private static final String K_BOLD_NORMAL = "bold_normal";
    private static final String K_BOLD_DONE = "bold_done";
    private static final String K_STRIKE = "strike";

    /**
     * Each getter reads preferences on every call and falls back to its default when the key is
     * absent, which is how a settings reset takes effect.
     */
    private int normalSize() { return prefs().getInt(K_NORMAL_SIZE, 16); }
    private int doneSize() { return prefs().getInt(K_DONE_SIZE, 17); }
    private int normalColor() { return prefs().getInt(K_NORMAL_COLOR, Ui.TEXT); }
    private int doneColor() { return prefs().getInt(K_DONE_COLOR, 0xFF6B7D8F); }
    private int strikeColor() { return prefs().getInt(K_STRIKE_COLOR, Ui.SECONDARY); }
    private boolean boldNormal() { return prefs().getBoolean(K_BOLD_NORMAL, false); }
    private boolean boldDone() { return prefs().getBoolean(K_BOLD_DONE, true); }
    private boolean strikeDone() { return prefs().getBoolean(K_STRIKE, true); }

    /**
     * TextView that draws a slightly wavy strike line over each line of a done task's text.
     */
    private final class TaskText extends TextView {
        private boolean done;
        private int strike;
        TaskText(Context c) { super(c); }
        /**
         * Stores the state for onDraw and invalidates so the strike appears or disappears on the
         * next frame.
         */
        void style(boolean completed, int color) { done = completed; strike = color; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing extra is drawn for open tasks, when striking is turned off, or before the
            // text layout exists.
            if (!done || !strikeDone() || getLayout() == null) return;
            Layout layout = getLayout(); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(strike); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeWidth(dp(2.15f));
            for (int i = 0; i < layout.getLineCount(); i++) {
                // Lines narrower than 2 dp, such as blank lines, get no stroke.
                float left = layout.getLineLeft(i), right = layout.getLineRight(i); if (right - left < dp(2)) continue;
                // The stroke sits 30% of the text size above the baseline and uses about one
                // segment per 18 dp with at least 3, e.g. a 180 dp line gives 10; each point
                // shifts by (s%3−1)·0.9 dp, giving 0, +, − in turn, plus a sine sway of up to 0.45
                // dp.
                float y = getTotalPaddingTop() + layout.getLineBaseline(i) - getTextSize() * .30f; float x1 = getTotalPaddingLeft() + left, x2 = getTotalPaddingLeft() + right; Path path = new Path(); path.moveTo(x1, y); int segs = Math.max(3, (int) ((x2 - x1) / dp(18))); for (int s = 1; s <= segs; s++) { float x = x1 + (x2 - x1) * s / segs, amp = dp(.9f), sway = dp(.45f); float yy = y + ((s % 3) - 1) * amp + (float) Math.sin(s * 1.7d) * sway; path.lineTo(x, yy); } canvas.drawPath(path, p);
            }
        }
    }

    /**
     * Masks off alpha, e.g. 0xFF2563EB becomes "#2563EB".
     */
    private String hex(int color) { return String.format("#%06X", 0xFFFFFF & color); }
    /**
     * Weighted brightness from 0 to 255; above 150 dark ink is used, otherwise white, e.g.
     * 0xFF2563EB gives (37·299+99·587+235·114)/1000 ≈ 96, so white.
     */
    private int contrast(int c) { double lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000.0; return lum > 150.0 ? 0xFF203040 : 0xFFFFFFFF; }

    /**
     * The one-element array is a mutable holder shared with settings(), which reads it back on
     * Save; each tap clamps the value to 12..28.
     */
    private LinearLayout sizeControl(final int[] value) {
        LinearLayout wrap = new LinearLayout(this); wrap.setGravity(Gravity.CENTER); wrap.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        Button minus = new Button(this); minus.setText("−"); minus.setTextSize(20); minus.setAllCaps(false);
        final TextView out = text(String.valueOf(value[0]), 15, Ui.TEXT, true); out.setGravity(Gravity.CENTER); out.setBackground(bg(0xFFEEF3F7, 12, 0xFFD7E2EB));
        Button plus = new Button(this); plus.setText("+"); plus.setTextSize(20); plus.setAllCaps(false);
        // One listener serves both buttons and tells them apart by view identity, so any tap not
        // on minus increments.
        View.OnClickListener click = v -> { if (v == minus) value[0] = Math.max(12, value[0] - 1); else value[0] = Math.min(28, value[0] + 1); out.setText(String.valueOf(value[0])); };
        minus.setOnClickListener(click); plus.setOnClickListener(click);
        wrap.addView(minus, new LinearLayout.LayoutParams(dp(46), dp(46))); wrap.addView(out, new LinearLayout.LayoutParams(dp(48), dp(42))); wrap.addView(plus, new LinearLayout.LayoutParams(dp(46), dp(46))); return wrap;
    }

    /**
     * paintColorButton runs right after the hex text is set and replaces it with a fixed label
     * whose ink contrasts with the fill.
     */
    private Button colorControl(final int[] value) {
        Button b = new Button(this); b.setAllCaps(false); b.setText(hex(value[0])); b.setTextSize(12); paintColorButton(b, value[0]);
        b.setOnClickListener(v -> showPalette(value, b)); return b;
    }
    private void paintColorButton(Button b, int c) { b.setText("انتخاب رنگ"); b.setTextColor(contrast(c)); b.setBackground(bg(c, 12, 0xFFCFD9E2)); }
    /**
     * Sixteen swatches in four columns, the current value marked with a check; a tap writes into
     * the shared holder, repaints the source button and closes the palette.
     */
    private void showPalette(final int[] value, final Button source) {
        final int[] colors = {Ui.TEXT, Ui.SECONDARY, 0xFF6B7D8F, 0xFF111827, 0xFF374151, 0xFF7C3AED, 0xFF2563EB, 0xFF0891B2, 0xFF059669, 0xFF65A30D, 0xFFCA8A04, 0xFFEA580C, 0xFFDC2626, 0xFFDB2777, 0xFF7F1D1D, 0xFF000000};
        GridLayout g = new GridLayout(this); g.setColumnCount(4); g.setPadding(dp(12), dp(10), dp(12), dp(10));
        // The one-element array lets the swatch lambdas reach the dialog, which is only created
        // after all buttons exist.
        final AlertDialog[] dialogs = new AlertDialog[1];
        for (int c : colors) { Button b = new Button(this); b.setText(value[0] == c ? "✓" : ""); b.setTextSize(22); b.setTextColor(contrast(c)); b.setBackground(bg(c, 14, 0xFFD4DDE6)); b.setOnClickListener(v -> { value[0] = c; paintColorButton(source, c); dialogs[0].dismiss(); }); GridLayout.LayoutParams lp = new GridLayout.LayoutParams(); lp.width = dp(64); lp.height = dp(56); lp.setMargins(dp(5), dp(5), dp(5), dp(5)); g.addView(b, lp); }
        dialogs[0] = new AlertDialog.Builder(this).setView(g).setNegativeButton("بستن", null).create(); dialogs[0].show();
    }

    /**
     * The label takes the remaining width and the control a fixed 150 dp.
     */
    private LinearLayout settingRow(String label, View control) { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); TextView t = text(label, 14, Ui.TEXT, false); r.addView(t, new LinearLayout.LayoutParams(0, dp(62), 1)); r.addView(control, new LinearLayout.LayoutParams(dp(150), dp(54))); return r; }

    /**
     * Edits go into local holders and switches only; nothing is written until Save, and Close
     * discards them.
     */
    private void settings() {
        final int[] ns = {normalSize()}, ds = {doneSize()}, nc = {normalColor()}, dc = {doneColor()}, sc = {strikeColor()};
        final Switch bn = new Switch(this); bn.setChecked(boldNormal()); final Switch bd = new Switch(this); bd.setChecked(boldDone()); final Switch st = new Switch(this); st.setChecked(strikeDone());
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(6), dp(16), dp(8));
        root.addView(settingRow("اندازه متن عادی", sizeControl(ns))); root.addView(settingRow("رنگ متن عادی", colorControl(nc))); root.addView(settingRow("Bold در حالت عادی", bn));
        root.addView(settingRow("اندازه متن انجام‌شده", sizeControl(ds))); root.addView(settingRow("رنگ متن انجام‌شده", colorControl(dc))); root.addView(settingRow("Bold در حالت انجام‌شده", bd));
        root.addView(settingRow("رنگ خط روی متن", colorControl(sc))); root.addView(settingRow("خط‌خوردگی در حالت انجام‌شده", st));
        ScrollView sv = new ScrollView(this); sv.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(sv).setNegativeButton("بستن", null).setNeutralButton("بازنشانی پیش‌فرض", null).setPositiveButton("ذخیره", null).create();
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // All eight keys are written in one edit, then render rebuilds rows so the new
                // look applies at once.
                prefs().edit().putInt(K_NORMAL_SIZE, ns[0]).putInt(K_DONE_SIZE, ds[0]).putInt(K_NORMAL_COLOR, nc[0]).putInt(K_DONE_COLOR, dc[0]).putInt(K_STRIKE_COLOR, sc[0]).putBoolean(K_BOLD_NORMAL, bn.isChecked()).putBoolean(K_BOLD_DONE, bd.isChecked()).putBoolean(K_STRIKE, st.isChecked()).apply();
                dialog.dismiss(); render();
            });
            // Replacing the neutral listener in onShow keeps the settings dialog open until the
            // reset is confirmed.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> confirmReset(dialog));
        });
        dialog.show();
    }

    /**
     * Removing the keys makes every getter fall back to its default; tasks are untouched, and the
     * settings dialog is closed too so its stale controls are not shown.
     */
    private void confirmReset(final AlertDialog parent) {
        new AlertDialog.Builder(this).setTitle("بازنشانی تنظیمات").setMessage("فقط ظاهر فهرست به حالت پیش‌فرض برمی‌گردد. هیچ کاری از لیست حذف نمی‌شود.")
        .setNegativeButton("انصراف", null).setPositiveButton("بازنشانی", (d, w) -> { prefs().edit().remove(K_NORMAL_SIZE).remove(K_DONE_SIZE).remove(K_NORMAL_COLOR).remove(K_DONE_COLOR).remove(K_STRIKE_COLOR).remove(K_BOLD_NORMAL).remove(K_BOLD_DONE).remove(K_STRIKE).apply(); parent.dismiss(); render(); Toast.makeText(this, "تنظیمات ظاهری بازنشانی شد", Toast.LENGTH_SHORT).show(); }).show();
    }

    /**
     * Custom checkbox: each click flips the state, redraws, and reports the new value to the
     * listener.
     */
    private final class FancyCheck extends View {
        private boolean checked; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private CheckListener listener;
        FancyCheck(Context c) { super(c); setClickable(true); setContentDescription("انجام شده"); }
        void setChecked(boolean value) { checked = value; invalidate(); }
        void setOnCheckedChangeListener(CheckListener value) { listener = value; }
        /**
         * super.performClick() runs first so click sound and accessibility events fire, then the
         * state flips.
         */
        @Override public boolean performClick() { super.performClick(); checked = !checked; invalidate(); if (listener != null) listener.changed(checked); return true; }
        /**
         * Every touch event is consumed and any sequence ending in ACTION_UP toggles, wherever the
         * finger was at release.
         */
        @Override public boolean onTouchEvent(MotionEvent e) { if (e.getActionMasked() == MotionEvent.ACTION_UP) return performClick(); return true; }
        @Override protected void onDraw(Canvas canvas) {
            // The box is inset 13 dp on three sides and 15 dp at the top; fill and border change
            // colour with the state.
            super.onDraw(canvas); float w = getWidth(), h = getHeight(), l = dp(13), t = dp(15), r = w - dp(13), b = h - dp(13); paint.setStyle(Paint.Style.FILL); paint.setColor(checked ? 0xFFE1F4F1 : 0xFFFFFFFF); canvas.drawRoundRect(l, t, r, b, dp(8), dp(8), paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.3f)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(checked ? Ui.SECONDARY : 0xFF8292A3); canvas.drawRoundRect(l, t, r, b, dp(8), dp(8), paint);
            if (checked) {
                // The tick is drawn twice, first a wide darker stroke and then a thinner lighter
                // one on top, and it reaches past the box edges.
                Path p = new Path(); p.moveTo(dp(7), h * .52f); p.lineTo(w * .39f, h * .72f); p.lineTo(w - dp(3), h * .22f); paint.setColor(Ui.SECONDARY); paint.setStrokeWidth(dp(5.2f)); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND); canvas.drawPath(p, paint); Path p2 = new Path(); p2.moveTo(dp(9), h * .49f); p2.lineTo(w * .40f, h * .67f); p2.lineTo(w - dp(6), h * .20f); paint.setColor(0xFF37B8AD); paint.setStrokeWidth(dp(2.1f)); canvas.drawPath(p2, paint);
            }
        }
    }
}
