package com.ixtevik.taghvimeshift.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.core.content.FileProvider;

import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.events.EventRepository;
import com.ixtevik.taghvimeshift.update.AppUpdateManager;
import com.ixtevik.taghvimeshift.update.DataUpdateJobService;
import com.ixtevik.taghvimeshift.update.DataUpdateManager;
import com.ixtevik.taghvimeshift.update.UpdateSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Update center, opened from the settings row and from the direct-update notification: the app
 * version, install and update source, and the events bank. The update managers call back on their
 * own threads, so every result is moved to the UI thread before the page is rebuilt.
 */
public final class UpdateCenterActivity extends BaseActivity {
    private interface Pick { void at(int position); }

    private LinearLayout page;
    /** True while a check or download runs; the action buttons stay disabled until it ends. */
    private boolean busy;
    private String appStatus = "", dataStatus = "";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        ScrollView scroll = new ScrollView(this);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 28));
        scroll.addView(page);
        setContentView(root);
        render();
    }

    private void render() {
        if (isDestroyed()) return;
        page.removeAllViews();
        LinearLayout app = section("برنامه");
        String name = ""; int code = 0;
        try {
            name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            code = AppUpdateManager.currentVersionCode(this);
        } catch (Exception ignored) {}
        line(app, "نسخه نصب‌شده: " + (name == null ? "" : name) + " (کد " + code + ")", Ui.TEXT);
        line(app, "منبع نصب: " + Prefs.initialInstallSourceLabel(this), Ui.MUTED);
        List<UpdateSource> sources = AppUpdateManager.selectableSources(this);
        UpdateSource selected = AppUpdateManager.selectedSource(this);
        String[] labels = new String[sources.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = sources.get(i).label;
        choice(app, "منبع به‌روزرسانی", labels, sources.indexOf(selected), i -> {
            Prefs.setUpdateSource(this, sources.get(i));
            page.post(this::render);
        });
        if (selected == UpdateSource.DIRECT) {
            toggle(app, "بررسی خودکار نسخه جدید (روزی یک بار)", Prefs.autoAppUpdate(this),
                    (b, on) -> Prefs.setAutoAppUpdate(this, on));
            line(app, "آخرین بررسی: " + when(Prefs.lastAppCheck(this)), Ui.MUTED);
            // The version the notification announced, until a check finds it installed or gone.
            if (Prefs.pendingAppVersionCode(this) > code) {
                String changelog = Prefs.pendingAppChangelog(this);
                line(app, "نسخه " + Prefs.pendingAppVersionName(this) + " آماده دریافت است."
                        + (changelog.isEmpty() ? "" : "\n" + changelog), Ui.SECONDARY);
            }
        }
        button(app, selected == UpdateSource.DIRECT ? "بررسی و دریافت نسخه جدید" : "بررسی به‌روزرسانی برنامه",
                false, v -> updateApp(selected));
        if (!appStatus.isEmpty()) line(app, appStatus, Ui.SECONDARY);

        EventRepository.PackInfo info = EventRepository.get(this).info();
        LinearLayout data = section("بانک مناسبت‌ها");
        line(data, "نسخه " + info.version + (info.builtIn ? " (همراه برنامه)" : " (دریافت‌شده)"), Ui.TEXT);
        line(data, "پوشش: سال‌های " + info.coverageFrom + " تا " + info.coverageTo + "، " + info.eventCount + " مناسبت", Ui.MUTED);
        line(data, "آخرین بررسی: " + when(Prefs.lastDataCheck(this))
                + "\nآخرین به‌روزرسانی موفق: " + when(Prefs.lastDataSuccess(this))
                + "\nنتیجه: " + Prefs.lastDataStatus(this), Ui.MUTED);
        toggle(data, "به‌روزرسانی خودکار بانک مناسبت‌ها", Prefs.autoDataUpdate(this), (b, on) -> {
            Prefs.setAutoDataUpdate(this, on);
            DataUpdateJobService.syncSchedule(this);
        });
        String[] networks = {Prefs.NETWORK_ANY, Prefs.NETWORK_WIFI, Prefs.NETWORK_ASK};
        choice(data, "شبکه به‌روزرسانی خودکار", new String[]{"هر اتصال اینترنت", "فقط وای‌فای", "فقط بررسی؛ دریافت دستی"},
                Arrays.asList(networks).indexOf(Prefs.updateNetwork(this)), i -> {
                    Prefs.setUpdateNetwork(this, networks[i]);
                    DataUpdateJobService.syncSchedule(this);
                });
        button(data, "بررسی نسخه جدید", true, v -> updateData(false));
        button(data, "دریافت و نصب نسخه جدید", false, v -> updateData(true));
        if (!dataStatus.isEmpty()) line(data, dataStatus, Ui.SECONDARY);
    }

    private void updateApp(UpdateSource source) {
        if (source == UpdateSource.DIRECT) { checkDirect(); return; }
        if (source == UpdateSource.ASK) {
            // "Ask every time": the choice applies to this update only and is not saved.
            List<UpdateSource> options = new ArrayList<>(AppUpdateManager.selectableSources(this));
            options.remove(UpdateSource.ASK);
            String[] names = new String[options.size()];
            for (int i = 0; i < names.length; i++) names[i] = options.get(i).label;
            new AlertDialog.Builder(this).setTitle("دریافت نسخه جدید از")
                    .setItems(names, (d, i) -> updateApp(options.get(i))).show();
            return;
        }
        AppUpdateManager.OpenResult result = AppUpdateManager.openStore(this, source);
        if (!result.opened) Ui.toast(this, result.message);
    }

    private void checkDirect() {
        show(true, true, "در حال بررسی نسخه جدید…");
        AppUpdateManager.checkDirect(this, result -> runOnUiThread(() -> {
            show(true, false, result.message);
            if (result.status == AppUpdateManager.Status.UPDATE_AVAILABLE && !isFinishing()) offer(result);
        }));
    }

    private void offer(AppUpdateManager.Result result) {
        String text = PersianDigits.of("نسخه " + result.versionName + " (" + Formatter.formatShortFileSize(this, result.size) + ")")
                + (result.changelog.isEmpty() ? "" : "\n\n" + result.changelog);
        new AlertDialog.Builder(this).setTitle("نسخه جدید برنامه").setMessage(text)
                .setPositiveButton("دریافت و نصب", (d, w) -> download(result))
                .setNegativeButton("بعداً", null).show();
    }

    /**
     * The cached APK is validated again on the download thread, since hashing it may take long,
     * and only a file that passed is handed to the installer.
     */
    private void download(AppUpdateManager.Result result) {
        show(true, true, "در حال دریافت نسخه " + result.versionName + "…");
        Context app = getApplicationContext();
        AppUpdateManager.downloadVerifiedApk(this, result, download -> {
            String message = download.message;
            File apk = null;
            if (download.success) {
                try {
                    AppUpdateManager.validateDownloadedApk(app, download.file);
                    apk = download.file;
                } catch (Exception e) {
                    message = "اعتبارسنجی APK دانلودشده ناموفق بود.";
                }
            }
            String shown = message; File valid = apk;
            runOnUiThread(() -> {
                show(true, false, shown);
                if (valid != null) install(valid);
            });
        });
    }

    /**
     * The installer reads the cached APK through the manifest's FileProvider (a file URI is
     * refused from API 24 on); if it cannot be opened, the message says so.
     */
    private void install(File apk) {
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            Ui.toast(this, "نسخه جدید دریافت و تأیید شد، اما باز کردن نصب‌کننده اندروید ممکن نشد.");
        }
    }

    private void updateData(boolean install) {
        show(false, true, install ? "در حال دریافت بانک مناسبت‌ها…" : "در حال بررسی بانک مناسبت‌ها…");
        DataUpdateManager.Callback callback = result -> runOnUiThread(() -> show(false, false, result.message));
        if (install) DataUpdateManager.check(this, true, callback);
        else DataUpdateManager.preview(this, callback);
    }

    /**
     * Shows a running or finished task in its section. A finished events-bank task clears its line,
     * since the manager has already recorded its message as the last result shown above.
     */
    private void show(boolean app, boolean working, String message) {
        busy = working;
        if (app) appStatus = message; else dataStatus = working ? message : "";
        render();
    }

    private LinearLayout section(String title) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 12));
        SettingsFeaturesUi.section(this, page, title).addView(body);
        return body;
    }

    private void line(LinearLayout parent, String text, int color) {
        parent.addView(Ui.text(this, PersianDigits.of(text), 14, color), Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 4));
    }

    private void toggle(LinearLayout parent, String text, boolean on, CompoundButton.OnCheckedChangeListener listener) {
        Switch view = new Switch(this);
        view.setText(text); view.setTextSize(14); view.setTextColor(Ui.TEXT); view.setMinHeight(Ui.dp(this, 52));
        view.setChecked(on); view.setOnCheckedChangeListener(listener);
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The spinner reports its first layout as a selection too, so only a position other than the
     * shown one is passed on.
     */
    private void choice(LinearLayout parent, String title, String[] labels, int current, Pick pick) {
        parent.addView(Ui.text(this, title, 14, Ui.MUTED), Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
        int shown = Math.max(0, current);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(shown, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int position, long id) { if (position != shown) pick.at(position); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        parent.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)));
    }

    private void button(LinearLayout parent, String text, boolean tonal, View.OnClickListener listener) {
        Button view = tonal ? Ui.tonalButton(this, text) : Ui.button(this, text);
        view.setEnabled(!busy); view.setAlpha(busy ? 0.6f : 1f); view.setOnClickListener(listener);
        parent.addView(view, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50), 0, 10, 0, 0));
    }

    /** Local Jalali date and time, or "not yet" for 0. */
    private static String when(long millis) {
        if (millis <= 0) return "هنوز انجام نشده";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        PersianDate d = JalaliCalendar.fromGregorian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        return d.day + " " + d.monthName() + " " + d.year
                + String.format(Locale.US, "، %02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
