package com.ixtevik.taghvimeshift.work;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.ShiftPlan;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class DayWorkResolverTest {

    /** Saves an active plan of the given pattern, starting on anchor, as the plan editor does. */
    public static ShiftPlan activePlan(String pattern, PersianDate anchor) {
        ShiftPlan plan = new ShiftPlan();
        plan.company = "کارخانه";
        plan.team = "A";
        plan.pattern = pattern;
        plan.anchorJdn = anchor.toJdn();
        plan.active = true;
        AppDatabase db = AppDatabase.get(RuntimeEnvironment.getApplication());
        db.savePlan(plan);
        return db.activePlan();
    }

    @Test
    public void eachDayTakesItsShiftFromTheActivePlansPattern() {
        Application app = RuntimeEnvironment.getApplication();
        PersianDate anchor = new PersianDate(1403, 7, 1);
        ShiftPlan plan = activePlan("D,E,N,O", anchor);
        StringBuilder codes = new StringBuilder();
        for (int i = -1; i < 8; i++) codes.append(DayWorkResolver.resolve(app, anchor.plusDays(i), plan).effectiveCode);
        assertEquals("ODENODENO", codes.toString());
    }

    /**
     * The widget's line for tomorrow comes from the shift's start epoch: only N starts the evening
     * before; D and E start on their day, and a rest day (start -1) must not fall to 23:59 tonight.
     */
    @Test
    public void onlyANightShiftStartsTonight() {
        Application app = RuntimeEnvironment.getApplication();
        PersianDate anchor = new PersianDate(1403, 7, 1);
        ShiftPlan plan = activePlan("D,E,N,O", anchor);
        TimeZone tehran = TimeZone.getTimeZone("Asia/Tehran");
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < 4; i++) labels.append(DayWorkResolver.resolve(app, anchor.plusDays(i), plan).nextLabel(anchor.plusDays(i - 1), tehran)).append('|');
        assertEquals("فردا: روزکار|فردا: عصرکار|امشب: شبکار|فردا: استراحت|", labels.toString());
    }
}
