/*
 * Lists every visible shift type as a card and lets the user edit or reset these definitions.
 * onCreate builds a fixed toolbar-and-scroll shell once, and render refills its inner list from
 * ShiftPreferences on every resume and after every change. Editing happens in a dialog whose
 * pending values live in one-element arrays, so the picker callbacks can update them. Both saving
 * and resetting go through afterChanged, which re-renders the list, refreshes widgets and, if
 * reminders are on, resyncs them.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.reminder.ReminderScheduler;
import com.ixtevik.taghvimeshift.widget.ShiftWidgetProvider;

public final class ShiftTypesActivity extends BaseActivity {
  /**
   * Palette handed to the color picker in chooseColor, together with the profile's current color.
   */
  private static final int[] COLORS = {Color.rgb(216, 148, 47), Color.rgb(201, 83, 122), Color.rgb(83, 103, 199), Color.rgb(23, 126, 121), Color.rgb(126, 87, 194), Color.rgb(0, 137, 123), Color.rgb(230, 94, 79), Color.rgb(63, 81, 181), Color.rgb(46, 125, 50), Color.rgb(96, 112, 128), Color.rgb(121, 85, 72), Color.rgb(0, 121, 107)};
  /**
   * Set once in buildUi and emptied and refilled by render. onCreate runs before onResume, so it
   * is never null when render uses it.
   */
  private LinearLayout list;

  @Override protected void onCreate(Bundle bundle) { super.onCreate(bundle); buildUi(); }
  /**
   * Rebuilding on every resume picks up profile changes made while this screen was not in front.
   */
  @Override protected void onResume() { super.onResume(); render(); }

  private void buildUi() {
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(Ui.SURFACE);
    page.addView(Ui.toolbar(this, "عنوان، رنگ و ساعت شیفت‌ها", true));
    ScrollView scroll = new ScrollView(this);
    // A zero height with weight 1 makes the scroll view fill all the height left below the
    // toolbar.
    page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 26));
    scroll.addView(list);
    setContentView(page);
  }

  private void render() {
    // Clearing first keeps repeated render calls from stacking duplicate cards.
    list.removeAllViews();
    LinearLayout header = Ui.card(this);
    header.addView(Ui.title(this, "تعریف نوبت‌های کاری", 21));
    header.addView(Ui.text(this, "عنوان کوتاه، رنگ، ساعت شروع و پایان و فعال‌بودن یادآوری هر نوع شیفت را تنظیم کنید. دو نوع سفارشی نیز برای چرخه‌های خاص آماده است.", 14, Ui.MUTED), Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7, 0, 0));
    list.addView(header, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));
    // Each visible code gets one card, built from a profile read fresh from ShiftPreferences.
    for (String code : ShiftExtras.visibleCodes(this)) list.addView(profileCard(ShiftPreferences.get(this, code)), Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
    Button reset = Ui.tonalButton(this, "بازگردانی تنظیمات اولیهٔ شیفت‌ها");
    reset.setOnClickListener(v -> showResetConfirm(v));
    list.addView(reset, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50), 0, 6, 0, 0));
    // Decoration runs only after the header, every card and the reset button are in the list.
    ShiftExtras.decorate(this, list);
  }

  private void showResetConfirm(View v) {
      // Only the positive button resets. The negative button has no listener, so it just closes
      // the dialog.
      new AlertDialog.Builder(this).setTitle("بازگردانی تنظیمات").setMessage("عنوان‌ها، رنگ‌ها، ساعت‌ها و وضعیت یادآوری انواع شیفت به حالت اولیه برگردد؟").setPositiveButton("بازگردانی", (d, which)->{ ShiftPreferences.reset(this); afterChanged(); }).setNegativeButton("انصراف", null).show();
    }

  private View profileCard(ShiftPreferences.Profile p) {
    LinearLayout card = Ui.card(this);
    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setLayoutDirection(android.util.LayoutDirection.RTL);
    TextView swatch = new TextView(this);
    swatch.setBackground(Ui.rounded(p.color, 12, this));
    top.addView(swatch, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
    TextView title = Ui.title(this, p.title + "  (" + p.shortTitle + ")", 18);
    // Zero width with weight 1 lets the title take the rest of the row beside the 42dp swatch.
    top.addView(title, Ui.margins(this, 0, Ui.dp(this, 46), 10, 0, 0, 0)); ((LinearLayout.LayoutParams)title.getLayoutParams()).weight = 1;
    card.addView(top);
    // Non-working profiles show a rest label instead of times, because edit saves their minutes as
    // -1.
    String times = p.working ? "ساعت: " + ShiftPreferences.formatMinute(p.startMinute) + " تا " + ShiftPreferences.formatMinute(p.endMinute) : "نوع غیرکاری / استراحت";
    card.addView(Ui.text(this, times + (p.reminder ? " • یادآوری فعال" : " • بدون یادآوری"), 14, Ui.MUTED), Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
    Button edit = Ui.tonalButton(this, "ویرایش این نوع شیفت");
    // Captures the profile as it was when rendered. Saving re-renders, so later cards carry the
    // new values.
    edit.setOnClickListener(v -> edit(p));
    card.addView(edit, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48), 0, 10, 0, 0));
    return card;
  }

  private void edit(ShiftPreferences.Profile profile) {
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 4));
    final EditText title = Ui.input(this, "عنوان کامل"); title.setText(profile.title);
    final EditText shortTitle = Ui.input(this, "عنوان کوتاه، حداکثر سه حرف"); shortTitle.setText(profile.shortTitle);
    final CheckBox working = check("این نوع، شیفت کاری است", profile.working);
    final CheckBox reminder = check("برای این نوع شیفت یادآوری ساخته شود", profile.reminder);
    // A negative stored minute, such as the -1 saved for non-working types, falls back to 480
    // (08:00) and 960 (16:00). The array lets the lambdas write back the chosen value.
    final int[] start = {profile.startMinute < 0 ? 480 : profile.startMinute};
    final int[] end = {profile.endMinute < 0 ? 960 : profile.endMinute};
    final int[] color = {profile.color};
    final Button startButton = Ui.tonalButton(this, "شروع: " + ShiftPreferences.formatMinute(start[0]));
    final Button endButton = Ui.tonalButton(this, "پایان: " + ShiftPreferences.formatMinute(end[0]));
    // The picker result replaces the pending start minute and relabels the button. Nothing is
    // saved until the dialog's save button is pressed.
    startButton.setOnClickListener(v -> chooseTime(start[0], minute -> { start[0] = minute; startButton.setText("شروع: " + ShiftPreferences.formatMinute(minute)); }));
    endButton.setOnClickListener(v -> chooseTime(end[0], minute -> { end[0] = minute; endButton.setText("پایان: " + ShiftPreferences.formatMinute(minute)); }));
    final Button colorButton = Ui.tonalButton(this, "انتخاب رنگ"); updateColorButton(colorButton, color[0]);
    colorButton.setOnClickListener(v -> chooseColor(color[0], selected -> { color[0] = selected; updateColorButton(colorButton, selected); }));
    // Unchecking the working box disables the time and reminder controls and clears the reminder,
    // so a rest type cannot keep a reminder.
    working.setOnCheckedChangeListener((b,checked)->{ startButton.setEnabled(checked); endButton.setEnabled(checked); reminder.setEnabled(checked); if (!checked) reminder.setChecked(false); });
    // Sets the initial enabled state by hand, because the listener only fires on later changes.
    startButton.setEnabled(working.isChecked()); endButton.setEnabled(working.isChecked()); reminder.setEnabled(working.isChecked());
    form.addView(title, field()); form.addView(shortTitle, field()); form.addView(working, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44))); form.addView(reminder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44))); form.addView(startButton, field()); form.addView(endButton, field()); form.addView(colorButton, field());
    // The null positive listener is a placeholder that is replaced once the dialog is shown.
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("ویرایش نوع شیفت").setView(form).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create();
    // Replace the positive button's listener so the dialog stays open when validation fails.
    dialog.setOnShowListener(d->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{
      String nextTitle = title.getText().toString().trim(); String nextShort = shortTitle.getText().toString().trim();
      // Both titles are trimmed, so whitespace-only input counts as empty. Returning early shows a
      // toast and keeps the form open.
      if (nextTitle.isEmpty() || nextShort.isEmpty()) { Ui.toast(this, "عنوان کامل و کوتاه باید وارد شود"); return; }
      // When the type is not working, it is saved with -1 times and no reminder, whatever the
      // hidden controls hold. The code stays the same, so this overwrites the existing profile.
      ShiftPreferences.save(this, new ShiftPreferences.Profile(profile.code, nextTitle, nextShort, working.isChecked() ? start[0] : -1, working.isChecked() ? end[0] : -1, color[0], working.isChecked(), working.isChecked() && reminder.isChecked()));
      dialog.dismiss(); afterChanged();
    })); dialog.show();
  }

  /**
   * Re-renders first, then refreshes widgets. Reminder sync runs on a named background thread, and
   * only when reminders are enabled globally.
   */
  private void afterChanged() { render(); ShiftWidgetProvider.updateAll(this); if (Prefs.reminderEnabled(this)) new Thread(() -> ReminderScheduler.sync(this), "taghvimeshift-shift-types").start(); }

  /**
   * Splits a minute of the day for the picker and joins it back. For example, 485 opens as 8:05,
   * and picking 9:30 returns 9*60+30 = 570. The picker uses 24-hour mode.
   */
  private void chooseTime(int current, MinuteListener listener) { new TimePickerDialog(this, (view,hour,minute)->listener.selected(hour*60+minute), current/60, current%60, true).show(); }
  interface MinuteListener { void selected(int minute); }
  private void chooseColor(int current, ColorListener listener) { ShiftVisuals.open(this, COLORS, current, listener); }
  interface ColorListener { void selected(int color); }
  private void updateColorButton(Button button, int color) { ShiftVisuals.selection(button, color); }
  private CheckBox check(String text, boolean checked) { CheckBox box = new CheckBox(this); box.setText(text); box.setTextSize(14); box.setTextColor(Ui.TEXT); box.setChecked(checked); box.setLayoutDirection(android.util.LayoutDirection.RTL); return box; }
  /**
   * Shared layout for form fields: full width, 52dp tall, with 5dp above and below.
   */
  private LinearLayout.LayoutParams field() { return Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52), 0, 5, 0, 5); }
}
