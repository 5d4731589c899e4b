/*
 * Checks that the leave total on the month's work-record screen follows the lunch-hour setting. A
 * full-shift leave is saved for one day of an active plan, then leaveTotal opens that month twice,
 * before and after the setting is switched on, and reads the figure each time.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.visibleTexts;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.work.DayWorkResolverTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CardexLeaveTotalTest {

    /** The value under the month's last "مرخصی" label: the leave total after the day counts. */
    private static String leaveTotal() {
        Intent month = new Intent(RuntimeEnvironment.getApplication(), CardexActivity.class).putExtra("date", "1403/07/10");
        // A new activity is built on every call, so each read reflects the preferences as they
        // stand at that moment.
        List<String> texts = visibleTexts(contentRoot(Robolectric.buildActivity(CardexActivity.class, month).setup().get()));
        return texts.get(texts.lastIndexOf("مرخصی") + 1);
    }

    @Test
    public void monthsLeaveTotalLosesTheNoonHourWhenTheSettingIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        DayWorkResolverTest.activePlan("D", new PersianDate(1403, 7, 1));
        CardexRecord leave = new CardexRecord();
        leave.date = "1403/07/10";
        leave.leave = true;
        leave.leaveFullShift = true;
        AppDatabase.get(app).saveCardex(leave);

        // A full-shift leave on a day of the D plan counts 8 hours; with the setting on, the same
        // day counts one hour less, 7.
        assertEquals(PersianDigits.of("8 ساعت"), leaveTotal());
        Prefs.setExcludeLunchHour(app, true);
        assertEquals(PersianDigits.of("7 ساعت"), leaveTotal());
    }
}
