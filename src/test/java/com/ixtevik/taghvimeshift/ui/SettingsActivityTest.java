/*
 * Drives the plan-management screen under Robolectric and checks each action against the plan
 * store read straight from AppDatabase and Prefs. The actions covered are choosing and saving
 * another team, adding a pattern to a known or a new workplace, editing the active plan in place,
 * deleting the shown and then the active plan, refusing incomplete input, and restoring the
 * presets. The helpers walk the view tree depth-first, so index 0 means the first Spinner or
 * EditText met. confirm presses the newest dialog's positive button and drains the main looper, so
 * its callbacks run before the assertions. The tests expect a seeded store of 13 plans.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.dialog;
import static com.ixtevik.taghvimeshift.Screens.find;
import static com.ixtevik.taghvimeshift.Screens.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.data.ShiftPlan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest {
    /**
     * The application context reaches the same AppDatabase and Prefs the activity writes, so the
     * assertions read the persisted state rather than the views.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so the views exist and their listeners are attached
     * before any click.
     */
    private static SettingsActivity open() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    /**
     * Pre-order walk: the view is tested before its children, so list order follows layout order.
     * Callers depend on fixed indexes, such as fields.get(1) for the team field. The same list is
     * filled through the recursion and returned.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * Reads every adapter entry of the first Spinner under root as a string. For the first preset
     * company this gives A, B, C, D.
     */
    private static List<String> spinnerItems(View root) {
        Spinner s = all(root, Spinner.class, new ArrayList<>()).get(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) out.add(String.valueOf(s.getItemAtPosition(i)));
        return out;
    }

    /**
     * Assumes the newest dialog is an AlertDialog with a positive button. Idling afterwards lets
     * posted work, such as a list refresh or an activity start, complete.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Teams of the stored plans for one company, in the order plans() returns them. equals is
     * called on the argument, so a row with a null company does not throw.
     */
    private List<String> teams(String company) {
        List<String> out = new ArrayList<>();
        for (ShiftPlan p : AppDatabase.get(app).plans()) if (company.equals(p.company)) out.add(p.team);
        return out;
    }

    /**
     * Selects team B (spinner position 1) for the first preset company and saves the choice. It
     * then checks three effects: the active plan in the database, the onboarding flag, and the
     * title a freshly built MainActivity shows.
     */
    @Test
    public void anotherTeamSavedBecomesActiveAndTheCalendarFollows() {
        SettingsActivity a = open();
        View root = contentRoot(a);
        // ScreenPolish.settings found the toolbar label (hidden, as on every screen) and renamed it.
        assertEquals("مدیریت الگوها", ((TextView) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(0)).getText().toString());
        click(root, "فولاد مبارکه");
        assertEquals(List.of("A", "B", "C", "D"), spinnerItems(root));
        // setSelection only posts the selection callback; idling delivers it, so the "now showing"
        // label has changed before the next lookup.
        all(root, Spinner.class, new ArrayList<>()).get(0).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(root, "در حال نمایش: فولاد مبارکه / B"));
        click(root, "ذخیره انتخاب الگو");
        ShiftPlan active = AppDatabase.get(app).activePlan();
        assertEquals("فولاد مبارکه / B", active.company + " / " + active.team);
        assertTrue(Prefs.onboardingComplete(app));
        assertNotNull(find(root, "انتخاب ذخیره‌شده: فولاد مبارکه / B"));

        // A new MainActivity can only show B if the saved plan reached the database. The assertion
        // message lists every visible text to help when it fails.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_SKIP_DEFAULT, true)).setup().get();
        assertNotNull(visibleTexts(contentRoot(main)).toString(), find(contentRoot(main), "فولاد مبارکه — B"));
    }

    @Test
    public void aNewPatternAppearsUnderItsCompany() {
        View root = contentRoot(open());
        click(root, "ذوب آهن");
        click(root, "افزودن الگوی جدید");
        View d = dialog();
        List<EditText> fields = all(d, EditText.class, new ArrayList<>());
        // The company field is prefilled from the chip clicked before opening the dialog; index 1
        // is the team field.
        assertEquals("ذوب آهن", fields.get(0).getText().toString());
        fields.get(1).setText("E");
        // Each shift button appends one day, so day, night, rest yields the pattern D,N,O asserted
        // below.
        click(d, "روزکار"); click(d, "شبکار"); click(d, "استراحت");
        click(d, "شروع الگو");
        List<NumberPicker> wheels = all(dialog(), NumberPicker.class, new ArrayList<>());
        // Wheel 2 takes the year, 1 the month and 0 the day, giving Jalali 1403/01/01. The form
        // shows it in Persian digits and stores it as a Julian day number.
        wheels.get(2).setValue(1403); wheels.get(1).setValue(1); wheels.get(0).setValue(1);
        click(dialog(), "تأیید تاریخ");
        assertNotNull(find(d, "۱۴۰۳/۰۱/۰۱"));
        click(d, "ذخیره");
        assertEquals(List.of("A", "B", "C", "D", "E"), spinnerItems(root));
        assertNotNull(find(root, "در حال نمایش: ذوب آهن / E"));
        ShiftPlan e = AppDatabase.get(app).plans().stream().filter(p -> p.team.equals("E")).findFirst().get();
        assertEquals("D,N,O", e.pattern);
        assertEquals(JalaliCalendar.toJdn(1403, 1, 1), e.anchorJdn);
        // A newly added plan is shown but not made active.
        assertFalse(e.active);

        // A new workplace starts with an empty company and gets its own chip.
        click(root, "+ محل کار جدید");
        d = dialog();
        fields = all(d, EditText.class, new ArrayList<>());
        assertEquals("", fields.get(0).getText().toString());
        fields.get(0).setText("بیمارستان مهر"); fields.get(1).setText("A");
        click(d, "شبکار");
        click(d, "ذخیره");
        assertNotNull(find(root, "در حال نمایش: بیمارستان مهر / A"));
        // The new company holds one plan, so its spinner lists only A.
        assertEquals(List.of("A"), spinnerItems(root));
        assertTrue(visibleTexts(root).contains("بیمارستان مهر"));
    }

    /**
     * Removing the last day from the active plan must update the same row: same id, still active,
     * and the count stays 13. Since the result O,O,D,D,D,D has six days, the seeded pattern had
     * seven, and the header shows the length 6 in Persian digits.
     */
    @Test
    public void editingKeepsThePlanAndItsActiveMark() {
        View root = contentRoot(open());
        ShiftPlan before = AppDatabase.get(app).activePlan();
        click(root, "ویرایش الگوی فعلی");
        View d = dialog();
        assertEquals(before.team, all(d, EditText.class, new ArrayList<>()).get(1).getText().toString());
        click(d, "حذف آخرین روز");
        click(d, "ذخیره");
        ShiftPlan after = AppDatabase.get(app).activePlan();
        assertEquals(before.id, after.id);
        assertEquals("O,O,D,D,D,D", after.pattern);
        assertEquals(13, AppDatabase.get(app).plans().size());
        assertNotNull(find(root, "الگو (۶ روزه)"));
    }

    /**
     * Deleting a plan that is only shown stays on this screen. Deleting the active plan starts
     * FirstRunActivity, clears the onboarding flag and finishes this activity.
     */
    @Test
    public void deletingTheShownPlanAndThenTheActiveOne() {
        SettingsActivity a = open();
        View root = contentRoot(a);
        click(root, "فولاد مبارکه");
        click(root, "حذف الگوی نمایش‌داده‌شده");
        confirm();
        assertEquals(List.of("B", "C", "D"), teams("فولاد مبارکه"));
        assertEquals(List.of("B", "C", "D"), spinnerItems(root));
        // Nothing is started while the deleted plan is not the active one.
        assertNull(shadowOf(a).getNextStartedActivity());

        // After the first delete the spinner falls to B, so saving the selection makes B both
        // shown and active.
        click(root, "ذخیره انتخاب الگو");
        click(root, "حذف الگوی نمایش‌داده‌شده");
        confirm();
        assertEquals(List.of("C", "D"), teams("فولاد مبارکه"));
        assertEquals(FirstRunActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Prefs.onboardingComplete(app));
        assertTrue(a.isFinishing());
    }

    /**
     * Two refusals are checked in order: an empty company name, then a pattern cleared back to no
     * days. Each shows a toast, keeps the dialog open and stores nothing, so the count stays 13.
     */
    @Test
    public void aPatternWithNoDaysIsRefused() {
        View root = contentRoot(open());
        click(root, "افزودن الگوی جدید");
        View d = dialog();
        List<EditText> fields = all(d, EditText.class, new ArrayList<>());
        fields.get(0).setText("");
        click(d, "ذخیره");
        assertEquals("نام محل کار را وارد کنید", ShadowToast.getTextOfLatestToast());
        fields.get(0).setText("کارگاه"); fields.get(1).setText("A");
        click(d, "روزکار"); click(d, "پاک‌کردن الگو");
        click(d, "ذخیره");
        assertEquals("الگوی شیفت چرخشی را بسازید", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(13, AppDatabase.get(app).plans().size());
    }

    @Test
    public void factoryResetBringsBackThePresetPlans() {
        // The store is made to differ from the presets in two ways, an extra custom plan and a
        // preset row deleted with raw SQL, so hasChanges has something to detect.
        ShiftPlan custom = new ShiftPlan();
        custom.company = "کارگاه"; custom.team = "A"; custom.pattern = "D"; custom.anchorJdn = JalaliCalendar.toJdn(1403, 1, 1);
        AppDatabase.get(app).savePlan(custom);
        AppDatabase.get(app).getWritableDatabase().delete("shift_plans", "company=? AND team=?", new String[]{"ذوب آهن", "A"});
        assertTrue(PlanManagement.hasChanges(app));
        SettingsActivity a = open();
        click(contentRoot(a), "بازگردانی الگوهای پیش‌فرض");
        confirm();
        // hasChanges reporting false, together with the count back at 13, shows the reset brought
        // the store back to the preset set. The reset also restarts onboarding.
        assertFalse(PlanManagement.hasChanges(app));
        assertEquals(13, AppDatabase.get(app).plans().size());
        assertEquals(FirstRunActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
