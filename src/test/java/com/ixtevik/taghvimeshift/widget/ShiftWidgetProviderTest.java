/*
 * Checks the large shift widget. It activates team B's D,N,O,O plan, creates a widget through the
 * shadow manager and reads its view. The date, weekday and group headers are checked, and the
 * active team's header carries a "● " prefix. Clicking the board must start FourShiftActivity.
 * After team C is activated, a refresh click and a main-looper idle must move the marker from B to
 * C.
 */
package com.ixtevik.taghvimeshift.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.R;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.ui.FourShiftActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(AppTestRunner.class)
public class ShiftWidgetProviderTest {

    private static void activate(String team) {
        AppDatabase db = AppDatabase.get(RuntimeEnvironment.getApplication());
        // Every plan with this pattern and team is activated in turn. If none match, the active
        // plan stays as it was.
        for (ShiftPlan plan : db.plans()) if ("D,N,O,O".equals(plan.pattern) && team.equals(plan.team)) db.setActivePlan(plan.id);
    }

    private static String text(View widget, int id) { return ((TextView) widget.findViewById(id)).getText().toString(); }

    @Test
    public void widgetShowsTodayAndTheActiveTeamOpensTheBoardAndRefreshes() {
        Application app = RuntimeEnvironment.getApplication();
        activate("B");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ShiftWidgetProviderLarge.class, R.layout.widget_shift_large);
        View widget = widgets.getViewFor(id);
        PersianDate today = PersianDate.todayTehran();
        // The day and month name are joined with a space before the digits are converted, e.g. day
        // 5 becomes Persian "۵".
        assertEquals(PersianDigits.of(today.day + " " + today.monthName()), text(widget, R.id.widget_date));
        assertEquals(today.weekdayName(), text(widget, R.id.widget_weekday));
        assertEquals("● B", text(widget, R.id.widget_group_header_2));
        assertEquals("A", text(widget, R.id.widget_group_header_1));

        widget.findViewById(R.id.widget_group_board).performClick();
        // The click starts the activity from the application, so the application's shadow holds
        // the intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FourShiftActivity.class.getName(), started.getComponent().getClassName());

        activate("C");
        widget.findViewById(R.id.widget_refresh).performClick();
        // Refresh work queued on the main looper runs only when idled, and the widget must be read
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
        // The view is fetched again, so the assertions read the widget as it stands after the
        // refresh.
        widget = widgets.getViewFor(id);
        assertEquals("B", text(widget, R.id.widget_group_header_2));
        assertEquals("● C", text(widget, R.id.widget_group_header_3));
    }
}
