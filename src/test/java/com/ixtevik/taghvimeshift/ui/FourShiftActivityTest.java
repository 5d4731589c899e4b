/*
 * Tests the four-team board, a month table with one row per day and one column per team. table
 * finds the first ScrollView and returns its inner LinearLayout, whose rows cells reads past the
 * first child; pickFarvardin1403 drives the month picker from the title. The first test moves
 * between months and checks row counts and two rows of Farvardin 1403. The second saves overtime
 * from a row's first cell and checks that only that row gains a mark.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.dialog;
import static com.ixtevik.taghvimeshift.Screens.find;
import static com.ixtevik.taghvimeshift.Screens.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.ShiftPlan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class FourShiftActivityTest {

    /** Makes team B of the preset company with the D,N,O,O rotation active, as the first run does. */
    static void activateFactoryTeamB() {
        AppDatabase db = AppDatabase.get(RuntimeEnvironment.getApplication());
        // Every plan is checked, so if several match the last one stays active, and if none match
        // the active plan is left as it was.
        for (ShiftPlan plan : db.plans()) if ("D,N,O,O".equals(plan.pattern) && "B".equals(plan.team)) db.setActivePlan(plan.id);
    }

    private static LinearLayout table(View root) {
        // Depth-first, the first ScrollView found wins and its first child is returned as the
        // table; null means there is no ScrollView below root.
        if (root instanceof ScrollView) return (LinearLayout) ((ScrollView) root).getChildAt(0);
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            LinearLayout found = table(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> cells(LinearLayout row) {
        List<String> out = new ArrayList<>();
        // Starts at index 1, skipping the row's first child, the clickable cell the overtime test
        // taps, so the list holds one entry per team.
        for (int i = 1; i < row.getChildCount(); i++) out.add(((TextView) row.getChildAt(i)).getText().toString());
        return out;
    }

    private static int days(PersianDate month) { return JalaliCalendar.daysInMonth(month.year, month.month); }

    /**
     * Passed through PersianDigits so it matches the title as the screen shows it.
     */
    private static String title(PersianDate month) { return PersianDigits.of(month.monthName() + " " + month.year); }

    /** Picks Farvardin 1403 in the month picker that the month title opens. */
    private static void pickFarvardin1403(View root, PersianDate shown) {
        click(root, title(shown));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        collect(dialog(), NumberPicker.class, pickers);
        // Wheel 0 is the month and wheel 1 the year; the picker must open on the month shown.
        assertEquals(shown.month, pickers.get(0).getValue());
        assertEquals(shown.year, pickers.get(1).getValue());
        pickers.get(0).setValue(1);
        pickers.get(1).setValue(1403);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        // Unlike views, it stops at a match and does not look inside it.
        if (type.isInstance(v)) out.add(type.cast(v));
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    @Test
    public void boardShowsTheCompanyTeamsAndMovesByMonthAndPicker() {
        activateFactoryTeamB();
        FourShiftActivity activity = Robolectric.buildActivity(FourShiftActivity.class).setup().get();
        View root = contentRoot(activity);
        PersianDate month = PersianDate.todayTehran().firstOfMonth();
        List<String> texts = visibleTexts(root);
        assertTrue(texts.toString(), texts.contains(title(month)));
        // The active team B is marked with a leading dot; the others show their plain letter.
        assertTrue(texts.toString(), texts.contains("A") && texts.contains("● B") && texts.contains("C") && texts.contains("D"));
        LinearLayout table = table(root);
        // One row per day, then the month's holiday panel.
        assertEquals(days(month) + 1, table.getChildCount());

        click(root, "ماه بعد");
        assertNotNull(find(root, title(month.plusMonths(1))));
        assertEquals(days(month.plusMonths(1)) + 1, table.getChildCount());
        click(root, "ماه قبل");
        click(root, "ماه قبل");
        // One step forward and two back leave the board one month before the current one.
        assertNotNull(find(root, title(month.plusMonths(-1))));

        pickFarvardin1403(root, month.plusMonths(-1));
        assertNotNull(find(root, title(new PersianDate(1403, 1, 1))));
        // Farvardin has 31 days, so there are 31 rows plus the holiday panel.
        assertEquals(31 + 1, table.getChildCount());
        // 1403/01/01 is 1826 days after 1398/01/01: A (anchor day 1) is off, B (day 3) on day
        // shift, C (day 4) off and D (day 2) on night shift of D,N,O,O.
        assertEquals(List.of("ا", "ر", "ا", "ش"), cells((LinearLayout) table.getChildAt(0)));
        // Row 30 is 1403/01/31, 30 days on. 30 mod 4 is 2, so each team moves two steps through
        // D,N,O,O: B from D to O, D from N to O, A from O to D and C from O to N.
        assertEquals(List.of("ر", "ا", "ش", "ا"), cells((LinearLayout) table.getChildAt(30)));
    }

    @Test
    public void overtimeSavedFromARowMarksThatRow() {
        activateFactoryTeamB();
        // Opened for 1403/01/04, an off day of team B (D,N,O,O).
        FourShiftActivity activity = Robolectric.buildActivity(FourShiftActivity.class,
                new Intent().putExtra("date", "1403/01/04")).setup().get();
        LinearLayout table = table(contentRoot(activity));
        // Row index 3 is the fourth day; its first cell holds one child before anything is saved.
        FrameLayout cell = (FrameLayout) ((LinearLayout) table.getChildAt(3)).getChildAt(0);
        assertEquals(1, cell.getChildCount());
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // Switches the editor to its overtime part before the type spinner is set.
        click(dialog(), "اضافه‌کاری");
        List<Spinner> spinners = new ArrayList<>();
        collect(dialog(), Spinner.class, spinners);
        // The overtime type: necessity preselects the day shift and its hours.
        spinners.get(spinners.size() - 2).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The editor is saved through its positive button, and the looper is run so the save and
        // redraw finish.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppDatabase.get(activity).cardex("1403/01/04").overtime);

        cell = (FrameLayout) ((LinearLayout) table.getChildAt(3)).getChildAt(0);
        // A saved overtime adds a second child holding the status glyph.
        assertEquals(2, cell.getChildCount());
        View glyph = ((ViewGroup) cell.getChildAt(1)).getChildAt(0);
        assertTrue(glyph instanceof WorkStatusGlyph);
        assertTrue(String.valueOf(cell.getContentDescription()), String.valueOf(cell.getContentDescription()).endsWith("اضافه‌کاری ثبت شده"));
        // The row above, the third day, still has one child, so the mark stays on the saved row.
        assertEquals(1, ((FrameLayout) ((LinearLayout) table.getChildAt(2)).getChildAt(0)).getChildCount());
    }
}
