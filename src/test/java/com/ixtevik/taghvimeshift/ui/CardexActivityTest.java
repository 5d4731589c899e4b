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
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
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

@RunWith(AppTestRunner.class)
public class CardexActivityTest {

    /** Texts of the status cell of the given day's row on the work sheet. */
    static List<String> rowStatus(Activity cardex, int day) {
        return visibleTexts(row(cardex, day).getChildAt(1));
    }

    /** The given day's row: day, status, then the note, swap, leave, rest and overtime cells. */
    static LinearLayout row(Activity cardex, int day) {
        LinearLayout rows = (LinearLayout) MainActivityTest.all(contentRoot(cardex), ScrollView.class, new ArrayList<>()).get(0).getChildAt(0);
        return (LinearLayout) rows.getChildAt(day - 1);
    }

    /** Saves the record, opens the sheet at its month and taps the given cell of its row. */
    static AppDatabase editFromCell(CardexRecord record, int cell) {
        AppDatabase db = AppDatabase.get(RuntimeEnvironment.getApplication());
        db.saveCardex(record);
        Intent month = new Intent(RuntimeEnvironment.getApplication(), CardexActivity.class).putExtra("date", record.date);
        row(Robolectric.buildActivity(CardexActivity.class, month).setup().get(), PersianDate.parse(record.date).day).getChildAt(cell).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return db;
    }

    /** The value shown next to a label: the month's count in the header, the total at the foot. */
    static String after(Activity a, String label, boolean last) {
        List<String> texts = visibleTexts(contentRoot(a));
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
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog(), "مرخصی استحقاقی");
        click(dialog(), "ذخیره");

        contentRoot(main).findViewWithTag("CardexActivity").performClick();
        Activity cardex = FirstRunActivityTest.open(shadowOf(main).getNextStartedActivity());
        assertTrue(cardex instanceof CardexActivity);
        assertEquals("مرخصی روزانه", rowStatus(cardex, day).get(1));
        assertEquals("۱", after(cardex, "مرخصی", false));
        assertEquals("۸ ساعت", after(cardex, "مرخصی", true));

        click(contentRoot(cardex), "مرخصی گروهی");
        // One box per day of the month; a ticked box takes a working day with no entry.
        List<Integer> ticked = new ArrayList<>();
        List<CheckBox> boxes = MainActivityTest.all(dialog(), CheckBox.class, new ArrayList<>());
        for (int i = 0; i < boxes.size() && ticked.size() < 2; i++) {
            if (boxes.get(i).isEnabled() && !boxes.get(i).isChecked()) { boxes.get(i).setChecked(true); ticked.add(i + 1); }
        }
        click(dialog(), "اعمال تغییرات");
        for (int d : ticked) assertEquals("مرخصی روزانه", rowStatus(cardex, d).get(1));
        assertEquals("مرخصی روزانه", rowStatus(cardex, day).get(1));
        assertEquals("۳", after(cardex, "مرخصی", false));
        assertEquals("۲۴ ساعت", after(cardex, "مرخصی", true));
    }

    /** Rest is not offered with no overtime in the month: its cell opens on the day's leave. */
    @Test
    public void aCellWhoseOptionIsHiddenOpensOnTheDaysOwnStatus() {
        DayWorkResolverTest.activePlan("D", new PersianDate(1403, 7, 1));
        CardexRecord leave = new CardexRecord();
        leave.date = "1403/07/10";
        leave.leave = true;
        leave.leaveFullShift = true;
        AppDatabase db = editFromCell(leave, 5);
        assertTrue(((RadioButton) find(dialog(), "مرخصی استحقاقی")).isChecked());
        click(dialog(), "ذخیره");
        assertTrue(db.cardex("1403/07/10").leave);
    }

    @Test
    public void aReopenedOvertimeKeepsItsShiftAndRange() {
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
        assertEquals("NECESSITY D 07:00 11:00", saved.overtimeType + " " + saved.overtimeShiftCode + " " + saved.overtimeStart + " " + saved.overtimeEnd);
    }
}
