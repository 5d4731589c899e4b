/*
 * Shows a dialog where the user picks a manual Hijri day offset from -2 to +2 and sees, as the
 * choice changes, what it gives for today before saving. A NumberPicker holds the choice as an
 * index from 0 to 4, and a refresh runnable rebuilds the explanatory text from the picker, the
 * event repository and HijriResolver on each value change. Only the positive button writes the
 * offset to Prefs, and it then runs the caller's callback.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.core.HijriDate;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.events.EventRepository;
import com.ixtevik.taghvimeshift.hijri.HijriResolver;

/** Explanatory dialog for the manual Hijri date offset (-2..+2 days). */
final class HijriCorrectionDialog {
    private HijriCorrectionDialog() {}

    /**
     * The saved offset is read once here, so the saved-setting line keeps showing it while the
     * picker moves; afterChange may be null.
     */
    static void show(final Activity activity, final Runnable afterChange) {
        final int current = Prefs.hijriManualOffset(activity);
        final PersianDate today = PersianDate.todayTehran();
        final EventRepository repository = EventRepository.get(activity);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setPadding(dp(activity, 20), dp(activity, 4), dp(activity, 20), 0);

        final TextView info = new TextView(activity);
        info.setGravity(Gravity.RIGHT);
        info.setTextSize(16);
        info.setLineSpacing(0, 1.15f);
        box.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final NumberPicker delta = new NumberPicker(activity);
        delta.setMinValue(0);
        delta.setMaxValue(4);
        delta.setDisplayedValues(new String[]{"-۲", "-۱", "۰", "+۱", "+۲"});
        // Offsets map to picker indices by adding 2, so a saved -1 selects index 1, the second
        // displayed label.
        delta.setValue(current + 2);
        delta.setWrapSelectorWheel(false);
        box.addView(delta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 190)));

        final Runnable refresh = () -> {
            // Undoes the +2 mapping; index 4 gives +2, so shifted is today plus two days.
            int selected = delta.getValue() - 2;
            PersianDate shifted = today.plusDays(selected);
            // Authority is checked on the shifted date, while the displayed result resolves today
            // with the selected offset and the repository's server lookup.
            boolean authoritative = repository.hasAuthoritativeHijri(shifted);
            HijriDate calculated = HijriResolver.resolve(today, selected, repository::resolveServerHijri);
            info.setText(PersianDigits.of(
                    "وضعیت خودکار: " + (authoritative
                            ? "شروع ماه رسمی برای نتیجه انتخاب\u200cشده در بانک ثبت شده"
                            : "محاسباتی؛ شروع ماه رسمی برای نتیجه انتخاب\u200cشده ثبت نشده")
                            + "\nتنظیم ذخیره\u200cشده: " + signed(current) + " روز"
                            + "\nانتخاب فعلی: " + signed(selected) + " روز"
                            + "\nنتیجه برای امروز: " + calculated.displayLong()
                            + "\n\nتا زمانی که «ذخیره» را نزنید، تنظیم فعلی شما تغییر نمی\u200cکند."));
        };
        delta.setOnValueChangedListener((p, oldV, newV) -> refresh.run());
        // Fills the text once before the dialog is shown, before any value change fires the
        // listener.
        refresh.run();

        new AlertDialog.Builder(activity)
                .setTitle("تنظیم دستی تاریخ قمری")
                .setView(box)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("ذخیره", (d, w) -> {
                    // Cancelling only dismisses, since the negative button has no listener, so the
                    // stored offset changes only here.
                    Prefs.setHijriManualOffset(activity, delta.getValue() - 2);
                    if (afterChange != null) afterChange.run();
                })
                .show();
    }

    private static String signed(int value) {
        // Adds a plus sign only to positive values; negatives already carry their minus, so 2
        // gives "+2", 0 gives "0" and -1 gives "-1".
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    private static int dp(Activity a, int value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }
}
