/*
 * Builds the Android dialogs for listing shift types and for creating, editing or deleting one,
 * reading and writing profiles by reflection into the data layer. manage shows one button per code
 * from onboardingCodes, plus an add button that takes a free custom code from freeCode. Each
 * button opens edit, which prefills the form, checks it on save and writes it through save. A
 * separate preferences file holds a flag per custom code: saving sets it true, deleting sets it
 * false and removes the stored fields. After a save or delete, the list dialog closes, the
 * caller's callback runs and widgets are asked to update.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ShiftTypeEditor {
    /**
     * Callback the caller passes to manage; edit reaches it through parentChanged, which closes
     * the list dialog first.
     */
    public interface Changed { void changed(); }
    /**
     * Carries a picked minute-of-day or colour value back from the picker dialogs to the form
     * state.
     */
    private interface IntChanged { void value(int value); }

    /**
     * Preferences file whose per-code fields use keys like "C3.title"; here it is only checked in
     * freeCode and cleared on delete.
     */
    private static final String TYPES = "taghvimeshift_shift_types";
    /**
     * Per-custom-code flags: true once a type is saved, false after it is deleted.
     */
    private static final String STATE = "ixtevik_shift_extra";
    private static final String[] BASE = {"D", "E", "N", "O"};
    /**
     * Parallel to COLOR_NAMES: entry i of the list shown to the user picks COLORS[i], so both
     * arrays must stay the same length.
     */
    private static final int[] COLORS = {0xFFD8942F, 0xFFC9537A, 0xFF5367C7, 0xFF177E79, 0xFF7E57C2, 0xFF00897B, 0xFFE65E4F, 0xFF3F51B5, 0xFF2E7D32, 0xFF607080, 0xFF795548, 0xFF00796B};
    private static final String[] COLOR_NAMES = {"طلایی", "صورتی", "آبی", "سبزآبی", "بنفش", "فیروزه‌ای", "قرمز", "نیلی", "سبز", "خاکستری", "قهوه‌ای", "سبز تیره"};

    private ShiftTypeEditor() {}

    /**
     * Converts dp to pixels; at density 2.0, a value of 12 becomes 24.
     */
    private static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    private static SharedPreferences state(Context c) { return c.getSharedPreferences(STATE, Context.MODE_PRIVATE); }
    // Profiles are read through reflection from the data layer.
    private static Object profile(Context c, String code) throws Exception { return Class.forName("com.ixtevik.taghvimeshift.data.ShiftPreferences").getMethod("get", Context.class, String.class).invoke(null, c, code); }
    /**
     * Reads a public field by name; a missing field throws, and every caller catches the
     * exception.
     */
    private static String str(Object p, String field) throws Exception { return String.valueOf(p.getClass().getField(field).get(p)); }
    private static int integer(Object p, String field) throws Exception { return p.getClass().getField(field).getInt(p); }
    private static boolean bool(Object p, String field) throws Exception { return p.getClass().getField(field).getBoolean(p); }

    /**
     * When the profile can't be read, the four base codes get fixed labels and any other code
     * falls back to the code itself.
     */
    public static String title(Context c, String code) { try { return str(profile(c, code), "title"); } catch (Exception e) { if ("D".equals(code)) return "روزکار"; if ("E".equals(code)) return "عصرکار"; if ("N".equals(code)) return "شبکار"; if ("O".equals(code)) return "استراحت"; return code; } }
    /**
     * The fallback matches the default colour given to new types in edit.
     */
    public static int color(Context c, String code) { try { return integer(profile(c, code), "color"); } catch (Exception e) { return 0xFF607080; } }
    /**
     * Only C-prefixed codes with a stored true flag count, so base codes never pass here.
     */
    private static boolean explicitCustom(Context c, String code) { return code.startsWith("C") && state(c).getBoolean(code, false); }

    /**
     * Base codes come first, then the flagged custom codes in numeric order; with C2 and C5
     * flagged the result is D, E, N, O, C2, C5.
     */
    public static List<String> onboardingCodes(Context c) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(BASE));
        for (int i = 1; i <= 10; i++) { String code = "C" + i; if (explicitCustom(c, code)) list.add(code); }
        return list;
    }

    // Collects every shift code referenced by the saved plan patterns.
    private static Set<String> dbUsed(Context c) {
        Set<String> out = new HashSet<>();
        // Any reflection failure stops collection and returns whatever was gathered so far,
        // possibly nothing.
        try {
            Class<?> databaseClass = Class.forName("com.ixtevik.taghvimeshift.data.AppDatabase");
            Object database = databaseClass.getMethod("get", Context.class).invoke(null, c);
            @SuppressWarnings("unchecked") List<Object> plans = (List<Object>) databaseClass.getMethod("plans").invoke(database);
            // Tokens are split on commas, semicolons, bars and whitespace, then trimmed and
            // upper-cased; "d, n ;c3" yields D, N and C3.
            for (Object p : plans) for (String s : String.valueOf(p.getClass().getField("pattern").get(p)).split("[,،;؛|\\s]+")) if (!s.trim().isEmpty()) out.add(s.trim().toUpperCase(Locale.US));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Returns the lowest of C1 to C10 that no plan uses, that is not flagged and that has no
     * stored title; null when all ten are taken.
     */
    private static String freeCode(Context c) {
        Set<String> used = dbUsed(c);
        SharedPreferences p = c.getSharedPreferences(TYPES, Context.MODE_PRIVATE);
        for (int i = 1; i <= 10; i++) { String code = "C" + i; if (!used.contains(code) && !state(c).getBoolean(code, false) && !p.contains(code + ".title")) return code; }
        return null;
    }

    private static void save(Context c, String code, String title, String shortTitle, int start, int end, int color, boolean working, boolean reminder) throws Exception {
        Class<?> preferencesClass = Class.forName("com.ixtevik.taghvimeshift.data.ShiftPreferences");
        Class<?> profileClass = Class.forName("com.ixtevik.taghvimeshift.data.ShiftPreferences$Profile");
        // The reminder is stored only for working types; working false with reminder true saves
        // false.
        Object p = profileClass.getConstructor(String.class, String.class, String.class, int.class, int.class, int.class, boolean.class, boolean.class).newInstance(code, title, shortTitle, start, end, color, working, working && reminder);
        preferencesClass.getMethod("save", Context.class, profileClass).invoke(null, c, p);
        // Only custom codes get the flag, since base codes are always listed regardless.
        if (code.startsWith("C")) state(c).edit().putBoolean(code, true).commit();
    }

    private static Button btn(Activity a, String t) { Button b = new Button(a); b.setAllCaps(false); b.setText(t); b.setTextSize(13); b.setTextColor(0xFF23465E); b.setMinHeight(0); return b; }
    private static EditText input(Activity a, String hint) { EditText e = new EditText(a); e.setHint(hint); e.setSingleLine(true); e.setTextSize(14); e.setGravity(Gravity.RIGHT); e.setTextDirection(View.TEXT_DIRECTION_RTL); return e; }
    /**
     * An unset (negative) value opens at 480, that is 08:00 (480/60 = 8, 480%60 = 0); the result
     * is minutes since midnight, so 13:30 gives 810.
     */
    private static void chooseTime(Activity a, int value, IntChanged out) { int safe = value < 0 ? 480 : value; new TimePickerDialog(a, (view, h, m) -> out.value(h * 60 + m), safe / 60, safe % 60, true).show(); }
    /**
     * Locale.US keeps ASCII digits; 810 formats as "13:30".
     */
    private static String time(int v) { if (v < 0) return "انتخاب نشده"; return String.format(Locale.US, "%02d:%02d", v / 60, v % 60); }

    private static void chooseColor(Activity a, int current, IntChanged out) {
        // If the current colour is not in the palette, index 0 is preselected.
        int selected = 0;
        for (int i = 0; i < COLORS.length; i++) if (COLORS[i] == current) selected = i;
        // Holder array so the choice lambda can update the selection; only the confirm button
        // passes it on, so cancel leaves the colour unchanged.
        final int[] activeSelection = {selected};
        new AlertDialog.Builder(a).setTitle("انتخاب رنگ").setSingleChoiceItems(COLOR_NAMES, selected, (d, which) -> activeSelection[0] = which).setPositiveButton("تأیید", (d, w) -> out.value(COLORS[activeSelection[0]])).setNegativeButton("انصراف", null).show();
    }

    /**
     * Failures are ignored so a widget refresh problem never undoes or blocks a save or delete.
     */
    private static void resync(Activity a) { try { Class.forName("com.ixtevik.taghvimeshift.widget.ShiftWidgetProvider").getMethod("updateAll", Context.class).invoke(null, a); } catch (Exception ignored) {} }

    public static void manage(Activity a, Changed changed) {
        // Holder because the listeners that close the dialog are built before the dialog exists.
        final AlertDialog[] parent = new AlertDialog[1];
        Changed parentChanged = () -> { if (parent[0] != null) parent[0].dismiss(); if (changed != null) changed.changed(); };
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 10));
        TextView info = new TextView(a); info.setText("نوع‌های اصلی را می‌توانید ویرایش کنید و هر نوع سفارشی موردنیازتان را هم با نام، ساعت، رنگ و وضعیت کاری خودش بسازید."); info.setTextSize(13); info.setTextColor(0xFF647686); info.setGravity(Gravity.RIGHT); root.addView(info);
        // Labels take the title at build time, so a stale list is closed rather than refreshed in
        // place.
        for (String code : onboardingCodes(a)) { Button b = btn(a, "ویرایش «" + title(a, code) + "»"); b.setOnClickListener(v -> edit(a, code, false, parentChanged)); root.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 46))); }
        // The free code is chosen at click time, so codes freed or taken since the list opened are
        // respected.
        Button add = btn(a, "＋ افزودن نوع شیفت جدید"); add.setTextColor(0xFF17665C); add.setOnClickListener(v -> { String code = freeCode(a); if (code == null) { Toast.makeText(a, "ظرفیت نوع‌های سفارشی تکمیل شده است", Toast.LENGTH_SHORT).show(); return; } edit(a, code, true, parentChanged); });
        root.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 48)));
        ScrollView sv = new ScrollView(a); sv.addView(root); parent[0] = new AlertDialog.Builder(a).setTitle("مدیریت نوع‌های شیفت").setView(sv).setPositiveButton("بستن", null).create(); parent[0].show();
    }

    /**
     * Creating uses defaults of 480 to 960 (08:00 to 16:00), the fallback colour, working on and
     * reminder checked; editing reads each field from the stored profile. Any reflection failure
     * ends in the final catch with a toast.
     */
    private static void edit(Activity a, String code, boolean create, Changed changed) {
        try {
            Object old = profile(a, code);
            String editTitle = create ? "" : str(old, "title");
            String editShort = create ? "" : str(old, "shortTitle");
            final int[] start = {create ? 480 : integer(old, "startMinute")};
            final int[] end = {create ? 960 : integer(old, "endMinute")};
            final int[] colorValue = {create ? 0xFF607080 : integer(old, "color")};
            // Only custom codes may toggle working; O is always shown as non-working.
            boolean customCode = code.startsWith("C"); boolean absentNative = "O".equals(code);
            final boolean[] workingValue = {create ? true : bool(old, "working")};
            LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(a, 14), dp(a, 7), dp(a, 14), dp(a, 9));
            EditText titleInput = input(a, "عنوان کامل؛ مثلاً کشیک یا شیفت ۱۲ ساعته"); titleInput.setText(editTitle); EditText shortInput = input(a, "عنوان کوتاه، حداکثر ۳ نویسه"); shortInput.setText(editShort); root.addView(titleInput); root.addView(shortInput);
            CheckBox working = new CheckBox(a); working.setText("این نوع، شیفت کاری است"); working.setChecked(absentNative ? false : workingValue[0]); if (!customCode) working.setEnabled(false); root.addView(working);
            Button startButton = btn(a, "شروع: " + time(start[0])); Button endButton = btn(a, "پایان: " + time(end[0])); root.addView(startButton); root.addView(endButton);
            startButton.setOnClickListener(v -> chooseTime(a, start[0], val -> { start[0] = val; startButton.setText("شروع: " + time(val)); }));
            endButton.setOnClickListener(v -> chooseTime(a, end[0], val -> { end[0] = val; endButton.setText("پایان: " + time(val)); }));

            Button colorButton = btn(a, "رنگ نوع شیفت"); colorButton.setBackgroundColor(colorValue[0]); colorButton.setTextColor(Color.WHITE); root.addView(colorButton); colorButton.setOnClickListener(v -> chooseColor(a, colorValue[0], val -> { colorValue[0] = val; colorButton.setBackgroundColor(val); colorButton.setTextColor(Color.WHITE); }));
            // When creating, the stored reminder field is not read because of the short-circuit.
            CheckBox reminder = new CheckBox(a); reminder.setText("برای این نوع شیفت یادآوری فعال باشد"); reminder.setChecked(create || bool(old, "reminder")); root.addView(reminder);
            // Times and reminder only apply to working shifts.
            Runnable refreshLocks = () -> { boolean on = working.isChecked() && !absentNative; startButton.setEnabled(on); endButton.setEnabled(on); reminder.setEnabled(on); if (!on) reminder.setChecked(false); };
            // Run once after attaching the listener to set the starting state; for O, times and
            // reminder start disabled and unchecked.
            working.setOnCheckedChangeListener((b, c) -> { workingValue[0] = c; refreshLocks.run(); }); refreshLocks.run();
            ScrollView sv = new ScrollView(a); sv.addView(root);
            AlertDialog built = new AlertDialog.Builder(a).setTitle(create ? "افزودن نوع شیفت" : "ویرایش " + editTitle).setView(sv).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create();
            // Adding the neutral button before showing makes it exist, so getButton can find it in
            // the show listener.
            if (code.startsWith("C") && !create) built.setButton(AlertDialog.BUTTON_NEUTRAL, "حذف", (DialogInterface.OnClickListener) null);
            // Button listeners are replaced after showing so validation errors keep the dialog open.
            built.setOnShowListener(d -> {
                if (code.startsWith("C") && !create) built.setButton(AlertDialog.BUTTON_NEUTRAL, "حذف", (o, w) -> {});
                // Delete is offered only for existing custom codes.
                if (code.startsWith("C") && !create) built.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                    // A code referenced by any saved plan pattern can't be deleted.
                    if (dbUsed(a).contains(code)) { Toast.makeText(a, "این نوع در یک الگوی ذخیره‌شده استفاده می‌شود و فعلاً قابل حذف نیست", Toast.LENGTH_LONG).show(); return; }
                    // Clearing the fields and the flag lets freeCode reuse the code and drops it
                    // from onboardingCodes.
                    SharedPreferences.Editor e = a.getSharedPreferences(TYPES, Context.MODE_PRIVATE).edit(); for (String f : new String[]{"title", "short", "start", "end", "color", "working", "reminder"}) e.remove(code + "." + f); e.commit(); state(a).edit().putBoolean(code, false).commit(); built.dismiss(); if (changed != null) changed.changed(); resync(a);
                });
                built.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String newTitle = titleInput.getText().toString().trim(); String newShort = shortInput.getText().toString().trim();
                    // The short title must be one to three characters after trimming.
                    if (newTitle.isEmpty() || newShort.isEmpty() || newShort.length() > 3) { Toast.makeText(a, "عنوان کامل و عنوان کوتاه را درست وارد کنید", Toast.LENGTH_LONG).show(); return; }
                    // Non-working types are saved with -1 for both times, which time() shows as
                    // unset.
                    boolean saveAsWork = !absentNative && working.isChecked(); if (saveAsWork && (start[0] < 0 || end[0] < 0)) { Toast.makeText(a, "ساعت شروع و پایان را مشخص کنید", Toast.LENGTH_LONG).show(); return; }
                    // On failure the dialog stays open with its input kept, so the user can retry.
                    try { save(a, code, newTitle, newShort, saveAsWork ? start[0] : -1, saveAsWork ? end[0] : -1, colorValue[0], saveAsWork, reminder.isChecked()); built.dismiss(); if (changed != null) changed.changed(); resync(a); } catch (Exception e) { Log.e("IXTEVIK_SHIFT", "Save type", e); Toast.makeText(a, "ذخیره نوع شیفت ناموفق بود", Toast.LENGTH_LONG).show(); }
                });
            });
            built.show();
        } catch (Exception e) { Log.e("IXTEVIK_SHIFT", "Edit type", e); Toast.makeText(a, "امکان ویرایش نوع شیفت نیست", Toast.LENGTH_LONG).show(); }
    }

}
