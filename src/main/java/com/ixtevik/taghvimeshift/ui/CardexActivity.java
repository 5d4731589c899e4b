/*
 * Shows one Jalali month as a scrollable table of day rows, with a strip of per-mode day counts
 * above and a strip of duration totals below. refresh() rebuilds all three from the database. For
 * each day it loads the CardexRecord, derives its mode with DayWorkResolver, resolves the day
 * against the active ShiftPlan, builds the row, and tallies counts and Friday and holiday worked
 * minutes. The field selected picks the month and is changed by intents, the navigation buttons,
 * the date picker and saved state. buildUi must run before refresh, because refresh returns early
 * while rows is null. Edits go through CardexEditor with refresh as its callback, and the bulk
 * leave dialog saves a batch of records and then refreshes.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexStats;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;
import com.ixtevik.taghvimeshift.work.PremiumWorkPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * All views are created in code. The container fields below are created once in buildUi and are
 * cleared and refilled by refresh and the render helpers.
 */
public final class CardexActivity extends BaseActivity {
    /**
     * Each mode has a foreground and background pair shared by the rows, summary cells and totals.
     */
    private static final int FG_OT = 0xFF24724A, BG_OT = 0xFFE3F6EA, FG_LEAVE = 0xFFA85421, BG_LEAVE = 0xFFFFEADC;
    private static final int FG_NOTE = 0xFF8A5A00, BG_NOTE = 0xFFFFF2CF, FG_SWAP = 0xFF6845A8, BG_SWAP = 0xFFEEE7FF;
    /**
     * GRID is the shared stroke colour for text cells, status cells and header icon cells, and
     * also the stroke of an active action cell.
     */
    private static final int FG_REST = 0xFF376EA8, BG_REST = 0xFFE6F1FF, BG_EMPTY = 0xFFF4F7F9, GRID = 0xFFD9E2E8;
    private AppDatabase db;
    /**
     * The table always shows the month containing this date. The full date is also what the month
     * picker opens on and what MonthStep.next steps from.
     */
    private PersianDate selected = PersianDate.todayTehran();
    private TextView monthTitle;
    private LinearLayout rows, monthSummary, monthTotals;
    private ScrollView scroll;
    /**
     * This is a one-shot flag. refresh clears it only after scheduling a scroll to today's row, so
     * while the shown month lacks today it stays set until a refresh that does contain today.
     */
    private boolean autoScrollToToday = true;

