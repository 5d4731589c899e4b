/*
 * Exercises the feature hub. Its rows open the to-do, reminder and notebook screens; the
 * shift-count tool totals each shift type over a picked date range; and the ICS tool writes a
 * calendar file through the document picker. Tool cards are driven through range, which opens a
 * card's dialog, optionally picks both ends with pickDate, and confirms. The ICS tests then answer
 * the picker request with saved, which feeds a registered output stream and waits for the success
 * toast.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.dialog;
import static com.ixtevik.taghvimeshift.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class FeatureHubActivityTest {

    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        // Adds the root too when it matches, then its descendants depth-first, so results come in
        // layout order.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Sets the open DualDatePicker's wheels (day, month, year in tree order) and confirms. */
    static void pickDate(int y, int m, int d) {
        List<NumberPicker> w = views(dialog(), NumberPicker.class, new ArrayList<>());
        // Tree order puts the day first, so index 2 is the year wheel and index 0 the day wheel;
        // setValue only moves a wheel and does not confirm the date.
        w.get(2).setValue(y); w.get(1).setValue(m); w.get(0).setValue(d);
        click(dialog(), "تأیید تاریخ");
    }

    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button button(View root, String text) {
        for (Button b : views(root, Button.class, new ArrayList<>())) if (b.getText().toString().equals(text)) return b;
        // Fails with the missing label as the message, which names the absent button in the test
        // report.
        throw new AssertionError(text);
    }

    private static FeatureHubActivity hub() { return Robolectric.buildActivity(FeatureHubActivity.class).setup().get(); }

    @Test
    public void rowsOpenTodoPlannerAndNotebook() {
        FeatureHubActivity a = hub();
        String[][] rows = {{"کارهای روزانه", "TodoListActivity"}, {"یادآوری‌ها", "PlannerActivity"}, {"دفترچه یادداشت", "NotebookActivity"}};
        for (String[] row : rows) {
            ((View) find(contentRoot(a), row[0]).getParent().getParent()).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals("com.ixtevik.taghvimeshift.ui." + row[1], next.getComponent().getClassName());
            // Only the reminders row carries a mode extra, and it is checked as event.
            if (row[1].equals("PlannerActivity")) assertEquals("event", next.getStringExtra("mode"));
        }
    }

    /** Taps a tool card's button and returns its range dialog with both ends picked. */
    private static AlertDialog range(FeatureHubActivity a, String tool, int[] from, int[] to) {
        button(contentRoot(a), tool).performClick();
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null ends the dialog's preset range is kept; both ICS tests rely on this.
        if (from != null) {
            click(range.getWindow().getDecorView(), "از: "); pickDate(from[0], from[1], from[2]);
            click(range.getWindow().getDecorView(), "تا: "); pickDate(to[0], to[1], to[2]);
        }
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so work queued by the button has happened before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return range;
    }

    @Test
    public void shiftCountCountsEachTypeOverThePickedRange() {
        Application app = RuntimeEnvironment.getApplication();
        ShiftPlan p = new ShiftPlan();
        // Anchored on 1403/01/01 with D,E,N,O, days 1 to 10 run D,E,N,O,D,E,N,O,D,E, giving D 3, E
        // 3, N 2 and O 2, the counts checked below.
        p.company = "آزمون"; p.team = "A"; p.pattern = "D,E,N,O"; p.anchorJdn = new PersianDate(1403, 1, 1).toJdn(); p.active = true;
        AppDatabase.get(app).savePlan(p);
        range(hub(), "محاسبه", new int[]{1403, 1, 1}, new int[]{1403, 1, 10});
        String result = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(result, result.startsWith("تعداد روزهای بازه: 10\n"));
        String[][] counts = {{"D", "3"}, {"E", "3"}, {"N", "2"}, {"O", "2"}};
        // Each line is built from ShiftPreferences.title, so the check follows whatever title the
        // shift type currently has.
        for (String[] c : counts) assertTrue(result, result.contains(ShiftPreferences.title(app, c[0]) + ": " + c[1] + " روز\n"));
    }

    /** Hands the picked file to the activity and waits for the export's toast. */
    private static void saved(Activity a, ShadowActivity.IntentForResult picker, Uri uri) throws InterruptedException {
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Polls every 50 ms for up to 30 seconds, idling the main looper each time so the toast
        // can be shown; the assert after the loop reports the last toast if the expected one never
        // came.
        for (long end = System.nanoTime() + 30_000_000_000L; !"فایل ICS ذخیره شد".equals(ShadowToast.getTextOfLatestToast()) && System.nanoTime() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("فایل ICS ذخیره شد", ShadowToast.getTextOfLatestToast());
    }

    /** The picker's answer reaches the screen built again after a rotation. */
    @Test
    public void icsToolWritesTheFileAfterTheScreenIsRecreated() throws Exception {
        ActivityController<FeatureHubActivity> hub = Robolectric.buildActivity(FeatureHubActivity.class).setup();
        range(hub.get(), "ساخت فایل ICS", null, null);
        // The picker request is read from the first instance, and its answer is delivered below to
        // the recreated one.
        ShadowActivity.IntentForResult picker = shadowOf(hub.get()).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://docs/ShiftCalendar.ics");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Registering the Uri sends anything the resolver writes there into this byte array, which
        // the test then reads.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, file);
        // recreate gives a new activity instance; the result delivered to it must still produce
        // the file.
        saved(hub.recreate().get(), picker, uri);
        assertTrue(new String(file.toByteArray(), StandardCharsets.UTF_8).startsWith("BEGIN:VCALENDAR"));
    }

    @Test
    public void icsToolWritesOneEventPerDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FeatureHubActivity a = hub();
        range(a, "ساخت فایل ICS", null, null);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The export asks for a file through the create-document picker rather than writing to a
        // fixed path.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri uri = Uri.parse("content://docs/ShiftCalendar.ics");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(uri, file);
        saved(a, picker, uri);
        String ics = new String(file.toByteArray(), StandardCharsets.UTF_8);
        // The default range is today and the 365 days after it, each day once.
        HashSet<String> days = new HashSet<>();
        // Each match is one event whose UID line is followed by an all-day DTSTART with an
        // eight-digit date, captured so repeats can be found.
        Matcher m = Pattern.compile("BEGIN:VEVENT\r\nUID:[^\r]*\r\nDTSTART;VALUE=DATE:(\\d{8})\r\n").matcher(ics);
        int events = 0;
        while (m.find()) { events++; days.add(m.group(1)); }
        assertTrue(ics.startsWith("BEGIN:VCALENDAR") && ics.endsWith("END:VCALENDAR\r\n"));
        assertEquals(366, events);
        assertEquals(366, days.size());
        // split with limit -1 keeps trailing empty parts, so the piece count less one is exactly
        // the number of END:VEVENT markers; all three counts must agree at 366.
        assertEquals(366, ics.split("END:VEVENT", -1).length - 1);
    }
}
