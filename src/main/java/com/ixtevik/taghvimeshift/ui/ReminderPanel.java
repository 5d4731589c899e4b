/*
 * Adds per-shift reminder controls and help text to a settings screen that is already built, by
 * searching its view tree for known labels and inserting new views next to them. The shift profile
 * store and the scheduler's sync are called through reflection. The host activity's status view is
 * reached through a private field. install builds the cards once. Each switch or time-picker
 * change goes through save, which writes the profile and then starts a background thread that runs
 * the scheduler sync, refreshes widgets and finally calls status on the UI thread to show the
 * outcome.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevik.taghvimeshift.reminder.ReminderScheduler;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Inline reminder controls added to the existing settings screen.
 * The shift profile model is accessed through reflection.
 */
public final class ReminderPanel {
    /**
     * Shared by every background thread that save starts, so only one sync-and-refresh sequence
     * runs at a time even when several cards are saved quickly.
     */
    private static final Object RESCHEDULE_LOCK = new Object();

    /**
     * Only static helpers are offered, so no instance is ever created.
     */
    private ReminderPanel() {}

    /**
     * Converts density-independent pixels to physical pixels, rounding to the nearest pixel; at
     * density 2.75, a value of 14 gives 38.5, which rounds to 39.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Every label made here is right-aligned with the same colour and padding, so the inserted
     * text matches the right-to-left layout around it.
     */
    private static TextView text(Activity activity, String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(0xFF253E5D);
        view.setTextSize(size);
        view.setPadding(dp(activity, 8), dp(activity, 6), dp(activity, 8), dp(activity, 6));
        view.setGravity(Gravity.RIGHT);
        return view;
    }

