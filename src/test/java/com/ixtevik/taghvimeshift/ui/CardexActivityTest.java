/*
 * Tests the monthly work sheet. Leave set from the calendar's long-press dialog and bulk leave
 * both show in the day rows and in the header and foot totals. A cell whose own option is hidden
 * opens on the day's current status, a reopened overtime keeps all its fields, and a legacy
 * overtime stays offered after a type is chosen. The glyph test checks pixels of two drawn glyphs.
 * The helpers find rows inside the first ScrollView, seed records through AppDatabase before
 * tapping a cell, and read a label's value as the text that follows it.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.dialog;
import static com.ixtevik.taghvimeshift.Screens.find;
import static com.ixtevik.taghvimeshift.Screens.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.work.DayWorkResolverTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
public class CardexActivityTest {

    /** Texts of the status cell of the given day's row on the work sheet. */
    static List<String> rowStatus(Activity cardex, int day) {
        // Child 1 of the row is the status cell, and all its visible texts are returned in tree
        // order.
        return visibleTexts(row(cardex, day).getChildAt(1));
    }

    /** The given day's row: day, status, then the note, swap, leave, rest and overtime cells. */
    static LinearLayout row(Activity cardex, int day) {
        // The first ScrollView's only child holds one row per day of the month, so day d sits at
        // index d − 1.
        LinearLayout rows = (LinearLayout) MainActivityTest.all(contentRoot(cardex), ScrollView.class, new ArrayList<>()).get(0).getChildAt(0);
        return (LinearLayout) rows.getChildAt(day - 1);
    }

    /** Saves the record, opens the sheet at its month and taps the given cell of its row. */
    static AppDatabase editFromCell(CardexRecord record, int cell) {
        // AppDatabase.get returns the process-wide instance that AppTestRunner drops after each
        // test, so a record saved here is gone in the next test.
        AppDatabase db = AppDatabase.get(RuntimeEnvironment.getApplication());
        db.saveCardex(record);
        Intent month = new Intent(RuntimeEnvironment.getApplication(), CardexActivity.class).putExtra("date", record.date);
        // Opens the sheet at the record's month through the "date" extra, clicks the cell at the
        // given index, and idles the main looper so the dialog the click posts is showing on
        // return.
        row(Robolectric.buildActivity(CardexActivity.class, month).setup().get(), PersianDate.parse(record.date).day).getChildAt(cell).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return db;
    }

    /** The value shown next to a label: the month's count in the header, the total at the foot. */
    static String after(Activity a, String label, boolean last) {
        List<String> texts = visibleTexts(contentRoot(a));
        // indexOf finds the label's first occurrence, which is in the header, and lastIndexOf
        // finds the one at the foot. The value is the text that comes right after it.
        return texts.get((last ? texts.lastIndexOf(label) : texts.indexOf(label)) + 1);
    }

    @Test
    public void leaveFromCalendarAndBulkLeaveShowOnTheSheet() {
        Activity main = FirstRunActivityTest.onboard("فولاد مبارکه");
        PersianDate first = PersianDate.todayTehran().firstOfMonth();
        GridLayout grid = MainActivityTest.all(contentRoot(main), GridLayout.class, new ArrayList<>()).get(0);
        int day = 1;
        while (!"ر".equals(((TextView) ((LinearLayout) grid.getChildAt(7 + first.dayOfWeek() + day - 1)).getChildAt(1)).getText().toString())) day++;
        grid.getChildAt(7 + first.dayOfWeek() + day - 1).performLongClick();
        // The long click posts the day dialog, and idling shows it so dialog() returns it.
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog(), "مرخصی استحقاقی");
        click(dialog(), "ذخیره");

        contentRoot(main).findViewWithTag("CardexActivity").performClick();
        Activity cardex = FirstRunActivityTest.open(shadowOf(main).getNextStartedActivity());
        assertTrue(cardex instanceof CardexActivity);
        assertEquals("مرخصی روزانه", rowStatus(cardex, day).get(1));
        // One day of leave counts as 1 in the header and as 8 hours in the foot total.
        assertEquals("۱", after(cardex, "مرخصی", false));
        assertEquals("۸ ساعت", after(cardex, "مرخصی", true));

        click(contentRoot(cardex), "مرخصی گروهی");
        // One box per day of the month; a ticked box takes a working day with no entry.
        List<Integer> ticked = new ArrayList<>();
        List<CheckBox> boxes = MainActivityTest.all(dialog(), CheckBox.class, new ArrayList<>());
        // Box i stands for day i + 1. Only enabled, unchecked boxes are ticked, at most two, so
        // days the dialog refuses are skipped.
        for (int i = 0; i < boxes.size() && ticked.size() < 2; i++) {
            if (boxes.get(i).isEnabled() && !boxes.get(i).isChecked()) { boxes.get(i).setChecked(true); ticked.add(i + 1); }
        }
        click(dialog(), "اعمال تغییرات");
        for (int d : ticked) assertEquals("مرخصی روزانه", rowStatus(cardex, d).get(1));
        assertEquals("مرخصی روزانه", rowStatus(cardex, day).get(1));
        // The calendar's day plus the two ticked days make 3 days, and 3 × 8 hours give the 24 at
        // the foot.
        assertEquals("۳", after(cardex, "مرخصی", false));
        assertEquals("۲۴ ساعت", after(cardex, "مرخصی", true));
    }

    /** Rest is not offered with no overtime in the month: its cell opens on the day's leave. */
    @Test
    public void aCellWhoseOptionIsHiddenOpensOnTheDaysOwnStatus() {
        // A plan of D on every day from 1403/07/01 gives the month no overtime, so the rest option
        // is hidden.
        DayWorkResolverTest.activePlan("D", new PersianDate(1403, 7, 1));
        CardexRecord leave = new CardexRecord();
        leave.date = "1403/07/10";
        leave.leave = true;
        leave.leaveFullShift = true;
        // Cell 5 is the rest cell. With rest hidden, the dialog opens on the leave radio because
        // that is the day's stored status.
        AppDatabase db = editFromCell(leave, 5);
        assertTrue(((RadioButton) find(dialog(), "مرخصی استحقاقی")).isChecked());
        click(dialog(), "ذخیره");
        // Saving with no change must keep the leave flag on the record.
        assertTrue(db.cardex("1403/07/10").leave);
    }

    @Test
    public void aReopenedOvertimeKeepsItsShiftAndRange() {
        // An all-O plan makes the day an off day. Cell 6 opens the overtime dialog on the stored
        // record.
        DayWorkResolverTest.activePlan("O", new PersianDate(1403, 7, 1));
        CardexRecord overtime = new CardexRecord();
        overtime.date = "1403/07/10";
        overtime.overtime = true;
        overtime.overtimeType = "NECESSITY";
        overtime.overtimeShiftCode = "D";
        overtime.overtimeStart = "07:00";
        overtime.overtimeEnd = "11:00";
        AppDatabase db = editFromCell(overtime, 6);
        click(dialog(), "ذخیره");
        CardexRecord saved = db.cardex("1403/07/10");
        // A single save after reopening must keep the type, shift code, start and end exactly as
        // stored.
        assertEquals("NECESSITY D 07:00 11:00", saved.overtimeType + " " + saved.overtimeShiftCode + " " + saved.overtimeStart + " " + saved.overtimeEnd);
    }

    /** An untyped overtime stored with times but no shift stays on offer after a type is picked. */
    @Test
    public void aLegacyOvertimeStaysOfferedAfterTheTypeChanges() {
        DayWorkResolverTest.activePlan("O", new PersianDate(1403, 7, 1));
        CardexRecord overtime = new CardexRecord();
        overtime.date = "1403/07/10";
        overtime.overtime = true;
        overtime.overtimeStart = "08:00";
        overtime.overtimeEnd = "12:00";
        editFromCell(overtime, 6);
        List<Spinner> spinners = MainActivityTest.all(dialog(), Spinner.class, new ArrayList<>());
        Spinner shift = null, type = null;
        // The spinners are told apart by the labels they hold, not by their position in the
        // dialog.
        for (Spinner s : spinners) if (items(s).contains("ثبت قبلی")) shift = s;
        for (Spinner s : spinners) if (items(s).contains("انتخاب نوع…")) type = s;
        type.setSelection(1);
        // Idling runs the selection callbacks that setSelection posts, and these may rebuild the
        // shift spinner's items.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(items(shift).toString(), items(shift).contains("ثبت قبلی"));
    }

    private static List<String> items(Spinner spinner) {
        List<String> out = new ArrayList<>();
        // Items are compared as their String.valueOf texts, whatever type the adapter holds.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) out.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return out;
    }

    /** The sheet's glyphs: the leave suitcase's handle sits on top, and an inactive evening sun shows only its upper half. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void glyphsDrawTheSuitcaseHandleAboveAndASettingSun() {
        // A LEAVE glyph drawn active must be fully opaque at (144, 93).
        Bitmap leave = glyph(WorkStatusGlyph.LEAVE, true);
        assertEquals(255, Color.alpha(leave.getPixel(144, 93)));
        Bitmap evening = glyph(WorkStatusGlyph.SHIFT_EVENING, false);
        // The inactive evening glyph is opaque at (100, 110) and less than half opaque at (100,
        // 150).
        assertEquals(255, Color.alpha(evening.getPixel(100, 110)));
        assertTrue(Color.alpha(evening.getPixel(100, 150)) < 0x80);
    }

    /** The glyph at 200 px square, so s is 200 and its centre (100, 100). */
    private static Bitmap glyph(int kind, boolean active) {
        // The view is measured and laid out at exactly 200 × 200 px, so the pixel positions
        // sampled by the test do not depend on the screen. The method-level NATIVE graphics mode
        // makes draw produce real pixels.
        View view = new WorkStatusGlyph(RuntimeEnvironment.getApplication(), kind, -3551018, active);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
