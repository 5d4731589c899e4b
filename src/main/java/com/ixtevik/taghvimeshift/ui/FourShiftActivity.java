package com.ixtevik.taghvimeshift.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.core.ShiftEngine;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The month board of every team of the active plan's company, one row per day. PageReturn,
 * FourShiftPage, ShiftMonth and CardexOpen reach month, monthTitle, table and render() by
 * reflection on this class, so they must stay declared here under these names.
 */
public final class FourShiftActivity extends BaseActivity {
    private static final int GRID = 0xFFD9E2E8;
    /** First day of the shown month. */
    private PersianDate month = PersianDate.todayTehran().firstOfMonth();
    private TextView monthTitle;
    /** Child i is the row of day i + 1; ShiftMonth.footer appends its panel after the rows. */
    private LinearLayout table;
    /** Team names above the rows, kept outside table so the row indexes stay day - 1. */
    private LinearLayout teams;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // PageReturn keeps a "date" extra on the first entry only; an unparsable one is ignored.
        String date = getIntent().getStringExtra("date");
        if (date != null) try { month = PersianDate.parse(date).firstOfMonth(); } catch (RuntimeException ignored) {}
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.addView(Ui.toolbar(this, "چهارشیفت", true));
        LinearLayout header = Ui.card(this); header.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL); nav.setGravity(Gravity.CENTER); nav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button next = Ui.tonalButton(this, "ماه بعد ›"); next.setTextSize(12.5f); next.setOnClickListener(v -> moveMonth(1));
        // ShiftMonth.picker makes the title open the month and year picker.
        monthTitle = Ui.title(this, "", 17); monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setBackground(Ui.roundedStroke(Color.WHITE, 0xFFCBD9DF, 14, this));
        monthTitle.setContentDescription("انتخاب ماه و سال");
        Button previous = Ui.tonalButton(this, "‹ ماه قبل"); previous.setTextSize(12.5f); previous.setOnClickListener(v -> moveMonth(-1));
        // In the right-to-left row "next month" sits on the right and "previous" on the left.
        nav.addView(next, navParams(0, 1)); nav.addView(monthTitle, navParams(4, 1.25f)); nav.addView(previous, navParams(0, 1));
        header.addView(nav);
        root.addView(header, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 8, 8, 5));
        teams = new LinearLayout(this); teams.setOrientation(LinearLayout.HORIZONTAL); teams.setGravity(Gravity.CENTER);
        teams.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        teams.setPadding(Ui.dp(this, 7), Ui.dp(this, 2), Ui.dp(this, 7), Ui.dp(this, 2));
        root.addView(teams, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        table = new LinearLayout(this); table.setOrientation(LinearLayout.VERTICAL);
        table.setPadding(Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 18));
        scroll.addView(table); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /** PageReturn moves the board back to today's month unless the first entry asked for a date. */
    @Override protected void onResume() { super.onResume(); PageReturn.reset(this); render(); }

    private void moveMonth(int delta) { month = month.plusMonths(delta); render(); }

    private void render() {
        // table is null until onCreate has built the views.
        if (table == null) return;
        table.removeAllViews(); teams.removeAllViews();
        monthTitle.setText(PersianDigits.of(month.monthName() + " " + month.year));
        // activePlan() throws only when no plan exists at all; that is shown as no active plan.
        ShiftPlan active;
        try { active = AppDatabase.get(this).activePlan(); } catch (IllegalStateException e) { active = null; }
        // The teams of the active plan's company, sorted by trimmed team name, as the widget's board.
        ArrayList<ShiftPlan> plans = new ArrayList<>();
        if (active != null) for (ShiftPlan plan : AppDatabase.get(this).plans()) if (active.company.equals(plan.company)) plans.add(plan);
        Collections.sort(plans, (a, b) -> team(a.team).compareTo(team(b.team)));
        if (active == null) {
            TextView none = Ui.text(this, "الگوی فعال انتخاب نشده", 14, Ui.MUTED); none.setGravity(Gravity.CENTER);
            teams.addView(none, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            teams.addView(cell("روز", Ui.SURFACE_ALT, Ui.TEXT, 1.3f, false));
            for (ShiftPlan plan : plans) {
                boolean current = plan.id == active.id;
                teams.addView(cell(current ? "● " + team(plan.team) : team(plan.team),
                        current ? Ui.PRIMARY : Ui.SURFACE_ALT, current ? Color.WHITE : Ui.TEXT, 1, false));
            }
        }
        int days = JalaliCalendar.daysInMonth(month.year, month.month);
        for (int i = 0; i < days; i++) {
            PersianDate date = month.plusDays(i);
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            row.setPadding(Ui.dp(this, 1), Ui.dp(this, 1), Ui.dp(this, 1), Ui.dp(this, 1));
            // FourShiftPolish.decorate and CardexMarker.four find the date by this tag inside the
            // FrameLayout at child 0.
            FrameLayout dateCell = new FrameLayout(this);
            dateCell.setBackground(Ui.roundedStroke(Color.WHITE, GRID, 9, this));
            TextView label = Ui.text(this, date.weekdayName() + "\n" + PersianDigits.of(date.day), 11.5f, Ui.TEXT);
            label.setTag("four_date_text"); label.setGravity(Gravity.CENTER); label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            label.setIncludeFontPadding(false);
            dateCell.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dateCell.setContentDescription(date.displayLong() + "؛ برای ثبت کارکرد لمس کنید");
            dateCell.setOnClickListener(v -> CardexOpen.four(this, date));
            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.3f);
            dateParams.setMargins(Ui.dp(this, 1), 0, Ui.dp(this, 1), 0);
            row.addView(dateCell, dateParams);
            for (ShiftPlan plan : plans) {
                String code = GeneralWork.adjust(this, date, plan, ShiftEngine.tokenFor(date.toJdn(), plan.anchorJdn, plan.pattern));
                ShiftPreferences.Profile profile = ShiftPreferences.get(this, code);
                TextView shift = cell(profile.shortTitle, profile.color, ShiftVisuals.contrast(profile.color), 1, plan.id == active.id);
                shift.setContentDescription(team(plan.team) + ": " + profile.title);
                row.addView(shift);
            }
            table.addView(row, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 58), 0, 0, 0, 4));
            FourShiftPolish.decorate(this, date, row);
            CardexMarker.four(this, date, row);
        }
        FourShiftPage.afterRender(this, month, table);
    }

    /** The active team's cells get a primary outline. */
    private TextView cell(String value, int fill, int color, float weight, boolean current) {
        TextView view = Ui.text(this, value, 12.5f, color); view.setGravity(Gravity.CENTER); view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setMaxLines(1); view.setIncludeFontPadding(false);
        GradientDrawable background = Ui.roundedStroke(fill, GRID, 9, this);
        if (current) background.setStroke(Ui.dp(this, 2), Ui.PRIMARY);
        view.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
        params.setMargins(Ui.dp(this, 1), 0, Ui.dp(this, 1), 0); view.setLayoutParams(params);
        return view;
    }

    private LinearLayout.LayoutParams navParams(int margin, float weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), weight);
        params.setMargins(Ui.dp(this, margin), 0, Ui.dp(this, margin), 0);
        return params;
    }

    /** Blank team names show as "—"; others are trimmed. */
    private static String team(String value) { return value == null || value.trim().isEmpty() ? "—" : value.trim(); }
}
