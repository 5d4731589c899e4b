/*
 * Robolectric tests for the month screen reached after onboarding with a named workplace. They
 * check the month grid's day numbers and shift letters, the footer's converted dates, the plan
 * line and events, and next/previous navigation. They also check that a user holiday colours its
 * day and that a swipe which reverses past its start leaves the month unchanged. Helpers walk the
 * view tree to find widgets by type and drive the date-picker dialog opened from the month title.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.dialog;
import static com.ixtevik.taghvimeshift.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.UserEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * Depth-first, parent-before-children walk that appends every view of the given type to out
     * and returns it. The list order is therefore view-tree order, which callers rely on when they
     * pick widgets by index.
     */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Opens DualDatePicker from the month title and confirms the given Persian date. */
    static void pick(Activity main, int year, int month, int day) {
        // The month title is built from today's Tehran date because that is the month the screen
        // shows before any navigation, so the click finds the title.
        PersianDate today = PersianDate.todayTehran();
        click(contentRoot(main), PersianDigits.of(today.monthName() + " " + today.year));
        // In tree order the dialog's three wheels are day, month and year, so index 2 takes the
        // year and index 0 the day.
        List<NumberPicker> wheels = all(dialog(), NumberPicker.class, new ArrayList<>());
        wheels.get(2).setValue(year);
        wheels.get(1).setValue(month);
        wheels.get(0).setValue(day);
        click(dialog(), "تأیید تاریخ");
    }

    @Test
    public void monthShowsPlanShiftsAndDayDatesAndMoves() {
        Activity main = FirstRunActivityTest.onboard("فولاد مبارکه");
        View root = contentRoot(main);
        pick(main, 1404, 1, 1);
        assertNotNull(find(root, "فروردین ۱۴۰۴"));
        // Team A of this workplace runs D,N,O,O from 1398/1/1, which is 2192 days (548 cycles)
        // before 1404/1/1, a Friday: the month starts in the last cell of the first week.
        GridLayout grid = all(root, GridLayout.class, new ArrayList<>()).get(0);
        // One letter per day of the four-day D,N,O,O cycle. Days 1 to 4 read ر, ش, ا, ا, and day 5
        // wraps back to ر through (d - 1) % 4.
        String[] shorts = {"ر", "ش", "ا", "ا"};
        for (int d = 1; d <= 31; d++) {
            // The first 7 grid cells precede the first week and 6 empty cells come before Friday.
            // Day d therefore sits at 7 + 6 + d - 1: day 1 at 13, day 31 at 43. Each cell holds
            // the number as child 0 and the shift letter as child 1.
            LinearLayout cell = (LinearLayout) grid.getChildAt(7 + 6 + d - 1);
            assertEquals(PersianDigits.of(d), ((TextView) cell.getChildAt(0)).getText().toString());
            assertEquals("day " + d, shorts[(d - 1) % 4], ((TextView) cell.getChildAt(1)).getText().toString());
        }
        // The footer line gives the Gregorian and lunar equivalents of the selected 1404/1/1.
        assertNotNull(find(root, "میلادی: ۲۰۲۵/۰۳/۲۱  |  قمری: ۲۱ رمضان ۱۴۴۶"));
        assertNotNull(find(root, "طبق برنامه: روزکار"));
        assertNotNull(find(root, "جشن نوروز"));

        // After each arrow tap the main looper idles for two seconds so delayed work runs before
        // the title is read. Two steps back from Ordibehesht 1404 cross the year into Esfand 1403.
        click(root, "ماه بعد");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(find(root, "اردیبهشت ۱۴۰۴"));
        click(root, "ماه قبل");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(root, "ماه قبل");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(find(root, "اسفند ۱۴۰۳"));
    }

    @Test
    public void aUserHolidayShowsItsDayInRed() {
        // The event is saved before onboarding so it is already stored when the month screen first
        // loads.
        UserEvent off = new UserEvent();
        // A holiday titled «جمعه» gives no official reason, so only the day number marks it.
        off.year = 1404; off.month = 1; off.day = 20; off.holiday = true; off.title = "جمعه";
        AppDatabase.get(RuntimeEnvironment.getApplication()).saveUserEvent(off);
        Activity main = FirstRunActivityTest.onboard("فولاد مبارکه");
        pick(main, 1404, 1, 1);
        GridLayout grid = all(contentRoot(main), GridLayout.class, new ArrayList<>()).get(0);
        // 1404/1/20 is a Wednesday with no official holiday.
        assertEquals(0xffc84a54, ((TextView) ((LinearLayout) grid.getChildAt(7 + 6 + 19)).getChildAt(0)).getCurrentTextColor());
        assertEquals(Ui.TEXT, ((TextView) ((LinearLayout) grid.getChildAt(7 + 6 + 18)).getChildAt(0)).getCurrentTextColor());
    }

    /** A swipe that turns back and is released past its start, beyond a quarter width, cancels. */
    @Test
    public void aSwipeDraggedBackPastItsStartKeepsTheMonth() {
        // No date is picked, so the month shown is today's, and that title must still be present
        // after the gesture.
        Activity main = FirstRunActivityTest.onboard("فولاد مبارکه");
        View root = contentRoot(main);
        PersianDate today = PersianDate.todayTehran();
        String month = PersianDigits.of(today.monthName() + " " + today.year);
        GridLayout grid = all(root, GridLayout.class, new ArrayList<>()).get(0);
        // A short idle lets layout run, so the grid has a size and a screen position before
        // coordinates are taken from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] at = new int[2];
        grid.getLocationOnScreen(at);
        float x = at[0] + grid.getWidth() / 2f, y = at[1] + grid.getHeight() / 2f, w = grid.getWidth();
        // The gesture goes down at the centre, drags left by a fifth of the width, then crosses to
        // a third of the width right of the start and lifts there. It ends on the opposite side of
        // its start from the first drag.
        float[][] steps = {{MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_MOVE, x - w / 5}, {MotionEvent.ACTION_MOVE, x + w / 3}, {MotionEvent.ACTION_UP, x + w / 3}};
        long t = SystemClock.uptimeMillis();
        for (float[] step : steps) {
            // Every event reuses t as both down time and event time, with metaState 0. The
            // activity-level dispatch lets touch routing reach the grid.
            MotionEvent e = MotionEvent.obtain(t, t, (int) step[0], step[1], y, 0);
            main.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(find(root, month));
    }
}
