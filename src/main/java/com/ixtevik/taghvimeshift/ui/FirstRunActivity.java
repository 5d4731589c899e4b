/*
 * Runs the first-launch setup screen. It has three pages: a list of workplaces, the preset plans
 * for one workplace, and a form for a custom workplace and shift rotation. Every page is rebuilt
 * in code inside the shared body container, and the page field records which page is shown so that
 * Back behaves correctly. Data and app services are reached by reflection using class names. These
 * include the database, preferences, widget refresh, reminder scheduling, dates, the date picker
 * and pattern parsing. Choosing a preset or saving a custom plan makes that plan active, and then
 * complete() records that onboarding is done and opens the main screen.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class FirstRunActivity extends Activity {
    private static final String[] PRESET_COMPANIES = {
        "پلی اکریل ایران",
        "فولاد مبارکه",
        "ذوب آهن"
    };

    /**
     * Created once in onCreate, and the same instance is cleared and refilled by every page
     * builder, so no show method may run before onCreate.
     */
    private LinearLayout body;
    /**
     * Only onBackPressed reads this value. Any nonzero page makes Back return to the workplace
     * list instead of leaving the activity.
     */
    private int page = 0; // 0=companies, 1=preset plans, 2=custom

    /**
     * Starts this activity by class name and finishes the caller, so pressing Back during setup
     * does not return to the screen that opened it.
     */
    public static void open(Activity source) {
        Intent intent = new Intent();
        intent.setClassName(source, "com.ixtevik.taghvimeshift.ui.FirstRunActivity");
        source.startActivity(intent);
        source.finish();
    }

    /**
     * Builds a fixed frame: a 58dp header bar, then a scroll view with weight 1 that takes the
     * remaining height and holds the body. showCompanies then fills the first page.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFFF5F8FA);

        TextView header = text("KAVIRO", 18, 0xFFFFFFFF, true);
        header.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), 0, dp(18), 0);
        header.setBackgroundColor(0xFF174B59);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));

        ScrollView scroll = new ScrollView(this);
        // Stretches the body to the scroll view's height when the page content is shorter than the
        // screen.
        scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(20), dp(18), dp(28));
        scroll.addView(body);
        setContentView(root);
        showCompanies();
    }

    /**
     * Converts dp to pixels by the display density and rounds. For example, 18dp at density 2.75
     * is 49.5, which rounds to 50px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Rounded rectangle with a 1dp stroke. The radius is given in dp and converted here.
     */
    private GradientDrawable bg(int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill); shape.setCornerRadius(dp(radius)); shape.setStroke(dp(1), stroke);
        return shape;
    }

    private TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        view.setGravity(Gravity.RIGHT); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * A filled button is white text on solid teal, and an unfilled one is teal text on a pale
     * fill. A minimum height of 0 lets the layout params decide the height.
     */
    private Button button(String label, boolean filled) {
        Button button = new Button(this);
        button.setAllCaps(false); button.setText(label); button.setTextSize(14); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(filled ? 0xFFFFFFFF : 0xFF245C68);
        button.setBackground(bg(filled ? 0xFF17665C : 0xFFEDF5F4, filled ? 0xFF17665C : 0xFF9CC8C0, 13));
        button.setMinHeight(0);
        return button;
    }

    /**
     * Full width and wrapped height, with only a top margin given in dp. Most rows on these pages
     * use this for vertical spacing.
     */
    private LinearLayout.LayoutParams lp(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(top), 0, 0); return params;
    }

    private EditText input(String hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint); edit.setTextSize(14); edit.setTextColor(0xFF21384E); edit.setHintTextColor(0xFF82909C);
        edit.setGravity(Gravity.RIGHT); edit.setTextDirection(View.TEXT_DIRECTION_RTL);
        edit.setSingleLine(true); edit.setPadding(dp(12), dp(8), dp(12), dp(8));
        edit.setBackground(bg(0xFFFFFFFF, 0xFFC8D7DF, 10)); return edit;
    }

    private void clear() { body.removeAllViews(); }

    /**
     * Adds the page title and its explanation at the top of the body, separated by a 7dp gap.
     */
    private void heading(String title, String detail) {
        TextView titleView = text(title, 22, 0xFF173B52, true); body.addView(titleView, lp(0));
        TextView detailView = text(detail, 13.5f, 0xFF607383, false); detailView.setLineSpacing(dp(3), 1.05f); body.addView(detailView, lp(7));
    }

    /**
     * Calls the static get(Context) on the database class by reflection. A failed class lookup,
     * method lookup or invocation propagates as an Exception for the caller to catch.
     */
    private Object database() throws Exception {
        Class<?> database = Class.forName("com.ixtevik.taghvimeshift.data.AppDatabase");
        Method get = database.getMethod("get", Context.class);
        return get.invoke(null, this);
    }

    /**
     * Loads every plan through the database instance's plans() method. The result is only cast to
     * List, so the element type is unchecked here.
     */
    private List<?> plans() throws Exception {
        Object database = database();
        Method load = database.getClass().getMethod("plans");
        return (List<?>) load.invoke(database);
    }

    /**
     * Reads a public field by reflection. String.valueOf turns a null company into the text
     * "null", so such a plan never matches a real workplace name.
     */
    private static String company(Object plan) throws Exception {
        Field field = plan.getClass().getField("company"); return String.valueOf(field.get(plan));
    }

    private static String team(Object plan) throws Exception {
        Field field = plan.getClass().getField("team"); return String.valueOf(field.get(plan));
    }

    /**
     * getLong needs a field that widens to long. Any other type throws, and selectPlan catches
     * that.
     */
    private static long planId(Object plan) throws Exception {
        Field field = plan.getClass().getField("id"); return field.getLong(plan);
    }

    /**
     * Activates the chosen preset by id and then finishes setup. On failure it shows a toast,
     * logs, and leaves the user on the plan page.
     */
    private void selectPlan(Object plan) {
        try {
            Object database = database();
            Method activate = database.getClass().getMethod("setActivePlan", long.class);
            activate.invoke(database, planId(plan)); complete();
        } catch (Exception e) { toast("خطا در ذخیره انتخاب"); Log.e("KAVIRO_FIRST", "Select preset", e); }
    }

    /**
     * Order matters. Setting the onboarding flag comes first, and a failure there aborts
     * everything with a toast and no navigation. The widget refresh and reminder sync are
     * best-effort and their errors are swallowed. Only then is the main screen opened and this
     * activity finished.
     */
    private void complete() {
        try {
            Class<?> prefs = Class.forName("com.ixtevik.taghvimeshift.data.Prefs");
            Method done = prefs.getMethod("setOnboardingComplete", Context.class, boolean.class);
            done.invoke(null, this, true);
            try {
                Class<?> widget = Class.forName("com.ixtevik.taghvimeshift.widget.ShiftWidgetProvider");
                Method update = widget.getMethod("updateAll", Context.class); update.invoke(null, this);
            } catch (Exception ignored) { }
            try {
                Method enabled = prefs.getMethod("reminderEnabled", Context.class);
                // Boolean.TRUE.equals treats a null or non-Boolean result as reminders being off.
                if (Boolean.TRUE.equals(enabled.invoke(null, this))) {
                    // The reminder sync runs on its own thread, so it never delays the move to the
                    // main screen.
                    new Thread(() -> {
                        try {
                            Class<?> scheduler = Class.forName("com.ixtevik.taghvimeshift.reminder.ReminderScheduler");
                            Method sync = scheduler.getMethod("sync", Context.class); sync.invoke(null, this);
                        } catch (Exception ignored) { }
                    }, "kaviro-first-run-reminder").start();
                }
            } catch (Exception ignored) { }
            Intent main = new Intent();
            main.setClassName(this, "com.ixtevik.taghvimeshift.ui.MainActivity");
            // Marks the launch so MainActivity is told to skip its default handling.
            main.putExtra(MainActivity.EXTRA_SKIP_DEFAULT, true);
            startActivity(main);
            finish();
        } catch (Exception e) { toast("خطا در تکمیل راه‌اندازی"); Log.e("KAVIRO_FIRST", "Complete", e); }
    }

    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }

    /**
     * Resets to page 0 and adds one filled button per workplace from PlanManagement. Each button
     * opens that workplace's presets. The restore-defaults warning and button appear only when
     * PlanManagement reports changes.
     */
    private void showCompanies() {
        page = 0; clear();
        heading("راه‌اندازی تقویم شیفت", "برای اینکه تقویم و محاسبات از همان ابتدا درست باشند، ابتدا محل کار خود را انتخاب کنید. این انتخاب فقط پس از انتخاب دقیق الگوی کاری ذخیره می‌شود.");
        List<String> companies = PlanManagement.companies(this);
        TextView title = text(companies.isEmpty() ? "هیچ محل کاری تعریف نشده است" : "شرکت‌ها و محل‌های کاری موجود", 14f, 0xFF536A7B, true);
        body.addView(title, lp(22));
        for (String value : companies) {
            Button button = button(value, true); button.setOnClickListener(v -> showPresetPlans(value)); body.addView(button, lp(8));
        }
        TextView custom = text("اگر محل کار شما در فهرست نیست، می‌توانید شرکت، بیمارستان، مجموعه خصوصی یا هر محل کار دیگری را همراه با الگوی مخصوص خودتان تعریف کنید.", 13, 0xFF637685, false);
        custom.setLineSpacing(dp(2), 1.04f); body.addView(custom, lp(20));
        Button customButton = button("محل کار دیگر / سفارشی‌سازی", false);
        customButton.setOnClickListener(v -> showCustom()); body.addView(customButton, lp(9));
        if (PlanManagement.hasChanges(this)) {
            TextView warning = text("الگوهای کاری نسبت به حالت اولیه تغییر کرده‌اند. در صورت نیاز می‌توانید فقط بخش شرکت‌ها و الگوها را به پیش‌فرض برگردانید؛ اطلاعات کارکرد، یادداشت‌ها و تنظیمات یادآوری حذف نمی‌شوند.", 12.5f, 0xFF7B6549, false);
            warning.setLineSpacing(dp(2), 1.04f); body.addView(warning, lp(18));
            Button reset = button("بازگردانی الگوهای پیش‌فرض", false);
            // Passes showCompanies as the callback so the workplace list is rebuilt after a
            // confirmed reset.
            reset.setOnClickListener(v -> PlanManagement.confirmReset(this, this::showCompanies));
            body.addView(reset, lp(8));
        }
    }

    /**
     * Shows every plan whose company string exactly equals the chosen name, and counts matches so
     * it can show an empty message. If reading plans throws, any buttons already added stay on the
     * page and an error line follows. The Back button is added in every case.
     */
    private void showPresetPlans(String company) {
        page = 1; clear();
        heading(company, "گروه یا الگوی کاری خود را انتخاب کنید. بعد از انتخاب، برنامه مستقیماً با همین الگو راه‌اندازی می‌شود.");
        try {
            int count = 0;
            for (Object plan : plans()) {
                if (!company.equals(company(plan))) continue;
                count++;
                Button button = button("گروه / الگو: " + team(plan), true);
                button.setOnClickListener(v -> selectPlan(plan)); body.addView(button, lp(8));
            }
            if (count == 0) {
                TextView empty = text("برای این شرکت الگویی پیدا نشد.", 14, 0xFF9A3F3F, false); body.addView(empty, lp(15));
            }
        } catch (Exception e) {
            Log.e("KAVIRO_FIRST", "Preset plans", e);
            TextView error = text("خطا در خواندن الگوهای شرکت", 14, 0xFF9A3F3F, false); body.addView(error, lp(15));
        }
        Button back = button("بازگشت به انتخاب شرکت", false);
        back.setOnClickListener(v -> showCompanies()); body.addView(back, lp(18));
    }

    /**
     * Returns null if the date class or its method cannot be reached. Callers treat null as "no
     * date chosen".
     */
    private Object today() {
        try {
            Class<?> date = Class.forName("com.ixtevik.taghvimeshift.core.PersianDate");
            Method now = date.getMethod("todayTehran"); return now.invoke(null);
        } catch (Exception e) { return null; }
    }

    /**
     * The selected array has one element and is shared with showCustom, so the picker's result is
     * written where the save handler reads it. The proxy implements the picker's listener
     * interface, and the handler reacts only to onPicked with at least one argument.
     */
    private void chooseDate(Object[] selected, Button startButton) {
        try {
            Class<?> dateClass = Class.forName("com.ixtevik.taghvimeshift.core.PersianDate");
            Class<?> listenerClass = Class.forName("com.ixtevik.taghvimeshift.ui.PersianDatePicker$Listener");
            InvocationHandler handler = (proxy, method, args) -> {
                if ("onPicked".equals(method.getName()) && args != null && args.length > 0) {
                    selected[0] = args[0];
                    startButton.setText("شروع الگوی چرخشی: " + faDigits(String.valueOf(args[0])));
                }
                return null;
            };
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, handler);
            Class<?> picker = Class.forName("com.ixtevik.taghvimeshift.ui.PersianDatePicker");
            Method show = picker.getMethod("show", Activity.class, dateClass, listenerClass);
            // The current selection is passed as the picker's initial date, and it can be null if
            // today() failed.
            show.invoke(null, this, selected[0], listener);
        } catch (Exception e) { Log.e("KAVIRO_FIRST", "Date picker", e); toast("امکان باز کردن انتخابگر تاریخ نیست"); }
    }

    /**
     * Numbers each entry from 1, adds the shift type's title, joins the entries with an arrow, and
     * converts the digits to Persian. For example, a sequence of D then N becomes ۱ with D's
     * title, an arrow, then ۲ with N's title.
     */
    private void renderSequence(ArrayList<String> sequence, TextView view) {
        if (sequence.isEmpty()) { view.setText("الگوی چرخشی هنوز ساخته نشده است."); return; }
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < sequence.size(); i++) labels.add((i + 1) + "\u200c\u0640 " + ShiftTypeEditor.title(this, sequence.get(i)));
        view.setText(faDigits(TextUtils.join("   ←   ", labels)));
    }

    /**
     * First drops sequence entries whose codes are no longer offered, such as after a type is
     * deleted in the editor. It rewrites the list in place so the caller's reference stays valid,
     * then refreshes the preview. After that it lays the codes out two buttons per row.
     */
    private void renderPalette(LinearLayout host, ArrayList<String> sequence, TextView preview) {
        host.removeAllViews();
        List<String> codes = ShiftTypeEditor.onboardingCodes(this);
        ArrayList<String> filtered = new ArrayList<>();
        for (String code : sequence) if (codes.contains(code)) filtered.add(code);
        sequence.clear(); sequence.addAll(filtered); renderSequence(sequence, preview);
        TextView hint = text("نوع شیفت را برای افزودن به روز بعدی لمس کنید:", 12.5f, 0xFF617586, true);
        host.addView(hint);
        LinearLayout row = null;
        int order = 0;
        for (String code : codes) {
            // A new row starts at every even index. Because the first index is 0, row is always
            // set before the first button is added to it.
            if (order % 2 == 0) {
                row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                host.addView(row);
            }
            int color = ShiftTypeEditor.color(this, code);
            Button button = button(ShiftTypeEditor.title(this, code), false); button.setTextSize(12.5f);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xFFF5F8FA); shape.setCornerRadius(dp(11)); shape.setStroke(dp(2), color);
            button.setBackground(shape); button.setTextColor(color);
            button.setOnClickListener(v -> {
                // The 120-entry cap matches the length check in saveCustom.
                if (sequence.size() < 120) { sequence.add(code); renderSequence(sequence, preview); }
                else toast("الگو نمی‌تواند بیش از ۱۲۰ روز باشد");
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
            params.setMargins(dp(2), dp(5), dp(2), 0); row.addView(button, params); order++;
        }
        // An odd number of codes leaves a single button on the last row. A spacer fills the other
        // half so it keeps half width. For example, 5 codes give rows of 2, 2, and 1 plus a
        // spacer.
        if (order % 2 == 1 && row != null) row.addView(new Space(this), new LinearLayout.LayoutParams(0, dp(44), 1));
    }

    /**
     * All form state lives in locals captured by the listeners: sequence, selectedDate and
     * pureDaily. Leaving and re-entering the page rebuilds it and discards anything entered
     * before.
     */
    private void showCustom() {
        page = 2; clear();
        heading("تعریف محل کار و الگوی شخصی", "نام محل کار را وارد کنید و مشخص کنید روزکار معمولی هستید یا برنامه شیفتی / چرخشی دارید.");
        EditText company = input("نام شرکت، بیمارستان یا محل کار"); body.addView(company, lp(18));
        LinearLayout modes = new LinearLayout(this); modes.setOrientation(LinearLayout.HORIZONTAL); modes.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button daily = button("روزکار معمولی", true); Button shift = button("شیفتی / چرخشی", false);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dp(46), 1); half.setMargins(dp(3), 0, dp(3), 0);
        modes.addView(daily, half); modes.addView(shift, half); body.addView(modes, lp(12));
        EditText team = input("نام گروه یا الگو؛ مثلاً A یا پرستاری");
        team.setText("A");
        body.addView(team, lp(12));
        // The rotation start defaults to today. It is a one-element array so the date picker
        // listener can replace it.
        Object[] selectedDate = {today()};
        Button startDate = button("انتخاب تاریخ شروع الگوی چرخشی", false);
        if (selectedDate[0] != null) startDate.setText("شروع الگوی چرخشی: " + faDigits(String.valueOf(selectedDate[0])));
        startDate.setOnClickListener(v -> chooseDate(selectedDate, startDate));
        body.addView(startDate, lp(8));

        LinearLayout builder = new LinearLayout(this); builder.setOrientation(LinearLayout.VERTICAL); builder.setPadding(dp(8), dp(9), dp(8), dp(10));
        GradientDrawable builderShape = new GradientDrawable(); builderShape.setColor(0xFFF9FBFC); builderShape.setCornerRadius(dp(11)); builderShape.setStroke(dp(1), 0xFFD5E1E8); builder.setBackground(builderShape);
        body.addView(builder, lp(10));
        ArrayList<String> sequence = new ArrayList<>();
        TextView preview = text("الگوی چرخشی هنوز ساخته نشده است.", 13, 0xFF465E70, false);
        preview.setLineSpacing(dp(2), 1.05f); builder.addView(preview);
        LinearLayout palette = new LinearLayout(this); palette.setOrientation(LinearLayout.VERTICAL); builder.addView(palette, lp(5));
        renderPalette(palette, sequence, preview);
        Button editTypes = button("تعریف و ویرایش نوع‌های شیفت", false);
        // After shift types are edited, the palette is redrawn, which also prunes entries from the
        // sequence.
        editTypes.setOnClickListener(v -> ShiftTypeEditor.manage(this, () -> renderPalette(palette, sequence, preview)));
        builder.addView(editTypes, lp(8));
        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button removeLast = button("حذف آخرین روز", false); Button clear = button("پاک‌کردن الگو", false);
        removeLast.setOnClickListener(v -> { if (!sequence.isEmpty()) sequence.remove(sequence.size() - 1); renderSequence(sequence, preview); });
        clear.setOnClickListener(v -> { sequence.clear(); renderSequence(sequence, preview); });
        LinearLayout.LayoutParams actionParam = new LinearLayout.LayoutParams(0, dp(42), 1); actionParam.setMargins(dp(2), dp(5), dp(2), 0);
        actions.addView(removeLast, actionParam); actions.addView(clear, actionParam); builder.addView(actions);

        // Daily mode is the default. The value is kept in an array so the mode button lambdas can
        // change it.
        final boolean[] pureDaily = {true};
        // Styles the mode buttons and hides the rotation inputs in daily mode
        Runnable applyMode = () -> {
            boolean isDaily = pureDaily[0];
            daily.setTextColor(isDaily ? 0xFFFFFFFF : 0xFF245C68);
            daily.setBackground(bg(isDaily ? 0xFF17665C : 0xFFEDF5F4, isDaily ? 0xFF17665C : 0xFF9CC8C0, 13));
            shift.setTextColor(isDaily ? 0xFF245C68 : 0xFFFFFFFF);
            shift.setBackground(bg(isDaily ? 0xFFEDF5F4 : 0xFF17665C, isDaily ? 0xFF9CC8C0 : 0xFF17665C, 13));
            team.setVisibility(isDaily ? View.GONE : View.VISIBLE);
            startDate.setVisibility(isDaily ? View.GONE : View.VISIBLE);
            builder.setVisibility(isDaily ? View.GONE : View.VISIBLE);
        };
        daily.setOnClickListener(v -> { pureDaily[0] = true; applyMode.run(); });
        shift.setOnClickListener(v -> { pureDaily[0] = false; applyMode.run(); });
        // Applies the initial daily mode, which hides the team field, the start date and the
        // rotation builder.
        applyMode.run();

        TextView note = text("بعداً از «تنظیمات ← مدیریت شیفت ← مدیریت الگوهای کاری» می‌توانید برای همین محل کار هر تعداد الگوی دیگر بسازید و نوع‌های شیفت، ساعت‌ها، رنگ‌ها و الگوها را ویرایش کنید.", 12.5f, 0xFF667886, false);
        note.setLineSpacing(dp(2), 1.05f); body.addView(note, lp(14));
        Button save = button("ذخیره و ورود به برنامه", true);
        // Validation stops at the first failure. Daily mode ignores the team field, the date and
        // the sequence, and saves the fixed pattern "D" anchored at today. Shift mode needs a team
        // name, a date and a non-empty sequence, which is stored as comma-separated codes.
        save.setOnClickListener(v -> {
            String value = company.getText().toString().trim();
            if (value.isEmpty()) { toast("نام محل کار را وارد کنید"); return; }
            if (pureDaily[0]) saveCustom(value, "روزکار", "D", today(), true);
            else {
                String teamName = team.getText().toString().trim();
                if (teamName.isEmpty()) { toast("نام گروه یا الگو را وارد کنید"); return; }
                if (selectedDate[0] == null) { toast("تاریخ شروع الگوی چرخشی را انتخاب کنید"); return; }
                if (sequence.isEmpty()) { toast("الگوی شیفت چرخشی را بسازید"); return; }
                saveCustom(value, teamName, TextUtils.join(",", sequence), selectedDate[0], false);
            }
        });
        body.addView(save, lp(16));
        Button back = button("بازگشت", false);
        back.setOnClickListener(v -> showCompanies()); body.addView(back, lp(8));
    }

    /**
     * Falls back to today when no anchor is given and converts the anchor with toJdn. The pattern
     * is parsed through the shift engine to check its length. A new plan object is then filled
     * through its public fields and saved, and the returned id is made active before setup
     * completes. Any failure, including a null anchor when today() also fails, shows a toast and
     * keeps the user on the form.
     */
    private void saveCustom(String company, String team, String pattern, Object anchorValue, boolean daily) {
        try {
            Object anchor = anchorValue != null ? anchorValue : today();
            long jdn = (long) anchor.getClass().getMethod("toJdn").invoke(anchor);
            Class<?> engine = Class.forName("com.ixtevik.taghvimeshift.core.ShiftEngine");
            Method parse = engine.getMethod("parsePattern", String.class);
            Object parsed = parse.invoke(null, pattern);
            // The parsed pattern is an array, so its length is read reflectively. For example,
            // "D,N,O" would give 3 if the engine splits on commas.
            int length = Array.getLength(parsed);
            if (length < 1 || length > 120) { toast("الگوی چرخشی باید بین ۱ تا ۱۲۰ روز باشد"); return; }
            Class<?> plan = Class.forName("com.ixtevik.taghvimeshift.data.ShiftPlan");
            Constructor<?> constructor = plan.getConstructor();
            Object instance = constructor.newInstance();
            plan.getField("company").set(instance, company);
            plan.getField("team").set(instance, team);
            plan.getField("anchorJdn").setLong(instance, jdn);
            plan.getField("pattern").set(instance, pattern);
            plan.getField("active").setBoolean(instance, true);
            Object database = database();
            Method save = database.getClass().getMethod("savePlan", plan);
            // The cast expects savePlan to return a long id, which is boxed by the reflective
            // call.
            long id = (Long) save.invoke(database, instance);
            Method activate = database.getClass().getMethod("setActivePlan", long.class); activate.invoke(database, id);
            complete();
        } catch (Exception e) { toast("ذخیره الگوی کاری ناموفق بود"); Log.e("KAVIRO_FIRST", "Save custom", e); }
    }

    /**
     * Replaces each ASCII digit with the matching Persian digit by offset from '۰' and leaves
     * other characters as they are. For example, "12" becomes "۱۲", and null becomes the empty
     * string.
     */
    private static String faDigits(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            out.append(c >= '0' && c <= '9' ? (char) ('۰' + (c - '0')) : c);
        }
        return out.toString();
    }

    /**
     * On the preset or custom page, Back returns to the workplace list. On the list itself, the
     * default behaviour closes the activity.
     */
    @Override public void onBackPressed() { if (page == 0) super.onBackPressed(); else showCompanies(); }
}