    /**
     * Background for each shift card: a white fill, a 14dp corner radius and a 1dp border.
     */
    private static GradientDrawable surface(Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFFFFFFF);
        drawable.setCornerRadius(dp(activity, 14));
        drawable.setStroke(dp(activity, 1), 0xFFDCE6EF);
        return drawable;
    }

    /**
     * Calls the static get(Context, String) on the preferences class and returns whatever profile
     * object it gives for that code; any reflection failure is thrown to the caller.
     */
    private static Object profile(Activity activity, String code) throws Exception {
        Class<?> type = Class.forName("com.ixtevik.taghvimeshift.data.ShiftPreferences");
        return type.getMethod("get", Context.class, String.class).invoke(null, activity, code);
    }

    /**
     * Reads a public field by name and casts it to String, so a missing or non-public field throws
     * instead of returning a default.
     */
    private static String value(Object profile, String field) throws Exception {
        return (String) profile.getClass().getField(field).get(profile);
    }

    private static int num(Object profile, String field) throws Exception {
        return profile.getClass().getField(field).getInt(profile);
    }

    private static boolean flag(Object profile, String field) throws Exception {
        return profile.getClass().getField(field).getBoolean(profile);
    }

    /**
     * A negative minute count means no time has been chosen yet and yields the placeholder label;
     * otherwise the value is split into hours and minutes, so 450 becomes "07:30".
     */
    private static String time(int minutes) {
        if (minutes < 0) return "انتخاب ساعت";
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Writes a new profile object rather than changing the current one. It copies title,
     * shortTitle, color and working from current, then takes start, end and the reminder choice
     * from the caller.
     */
    private static void save(final Activity activity, String code, Object current, int start, int end, boolean reminder) throws Exception {
        final Class<?> preferences = Class.forName("com.ixtevik.taghvimeshift.data.ShiftPreferences");
        Class<?> profileClass = Class.forName("com.ixtevik.taghvimeshift.data.ShiftPreferences$Profile");
        // The constructor arguments must keep this order: code, title, shortTitle, start, end,
        // color, working, reminder. The stored reminder flag is working && reminder, so a
        // non-working shift is saved with its reminder off even when true is passed.
        Object updated = profileClass.getConstructor(
                String.class, String.class, String.class, int.class, int.class,
                int.class, boolean.class, boolean.class
        ).newInstance(
                code, value(current, "title"), value(current, "shortTitle"),
                start, end, num(current, "color"), flag(current, "working"),
                flag(current, "working") && reminder
        );
        // The save runs synchronously on the calling thread, so the profile is stored before the
        // rescheduling thread below starts.
        preferences.getMethod("save", Context.class, profileClass).invoke(null, activity, updated);
        // Rescheduling runs off the UI thread; the lock keeps concurrent saves from overlapping.
        new Thread(() -> {
            // Threads that start together queue on this lock and each runs sync in turn.
            synchronized (RESCHEDULE_LOCK) {
                try {
                    Class<?> scheduler = Class.forName("com.ixtevik.taghvimeshift.reminder.ReminderScheduler");
                    // The application context is passed to the scheduler and widget refresh, so
                    // the work does not depend on the activity's view state.
                    scheduler.getMethod("sync", Context.class).invoke(null, activity.getApplicationContext());
                    WidgetStudio.refresh(activity.getApplicationContext());
                    // The status text is updated back on the UI thread once sync and refresh have
                    // completed; if either throws, only the log entry is written and the status is
                    // left unchanged.
                    activity.runOnUiThread(() -> status(activity));
                } catch (Exception e) {
                    Log.e("SHIFT_REMINDER", "Reschedule failed", e);
                }
            }
        }, "shift-inline-reminders").start();
    }

    /**
     * Depth-first search that returns the parent of the first Button whose text equals title
     * exactly, or null if there is none; it is used to find the container that holds the settings
     * entry.
     */
    private static ViewGroup locate(View root, String title) {
        if (root instanceof Button) {
            Button button = (Button) root;
            if (title.equals(button.getText().toString()) && button.getParent() instanceof ViewGroup) {
                return (ViewGroup) button.getParent();
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewGroup found = locate(group.getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView, including subclasses such as Button, whose text
     * equals value exactly; children are visited in index order.
     */
    private static View find(View root, String value) {
        if (root instanceof TextView && value.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), value);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Each step is skipped when its anchor label is not found, so a screen without one of these
     * sections still gets the other additions.
     */
    public static void install(Activity activity, LinearLayout content) {
        ViewGroup setup = locate(content, "تنظیم ساعت و اعلان هر نوع شیفت");
        if (setup != null) {
            View old = find(content, "تنظیم ساعت و اعلان هر نوع شیفت");
            // The new heading, description and card list take the removed view's position, at
            // index, index + 1 and index + 2, so they appear where the original entry was.
            int index = setup.indexOfChild(old);
            setup.removeView(old);
            setup.addView(text(activity, "تنظیم مستقیم هر نوع شیفت", 17), index);
            setup.addView(text(activity, "کلید هر شیفت و ساعت شروع و پایان آن مستقل است. تغییرات همان‌جا ذخیره و زمان‌بندی آینده دوباره محاسبه می‌شود.", 12), index + 1);
            LinearLayout cards = new LinearLayout(activity);
            cards.setOrientation(LinearLayout.VERTICAL);
            setup.addView(cards, index + 2);
            // Adds one card for each code that ShiftExtras.visibleCodes returns, in that order.
            for (String code : ShiftExtras.visibleCodes(activity)) {
                appendRow(activity, cards, code);
            }
        }
        // The notice is added directly after the permissions heading, inside that heading's own
        // parent.
        View batteryTitle = find(content, "مجوزها و اطمینان از اجرا");
        if (batteryTitle != null && batteryTitle.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) batteryTitle.getParent();
            int index = parent.indexOfChild(batteryTitle);
            parent.addView(text(activity, "برای اطمینان از دریافت اعلان‌ها: اعلان‌های برنامه را مجاز کنید، در تنظیمات باتری حالت Unrestricted (بدون محدودیت) را انتخاب کنید و درصورت درخواست اندروید، مجوز زمان‌بندی دقیق را نیز فعال کنید.", 13), index + 1);
        }
        // Each guide call puts its text before the matching heading, so it appears above that
        // heading.
        guide(activity, content, "تنظیمات باتری برنامه", "باتری: در صفحه اطلاعات برنامه، Battery یا مصرف باتری را باز کنید و گزینه Unrestricted / بدون محدودیت را انتخاب کنید. در گوشی سامسونگ اگر گزینه در دسترس نبود، Settings → Apps → تقویم شیفت → Battery را بررسی کنید.");
        guide(activity, content, "تنظیمات اعلان در اندروید", "اعلان‌ها: Notifications را باز کنید و Allow notifications را روشن کنید. اعلان‌های مربوط به یادآوری شیفت را نیز مجاز نگه دارید.");
        guide(activity, content, "دادن مجوز زمان‌بندی دقیق", "زمان‌بندی دقیق: در بخش Alarms & reminders، اجازه زمان‌بندی دقیق را برای تقویم شیفت روشن کنید؛ بدون آن اعلان ممکن است دیرتر ظاهر شود.");
        // Looked up after the guide texts are added; inserting views does not change the heading's
        // text, so it is still found.
        View batteryHeading = find(content, "تنظیمات باتری برنامه");
        View status = find(content, "وضعیت");
        // The preview button goes directly below the status label in the same parent.
        if (status != null && status.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) status.getParent();
            int index = parent.indexOfChild(status);
            Button button = new Button(activity);
            button.setAllCaps(false);
            button.setText("مشاهده جزئیات ۱۰ یادآوری آینده");
            button.setOnClickListener(v -> future(activity));
            parent.addView(button, index + 1);
        }
        // Tapping the battery heading opens the dialog that explains battery settings.
        if (batteryHeading != null) {
            batteryHeading.setOnClickListener(v -> batteryGuide(activity));
        }
    }

    /**
     * Adds body at the anchor's current index, which moves the anchor down one slot so the text
     * sits before it; nothing is added if before is not found.
     */
    private static void guide(Activity activity, View root, String before, String body) {
        View anchor = find(root, before);
        if (anchor != null && anchor.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) anchor.getParent();
            int index = parent.indexOfChild(anchor);
            parent.addView(text(activity, body, 12), index);
        }
    }

    /**
     * Builds one card for one shift code. If any reflective read throws, the error is logged under
     * the code and this card's construction stops there.
     */
    private static void appendRow(Activity activity, LinearLayout holder, String code) {
        try {
            Object profile = profile(activity, code);
            String title = value(profile, "title");
            boolean working = flag(profile, "working");
            // One-element arrays let the listeners below update the times in place; the later
            // saves read these values instead of the profile's.
            final int[] start = new int[]{num(profile, "startMinute")};
            final int[] end = new int[]{num(profile, "endMinute")};
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(activity, 9), dp(activity, 9), dp(activity, 9), dp(activity, 9));
            card.setBackground(surface(activity));
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            margin.setMargins(0, dp(activity, 5), 0, dp(activity, 5));
            holder.addView(card, margin);
            LinearLayout top = new LinearLayout(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(top);
            TextView name = text(activity, title + "  ·  " + code, 15);
            top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Switch toggle = new Switch(activity);
            // For a non-working shift the switch shows a different label and is disabled, along
            // with both time buttons, so reminders can only be set for working shifts.
            toggle.setText(working ? "یادآوری" : "غیرکاری");
            toggle.setTextSize(12);
            toggle.setChecked(flag(profile, "reminder"));
            toggle.setEnabled(working);
            top.addView(toggle);
            LinearLayout times = new LinearLayout(activity);
            times.setOrientation(LinearLayout.HORIZONTAL);
            card.addView(times);
            Button startButton = new Button(activity), endButton = new Button(activity);
            startButton.setAllCaps(false);
            endButton.setAllCaps(false);
            startButton.setText("شروع: " + time(start[0]));
            endButton.setText("پایان: " + time(end[0]));
            times.addView(startButton, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
            times.addView(endButton, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));
            startButton.setEnabled(working);
            endButton.setEnabled(working);
            TextView status = text(activity, working ? "" : "این نوع شیفت کاری نیست و یادآوری ندارد.", 11);
            card.addView(status);
            // A checked switch is rejected while start[0] is negative, meaning no start time has
            // been picked, and is turned back off with a hint shown.
            toggle.setOnCheckedChangeListener((button, checked) -> {
                if (checked && start[0] < 0) {
                    toggle.setChecked(false);
                    status.setText("ابتدا ساعت شروع شیفت را مشخص کنید.");
                    return;
                }
                try {
                    // The profile is read again just before saving, so the copied fields come from
                    // the stored values, not from the copy read when the card was built.
                    Object latest = profile(activity, code);
                    save(activity, code, latest, start[0], end[0], checked);
                    status.setText(checked ? "یادآوری فعال شد؛ در حال محاسبه زمان‌بندی..." : "یادآوری این نوع غیرفعال شد.");
                } catch (Exception error) {
                    status.setText("خطا در ذخیره تنظیمات");
                    Log.e("SHIFT_REMINDER", "Toggle failed", error);
                }
            });
            startButton.setOnClickListener(v -> {
                // The picker opens at the saved start time when there is one, or at 08:00
                // otherwise; a chosen time of 09:15 is stored as 555 minutes.
                TimePickerDialog dialog = new TimePickerDialog(activity, (picker, hour, minute) -> {
                    start[0] = hour * 60 + minute;
                    startButton.setText("شروع: " + time(start[0]));
                    try {
                        save(activity, code, profile(activity, code), start[0], end[0], toggle.isChecked());
                        status.setText("ساعت شروع ذخیره شد.");
                    } catch (Exception error) {
                        status.setText("خطا در ذخیره ساعت شروع");
                    }
                }, start[0] >= 0 ? start[0] / 60 : 8, start[0] >= 0 ? start[0] % 60 : 0, true);
                dialog.show();
            });
            endButton.setOnClickListener(v -> {
                // The end picker opens at 16:00 when no end time is set; the saved reminder value
                // is whatever the switch shows at that moment.
                TimePickerDialog dialog = new TimePickerDialog(activity, (picker, hour, minute) -> {
                    end[0] = hour * 60 + minute;
                    endButton.setText("پایان: " + time(end[0]));
                    try {
                        save(activity, code, profile(activity, code), start[0], end[0], toggle.isChecked());
                        status.setText("ساعت پایان ذخیره شد.");
                    } catch (Exception error) {
                        status.setText("خطا در ذخیره ساعت پایان");
                    }
                }, end[0] >= 0 ? end[0] / 60 : 16, end[0] >= 0 ? end[0] % 60 : 0, true);
                dialog.show();
            });
        } catch (Exception error) {
            Log.e("SHIFT_REMINDER", "Inline card error: " + code, error);
        }
    }

    /**
     * Shows step-by-step battery advice; the positive button opens the system app-details page for
     * this package.
     */
    private static void batteryGuide(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("جلوگیری از توقف یادآوری در پس‌زمینه")
                .setMessage("در صفحه بعد وارد Battery / مصرف باتری شوید و Unrestricted (بدون محدودیت) را انتخاب کنید.\n\nدر گوشی سامسونگ: Settings ← Apps ← تقویم شیفت ← Battery ← Unrestricted. اگر برنامه در Sleeping apps یا Deep sleeping apps قرار دارد، آن را خارج کنید.\n\nبرخی سازندگان نام گزینه‌ها را متفاوت نمایش می‌دهند.")
                .setNegativeButton("انصراف", null)
                .setPositiveButton("رفتن به تنظیمات", (dialog, which) -> {
                    try {
                        // The package: URI points the app-details settings screen at this app; if
                        // the screen cannot be opened, a toast is shown instead.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    } catch (Exception error) {
                        Toast.makeText(activity, "صفحه تنظیمات برنامه در دسترس نیست", Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    /**
     * Lists up to 10 upcoming reminders from ReminderScheduler.previewUpcoming, or explains why
     * none can be shown.
     */
    private static void future(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("taghvimeshift_preferences", Activity.MODE_PRIVATE);
        // When the main reminder_enabled flag is off or missing, only a short dialog is shown and
        // no preview is calculated.
        if (!prefs.getBoolean("reminder_enabled", false)) {
            new AlertDialog.Builder(activity)
                    .setTitle("یادآوری غیرفعال است")
                    .setMessage("ابتدا کلید اصلی یادآوری را فعال کنید.")
                    .setPositiveButton("بستن", null).show();
            return;
        }
        try {
            List<ReminderScheduler.NextReminder> items = ReminderScheduler.previewUpcoming(activity, 10);
            StringBuilder builder = new StringBuilder();
            builder.append("این فهرست از وضعیت واقعی هر روز محاسبه می‌شود؛ تعویض شیفت، مرخصی، استراحت و اضافه‌کاری کارکرد در آن لحاظ می‌شوند.\n\n");
            // Counts entries for the 1-based numbering; if it stays at zero, an explicit "nothing
            // found" line is added.
            int shown = 0;
            for (ReminderScheduler.NextReminder item : items) {
                shown++;
                builder.append(shown).append(". ")
                        .append(item.date.displayLong())
                        .append(" · ")
                        .append(item.title)
                        .append("\n")
                        .append(item.message)
                        .append("\n")
                        .append("زمان اعلان: ")
                        .append(item.triggerDisplay())
                        .append("\n\n");
            }
            if (shown == 0) builder.append("با وضعیت فعلی کارکرد و شیفت‌ها یادآوری آینده‌ای پیدا نشد.\n\n");
            builder.append("تحویل واقعی اعلان به مجوزها و محدودیت‌های اندروید نیز وابسته است.");
            // The list is wrapped in a ScrollView so a long list of ten entries can still be read
            // inside the dialog.
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(text(activity, builder.toString(), 13));
            new AlertDialog.Builder(activity).setTitle("۱۰ یادآوری بعدی").setView(scroll).setPositiveButton("بستن", null).show();
        } catch (Exception e) {
            Log.e("SHIFT_REMINDER", "Future preview error", e);
            new AlertDialog.Builder(activity)
                    .setTitle("پیش‌نمایش در دسترس نیست")
                    .setMessage("محاسبه فهرست فعلاً انجام نشد؛ وضعیت زمان‌بندی را در همین صفحه ببینید.")
                    .setPositiveButton("بستن", null).show();
        }
    }

    /**
     * Rebuilds the status text from the stored last schedule time and last status message, then
     * writes it into the host activity's status view.
     */
    public static void status(Activity activity) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("taghvimeshift_preferences", Activity.MODE_PRIVATE);
            long at = prefs.getLong("last_reminder_schedule", 0L);
            String raw = prefs.getString("last_reminder_status", "هنوز زمان‌بندی انجام نشده است");
            // While the main flag is off, this fixed message replaces the stored status, whatever
            // the last run recorded.
            if (!prefs.getBoolean("reminder_enabled", false)) raw = "یادآوری اصلی غیرفعال است؛ هیچ یادآوری فعالی نباید باقی بماند.";
            // A stored time of 0 (the default) means no schedule run has been recorded, so a
            // fallback label is shown; otherwise the time is formatted in the fa locale with a
            // medium date and short time.
            String updatedAt = at > 0 ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale("fa")).format(new Date(at)) : "ثبت نشده";
            String extra = "\nآخرین محاسبه: " + updatedAt + "\nبرنامه حداکثر ۳۷۰ روز آینده را بررسی می‌کند و تا ۱۲۸ اعلان آینده می‌سازد. تعویض شیفت، مرخصی، استراحت و اضافه‌کاری ثبت‌شده در کارکرد قبل از زمان‌بندی اعمال می‌شوند و با تغییر کارکرد، زمان‌بندی‌ها دوباره ساخته می‌شوند.";
            // The host activity keeps its status view in a private field.
            Field field = activity.getClass().getDeclaredField("scheduleStatus");
            // The field may be private, so access checks are turned off before reading it. If the
            // activity class does not declare scheduleStatus, the exception is logged and nothing
            // is shown.
            field.setAccessible(true);
            TextView view = (TextView) field.get(activity);
            if (view != null) view.setText(raw + extra);
        } catch (Exception error) {
            Log.e("SHIFT_REMINDER", "Status explanation", error);
        }
    }
}