    /**
     * The intent date is applied first and saved state second. A recreated activity therefore
     * returns to the month the user was viewing, not the launch date. Parse failures are ignored
     * and leave the earlier value in place.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        db = AppDatabase.get(this);
        String intentDate = getIntent().getStringExtra("date");
        if (intentDate != null) try { selected = PersianDate.parse(intentDate); } catch (RuntimeException ignored) {}
        if (saved != null) {
            // The default is the current selected string, so a bundle without the key parses back
            // to the same date.
            try { selected = PersianDate.parse(saved.getString("selected", selected.toString())); } catch (RuntimeException ignored) {}
        }
        // Only the layout is built here. The first data load happens in onResume, which follows
        // onCreate.
        buildUi();
    }

    /**
     * Refreshing on every resume picks up changes made in other screens, such as WorkNoteActivity,
     * when the user comes back.
     */
    @Override protected void onResume() { super.onResume(); PageReturn.reset(this); refresh(); }
    /**
     * Only selected, MonthStep and the scroll flag are updated here. The refresh comes from the
     * onResume that follows onNewIntent when the activity returns to the front.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String intentDate = intent == null ? null : intent.getStringExtra("date");
        if (intentDate != null && !intentDate.trim().isEmpty()) {
            try {
                selected = PersianDate.parse(intentDate);
                // Auto-scroll is kept only when the requested date lies in the current Tehran
                // month. For example, with today 1403/05/10, an extra of 1403/05/22 gives true and
                // 1403/04/22 gives false.
                autoScrollToToday = selected.year == PersianDate.todayTehran().year
                        && selected.month == PersianDate.todayTehran().month;
            } catch (RuntimeException ignored) {
                // An unparsable date falls back to today, like a missing one, but MonthStep is not
                // reset on this path.
                selected = PersianDate.todayTehran();
                autoScrollToToday = true;
            }
        } else {
            // A missing or blank date means a plain reopen: go to today, reset MonthStep and
            // scroll to today's row.
            selected = PersianDate.todayTehran();
            MonthStep.reset(this);
            autoScrollToToday = true;
        }
    }
    /**
     * The date is saved as its string form, which onCreate reads back with PersianDate.parse.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { outState.putString("selected", selected.toString()); super.onSaveInstanceState(outState); }

    /**
     * Builds the fixed part of the screen top to bottom: toolbar, a header card with month
     * navigation, quick actions and the summary strip, a column header, the scrolling rows and the
     * totals strip. The rows, summary and totals stay empty until refresh fills them.
     */
    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "کارکرد", true));
        LinearLayout header = Ui.card(this); header.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));

        LinearLayout nav = new LinearLayout(this);
        // With RTL layout direction the first child added sits on the right. "next" is added
        // first, so it ends up on the right and "previous" on the left.
        nav.setOrientation(LinearLayout.HORIZONTAL); nav.setGravity(Gravity.CENTER); nav.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        Button next = Ui.tonalButton(this, "ماه بعد ›"); next.setTextSize(12.5f); next.setOnClickListener(v -> moveMonth(1));
        monthTitle = Ui.title(this, "", 17); monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setBackground(Ui.roundedStroke(Color.WHITE, 0xFFCBD9DF, 14, this));
        // Picking a month resets MonthStep and refreshes. autoScrollToToday is left as it was, so
        // a pending scroll to today can still run if the picked month contains today.
        monthTitle.setOnClickListener(v -> PersianDatePicker.show(this, selected, picked -> {
            selected = picked;
            MonthStep.reset(this);
            refresh();
        }));
        Button previous = Ui.tonalButton(this, "‹ ماه قبل"); previous.setTextSize(12.5f); previous.setOnClickListener(v -> moveMonth(-1));
        // The side buttons share the .85 weight and the title takes 1.30, so the title gets the
        // widest slot between them.
        nav.addView(next, navSideParams()); nav.addView(monthTitle, navCenterParams()); nav.addView(previous, navSideParams()); header.addView(nav);

        LinearLayout quickActions = new LinearLayout(this);
        quickActions.setOrientation(LinearLayout.HORIZONTAL); quickActions.setGravity(Gravity.CENTER); quickActions.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        Button today = Ui.tonalButton(this, "●  بازگشت به امروز"); today.setTextSize(12.5f); today.setOnClickListener(v -> goToday());
        Button dailyLeave = Ui.tonalButton(this, "مرخصی گروهی"); dailyLeave.setTextSize(12.5f); dailyLeave.setTextColor(FG_LEAVE); dailyLeave.setOnClickListener(v -> showBulkDailyLeave());
        // Both quick-action buttons have width 0 and weight 1, so they split the row equally.
        LinearLayout.LayoutParams todayLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1);
        todayLp.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
        quickActions.addView(today, todayLp);
        LinearLayout.LayoutParams leaveLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1);
        leaveLp.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
        quickActions.addView(dailyLeave, leaveLp);
        header.addView(quickActions, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 42), 2, 6, 2, 0));

        monthSummary = new LinearLayout(this);
        monthSummary.setOrientation(LinearLayout.HORIZONTAL);
        monthSummary.setGravity(Gravity.CENTER);
        monthSummary.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        header.addView(monthSummary, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52), 2, 7, 2, 0));
        root.addView(header, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 8, 8, 5));

        // The column weights must match dayRow: 1.30 for the day, 1.35 for the status and .80 for
        // each of the five action cells, in the same order (note, swap, leave, rest, overtime).
        // Otherwise the header will not line up with the rows.
        LinearLayout columns = new LinearLayout(this); columns.setOrientation(LinearLayout.HORIZONTAL); columns.setGravity(Gravity.CENTER); columns.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        columns.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2)); columns.setBackgroundColor(0xFFE8F0F2);
        columns.addView(headerTextCell("روز", 1.30f));
        columns.addView(headerTextCell("وضعیت", 1.35f));
        columns.addView(headerIconCell("یادداشت", WorkStatusGlyph.NOTE, .80f));
        columns.addView(headerIconCell("تعویض", WorkStatusGlyph.SWAP, .80f));
        columns.addView(headerIconCell("مرخصی", WorkStatusGlyph.LEAVE, .80f));
        columns.addView(headerIconCell("استراحت", WorkStatusGlyph.REST, .80f));
        columns.addView(headerIconCell("اضافه\u200cکار", WorkStatusGlyph.OVERTIME, .80f));
        root.addView(columns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setScrollbarFadingEnabled(false);
        rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 18));
        // Height 0 with weight 1 lets the scroll view take all the height left between the header
        // card and the fixed-height totals strip.
        scroll.addView(rows); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        monthTotals = new LinearLayout(this);
        monthTotals.setOrientation(LinearLayout.HORIZONTAL);
        monthTotals.setGravity(Gravity.CENTER);
        monthTotals.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        monthTotals.setPadding(Ui.dp(this, 6), Ui.dp(this, 5), Ui.dp(this, 6), Ui.dp(this, 6));
        monthTotals.setBackgroundColor(0xFFF0F5F8);
        // The totals strip is added after the scroll view, so it stays pinned at the bottom while
        // the rows scroll.
        root.addView(monthTotals, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 72)));
        setContentView(root);
    }

    /**
     * Stepping months turns auto-scroll off, so moving to the current month by arrows does not
     * jump to today's row. The return value of MonthStep.next is cast to PersianDate.
     */
    private void moveMonth(int delta) { selected = (PersianDate) MonthStep.next(this, selected, delta); autoScrollToToday = false; refresh(); }
    /**
     * Unlike moveMonth, this sets the scroll flag, so the following refresh scrolls to today's
     * row.
     */
    private void goToday() {
        selected = PersianDate.todayTehran();
        MonthStep.reset(this);
        autoScrollToToday = true;
        refresh();
    }

    /**
     * The whole "month year" string goes through PersianDigits.of, so the year is shown in Persian
     * digits.
     */
    private void updateSelectedButton() { monthTitle.setText(PersianDigits.of(selected.monthName() + " " + selected.year)); }

    /**
     * Rebuilds all rows, the summary and the totals from the database. The active plan is read
     * once, and each day does its own db.cardex lookup keyed by the date string. Note counting is
     * separate from mode counting, so a day with a note and a leave adds to both counters.
     */
    private void refresh() {
        // Guards against a call before buildUi has created the containers.
        if (rows == null) return;
        rows.removeAllViews();
        updateSelectedButton();
        PersianDate first = selected.firstOfMonth(); PersianDate today = PersianDate.todayTehran();
        // len is the real month length from JalaliCalendar, so 29-, 30- and 31-day months all get
        // exactly one row per day.
        int len = JalaliCalendar.daysInMonth(selected.year, selected.month); ShiftPlan plan = db.activePlan();
        List<com.ixtevik.taghvimeshift.data.CardexRecord> monthRecords = new ArrayList<>();
        android.view.View todayRow = null; int noteCount = 0, swapCount = 0, leaveCount = 0, restCount = 0, overtimeCount = 0;
        int fridayWorkMinutes = 0, holidayWorkMinutes = 0;
        for (int i = 0; i < len; i++) {
            PersianDate date = first.plusDays(i); com.ixtevik.taghvimeshift.data.CardexRecord record = db.cardex(date.toString());
            // Only days that have a record are passed to CardexStats. Days without one add nothing
            // to the overtime, leave or rest totals.
            if (record != null) monthRecords.add(record);
            // The mode is derived even when record is null, which is the case for days with
            // nothing entered.
            int mode = DayWorkResolver.mode(record); if (hasNote(record)) noteCount++;
            if (mode == DayWorkResolver.MODE_SWAP) swapCount++;
            if (mode == DayWorkResolver.MODE_LEAVE) leaveCount++;
            if (mode == DayWorkResolver.MODE_REST) restCount++;
            if (mode == DayWorkResolver.MODE_OVERTIME) overtimeCount++;
            // With no active plan, cellState is null for every day. Each status cell then shows
            // the no-pattern label and no Friday or holiday minutes are added.
            DayWorkResolver.State cellState = plan == null ? null : DayWorkResolver.resolve(this, date, plan, record);
            // Day-of-week value 6 is what this class treats as Friday, for row colours and for the
            // Friday total.
            boolean friday = date.dayOfWeek() == 6; boolean official = OfficialHoliday.official(this, date);
            android.view.View row = dayRow(date, record, cellState, friday, official);
            rows.addView(row, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 72), 0, 0, 0, 4));
            // today is computed once before the loop. The matching row is kept so it can be
            // scrolled to after the loop.
            if (date.equals(today)) todayRow = row;
            if (cellState != null && (friday || official)) {
                int minutes = PremiumWorkPolicy.workedMinutes(cellState);
                // Friday wins over an official holiday. For example, a Friday that is also
                // official with 480 worked minutes adds 480 to fridayWorkMinutes and nothing to
                // holidayWorkMinutes.
                if (friday) fridayWorkMinutes += minutes; else if (official) holidayWorkMinutes += minutes;
            }
        }
        renderMonthSummary(noteCount, swapCount, leaveCount, restCount, overtimeCount);
        // Overtime, leave and rest minutes come from CardexStats over the month's records. Whether
        // the lunch hour is excluded comes from Prefs.
        CardexStats stats = CardexStats.calculate(this, monthRecords, Prefs.excludeLunchHour(this));
        renderTotals(stats, fridayWorkMinutes, holidayWorkMinutes);
        final android.view.View target = todayRow;
        if (autoScrollToToday && target != null && scroll != null) {
            // Posting waits until the new rows are laid out, so getTop() is real. The 8dp offset
            // leaves a gap above the row, and Math.max keeps the target from going negative for
            // the first row.
            scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, target.getTop() - Ui.dp(this, 8))));
            autoScrollToToday = false;
        }
    }

    /**
     * The cell order matches the column order of the header and rows. The old cells are removed
     * first because refresh calls this every time.
     */
    private void renderMonthSummary(int noteCount, int swapCount, int leaveCount, int restCount, int overtimeCount) {
        if (monthSummary == null) return;
        monthSummary.removeAllViews();
        monthSummary.addView(summaryCell("یادداشت", noteCount, BG_NOTE, FG_NOTE));
        monthSummary.addView(summaryCell("تعویض", swapCount, BG_SWAP, FG_SWAP));
        monthSummary.addView(summaryCell("مرخصی", leaveCount, BG_LEAVE, FG_LEAVE));
        monthSummary.addView(summaryCell("استراحت", restCount, BG_REST, FG_REST));
        monthSummary.addView(summaryCell("اضافه\u200cکار", overtimeCount, BG_OT, FG_OT));
    }

    /**
     * Each summary cell has width 0 and weight 1, so the five cells share the strip equally. The
     * title and the count split the 48dp height in half through their 0-height, weight-1 params.
     */
    private android.view.View summaryCell(String label, int value, int fill, int textColor) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(Ui.dp(this, 2), Ui.dp(this, 3), Ui.dp(this, 2), Ui.dp(this, 3));
        cell.setBackground(Ui.roundedStroke(fill, 0x22000000, 9, this));
        TextView title = Ui.text(this, label, 8.2f, textColor);
        title.setGravity(Gravity.CENTER); title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        title.setSingleLine(true);
        TextView count = Ui.text(this, PersianDigits.of(String.valueOf(value)), 11.5f, Ui.TEXT);
        count.setGravity(Gravity.CENTER); count.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        cell.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        cell.addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        lp.setMargins(Ui.dp(this, 1), 0, Ui.dp(this, 1), 0);
        cell.setLayoutParams(lp);
        return cell;
    }

    /**
     * Three of the durations come from CardexStats, and the Friday and holiday minutes come from
     * refresh's own loop. Friday and holiday use their own colour pairs instead of the shared mode
     * constants.
     */
    private void renderTotals(CardexStats stats, int fridayWorkMinutes, int holidayWorkMinutes) {
        if (monthTotals == null) return;
        monthTotals.removeAllViews();
        monthTotals.addView(totalCell("اضافه\u200cکاری", stats.overtimeMinutes, BG_OT, FG_OT));
        monthTotals.addView(totalCell("مرخصی", stats.leaveMinutes, BG_LEAVE, FG_LEAVE));
        monthTotals.addView(totalCell("جمعه\u200cکاری", fridayWorkMinutes, 0xFFFFE8EC, 0xFFA33B50));
        monthTotals.addView(totalCell("تعطیل\u200cکاری", holidayWorkMinutes, 0xFFFFEFE2, 0xFFA55324));
        monthTotals.addView(totalCell("استراحت", stats.restMinutes, BG_REST, FG_REST));
    }

    private android.view.View totalCell(String label, int minutes, int fill, int textColor) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
        cell.setBackground(Ui.roundedStroke(fill, 0x22000000, 11, this));
        TextView title = Ui.text(this, label, 9.3f, textColor);
        title.setGravity(Gravity.CENTER); title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        // The minutes are first formatted by CardexStats.formatDuration and then converted to
        // Persian digits.
        TextView value = Ui.text(this, PersianDigits.of(CardexStats.formatDuration(minutes)), 10.5f, Ui.TEXT);
        value.setGravity(Gravity.CENTER); value.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        cell.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 26)));
        cell.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 30)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 60), 1);
        lp.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
        cell.setLayoutParams(lp);
        return cell;
    }


    /**
     * Builds today's row background: a left-to-right three-colour gradient with a 2dp stroke and
     * 12dp corners. A new drawable is created for each call.
     */
    private GradientDrawable todayRowBackground() {
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFDFF7F1, 0xFFF6FBFF, 0xFFE7F3FF});
        background.setCornerRadius(Ui.dp(this, 12));
        background.setStroke(Ui.dp(this, 2), 0xFF0B8F7B);
        return background;
    }

    /**
     * Builds one 72dp table row. The day and status cells open the editor keeping the current
     * mode, each mode action cell opens it preset to that mode, and the note cell opens
     * WorkNoteActivity. Because mode is a single value, at most one of the four mode action cells
     * is active, while the note cell is set independently by hasNote.
     */
    private android.view.View dayRow(PersianDate date, com.ixtevik.taghvimeshift.data.CardexRecord record, DayWorkResolver.State cellState, boolean friday, boolean officialHoliday) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER); row.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        row.setPadding(Ui.dp(this, 1), Ui.dp(this, 1), Ui.dp(this, 1), Ui.dp(this, 1));
        // today is checked again here against the current Tehran date, separately from the value
        // refresh computed.
        boolean today = date.equals(PersianDate.todayTehran()); int mode = DayWorkResolver.mode(record);
        // Friday takes precedence over an official holiday for the fill and stroke. Today replaces
        // both with the gradient background on the next line.
        int rowFill = friday ? 0xFFFFEEF1 : officialHoliday ? 0xFFFFF5DF : 0xFFFFFFFF;
        int rowStroke = friday ? 0xFFE39AA4 : officialHoliday ? 0xFFDDB56A : 0xFFE2E9EE;
        row.setBackground(today ? todayRowBackground() : Ui.roundedStroke(rowFill, rowStroke, 12, this));
        if (today) row.setElevation(Ui.dp(this, 4));
        // Badge precedence: today's badge first, then the holiday badge only for a non-Friday
        // official holiday. A Friday holiday therefore gets no badge but still gets the red text
        // from the next lines.
        String badge = today ? "امروز" : (officialHoliday && !friday ? "تعطیل" : "");
        String dayLabel = date.weekdayName() + "\n" + PersianDigits.of(String.valueOf(date.day)) + (badge.isEmpty() ? "" : "\n" + badge);
        int dayText = friday || officialHoliday ? 0xFFC84A54 : Ui.TEXT;
        int dayFill = today ? 0xFFD7F3ED : friday ? 0xFFFFE4E8 : officialHoliday ? 0xFFFFEFD0 : Color.WHITE;
        TextView dayCell = cell(dayLabel, 11.5f, dayText, dayFill, 1.30f, true);
        // For today the day cell loses its GRID stroke, because a plain rounded fill replaces the
        // stroked background set in cell().
        if (today) { dayCell.setBackground(Ui.rounded(0xFFD7F3ED, 10, this)); }
        dayCell.setContentDescription("روز " + date.displayLong() + "؛ برای ثبت یا ویرایش لمس کنید");
        dayCell.setOnClickListener(v -> edit(date, CardexEditor.OPEN_KEEP));
        row.addView(dayCell);
        android.view.View status = statusCell(cellState, mode);
        status.setOnClickListener(v -> edit(date, CardexEditor.OPEN_KEEP));
        row.addView(status);
        row.addView(actionCell(WorkStatusGlyph.NOTE, "یادداشت", hasNote(record), BG_NOTE, FG_NOTE, .80f, v -> openNote(date)));
        row.addView(actionCell(WorkStatusGlyph.SWAP, "تعویض شیفت", mode == DayWorkResolver.MODE_SWAP, BG_SWAP, FG_SWAP, .80f, v -> edit(date, DayWorkResolver.MODE_SWAP)));
        row.addView(actionCell(WorkStatusGlyph.LEAVE, "مرخصی", mode == DayWorkResolver.MODE_LEAVE, BG_LEAVE, FG_LEAVE, .80f, v -> edit(date, DayWorkResolver.MODE_LEAVE)));
        row.addView(actionCell(WorkStatusGlyph.REST, "استراحت", mode == DayWorkResolver.MODE_REST, BG_REST, FG_REST, .80f, v -> edit(date, DayWorkResolver.MODE_REST)));
        row.addView(actionCell(WorkStatusGlyph.OVERTIME, "اضافه\u200cکاری", mode == DayWorkResolver.MODE_OVERTIME, BG_OT, FG_OT, .80f, v -> edit(date, DayWorkResolver.MODE_OVERTIME)));
        return row;
    }

    /**
     * Action cells are FrameLayouts whose glyph is drawn active or inactive. Inactive cells get a
     * translucent fill and stroke, and the content description changes between the "recorded" and
     * "tap to record" wording.
     */
    private android.view.View actionCell(int kind, String label, boolean active, int colorOn, int iconColor, float weight, android.view.View.OnClickListener listener) {
        android.widget.FrameLayout cell = new android.widget.FrameLayout(this);
        cell.setBackground(Ui.roundedStroke(
                active ? colorOn : 0x44F4F7F9, active ? GRID : 0x55D9E2E8, 9, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight); lp.setMargins(Ui.dp(this, 1), 0, Ui.dp(this, 1), 0); cell.setLayoutParams(lp);
        WorkStatusGlyph glyph = new WorkStatusGlyph(this, kind, 0xFFC9D0D6, active);
        // Gravity.RIGHT is absolute, so the 44dp glyph hugs the right edge with a 3dp margin
        // whatever the layout direction.
        android.widget.FrameLayout.LayoutParams glp = new android.widget.FrameLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        glp.rightMargin = Ui.dp(this, 3);
        cell.addView(glyph, glp);
        cell.setContentDescription(active ? label + " ثبت شده؛ برای مشاهده یا ویرایش لمس کنید" : label + "؛ برای ثبت لمس کنید");
        cell.setOnClickListener(listener); return cell;
    }

    /**
     * Reuses cell() with header colours and allows up to two lines for longer labels.
     */
    private android.view.View headerTextCell(String label, float weight) {
        TextView cell = cell(label, 10f, 0xFF29434E, 0xFFE8F0F2, weight, true);
        cell.setMaxLines(2);
        return cell;
    }

    /**
     * A 25dp label above a 32dp glyph. The glyph is always drawn active but in a muted grey, so
     * the header marks each column without looking like a recorded entry.
     */
    private android.view.View headerIconCell(String label, int kind, float weight) {
        LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
        cell.setBackground(Ui.roundedStroke(0xFFE8F0F2, GRID, 9, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight); lp.setMargins(Ui.dp(this, 1), 0, Ui.dp(this, 1), 0); cell.setLayoutParams(lp);
        TextView text = new TextView(this); text.setText(label); text.setTextSize(8.4f); text.setTextColor(0xFF29434E);
        text.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD); text.setGravity(Gravity.CENTER); text.setIncludeFontPadding(false);
        cell.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 25)));
        cell.addView(new WorkStatusGlyph(this, kind, 0xFF87939C, true), new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32)));
        cell.setContentDescription(label);
        return cell;
    }

    /**
     * Every table cell uses width 0, a weight and MATCH_PARENT height. The weight alone sets its
     * share of the row width, which keeps it aligned with the column header built with the same
     * weights.
     */
    private TextView cell(String value, float size, int color, int background, float weight, boolean bold) {
        TextView label = new TextView(this); label.setText(value); label.setTextSize(size); label.setTextColor(color);
        label.setGravity(Gravity.CENTER); label.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
        label.setIncludeFontPadding(false);
        label.setPadding(Ui.dp(this, 2), Ui.dp(this, 3), Ui.dp(this, 2), Ui.dp(this, 3));
        label.setBackground(Ui.roundedStroke(background, GRID, 9, this)); if (bold) label.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight); lp.setMargins(Ui.dp(this, 1), 0, Ui.dp(this, 1), 0); label.setLayoutParams(lp); return label;
    }

    /**
     * Chooses the status lines by mode. The overtime layout is used only when the mode is overtime
     * and the state has overtime. Any other combination, including overtime mode without
     * hasOvertime, falls to the last branch, which shows the effective profile.
     */
    private android.view.View statusCell(DayWorkResolver.State cellState, int mode) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(Ui.dp(this, 2), Ui.dp(this, 3), Ui.dp(this, 2), Ui.dp(this, 3));
        cell.setBackground(Ui.roundedStroke(statusBackground(mode), GRID, 9, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.35f);
        lp.setMargins(Ui.dp(this, 1), 0, Ui.dp(this, 1), 0);
        cell.setLayoutParams(lp);
        if (cellState == null) {
            cell.addView(statusLine("بدون الگو", 0xFFEEF2F4, 0xFF65727B));
            cell.setContentDescription("بدون الگو");
            return cell;
        }
        if (mode == DayWorkResolver.MODE_OVERTIME && cellState.hasOvertime) {
            // When the base shift is a working shift, the pattern and overtime lines are ordered
            // by time of day using overtimeBeforePattern. Otherwise the pattern line always comes
            // first.
            if (cellState.baseProfile != null && cellState.baseProfile.working) {
                TextView first = statusLine("الگو: " + cellState.baseProfile.title, 0xFFE3F2FF, 0xFF24628C);
                TextView second = statusLine("اضافه\u200cکار: " + cellState.overtimeTitle() + "  "
                        + ShiftPreferences.formatMinute(cellState.overtimeStartMinute) + "–"
                        + ShiftPreferences.formatMinute(cellState.overtimeEndMinute),
                        0xFFE2F7E9, FG_OT);
                if (overtimeBeforePattern(cellState)) {
                    cell.addView(second);
                    cell.addView(first);
                } else {
                    cell.addView(first);
                    cell.addView(second);
                }
            } else {
                cell.addView(statusLine("الگو: " + safeTitle(cellState.baseProfile), 0xFFE3F2FF, 0xFF24628C));
                cell.addView(statusLine("اضافه\u200cکار: " + cellState.overtimeTitle() + "  "
                        + ShiftPreferences.formatMinute(cellState.overtimeStartMinute) + "–"
                        + ShiftPreferences.formatMinute(cellState.overtimeEndMinute),
                        0xFFE2F7E9, FG_OT));
            }
        } else if (mode == DayWorkResolver.MODE_SWAP) {
            cell.addView(statusLine("الگو: " + safeTitle(cellState.baseProfile), 0xFFE3F2FF, 0xFF24628C));
            // If the swap was not applied, a fixed invalid-swap label is shown instead of the
            // effective profile.
            cell.addView(statusLine(cellState.swapApplied ? "تعویض: " + safeTitle(cellState.effectiveProfile) : "تعویض نامعتبر",
                    BG_SWAP, FG_SWAP));
        } else if (mode == DayWorkResolver.MODE_LEAVE) {
            cell.addView(statusLine("الگو: " + safeTitle(cellState.baseProfile), 0xFFE3F2FF, 0xFF24628C));
            // Hourly absence needs two lines (label and time range), so it uses the compact
            // two-line style. Full-day absence fits the single-line style.
            boolean partial = cellState.isHourlyAbsence();
            String leaveLabel = partial
                    ? "مرخصی ساعتی\n"
                    + ShiftPreferences.formatMinute(cellState.absenceStartMinute()) + "–"
                    + ShiftPreferences.formatMinute(cellState.absenceEndMinute())
                    : "مرخصی روزانه";
            cell.addView(partial
                    ? statusLineCompact(leaveLabel, BG_LEAVE, FG_LEAVE)
                    : statusLine(leaveLabel, BG_LEAVE, FG_LEAVE));
        } else if (mode == DayWorkResolver.MODE_REST) {
            cell.addView(statusLine("الگو: " + safeTitle(cellState.baseProfile), 0xFFE3F2FF, 0xFF24628C));
            boolean partial = cellState.isHourlyAbsence();
            String restLabel = partial
                    ? "استراحت ساعتی\n"
                    + ShiftPreferences.formatMinute(cellState.absenceStartMinute()) + "–"
                    + ShiftPreferences.formatMinute(cellState.absenceEndMinute())
                    : "استراحت روزانه";
            cell.addView(partial
                    ? statusLineCompact(restLabel, BG_REST, FG_REST)
                    : statusLine(restLabel, BG_REST, FG_REST));
        } else {
            // The default case shows the effective profile, where the other branches label the
            // base profile.
            cell.addView(statusLine("الگو: " + safeTitle(cellState.effectiveProfile), 0xFFE3F2FF, 0xFF24628C));
        }
        // Mirrors the visible text for screen readers and adds a hint that the cell can be tapped.
        cell.setContentDescription(statusDescription(cellState, mode) + "؛ برای مشاهده یا ویرایش لمس کنید");
        return cell;
    }

    /**
     * Single line with end ellipsis. Weight 1 with 0 height means one or two lines split the
     * status cell's height evenly.
     */
    private TextView statusLine(String text, int backgroundColor, int textColor) {
        TextView view = Ui.text(this, text, 9.2f, textColor);
        view.setGravity(Gravity.CENTER); view.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        view.setSingleLine(true); view.setEllipsize(android.text.TextUtils.TruncateAt.END); view.setIncludeFontPadding(false);
        view.setPadding(Ui.dp(this, 3), Ui.dp(this, 2), Ui.dp(this, 3), Ui.dp(this, 2));
        view.setBackground(Ui.roundedStroke(backgroundColor, 0x22000000, 7, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        lp.setMargins(0, Ui.dp(this, 1), 0, Ui.dp(this, 1));
        view.setLayoutParams(lp); return view;
    }

    /**
     * Smaller text with up to two lines and no vertical padding, so the label and time range fit
     * inside one half of the status cell.
     */
    private TextView statusLineCompact(String text, int backgroundColor, int textColor) {
        TextView view = Ui.text(this, text, 7.8f, textColor);
        view.setGravity(Gravity.CENTER); view.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        view.setSingleLine(false); view.setMaxLines(2); view.setIncludeFontPadding(false);
        view.setPadding(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
        view.setBackground(Ui.roundedStroke(backgroundColor, 0x22000000, 7, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        lp.setMargins(0, Ui.dp(this, 1), 0, Ui.dp(this, 1));
        view.setLayoutParams(lp);
        return view;
    }

    private String safeTitle(ShiftPreferences.Profile profile) {
        // A null profile, a null title or a whitespace-only title all get the same placeholder
        // text.
        return profile == null || profile.title == null || profile.title.trim().isEmpty() ? "بدون شیفت" : profile.title;
    }

    /**
     * Builds the spoken version of statusCell. It follows the same branches, but leave and rest
     * use absenceTitle(), time ranges use a word instead of a dash, and overtime on a non-working
     * base is joined without an order word.
     */
    private String statusDescription(DayWorkResolver.State cellState, int mode) {
        if (cellState == null) return "بدون الگو";
        if (mode == DayWorkResolver.MODE_OVERTIME && cellState.hasOvertime) {
            String pattern = "الگو " + safeTitle(cellState.baseProfile);
            String overtime = "اضافه\u200cکاری " + cellState.overtimeTitle();
            if (cellState.baseProfile != null && cellState.baseProfile.working) {
                return overtimeBeforePattern(cellState) ? overtime + "، سپس " + pattern : pattern + "، سپس " + overtime;
            }
            return pattern + "، " + overtime;
        }
        if (mode == DayWorkResolver.MODE_SWAP) {
            return "الگو " + safeTitle(cellState.baseProfile) + "، " + (cellState.swapApplied
                    ? "تعویض به " + safeTitle(cellState.effectiveProfile) : "تعویض نامعتبر");
        }
        if (mode == DayWorkResolver.MODE_LEAVE) {
            return "الگو " + safeTitle(cellState.baseProfile) + "، " + cellState.absenceTitle()
                    + (cellState.isHourlyAbsence()
                    ? " " + ShiftPreferences.formatMinute(cellState.absenceStartMinute())
                    + " تا " + ShiftPreferences.formatMinute(cellState.absenceEndMinute())
                    : "");
        }
        if (mode == DayWorkResolver.MODE_REST) {
            return "الگو " + safeTitle(cellState.baseProfile) + "، " + cellState.absenceTitle()
                    + (cellState.isHourlyAbsence()
                    ? " " + ShiftPreferences.formatMinute(cellState.absenceStartMinute())
                    + " تا " + ShiftPreferences.formatMinute(cellState.absenceEndMinute())
                    : "");
        }
        return "الگو " + safeTitle(cellState.effectiveProfile);
    }

    /**
     * Orders overtime against the base shift. If both codes are core shifts, their ranks decide
     * (N=0, D=1, E=2). For example, overtime N on a D base gives 0 < 1, so overtime is listed
     * first. If either code is not a core shift, the start times computed in the Asia/Tehran zone
     * are compared instead. Equal ranks or equal start times return false, so the pattern is
     * listed first.
     */
    private boolean overtimeBeforePattern(DayWorkResolver.State cellState) {
        // A missing overtime profile maps to an empty code, rank -1, which forces the start-time
        // comparison.
        int overtimeRank = coreShiftRank(cellState.overtimeProfile == null ? "" : cellState.overtimeProfile.code);
        int baseRank = coreShiftRank(cellState.baseProfile != null ? cellState.baseProfile.code : "");
        if (overtimeRank >= 0 && baseRank >= 0) return overtimeRank < baseRank;
        long base = cellState.shiftStartEpoch(this, TimeZone.getTimeZone("Asia/Tehran"));
        long overtime = cellState.overtimeStartEpoch(this, TimeZone.getTimeZone("Asia/Tehran"));
        return overtime < base;
    }

    /**
     * Any other code, including null, returns -1, which overtimeBeforePattern treats as "no rank".
     */
    private int coreShiftRank(String code) {
        if ("N".equals(code)) return 0;
        if ("D".equals(code)) return 1;
        if ("E".equals(code)) return 2;
        return -1;
    }

    /**
     * Gives the status cell the same background as the matching action cell. Normal and any other
     * mode get a neutral tint.
     */
    private int statusBackground(int mode) {
        if (mode == DayWorkResolver.MODE_SWAP) return BG_SWAP;
        if (mode == DayWorkResolver.MODE_LEAVE) return BG_LEAVE;
        if (mode == DayWorkResolver.MODE_REST) return BG_REST;
        if (mode == DayWorkResolver.MODE_OVERTIME) return BG_OT;
        return 0xFFEDF6F5;
    }

    /**
     * A day counts as having a note if any of the text, time or ink fields is non-blank. A null
     * record never has one.
     */
    private boolean hasNote(com.ixtevik.taghvimeshift.data.CardexRecord r) { return r != null && (!blank(r.note) || !blank(r.noteTime) || !blank(r.noteInk)); }
    private boolean blank(String value) { return value == null || value.trim().isEmpty(); }


    /**
     * Opens a checklist of the selected month's days to set or cancel full-shift leave in one
     * batch. A day is editable only if its base profile is valid work and it is either normal or
     * already on full-shift leave. A box starts checked exactly when the day is already on
     * full-shift leave, and only boxes whose state changed are written.
     */
    private void showBulkDailyLeave() {
        ShiftPlan plan = db.activePlan();
        // Without an active plan no base profiles can be resolved, so the dialog is not built.
        if (plan == null) {
            Ui.toast(this, "الگوی کاری فعال پیدا نشد");
            return;
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 12));
        scrollView.addView(root);

        TextView hint = Ui.text(this,
                "روزهای مرخصی را تیک بزنید؛ برداشتن تیک، مرخصی روزانه ثبت\u200cشده را لغو می\u200cکند.",
                12.5f, Ui.MUTED);
        hint.setGravity(Gravity.RIGHT);
        root.addView(hint, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));

        LinearLayout quickRow = new LinearLayout(this);
        quickRow.setOrientation(LinearLayout.HORIZONTAL);
        quickRow.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        Button selectAll = Ui.tonalButton(this, "همه");
        Button clearAll = Ui.tonalButton(this, "هیچ\u200cکدام");
        quickRow.addView(selectAll, new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1));
        quickRow.addView(clearAll, new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1));
        root.addView(quickRow, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 40), 0, 0, 0, 8));

        // These three lists are parallel and hold only the enabled days, so index i refers to the
        // same day in each. Both the quick buttons and the apply loop rely on this.
        final List<PersianDate> dates = new ArrayList<>();
        final List<CheckBox> boxes = new ArrayList<>();
        final List<Boolean> initialChecked = new ArrayList<>();
        PersianDate first = selected.firstOfMonth();
        int days = JalaliCalendar.daysInMonth(selected.year, selected.month);
        for (int i = 0; i < days; i++) {
            PersianDate date = first.plusDays(i);
            ShiftPreferences.Profile base = DayWorkResolver.baseProfile(this, date, plan);
            com.ixtevik.taghvimeshift.data.CardexRecord record = db.cardex(date.toString());
            int mode = DayWorkResolver.mode(record);
            boolean working = DayWorkResolver.validWork(base);
            // fullLeave requires an existing record flagged leaveFullShift on a working day.
            // Hourly leave is not counted here, so such a day stays disabled.
            boolean fullLeave = working && mode == DayWorkResolver.MODE_LEAVE && record != null && record.leaveFullShift;
            boolean enabled = working && (mode == DayWorkResolver.MODE_NORMAL || fullLeave);
            // The suffix explains why a row is disabled or what it already has. A non-working
            // pattern day wins over any record. For example, a working day with hourly rest is
            // disabled and shows the hourly-rest suffix.
            String suffix;
            if (!working) suffix = "  •  استراحت الگو";
            else if (fullLeave) suffix = "  •  مرخصی روزانه";
            else if (mode == DayWorkResolver.MODE_LEAVE && record != null) suffix = record.leaveFullShift ? "  •  مرخصی روزانه" : "  •  مرخصی ساعتی";
            else if (mode == DayWorkResolver.MODE_REST && record != null) suffix = record.restFullShift ? "  •  استراحت روزانه" : "  •  استراحت ساعتی";
            else if (mode == DayWorkResolver.MODE_SWAP) suffix = "  •  تعویض شیفت";
            else if (mode == DayWorkResolver.MODE_OVERTIME) suffix = "  •  اضافه\u200cکاری";
            else suffix = "";
            CheckBox box = new CheckBox(this);
            // PersianDigits.of is applied to the whole label, converting the day number. A null
            // base profile leaves the title part empty.
            box.setText(PersianDigits.of(date.weekdayName() + "  " + date.day + " " + date.monthName() + "  —  "
                    + (base == null ? "" : base.title) + suffix));
            box.setTextSize(13.5f);
            box.setTextColor(enabled ? Ui.TEXT : 0xFF9AA4AD);
            box.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            box.setEnabled(enabled);
            box.setChecked(fullLeave);
            box.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
            box.setBackground(Ui.roundedStroke(enabled ? 0xFFFFFBF7 : 0xFFF4F6F7, enabled ? 0xFFFFC79F : 0xFFDFE5E9, 10, this));
            root.addView(box, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 46), 0, 2, 0, 3));
            if (enabled) {
                dates.add(date);
                boxes.add(box);
                initialChecked.add(fullLeave);
            }
        }
        // Select all and clear only touch enabled boxes, because disabled ones were never added to
        // boxes.
        selectAll.setOnClickListener(v -> { for (CheckBox box : boxes) box.setChecked(true); });
        clearAll.setOnClickListener(v -> { for (CheckBox box : boxes) box.setChecked(false); });

        // If no day is editable, a toast is shown and the built views are simply dropped.
        if (dates.isEmpty()) {
            Ui.toast(this, "در این ماه روز قابل ویرایشی برای مرخصی گروهی وجود ندارد");
            return;
        }
        // The positive button gets a null listener here and its real listener is set in the show
        // listener. Buttons wired that way do not auto-dismiss, so the dialog stays open when
        // nothing changed or the save fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("مرخصی گروهی — " + selected.monthName() + " " + PersianDigits.of(String.valueOf(selected.year)))
                .setView(scrollView)
                .setPositiveButton("اعمال تغییرات", null)
                .setNegativeButton("انصراف", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            List<com.ixtevik.taghvimeshift.data.CardexRecord> changed = new ArrayList<>();
            // Each changed day is checked again against a fresh record and base profile at apply
            // time. A day whose pattern or record no longer allows the change is skipped silently.
            for (int i = 0; i < dates.size(); i++) {
                boolean shouldLeave = boxes.get(i).isChecked();
                if (shouldLeave == initialChecked.get(i)) continue;
                PersianDate date = dates.get(i);
                com.ixtevik.taghvimeshift.data.CardexRecord old = db.cardex(date.toString());
                ShiftPreferences.Profile base = DayWorkResolver.baseProfile(this, date, plan);
                if (!DayWorkResolver.validWork(base)) continue;
                int mode = DayWorkResolver.mode(old);
                // Setting leave may replace only a normal day or an existing full-shift leave.
                // Cancelling leave applies only to an existing full-shift leave. Anything else is
                // left alone.
                boolean canReplace = mode == DayWorkResolver.MODE_NORMAL
                        || (mode == DayWorkResolver.MODE_LEAVE && old != null && old.leaveFullShift);
                if (shouldLeave && !canReplace) continue;
                if (!shouldLeave && !(mode == DayWorkResolver.MODE_LEAVE && old != null && old.leaveFullShift)) continue;
                // The old record is copied, not edited in place, and clearOperational is called
                // before the leave fields are set. For an unchecked box nothing is set afterwards,
                // so the saved record carries whatever that call leaves.
                com.ixtevik.taghvimeshift.data.CardexRecord record = old == null ? new com.ixtevik.taghvimeshift.data.CardexRecord() : old.copy();
                record.date = date.toString();
                record.jdn = date.toJdn();
                record.clearOperational();
                if (shouldLeave) {
                    record.leave = true;
                    record.leaveFullShift = true;
                    // The leave spans the base shift's own start and end minutes, formatted as
                    // times by ShiftPreferences.formatMinute.
                    record.leaveStart = ShiftPreferences.formatMinute(base.startMinute);
                    record.leaveEnd = ShiftPreferences.formatMinute(base.endMinute);
                }
                changed.add(record);
            }
            if (changed.isEmpty()) {
                Ui.toast(this, "تغییری برای اعمال وجود ندارد");
                return;
            }
            try {
                // All changes are saved in one call. A RuntimeException shows its message, or a
                // fallback when the message is null, and leaves the dialog open.
                db.saveCardexBatch(changed);
            } catch (RuntimeException error) {
                Ui.toast(this, error.getMessage() == null ? "ثبت گروهی مرخصی انجام نشد" : error.getMessage());
                return;
            }
            // After a successful save the dialog closes, the table is rebuilt without jumping to
            // today, and a toast reports how many days changed.
            dialog.dismiss();
            autoScrollToToday = false;
            refresh();
            Ui.toast(this, PersianDigits.of(changed.size() + " تغییر اعمال شد"));
        }));
        dialog.show();
    }

    /**
     * Passes the date as the string form that PersianDate.parse reads. The onResume refresh shows
     * any note change after returning.
     */
    private void openNote(PersianDate date) { Intent intent = new Intent(this, WorkNoteActivity.class); intent.putExtra("date", date.toString()); startActivity(intent); }
    /**
     * CardexEditor gets refresh as its callback, so the table is rebuilt after an edit.
     * preferredMode is either OPEN_KEEP or one of the DayWorkResolver modes.
     */
    private void edit(PersianDate date, int preferredMode) { CardexEditor.show(this, date, this::refresh, preferredMode); }
    /**
     * Side-button params for the navigation row: width 0 with weight .85 at 44dp height, paired
     * with navCenterParams' 1.30 for the title.
     */
    private LinearLayout.LayoutParams navSideParams() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), .85f); lp.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0); return lp; }
    private LinearLayout.LayoutParams navCenterParams() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1.30f); lp.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0); return lp; }
}
