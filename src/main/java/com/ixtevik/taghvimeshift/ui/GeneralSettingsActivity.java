/*
 * Builds the general settings screen entirely in code: a right-to-left page inside a ScrollView
 * with six sections. Each row either opens another activity in this ui package by simple class
 * name or runs a HubGeneral or local helper. Two settings are written straight to a private
 * preference store: the start screen and the lunch-hour switch. onCreate records the theme key,
 * and onResume recreates the activity when that key has changed. Otherwise onResume refreshes the
 * back dock and the reminder indicator, and scrolls to the top once when a fresh launch or an
 * EXTRA_RESET_SCROLL intent asked for it.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevik.taghvimeshift.data.Prefs;

public final class GeneralSettingsActivity extends Activity {

    /**
     * A true value, read in onNewIntent, makes the next onResume scroll the page back to the top.
     */
    static final String EXTRA_RESET_SCROLL = "ixtevik_reset_settings_scroll";

    /**
     * Bundle key for the vertical scroll offset, written in onSaveInstanceState and read back at
     * the end of onCreate.
     */
    private static final String STATE_SCROLL_Y = "settings_scroll_y";

    /**
     * Theme key in effect when the views were built. onResume compares it with AppTheme's current
     * key and recreates the activity on a mismatch.
     */
    private String appliedThemeKey;
    /**
     * True after a fresh creation with no saved state, or after a reset-scroll intent. onResume
     * clears it once the reset has run, so later resumes keep the user's position.
     */
    private boolean resetScrollOnResume;
    /**
     * Kept so onSaveInstanceState can read the offset; it is null until onCreate has built the
     * page.
     */
    private ScrollView settingsScroll;
    /**
     * Handle for the reminder row, so its active indicator can be updated on every resume, not
     * only when the row is built.
     */
    private SettingsFeaturesUi.Row reminderRow;

    /**
     * Converts density-independent pixels to rounded pixels; for example, 14 at density 2.0 gives
     * 28.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Private store holding default_screen and exclude_lunch_hour, the two values this screen
     * reads and writes directly.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("taghvimeshift_preferences", MODE_PRIVATE);
    }

    private GradientDrawable rounded(int fill, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Right-aligned label; the size goes to setTextSize, which treats it as scaled pixels.
     */
    private TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.RIGHT);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * The class is resolved only when the row is tapped, so the name is not checked while the
     * screen is built.
     */
    private void open(String className) {
        startActivity(new Intent().setClassName(this, "com.ixtevik.taghvimeshift.ui." + className));
    }

    private LinearLayout section(LinearLayout root, String title) {
        return SettingsFeaturesUi.section(this, root, title);
    }

    private void divider(LinearLayout section) {
        SettingsFeaturesUi.divider(this, section);
    }

    /**
     * Overload that wraps a class name in a Runnable and hands it to the overload below.
     */
    private void action(LinearLayout section, String title, String subtitle, String activity) {
        action(section, title, subtitle, () -> open(activity));
    }

    /**
     * The row's kind comes from SettingsFeaturesUi.kind(title), so changing a title's text may
     * change the row's kind.
     */
    private void action(LinearLayout section, String title, String subtitle, Runnable opener) {
        SettingsFeaturesUi.row(this, section, title, subtitle, SettingsFeaturesUi.kind(title), opener);
    }

    /**
     * Unlike other rows, the reminder row uses the fixed kind 1, and its handle is stored for
     * refreshReminderIndicator.
     */
    private void reminderAction(LinearLayout section) {
        reminderRow = SettingsFeaturesUi.row(
                this,
                section,
                "یادآوری شروع شیفت",
                "زمان اعلان، مجوزها و صدای هشدار",
                1,
                () -> open("ReminderSettingsActivity")
        );
        // Sets the indicator from the preference at once, so it is correct before the first
        // onResume.
        refreshReminderIndicator();
    }

    /**
     * Does nothing until reminderAction has run. It reads Prefs.reminderEnabled on each call, so
     * it picks up changes made while another screen was open.
     */
    private void refreshReminderIndicator() {
        if (reminderRow != null) {
            reminderRow.active(Prefs.reminderEnabled(this));
        }
    }

    /**
     * Dividers go only between rows; the reminder row is third and is the only row here with a
     * live indicator.
     */
    private void addShiftSection(LinearLayout root) {
        LinearLayout section = section(root, "شیفت و برنامه کاری");
        action(
                section,
                "الگوهای کاری",
                "انتخاب، ساخت، ویرایش و حذف الگوی کاری",
                "SettingsActivity"
        );
        divider(section);
        action(
                section,
                "مشخصات شیفت‌ها",
                "عنوان، ساعت و رنگ شیفت‌های اصلی و سفارشی",
                "ShiftTypesActivity"
        );
        divider(section);
        reminderAction(section);
        divider(section);
        action(
                section,
                "همکاران",
                "دفترچه همکاران و ارتباط سریع",
                "ColleaguesActivity"
        );
    }

    /**
     * The start-screen spinner uses parallel labels and values arrays, so a spinner position
     * indexes values directly. Both arrays must keep the same length and order.
     */
    private void addDisplaySection(LinearLayout root) {
        LinearLayout section = section(root, "نمایش و شروع برنامه");
        LinearLayout startBox = new LinearLayout(this);
        startBox.setOrientation(LinearLayout.VERTICAL);
        startBox.setPadding(dp(14), dp(10), dp(14), dp(8));
        startBox.addView(text("صفحه شروع برنامه", 16, Ui.TEXT, true));

        Spinner startSpinner = new Spinner(this);
        String[] labels = {
                "تقویم ماهانه",
                "همه امکانات",
                "تقویم چهارشیفت",
                "کارکرد",
                "تنظیمات"
        };
        String[] values = {
                "calendar",
                "features",
                "four_shift",
                "cardex",
                "settings"
        };
        startSpinner.setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels)
        );
        // Missing preference defaults to "calendar", the first entry.
        String currentScreen = prefs().getString("default_screen", "calendar");
        int selected = 0;
        // No break: a later match overrides an earlier one. A stored "cardex" selects index 3, a
        // stored "graphic" maps to the settings item at index 4, and any unknown value leaves
        // index 0.
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(currentScreen)
                    || ("graphic".equals(currentScreen) && "settings".equals(values[index]))) {
                selected = index;
            }
        }
        // Selected without animation, before the listener is attached.
        startSpinner.setSelection(selected, false);
        startSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedValue = values[position];
                // Writes only when the choice differs from the stored value, so re-selecting the
                // current item, or the spinner's own initial callback for it, leaves the
                // preference alone.
                if (!selectedValue.equals(prefs().getString("default_screen", "calendar"))) {
                    prefs().edit().putString("default_screen", selectedValue).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Spinner fills the width at a fixed height of 52dp.
        startBox.addView(startSpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        section.addView(startBox);
        divider(section);

        action(
                section,
                "تم برنامه",
                "تغییر هماهنگ رنگ رابط با حفظ خوانایی",
                "ThemeSettingsActivity"
        );
        divider(section);
        action(
                section,
                "ویجت صفحه اصلی",
                "انتخاب رنگ و افزودن ویجت",
                "WidgetSettingsActivity"
        );
    }

    /**
     * These rows run HubGeneral helpers with this activity, instead of opening a screen by class
     * name.
     */
    private void addCalendarSection(LinearLayout root) {
        LinearLayout section = section(root, "تقویم و مناسبت‌ها");
        action(
                section,
                "تنظیم دستی تاریخ قمری",
                "پیش‌نمایش اصلاح تاریخ؛ تغییر فقط با ذخیره اعمال می‌شود",
                () -> HubGeneral.openHijri(this)
        );
        divider(section);
        action(
                section,
                "مناسبت‌های شخصی",
                "افزودن، حذف و علامت‌گذاری روز تعطیل",
                () -> HubGeneral.openPersonalEvents(this)
        );
    }

    private void addWorkSection(LinearLayout root) {
        LinearLayout section = section(root, "محاسبه کارکرد");
        Switch lunchSwitch = new Switch(this);
        lunchSwitch.setText("کسر بازه ۱۲ تا ۱۳ از استراحت و مرخصی");
        lunchSwitch.setTextSize(14);
        lunchSwitch.setMinHeight(dp(56));
        // ColorStateList uses the first state set that matches, so the checked entry must come
        // before the empty set that matches every state.
        lunchSwitch.setThumbTintList(
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[0]
                        },
                        new int[]{Ui.SECONDARY, Ui.MUTED}
                )
        );
        lunchSwitch.setTextColor(Ui.TEXT);
        lunchSwitch.setPadding(dp(14), dp(8), dp(14), dp(8));
        // Defaults to off; each toggle is saved at once with apply, with no save button.
        lunchSwitch.setChecked(prefs().getBoolean("exclude_lunch_hour", false));
        lunchSwitch.setOnCheckedChangeListener(
                (button, checked) -> prefs().edit().putBoolean("exclude_lunch_hour", checked).apply()
        );
        section.addView(lunchSwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Backup and restore run through HubGeneral; activity results that come back are offered to
     * HubGeneral.result first in onActivityResult.
     */
    private void addDataSection(LinearLayout root) {
        LinearLayout section = section(root, "داده و پشتیبان‌گیری");
        action(
                section,
                "ساخت فایل پشتیبان",
                "ذخیره اطلاعات برنامه در یک فایل",
                () -> HubGeneral.createBackup(this)
        );
        divider(section);
        action(
                section,
                "بازیابی فایل پشتیبان",
                "بازیابی اطلاعات از فایل پس از تأیید نهایی",
                () -> HubGeneral.restoreBackup(this)
        );
    }

    private void addUpdateSupportSection(LinearLayout root) {
        LinearLayout section = section(root, "به‌روزرسانی و پشتیبانی");
        action(
                section,
                "مرکز به‌روزرسانی",
                "نسخه برنامه، منبع دریافت و بانک مناسبت‌ها",
                "UpdateCenterActivity"
        );
        divider(section);
        action(section, "درباره برنامه", "نسخه، حریم خصوصی و راه‌های ارتباطی ORVANTIS", "AboutActivity");
        divider(section);
        action(section, "ارسال بازخورد", "ارسال مستقیم پیام به پشتیبانی ORVANTIS", this::feedback);
    }

    /**
     * Sends an ACTION_SENDTO mailto intent with a fixed subject. If no app can handle it,
     * startActivity throws, and a long toast is shown instead of a crash.
     */
    private void feedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@orvantis.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "ORVANTIS Taghvim Shift — Feedback");
        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, "برنامه ایمیل در گوشی پیدا نشد", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme applied before any view is built, and its key stored for the onResume comparison.
        AppTheme.apply(this);
        appliedThemeKey = AppTheme.currentKey(this);
        // Only a fresh launch resets to the top; a restored instance keeps its saved offset
        // instead.
        resetScrollOnResume = savedInstanceState == null;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(Ui.SURFACE);

        ScrollView scroll = new ScrollView(this);
        settingsScroll = scroll;
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), 0, dp(16), dp(28));
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll area take whatever height in root the other
        // children leave.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        addShiftSection(content);
        addDisplaySection(content);
        addCalendarSection(content);
        addWorkSection(content);
        addDataSection(content);
        addUpdateSupportSection(content);
        setContentView(root);
        BackDock.install(this, root);
        BackDock.registerSystemBack(this);
        // scrollTo is posted so it runs after layout; before layout the content has no height and
        // the scroll would be clamped to 0.
        if (savedInstanceState != null) {
            int savedY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
            scroll.post(() -> scroll.scrollTo(0, savedY));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent. The flag is only ever set here,
        // never cleared, and onResume runs after this.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra(EXTRA_RESET_SCROLL, false)) {
            resetScrollOnResume = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Skipped when the page was never built; the offset is stored before super saves the view
        // state.
        if (settingsScroll != null) {
            outState.putInt(STATE_SCROLL_Y, settingsScroll.getScrollY());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String currentKey = AppTheme.currentKey(this);
        // A changed theme key reapplies the theme and recreates the activity. The early return
        // leaves the refreshes below to the new instance.
        if (appliedThemeKey != null && !appliedThemeKey.equals(currentKey)) {
            AppTheme.apply(this);
            recreate();
            return;
        }
        BackDock.refresh(this);
        refreshReminderIndicator();
        // Scrolls to the top once per request; clearing the flag keeps later resumes from jumping
        // back to the top.
        if (resetScrollOnResume) {
            ScrollTopReset.top(this);
            resetScrollOnResume = false;
        }
    }

    @Override
    public void onBackPressed() {
        // BackDock gets the back press first; the default back behaviour runs only when it returns
        // false.
        if (!BackDock.handleBack(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // HubGeneral.result returning true means it consumed the result, so super is not called.
        if (HubGeneral.result(this, requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
