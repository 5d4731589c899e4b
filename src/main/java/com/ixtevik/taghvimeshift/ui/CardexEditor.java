/*
 * Builds and runs the editor dialog for one day's cardex record. It loads the stored record, or
 * starts a new one, and shows the day's planned shift. It then offers up to four states, one at a
 * time: rest, entitled leave, shift swap and overtime. Policy checks decide which of them appear,
 * and each state has its own panel. On save, the operational fields of a working copy are cleared
 * and refilled from the checked panel through AbsenceFields, SwapFields or OvertimeFields, then
 * validated and written. The neutral button removes the stored state, first sending the user to
 * this month's rests when deleting overtime needs rest released.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.data.CardexStats;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.work.AbsencePolicy;
import com.ixtevik.taghvimeshift.work.CardexCompanyPolicy;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;
import com.ixtevik.taghvimeshift.work.OvertimeBalancePolicy;
import com.ixtevik.taghvimeshift.work.OvertimePolicy;
import com.ixtevik.taghvimeshift.work.WorkRestPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Dialog that edits the cardex state of a single day; one operational state is chosen at a time. */
public final class CardexEditor {
    /**
     * Value passed by the three-argument show. Because it lies outside MODE_NORMAL..MODE_OVERTIME,
     * the dialog opens on whatever mode the stored record already has.
     */
    public static final int OPEN_KEEP = -100;

    /**
     * Called only after a save or delete has succeeded and the dialog has been dismissed, so the
     * caller can refresh.
     */
    public interface Listener { void onSaved(); }
    private CardexEditor() {}

    /**
     * Opens the editor without forcing a mode.
     */
    public static void show(Activity activity, PersianDate date, Listener listener) {
        show(activity, date, listener, OPEN_KEEP);
    }

