package com.ixtevik.taghvimeshift.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.core.ShiftEngine;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.ShiftPlan;

import java.util.ArrayList;
import java.util.List;

/**
 * Work-pattern management. The root is toolbar (0) then a ScrollView (1) holding the section
 * titled "الگوی شیفت"; ScreenPolish.settings retitles it and CompanyPlans.attach adds the company
 * chips, the shown/saved status and the actions around planSpinner. CompanyPlans and
 * PlanManagement reach planSpinner, bindPlans, refreshDetails and editPlan by reflection.
 */
public final class SettingsActivity extends BaseActivity {
  private Spinner planSpinner;
  private TextView details;
  private final List<ShiftPlan> shownPlans = new ArrayList<>();

  @Override protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    root.setBackgroundColor(Ui.SURFACE);
    root.addView(Ui.toolbar(this, "تنظیمات", true));
    ScrollView scroll = new ScrollView(this);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 28));
    scroll.addView(content);

    LinearLayout section = SettingsFeaturesUi.section(this, content, "الگوی شیفت");
    section.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
    planSpinner = new Spinner(this);
    planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= shownPlans.size()) return;
        ShiftPlan plan = shownPlans.get(position);
        // Re-reporting the shown plan (after a rebind) changes nothing.
        if (CompanyPlans.isShown(SettingsActivity.this, plan)) return;
        CompanyPlans.stagePlan(SettingsActivity.this, plan);
        refreshDetails();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) { }
    });
    section.addView(planSpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)));
    details = Ui.text(this, "", 13.5f, Ui.MUTED);
    details.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6));
    section.addView(details, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // CompanyPlans finds these by label: it relabels and rewires the pair and moves the delete
    // button into its own box.
    LinearLayout pair = new LinearLayout(this);
    pair.setOrientation(LinearLayout.HORIZONTAL);
    pair.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    Button add = Ui.tonalButton(this, "الگوی جدید");
    Button edit = Ui.tonalButton(this, "ویرایش");
    pair.addView(add, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
    pair.addView(edit, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
    section.addView(pair, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
    Button delete = Ui.tonalButton(this, "حذف الگوی نمایش‌داده‌شده");
    section.addView(delete, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48), 0, 8, 0, 0));

    bindPlans();
    refreshDetails();
    setContentView(root);
    ScreenPolish.settings(root);
  }

  /** The shown company's plans, with the shown plan selected. */
  private void bindPlans() {
    shownPlans.clear();
    List<String> labels = new ArrayList<>();
    int selected = 0;
    try {
      for (Object p : CompanyPlans.filter(this, AppDatabase.get(this).plans())) {
        if (CompanyPlans.isShown(this, p)) selected = shownPlans.size();
        shownPlans.add((ShiftPlan) p);
        labels.add(CompanyPlans.label(p));
      }
    } catch (Exception e) { Log.e("IXTEVIK_SETTINGS", "Bind plans", e); }
    planSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
    if (!labels.isEmpty()) planSpinner.setSelection(selected, false);
  }

  /** Pattern and cycle start of the shown plan. */
  private void refreshDetails() {
    Object shown = CompanyPlans.shownPlan(this);
    if (!(shown instanceof ShiftPlan)) { details.setText("الگویی برای نمایش وجود ندارد."); return; }
    ShiftPlan plan = (ShiftPlan) shown;
    String[] codes = ShiftEngine.parsePattern(plan.pattern);
    List<String> titles = new ArrayList<>();
    for (String code : codes) titles.add(ShiftTypeEditor.title(this, code));
    details.setText(PersianDigits.of("الگو (" + codes.length + " روزه): " + TextUtils.join("، ", titles)
        + "\nشروع چرخه: " + JalaliCalendar.fromJdn(plan.anchorJdn)));
  }

  /** Editor for a plan; null creates a new one under CompanyPlans.defaultCompany. */
  private void editPlan(ShiftPlan plan) {
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 4));
    final EditText company = Ui.input(this, "نام شرکت یا محل کار");
    company.setText(plan != null ? plan.company : CompanyPlans.defaultCompany(this));
    final EditText team = Ui.input(this, "نام گروه یا الگو؛ مثلاً A");
    if (plan != null) team.setText(plan.team);
    final PersianDate[] start = {plan != null ? JalaliCalendar.fromJdn(plan.anchorJdn) : PersianDate.todayTehran()};
    final Button startButton = Ui.tonalButton(this, PersianDigits.of("شروع الگو: " + start[0]));
    startButton.setOnClickListener(v -> DualDatePicker.show(this, start[0], date -> {
      start[0] = date; startButton.setText(PersianDigits.of("شروع الگو: " + date));
    }));
    final ArrayList<String> sequence = new ArrayList<>();
    if (plan != null) for (String code : ShiftEngine.parsePattern(plan.pattern)) sequence.add(code);
    final TextView preview = Ui.text(this, "", 13, Ui.TEXT);
    Runnable render = () -> {
      List<String> titles = new ArrayList<>();
      for (String code : sequence) titles.add(ShiftTypeEditor.title(this, code));
      preview.setText(sequence.isEmpty() ? "الگو هنوز روزی ندارد." : PersianDigits.of(sequence.size() + " روز: " + TextUtils.join(" ← ", titles)));
    };
    render.run();
    form.addView(company, field()); form.addView(team, field()); form.addView(startButton, field());
    form.addView(preview, field());
    LinearLayout row = null;
    String[] codes = ShiftExtras.visibleCodes(this);
    for (int i = 0; i < codes.length; i++) {
      if (i % 2 == 0) { row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); form.addView(row, field()); }
      String code = codes[i];
      Button b = Ui.tonalButton(this, ShiftTypeEditor.title(this, code));
      b.setTextColor(ShiftTypeEditor.color(this, code));
      b.setOnClickListener(v -> { if (sequence.size() < 120) { sequence.add(code); render.run(); } else Ui.toast(this, "الگو نمی‌تواند بیش از ۱۲۰ روز باشد"); });
      row.addView(b, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
    }
    LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    Button removeLast = Ui.tonalButton(this, "حذف آخرین روز"); Button clear = Ui.tonalButton(this, "پاک‌کردن الگو");
    removeLast.setOnClickListener(v -> { if (!sequence.isEmpty()) sequence.remove(sequence.size() - 1); render.run(); });
    clear.setOnClickListener(v -> { sequence.clear(); render.run(); });
    actions.addView(removeLast, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1)); actions.addView(clear, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
    form.addView(actions, field());
    ScrollView scroll = new ScrollView(this); scroll.addView(form);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(plan == null ? "الگوی جدید" : "ویرایش الگو").setView(scroll)
        .setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create();
    // The positive button is rewired so a refused form keeps the dialog open.
    dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
      String companyName = company.getText().toString().trim(), teamName = team.getText().toString().trim();
      if (companyName.isEmpty()) { Ui.toast(this, "نام محل کار را وارد کنید"); return; }
      if (teamName.isEmpty()) { Ui.toast(this, "نام گروه یا الگو را وارد کنید"); return; }
      if (sequence.isEmpty()) { Ui.toast(this, "الگوی شیفت چرخشی را بسازید"); return; }
      String pattern = TextUtils.join(",", sequence);
      int length = ShiftEngine.parsePattern(pattern).length;
      if (length < 1 || length > 120) { Ui.toast(this, "الگوی چرخشی باید بین ۱ تا ۱۲۰ روز باشد"); return; }
      try {
        ShiftPlan saved = new ShiftPlan();
        if (plan != null) { saved.id = plan.id; saved.active = plan.active; }
        saved.company = companyName; saved.team = teamName; saved.pattern = pattern; saved.anchorJdn = start[0].toJdn();
        AppDatabase.get(this).savePlan(saved);
        dialog.dismiss();
        CompanyPlans.afterPlanMutation(this, saved);
        Ui.toast(this, "الگوی کاری ذخیره شد");
      } catch (Exception e) { Log.e("IXTEVIK_SETTINGS", "Save plan", e); Ui.toast(this, "ذخیره الگوی کاری ناموفق بود"); }
    }));
    dialog.show();
  }

  private LinearLayout.LayoutParams field() { return Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0); }
}