    /**
     * Builds the whole dialog. It reads the record and the active plan, builds one radio button
     * and panel per option, and wires save and delete on show. preferredMode only decides which
     * option starts checked; hidden options can never stay checked.
     */
    public static void show(Activity activity, PersianDate date, Listener listener, int preferredMode) {
        AppDatabase db = AppDatabase.get(activity);
        CardexRecord original = db.cardex(date.toString());
        // Edits go to the object returned by copy(). original is read later for "@legacy" values,
        // for enabling delete and for deciding whether an empty record is still written.
        CardexRecord record = original == null ? new CardexRecord() : original.copy();
        // The date key and Julian day number are always taken from the requested date, so a new
        // record is tied to this day.
        record.date = date.toString();
        record.jdn = date.toJdn();
        ShiftPlan plan = db.activePlan();
        // The day's planned shift profile. Whether it is valid work gates rest, leave and swap,
        // and its start and end fill the default time ranges.
        ShiftPreferences.Profile base = DayWorkResolver.baseProfile(activity, date, plan);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 8), Ui.dp(activity, 18), Ui.dp(activity, 8));
        scroll.addView(body);

        TextView title = Ui.text(activity, PersianDigits.of(date.weekdayName() + "  " + date.day + " " + date.monthName() + " " + date.year), 19, 0xFF145F69);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 10));
        title.setBackground(Ui.roundedStroke(0xFFE9FBF6, 0xFF6FC7B8, 15, activity));
        body.addView(title, Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));
        // Start and end times are appended only when the base profile is a working one; otherwise
        // only its title is shown.
        TextView patternLine = Ui.text(activity, base.working ? "الگوی این روز: " + base.title + "  •  " + ShiftPreferences.formatMinute(base.startMinute) + " تا " + ShiftPreferences.formatMinute(base.endMinute) : "الگوی این روز: " + base.title, 12.5f, 0xFF2D6B87);
        patternLine.setGravity(Gravity.CENTER);
        patternLine.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        patternLine.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 7), Ui.dp(activity, 8), Ui.dp(activity, 7));
        patternLine.setBackground(Ui.roundedStroke(0xFFEEF8FF, 0xFFA8D4E8, 12, activity));
        body.addView(patternLine, Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));

        // Only 0 to 4 is taken as an explicit mode; OPEN_KEEP or any other value opens on the mode
        // already stored for the day.
        int openingMode = preferredMode >= DayWorkResolver.MODE_NORMAL && preferredMode <= DayWorkResolver.MODE_OVERTIME ? preferredMode : DayWorkResolver.mode(record);
        RadioGroup modes = new RadioGroup(activity);
        modes.setOrientation(RadioGroup.VERTICAL);
        body.addView(modes);

        // Availability flags. Leave needs a valid work day. Rest also needs enough overtime
        // balance, and swap also needs the company policy to allow it. Overtime has no flag and is
        // always offered.
        boolean workDay = DayWorkResolver.validWork(base);
        // The hourly windows decide whether the rest and leave type spinners offer a second,
        // hourly choice at all.
        boolean hourlyRestWindow = CardexCompanyPolicy.hourlyRestAllowed(db, date, plan, record);
        boolean hourlyLeaveWindow = CardexCompanyPolicy.hourlyLeaveAllowed(db, date, plan, record);
        boolean rest = workDay && restOptionAllowed(activity, db, date, base, record);
        boolean swap = workDay && CardexCompanyPolicy.swapOptionAllowed(db, date, plan, record);
        // Each option's panel sits directly below its radio button.
        RadioButton rRest = option(activity, modes, "استراحت", openingMode == DayWorkResolver.MODE_REST, 0xFFEEF5FF, 0xFF376EA8);
        LinearLayout restBox = subMenu(activity);
        modes.addView(restBox);
        AbsenceFields restFields = buildAbsenceFields(activity, restBox, "استراحت", base, record.restFullShift, record.restStart, record.restEnd, true, db, date, hourlyRestWindow);
        // If the hidden option was the one opened as checked, clearCheck runs first so no
        // invisible button stays selected. The fallback below then picks a visible one.
        if (!rest) { if (rRest.isChecked()) modes.clearCheck(); rRest.setEnabled(false); rRest.setVisibility(View.GONE); restBox.setVisibility(View.GONE); }

        RadioButton rLeave = option(activity, modes, "مرخصی استحقاقی", openingMode == DayWorkResolver.MODE_LEAVE, 0xFFFFF0E6, 0xFFA85421);
        LinearLayout leaveBox = subMenu(activity);
        modes.addView(leaveBox);
        AbsenceFields leaveFields = buildAbsenceFields(activity, leaveBox, "مرخصی", base, record.leaveFullShift, record.leaveStart, record.leaveEnd, false, db, date, hourlyLeaveWindow);
        // Same hiding as for rest, but leave depends only on the day being valid work.
        if (!workDay) { if (rLeave.isChecked()) modes.clearCheck(); rLeave.setEnabled(false); rLeave.setVisibility(View.GONE); leaveBox.setVisibility(View.GONE); }

        RadioButton rSwap = option(activity, modes, "تعویض شیفت", openingMode == DayWorkResolver.MODE_SWAP, 0xFFF2EDFF, 0xFF6845A8);
        LinearLayout swapBox = subMenu(activity);
        modes.addView(swapBox);
        SwapFields swapFields = buildSwapFields(activity, swapBox, base, record);
        // Swap is hidden under the same rule as rest, using its own flag.
        if (!swap) { if (rSwap.isChecked()) modes.clearCheck(); rSwap.setEnabled(false); rSwap.setVisibility(View.GONE); swapBox.setVisibility(View.GONE); }

        RadioButton rOvertime = option(activity, modes, "اضافه‌کاری", openingMode == DayWorkResolver.MODE_OVERTIME, 0xFFEAF8EF, 0xFF24724A);
        LinearLayout overtimeBox = subMenu(activity);
        modes.addView(overtimeBox);
        // Overtime is never hidden or disabled by this method.
        OvertimeFields overtimeFields = buildOvertimeFields(activity, overtimeBox, db, plan, date, base, record);

        // Fallback when nothing is checked. The first visible, enabled option in the order rest,
        // leave, swap, overtime is checked. Since overtime is always visible, something ends up
        // checked. Example: on a non-work day opened with MODE_NORMAL, rest, leave and swap are
        // gone, so overtime is selected.
        if (modes.getCheckedRadioButtonId() == View.NO_ID) {
            RadioButton[] options = new RadioButton[] { rRest, rLeave, rSwap, rOvertime };
            for (RadioButton candidate : options) {
                if (candidate.getVisibility() == View.VISIBLE && candidate.isEnabled()) {
                    candidate.setChecked(true);
                    break;
                }
            }
        }

        // Shows only the checked option's panel. The AND with each flag keeps a hidden option's
        // panel from reappearing.
        Runnable updateBoxes = () -> {
            restFields.setVisible(rRest.isChecked() && rest);
            leaveFields.setVisible(rLeave.isChecked() && workDay);
            swapFields.setVisible(rSwap.isChecked() && swap);
            overtimeFields.setVisible(rOvertime.isChecked());
        };
        // Keeps the panels in step before the dialog is shown. This listener is replaced in onShow
        // by one that also toggles Save.
        modes.setOnCheckedChangeListener((g, id) -> updateBoxes.run());
        updateBoxes.run();

        // Buttons get null listeners here. Their click handlers are installed in onShow through
        // getButton, which keeps the dialog open when validation fails instead of dismissing it on
        // every click.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(scroll)
                .setPositiveButton("ذخیره", null).setNeutralButton("حذف وضعیت", null).setNegativeButton("انصراف", null).create();
        dialog.setOnShowListener(d -> {
            Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            save.setTextColor(0xFF07895B);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFA56A17);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(0xFFB24545);
            // Save is usable only while an option is checked.
            save.setEnabled(modes.getCheckedRadioButtonId() != View.NO_ID);
            modes.setOnCheckedChangeListener((g, id) -> { updateBoxes.run(); save.setEnabled(id != View.NO_ID); });
            save.setOnClickListener(v -> {
                if (modes.getCheckedRadioButtonId() == View.NO_ID) { Ui.toast(activity, "یک وضعیت را انتخاب کنید"); return; }
                // Clears every operational field first, so values from a previously stored state
                // cannot survive alongside the new one. If a check below fails, the method returns
                // before anything is written, and the next attempt clears again.
                record.clearOperational();
                if (rRest.isChecked()) {
                    // applyTo shows its own message and returns false on an invalid day or range.
                    if (!restFields.applyTo(record, true)) return;
                } else if (rLeave.isChecked()) {
                    if (!leaveFields.applyTo(record, false)) return;
                } else if (rSwap.isChecked()) {
                    // Rechecks the base profile at save time even though the swap option is
                    // already hidden on such days.
                    if (!DayWorkResolver.validWork(base)) { Ui.toast(activity, "در روز استراحت الگو، تعویض شیفت قابل ثبت نیست"); return; }
                    String code = swapFields.selectedCode();
                    // An empty code means the placeholder entry is still selected.
                    if (code.isEmpty()) { Ui.toast(activity, "شیفت جایگزین را انتخاب کنید"); return; }
                    record.swap = true;
                    // "@legacy" is offered only for a stored swap that has a start time but no
                    // shift code. Choosing it keeps the original's time and code instead of
                    // writing a new code.
                    if ("@legacy".equals(code) && original != null) {
                        record.swapTime = original.swapTime;
                        record.swapShiftCode = original.swapShiftCode;
                    } else {
                        record.swapShiftCode = code;
                    }
                    // The note is stored trimmed and may be empty.
                    record.swapNote = value(swapFields.note);
                } else if (rOvertime.isChecked()) {
                    String overtimeCode = overtimeFields.selectedCode();
                    // Keeping a legacy overtime copies all six overtime fields from the stored
                    // record unchanged. It skips the type, target and range checks, but still goes
                    // through the rest-gap check below.
                    if ("@legacy".equals(overtimeCode) && original != null) {
                        record.overtime = true;
                        record.overtimeStart = original.overtimeStart;
                        record.overtimeEnd = original.overtimeEnd;
                        record.overtimeShiftCode = original.overtimeShiftCode;
                        record.overtimeDayOffset = original.overtimeDayOffset;
                        record.overtimeType = original.overtimeType;
                    } else {
                        if (overtimeCode.isEmpty()) { Ui.toast(activity, "نوبت اضافه‌کاری را انتخاب کنید"); return; }
                        ShiftPreferences.Profile target = ShiftPreferences.get(activity, overtimeCode);
                        String type = overtimeFields.selectedType();
                        // The type and shift lists were already filtered against each other, but
                        // the pair is checked again against the base profile at save time.
                        if (!OvertimePolicy.targetAllowed(type, base, target)) {
                            Ui.toast(activity, "این نوبت برای نوع اضافه‌کاری انتخاب‌شده مجاز نیست");
                            return;
                        }
                        // Both times are read back as "HH:MM" text from the pickers. The parsed
                        // minutes are checked against the target shift, and the message on failure
                        // asks for a range inside that shift lasting at least an hour.
                        int actualStart = DayWorkResolver.parseMinute(overtimeFields.start());
                        int actualEnd = DayWorkResolver.parseMinute(overtimeFields.end());
                        if (!OvertimePolicy.actualRangeAllowed(target, actualStart, actualEnd)) {
                            Ui.toast(activity, "بازه حضور باید داخل نوبت اضافه‌کاری و حداقل ۱ ساعت باشد");
                            return;
                        }
                        record.overtime = true;
                        record.overtimeShiftCode = target.code;
                        record.overtimeStart = overtimeFields.start();
                        record.overtimeEnd = overtimeFields.end();
                        // The stored day offset is computed from the plan, the date, the target
                        // shift and the actual start, not from the times alone.
                        record.overtimeDayOffset = OvertimePolicy.actualStartOffset(plan, date, target, actualStart);
                        record.overtimeType = type;
                    }
                    // The minimum rest between working shifts is checked only for overtime, after
                    // the record is fully filled.
                    if (!WorkRestPolicy.canSave(activity, db, plan, date, record)) {
                        Ui.toast(activity, "این ثبت با حداقل زمان استراحت بین نوبت‌های کاری سازگار نیست");
                        return;
                    }
                }
                // A record is written when it has content or when a stored row already exists. An
                // empty record with nothing stored leaves the dialog open and writes nothing.
                if (!record.isEmpty() || original != null) {
                    try {
                        db.saveCardex(record);
                    } catch (IllegalStateException error) {
                        Ui.toast(activity, error.getMessage());
                        return;
                    }
                    dialog.dismiss(); if (listener != null) listener.onSaved();
                }
            });
            // Delete is enabled only when a stored record exists and its mode is not MODE_NORMAL.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(original != null && DayWorkResolver.mode(original) != DayWorkResolver.MODE_NORMAL);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                // Delete removes only the operational state. Whatever remains after
                // clearOperational is kept, and the row itself is deleted only when nothing
                // remains.
                CardexRecord cleared = original.copy();
                cleared.clearOperational();
                boolean emptyAfterDelete = cleared.isEmpty();
                // Removing overtime can lower the month's balance below the rest already taken.
                // The policy is given the remaining record, or null with the deleted flag when the
                // row would disappear, and it reports how much rest must go first.
                if (DayWorkResolver.mode(original) == DayWorkResolver.MODE_OVERTIME) {
                    int requiredRest = OvertimeBalancePolicy.requiredRestReleaseMinutes(
                            activity, db, date, emptyAfterDelete ? null : cleared, emptyAfterDelete);
                    if (requiredRest > 0) {
                        // A positive requirement replaces the confirmation with an explanation,
                        // and nothing is deleted.
                        showOvertimeRestDependency(activity, db, date, requiredRest, dialog, listener);
                        return;
                    }
                }
                // Otherwise the user confirms, and the row is either deleted or rewritten without
                // its operational state.
                new AlertDialog.Builder(activity).setMessage("وضعیت ثبت‌شده این روز حذف شود؟")
                        .setPositiveButton("حذف وضعیت", (confirm, which) -> {
                            try {
                                if (emptyAfterDelete) db.deleteCardex(date.toString());
                                else db.saveCardex(cleared);
                            } catch (IllegalStateException error) {
                                Ui.toast(activity, error.getMessage());
                                return;
                            }
                            dialog.dismiss(); if (listener != null) listener.onSaved();
                        }).setNegativeButton("انصراف", null).show();
            });
        });
        dialog.show();
    }


    /** Tells the user how much rest must be removed before this overtime can be deleted. */
    private static void showOvertimeRestDependency(Activity activity, AppDatabase db, PersianDate date,
                                                   int requiredMinutes, AlertDialog editor, Listener listener) {
        // Turns the minute count into a duration text with Persian digits for the message.
        String required = PersianDigits.of(CardexStats.formatDuration(requiredMinutes));
        new AlertDialog.Builder(activity)
                .setTitle("اول استراحت را کم کن")
                .setMessage("برای حذف این اضافه‌کار، اول " + required
                        + " از استراحت‌های همین ماه را حذف کن.")
                .setPositiveButton("استراحت‌ها", (d, w) ->
                        showRestChoices(activity, db, date, editor, listener))
                .setNegativeButton("بستن", null)
                .show();
    }

    /**
     * Lists every rest recorded in the month of current. start is the first day; end is the first
     * day of the next month minus one day, so the 17th of a month gives the 1st through that
     * month's last day. Picking an entry dismisses the current editor and reopens it on that date
     * with MODE_REST.
     */
    private static void showRestChoices(Activity activity, AppDatabase db, PersianDate current,
                                        AlertDialog editor, Listener listener) {
        PersianDate start = current.firstOfMonth();
        PersianDate end = start.plusMonths(1).plusDays(-1);
        ShiftPlan plan = db.activePlan();
        List<CardexRecord> entries = db.cardexBetween(start.toJdn(), end.toJdn());
        List<PersianDate> dates = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (CardexRecord entry : entries) {
            // Only records whose resolved mode is rest are listed; leave, swap and overtime
            // entries in the range are skipped.
            if (DayWorkResolver.mode(entry) != DayWorkResolver.MODE_REST) continue;
            PersianDate date = PersianDate.parse(entry.date);
            int minutes = restMinutes(activity, plan, date, entry);
            // Full-shift rests are labeled daily and the rest hourly, followed by their minute
            // length.
            String type = entry.restFullShift ? "روزانه" : "ساعتی";
            dates.add(date);
            labels.add(PersianDigits.of(date.day + " " + date.monthName() + " — " + type + "، "
                    + CardexStats.formatDuration(minutes)));
        }
        // With no rest in the month, a toast is shown and the editor stays open.
        if (dates.isEmpty()) {
            Ui.toast(activity, "استراحت این ماه پیدا نشد");
            return;
        }
        new AlertDialog.Builder(activity).setTitle("استراحت‌های این ماه")
                .setItems(labels.toArray(new String[0]), (d, index) -> {
                    editor.dismiss();
                    // Passing MODE_REST opens the chosen day with its rest option checked, as long
                    // as that option is still allowed there.
                    show(activity, dates.get(index), listener, DayWorkResolver.MODE_REST);
                })
                .setNegativeButton("بستن", null).show();
    }

    /**
     * Minutes a rest record stands for. With a plan, a full-day absence on a valid work shift
     * counts the whole shift length, and otherwise the resolver's absence minutes are used when
     * positive. Without a plan, or when the resolver gives zero, it falls back to the span between
     * restStart and restEnd.
     */
    private static int restMinutes(Activity activity, ShiftPlan plan, PersianDate date,
                                   CardexRecord record) {
        if (plan != null) {
            DayWorkResolver.State state = DayWorkResolver.resolve(activity, date, plan, record);
            if (state.isFullDayAbsence() && DayWorkResolver.validWork(state.baseProfile)) {
                return DayWorkResolver.durationMinutes(state.baseProfile.startMinute,
                        state.baseProfile.endMinute);
            }
            int absence = state.absenceMinutes();
            if (absence > 0) return absence;
        }
        return CardexStats.duration(record.restStart, record.restEnd, false);
    }

    /**
     * Rest is offered only when the month's net overtime, plus any rest already stored on this
     * day, reaches 60 minutes. Example: a net of 30 with a stored rest worth 45 gives 75, so the
     * option stays. A net of 30 with no stored rest gives 30, so it is hidden.
     */
    private static boolean restOptionAllowed(Activity activity, AppDatabase db, PersianDate date,
                                             ShiftPreferences.Profile base, CardexRecord record) {
        OvertimeBalancePolicy.Balance balance = OvertimeBalancePolicy.monthBalance(activity, db, date);
        int simulatedRest = 0;
        if (DayWorkResolver.mode(record) == DayWorkResolver.MODE_REST) {
            // A full-shift rest is valued at the base shift's length, and an hourly one at its
            // stored range.
            simulatedRest = record.restFullShift
                    ? DayWorkResolver.durationMinutes(base.startMinute, base.endMinute)
                    : DayWorkResolver.durationMinutes(
                            DayWorkResolver.parseMinute(record.restStart),
                            DayWorkResolver.parseMinute(record.restEnd));
        }
        // A rest already recorded on this day is added back to the balance.
        return balance.netOvertimeMinutes + simulatedRest >= 60;
    }

    private static SwapFields buildSwapFields(Activity activity, LinearLayout parent, ShiftPreferences.Profile base, CardexRecord record) {
        parent.addView(Ui.text(activity, "شیفت جایگزین", 12, Ui.MUTED), Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 1));
        List<String> codes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        codes.add("");
        labels.add("انتخاب شیفت جایگزین…");
        for (String code : DayWorkResolver.workingCodes(activity)) {
            ShiftPreferences.Profile profile = ShiftPreferences.get(activity, code);
            // The day's own shift is left out, because swapping to the same shift would change
            // nothing.
            if (!DayWorkResolver.validWork(profile) || profile.code.equals(base.code)) continue;
            codes.add(profile.code);
            labels.add(profile.title + " — " + ShiftPreferences.formatMinute(profile.startMinute) + " تا " + ShiftPreferences.formatMinute(profile.endMinute));
        }
        String existingCode = record.swapShiftCode;
        // A stored swap with no shift code but a readable start time is older data. It gets its
        // own entry so saving can keep it unchanged.
        if (record.swap && (existingCode == null || existingCode.trim().isEmpty())
                && DayWorkResolver.parseMinute(record.swapTime) >= 0) {
            existingCode = "@legacy";
            codes.add(existingCode);
            labels.add("ثبت قبلی — شروع " + record.swapTime);
        }
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        // Reselects the stored code when it is offered; otherwise the placeholder stays selected.
        selectCode(spinner, codes, existingCode);
        parent.addView(spinner, fieldParams(activity));
        EditText note = Ui.input(activity, "توضیح یا نام همکار (اختیاری)");
        note.setText(record.swapNote);
        parent.addView(note, fieldParams(activity));
        return new SwapFields(spinner, note, codes);
    }

    /**
     * Builds the overtime panel: a type spinner, a shift spinner whose lists OvertimeFields
     * refills whenever the type changes, and two time inputs. The stored values are then applied
     * through initialize, which must run once the fields object exists.
     */
    private static OvertimeFields buildOvertimeFields(Activity activity, LinearLayout parent,
                                                      AppDatabase db, ShiftPlan plan, PersianDate date,
                                                      ShiftPreferences.Profile base, CardexRecord record) {
        TextView typeLabel = Ui.text(activity, "نوع اضافه‌کاری", 12, Ui.MUTED);
        typeLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        parent.addView(typeLabel, Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 1));
        List<String> typeCodes = new ArrayList<>();
        List<String> typeLabels = new ArrayList<>();
        // The empty code at index 0 is the placeholder, which selectedType returns until a type is
        // chosen.
        typeCodes.add("");
        typeLabels.add("انتخاب نوع…");
        typeCodes.add("REPLACEMENT");
        typeLabels.add(CardexRecord.overtimeTypeTitle("REPLACEMENT"));
        typeCodes.add("NECESSITY");
        typeLabels.add(CardexRecord.overtimeTypeTitle("NECESSITY"));
        Spinner type = new Spinner(activity);
        type.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, typeLabels));
        parent.addView(type, fieldParams(activity));

        TextView shiftLabel = Ui.text(activity, "نوبت اضافه‌کاری", 12, Ui.MUTED);
        shiftLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        parent.addView(shiftLabel, Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 1));
        // These lists start empty and are filled by rebuildShiftChoices. The adapter keeps a
        // reference to labels, so the lists are changed in place rather than replaced.
        List<String> codes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        Spinner shift = new Spinner(activity);
        ArrayAdapter<String> shiftAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels);
        shift.setAdapter(shiftAdapter);
        parent.addView(shift, fieldParams(activity));

        TextView timeLabel = Ui.text(activity, "بازه حضور", 12, Ui.MUTED);
        timeLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        parent.addView(timeLabel, Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 1));
        EditText start = timeInput(activity, "شروع", "");
        EditText end = timeInput(activity, "پایان", "");
        parent.addView(start, fieldParams(activity));
        parent.addView(end, fieldParams(activity));
        OvertimeFields fields = new OvertimeFields(activity, parent, db, plan, date, record, base,
                type, typeCodes, shift, shiftAdapter, codes, labels,
                start, end, typeLabel, shiftLabel, timeLabel);
        // A stored overtime with a start or end time but no shift code is treated as legacy and
        // offered as "@legacy" so it can be kept as is.
        boolean legacy = record.overtime
                && clean(record.overtimeShiftCode).isEmpty()
                && (!clean(record.overtimeStart).isEmpty() || !clean(record.overtimeEnd).isEmpty());
        fields.initialize(OvertimePolicy.normalizeType(record.overtimeType),
                legacy ? "@legacy" : clean(record.overtimeShiftCode),
                clean(record.overtimeStart), clean(record.overtimeEnd), legacy);
        return fields;
    }

    /**
     * Selects the first entry equal to wanted, starting at index 1 because index 0 is always the
     * empty placeholder in the lists built here. A null, empty or unmatched value leaves the
     * selection unchanged. Passing false skips the selection animation.
     */
    private static void selectCode(Spinner spinner, List<String> codes, String wanted) {
        if (spinner == null || wanted == null) return;
        for (int i = 1; i < codes.size(); i++) {
            if (codes.get(i).equals(wanted)) {
                spinner.setSelection(i, false);
                return;
            }
        }
    }

    /**
     * Holds the overtime widgets and keeps them consistent. Choosing a type rebuilds the shift
     * list, and choosing a shift fills the time range. suppressEvents mutes both spinner listeners
     * while code changes selections, so rebuilds do not cascade into each other.
     */
    private static final class OvertimeFields {
        final Activity activity;
        final LinearLayout container;
        /**
         * The database, plan, date, source record and base profile are kept only to re-run the
         * shift filters on each rebuild.
         */
        final AppDatabase database;
        final ShiftPlan plan;
        final PersianDate date;
        final CardexRecord sourceRecord;
        final ShiftPreferences.Profile base;
        final Spinner typeSpinner;
        final List<String> typeCodes;
        final Spinner spinner;
        final ArrayAdapter<String> shiftAdapter;
        final List<String> codes;
        final List<String> labels;
        final EditText start;
        final EditText end;
        final TextView typeLabel;
        final TextView shiftLabel;
        final TextView timeLabel;
        /**
         * True while code changes selections, so the spinner listeners ignore those changes.
         */
        boolean suppressEvents;
        /**
         * The positions last set from code. A Spinner reports its selection when it is first laid
         * out, after initialize; a report of the same position is not a user's change.
         */
        int typePosition = -1, shiftPosition = -1;
        boolean legacyAvailable;

        OvertimeFields(Activity activity, LinearLayout container, AppDatabase database,
                       ShiftPlan plan, PersianDate date, CardexRecord sourceRecord,
                       ShiftPreferences.Profile base, Spinner typeSpinner, List<String> typeCodes,
                       Spinner spinner, ArrayAdapter<String> shiftAdapter, List<String> codes,
                       List<String> labels, EditText start,
                       EditText end, TextView typeLabel, TextView shiftLabel, TextView timeLabel) {
            this.activity = activity;
            this.container = container;
            this.database = database;
            this.plan = plan;
            this.date = date;
            this.sourceRecord = sourceRecord;
            this.base = base;
            this.typeSpinner = typeSpinner;
            this.typeCodes = typeCodes;
            this.spinner = spinner;
            this.shiftAdapter = shiftAdapter;
            this.codes = codes;
            this.labels = labels;
            this.start = start;
            this.end = end;
            this.typeLabel = typeLabel;
            this.shiftLabel = shiftLabel;
            this.timeLabel = timeLabel;
            // A user's type change rebuilds the shift list with no preferred code and
            // applyDefaults true, so earlier times are replaced by the new default shift's range
            // or cleared.
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (suppressEvents || position == typePosition) return;
                    typePosition = position;
                    rebuildShiftChoices(selectedType(), "", legacyAvailable, true);
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            // A user's shift change refills the time inputs from that shift.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (suppressEvents || position == shiftPosition) return;
                    shiftPosition = position;
                    applySelectedShiftDefaults();
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        /**
         * Order matters here. Listeners are muted, the type is selected, and the shift list is
         * rebuilt for that type with the stored code and no defaults. The stored times are then
         * written, and only when a real shift is selected but a time is missing are both filled
         * from the shift. typePosition is recorded last, before events are unmuted.
         */
        void initialize(String type, String shiftCode, String initialStart, String initialEnd, boolean legacy) {
            suppressEvents = true;
            legacyAvailable = legacy;
            selectCode(typeSpinner, typeCodes, type);
            rebuildShiftChoices(type, shiftCode, legacy, false);
            start.setText(initialStart);
            end.setText(initialEnd);
            String selected = selectedCode();
            if (!"@legacy".equals(selected) && !selected.isEmpty()
                    && (clean(initialStart).isEmpty() || clean(initialEnd).isEmpty())) {
                ShiftPreferences.Profile profile = ShiftPreferences.get(activity, selected);
                if (DayWorkResolver.validWork(profile)) {
                    applyDefaultOvertimeRange(profile);
                }
            }
            typePosition = typeSpinner.getSelectedItemPosition();
            suppressEvents = false;
            // Runs after unmuting so the time inputs match the final selection.
            updateTimeVisibility();
        }

        void setVisible(boolean value) {
            container.setVisibility(value ? View.VISIBLE : View.GONE);
        }

        /**
         * Out-of-range positions, such as no selection, read as the empty placeholder code.
         */
        String selectedCode() {
            int index = spinner.getSelectedItemPosition();
            return index >= 0 && index < codes.size() ? codes.get(index) : "";
        }

        String selectedType() {
            int index = typeSpinner.getSelectedItemPosition();
            return index >= 0 && index < typeCodes.size() ? typeCodes.get(index) : "";
        }

        String start() { return value(start); }
        String end() { return value(end); }

        private void rebuildShiftChoices(String type, String preferredShiftCode, boolean legacy,
                                         boolean applyDefaults) {
            suppressEvents = true;
            codes.clear();
            labels.clear();
            codes.add("");
            labels.add("انتخاب نوبت…");
            for (String code : new String[] { "N", "D", "E" }) {
                ShiftPreferences.Profile profile = ShiftPreferences.get(activity, code);
                if (!OvertimePolicy.targetAllowed(type, base, profile)
                        || !WorkRestPolicy.fullShiftChoiceAllowed(activity, database, plan,
                        date, sourceRecord, profile, type)) continue;
                codes.add(profile.code);
                labels.add(profile.title + " — " + ShiftPreferences.formatMinute(profile.startMinute)
                        + " تا " + ShiftPreferences.formatMinute(profile.endMinute));
            }
            if (legacy) {
                codes.add("@legacy");
                labels.add("ثبت قبلی");
            }
            shiftAdapter.notifyDataSetChanged();
            // After a user's type change, NECESSITY picks a default shift and any other type picks
            // the placeholder. During initialize, the stored code is used.
            String selected = applyDefaults
                    ? ("NECESSITY".equals(type)
                    ? necessityDefaultCode() : "")
                    : preferredShiftCode;
            // The old index may point at another shift in the rebuilt list, so the placeholder
            // comes first and a code that is not offered leaves it selected.
            spinner.setSelection(0, false);
            selectCode(spinner, codes, selected);
            // When defaults apply, the placeholder clears both times, and a valid shift fills its
            // own start and end.
            if (applyDefaults) {
                if (selected.isEmpty()) {
                    start.setText("");
                    end.setText("");
                } else {
                    ShiftPreferences.Profile profile = ShiftPreferences.get(activity, selected);
                    if (DayWorkResolver.validWork(profile)) applyDefaultOvertimeRange(profile);
                }
            }
            // Records the position set from code, so the spinner's later report of the same
            // position does not overwrite the times just set.
            shiftPosition = spinner.getSelectedItemPosition();
            suppressEvents = false;
            updateTimeVisibility();
        }

        /**
         * D is preferred, then E. N is never chosen by default, and "" results when neither
         * survived the filters.
         */
        private String necessityDefaultCode() {
            if (codes.contains("D")) return "D";
            if (codes.contains("E")) return "E";
            return "";
        }

        private void applySelectedShiftDefaults() {
            String code = selectedCode();
            if (code.isEmpty()) {
                start.setText("");
                end.setText("");
                updateTimeVisibility();
                return;
            }
            if ("@legacy".equals(code)) {
                updateTimeVisibility();
                return;
            }
            ShiftPreferences.Profile profile = ShiftPreferences.get(activity, code);
            if (DayWorkResolver.validWork(profile)) applyDefaultOvertimeRange(profile);
            updateTimeVisibility();
        }

        /**
         * Writes the shift's own start and end, in the same text form used elsewhere for stored
         * times.
         */
        private void applyDefaultOvertimeRange(ShiftPreferences.Profile profile) {
            start.setText(ShiftPreferences.formatMinute(profile.startMinute));
            end.setText(ShiftPreferences.formatMinute(profile.endMinute));
        }

        private void updateTimeVisibility() {
            int visibility = selectedCode().isEmpty() ? View.GONE : View.VISIBLE;
            timeLabel.setVisibility(visibility);
            start.setVisibility(visibility);
            end.setVisibility(visibility);
        }
    }

    /**
     * Read-back wrapper for the swap panel. codes runs parallel to the spinner's labels.
     */
    private static final class SwapFields {
        final Spinner spinner;
        final EditText note;
        final List<String> codes;
        SwapFields(Spinner spinner, EditText note, List<String> codes) {
            this.spinner = spinner;
            this.note = note;
            this.codes = codes;
        }
        void setVisible(boolean value) {
            // The spinner's parent is the swap panel built in show, so this hides or shows the
            // whole panel.
            View parent = (View) spinner.getParent();
            if (parent != null) parent.setVisibility(value ? View.VISIBLE : View.GONE);
        }
        String selectedCode() {
            int index = spinner.getSelectedItemPosition();
            return index >= 0 && index < codes.size() ? codes.get(index) : "";
        }
    }

    /**
     * Creates one option button. It gets a generated id because RadioGroup tracks the checked
     * button by id. It is checked before being added, and only one option can match openingMode.
     */
    private static RadioButton option(Activity activity, RadioGroup group, String label, boolean checked, int color, int textColor) {
        RadioButton radio = new RadioButton(activity);
        radio.setId(View.generateViewId());
        radio.setText(label);
        radio.setTextSize(15.5f);
        radio.setTextColor(textColor);
        radio.setChecked(checked);
        radio.setGravity(Gravity.CENTER_VERTICAL);
        radio.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 10), 0);
        radio.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The border reuses the text color with alpha 0x33, so 0xFF376EA8 gives 0x33376EA8.
        radio.setBackground(Ui.roundedStroke(color, 0x33000000 | (textColor & 0xffffff), 12, activity));
        try {
            // The button tint uses textColor when checked and grey otherwise. If this call throws,
            // the default button look remains.
            radio.setButtonTintList(new ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
                    new int[] { textColor, 0xFFC4CDD2 }));
        } catch (RuntimeException ignored) {}
        group.addView(radio, Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 46), 0, 4, 0, 2));
        return radio;
    }

    /**
     * Panel state shared by rest and leave. The title goes into messages, and the rest flag passed
     * to applyTo decides which record fields receive the values.
     */
    private static final class AbsenceFields {
        final Activity activity;
        final LinearLayout container;
        final String title;
        final ShiftPreferences.Profile base;
        final Spinner type;
        final EditText start;
        final EditText end;
        final TextView rangeLabel;
        /**
         * Present only on the rest panel; it is null for leave.
         */
        final TextView balance;
        final boolean hourlyAllowed;

        AbsenceFields(Activity activity, LinearLayout container, String title, ShiftPreferences.Profile base,
                      Spinner type, EditText start, EditText end, TextView rangeLabel, TextView balance,
                      boolean hourlyAllowed) {
            this.activity = activity;
            this.container = container;
            this.title = title;
            this.base = base;
            this.type = type;
            this.start = start;
            this.end = end;
            this.rangeLabel = rangeLabel;
            this.balance = balance;
            this.hourlyAllowed = hourlyAllowed;
        }

        void setVisible(boolean value) { container.setVisibility(value ? View.VISIBLE : View.GONE); }
        /**
         * Hourly means position 1 of the type spinner, and that entry exists only when
         * hourlyAllowed. When it is false, the spinner has only the daily choice.
         */
        boolean hourly() { return hourlyAllowed && type.getSelectedItemPosition() == 1; }
        /**
         * On switching to hourly on a valid work shift, only empty inputs are filled from the
         * shift, so times already typed survive.
         */
        void updateRangeVisibility() {
            boolean h = hourly();
            if (h && DayWorkResolver.validWork(base)) {
                if (value(start).isEmpty()) start.setText(ShiftPreferences.formatMinute(base.startMinute));
                if (value(end).isEmpty()) end.setText(ShiftPreferences.formatMinute(base.endMinute));
            }
            int vis = h ? View.VISIBLE : View.GONE;
            rangeLabel.setVisibility(vis);
            start.setVisibility(vis);
            end.setVisibility(vis);
        }

        /**
         * Writes this panel into the record and returns false, after a message, when the day has
         * no valid work or an hourly range fails the policy. A daily absence stores the shift's
         * own start and end as its range. The hourly range must lie inside the shift without
         * covering all of it.
         */
        boolean applyTo(CardexRecord record, boolean rest) {
            if (!DayWorkResolver.validWork(base)) {
                Ui.toast(activity, "برای روزی که شیفت کاری ندارد، " + title + " قابل ثبت نیست");
                return false;
            }
            boolean h = hourly();
            String s;
            String e;
            if (h) {
                s = value(start);
                e = value(end);
                int startMinute = DayWorkResolver.parseMinute(s);
                int endMinute = DayWorkResolver.parseMinute(e);
                if (!AbsencePolicy.hourlyRangeAllowed(base, startMinute, endMinute)) {
                    Ui.toast(activity, "بازه " + title + " ساعتی باید داخل شیفت همان روز باشد و کل شیفت را پوشش ندهد");
                    return false;
                }
            } else {
                s = ShiftPreferences.formatMinute(base.startMinute);
                e = ShiftPreferences.formatMinute(base.endMinute);
            }
            if (rest) {
                record.rest = true;
                // The full-shift flag is the opposite of hourly, so a daily entry also carries the
                // full shift range.
                record.restFullShift = !h;
                record.restStart = s;
                record.restEnd = e;
            } else {
                record.leave = true;
                record.leaveFullShift = !h;
                record.leaveStart = s;
                record.leaveEnd = e;
            }
            return true;
        }
    }

    /**
     * Builds a rest or leave panel from the stored values. The stored range is reused only when
     * the entry was not full-shift and still passes the hourly policy. Otherwise the inputs show
     * the base shift's range, or stay blank on a non-work day.
     */
    private static AbsenceFields buildAbsenceFields(Activity activity, LinearLayout parent, String title,
                                                    ShiftPreferences.Profile base, boolean fullShift,
                                                    String start, String end, boolean rest,
                                                    AppDatabase db, PersianDate date,
                                                    boolean hourlyAllowed) {
        TextView label = Ui.text(activity, "نوع " + title, 12, Ui.MUTED);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        parent.addView(label, Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1, 0, 1));
        Spinner type = new Spinner(activity);
        List<String> options = new ArrayList<>();
        options.add("روزانه");
        if (hourlyAllowed) {
            options.add("ساعتی");
        }
        type.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, options));
        parent.addView(type, fieldParams(activity));
        TextView rangeHeading = Ui.text(activity, "بازه " + title, 12, Ui.MUTED);
        rangeHeading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        parent.addView(rangeHeading, Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1, 0, 1));
        int s = DayWorkResolver.parseMinute(start);
        int e = DayWorkResolver.parseMinute(end);
        // A stored hourly range that no longer fits the day's shift is treated as daily, so the
        // inputs revert to the shift range.
        boolean hourly = !fullShift && AbsencePolicy.hourlyRangeAllowed(base, s, e);
        String startText = hourly ? clean(start) : (DayWorkResolver.validWork(base) ? ShiftPreferences.formatMinute(base.startMinute) : "");
        String endText = hourly ? clean(end) : (DayWorkResolver.validWork(base) ? ShiftPreferences.formatMinute(base.endMinute) : "");
        EditText startInput = timeInput(activity, "شروع", startText);
        EditText endInput = timeInput(activity, "پایان", endText);
        parent.addView(startInput, fieldParams(activity));
        parent.addView(endInput, fieldParams(activity));
        TextView balance = null;
        if (rest) {
            // The balance shown is the month's net overtime as stored, without adding back a rest
            // already on this day.
            balance = Ui.text(activity, "موجودی اضافه‌کاری قابل تبدیل: "
                    + CardexStats.formatDuration(OvertimeBalancePolicy.monthBalance(activity, db, date).netOvertimeMinutes), 11.5f, 0xFF2F6F9D);
            balance.setGravity(Gravity.CENTER);
            balance.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            parent.addView(balance, Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 2));
        }
        // The spinner is set before its listener is attached, and the range visibility is applied
        // directly. The spinner's later first report only repeats that update, which fills nothing
        // already filled.
        type.setSelection(hourlyAllowed && hourly ? 1 : 0, false);
        AbsenceFields fields = new AbsenceFields(activity, parent, title, base, type, startInput, endInput, rangeHeading, balance, hourlyAllowed);
        fields.updateRangeVisibility();
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { fields.updateRangeVisibility(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        return fields;
    }

    /**
     * Creates the framed, indented container that holds one option's fields.
     */
    private static LinearLayout subMenu(Activity activity) { LinearLayout m = new LinearLayout(activity); m.setOrientation(LinearLayout.VERTICAL); m.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 5)); m.setBackground(Ui.roundedStroke(0xFFF7F9FA, 0xFFDDE6EA, 10, activity)); m.setLayoutParams(Ui.margins(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0, 10, 7)); return m; }
    /**
     * The time input is not focusable, so a tap opens a 24-hour picker instead of a keyboard. The
     * picker starts from the current "HH:MM" text, or 08:00 when the text does not parse. The
     * result is written as two-digit ASCII hours and minutes, so 7 and 5 become "07:05". A long
     * press clears the field.
     */
    private static EditText timeInput(Activity activity, String hint, String value) { EditText e = Ui.input(activity, hint); e.setFocusable(false); e.setText(value == null ? "" : value); e.setOnClickListener(v -> { int hour=8,minute=0; try { String[] p=value(e).split(":"); if(p.length==2){hour=Integer.parseInt(p[0]); minute=Integer.parseInt(p[1]);} } catch(RuntimeException ignored){} new TimePickerDialog(activity,(picker,h,m)-> e.setText(String.format(Locale.US,"%02d:%02d",h,m)),hour,minute,true).show(); }); e.setOnLongClickListener(v->{e.setText("");return true;}); return e; }
    /**
     * Layout margins shared by all field widgets. clean turns null into "" and trims, so stored
     * values can be compared with isEmpty safely.
     */
    private static LinearLayout.LayoutParams fieldParams(Activity a){ return Ui.margins(a,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,4,0,5);}    private static String clean(String value) { return value == null ? "" : value.trim(); }
    /**
     * Trimmed text of an input, the form used for all saved times and notes.
     */
    private static String value(EditText input) { return input.getText().toString().trim(); }
}
