/*
 * Tests the jobs in general settings: the manual Hijri offset dialog, personal occasions, backup
 * and restore, the widget colour screen, and the about and feedback rows. Rows are reached with
 * tap, dialogs are read through alert and answered with press, and wheels are moved with turn so
 * their change listener fires. Results are checked in AppDatabase, Prefs and the other stores, and
 * by building MainActivity or the widget view again. Backup writes through a registered output
 * stream; freshInstall then wipes the database and preferences, and restore reads the same bytes
 * back.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.R;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.data.UserEvent;
import com.ixtevik.taghvimeshift.events.EventRepository;
import com.ixtevik.taghvimeshift.widget.ShiftWidgetProviderLarge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class GeneralSettingsJobsTest {
    /**
     * Shared by all tests and by the instance helpers hijriShown and freshInstall.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static GeneralSettingsActivity settings() {
        return Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
    }

    /** Taps the settings row (its clickable parent) that shows the text. */
    private static void tap(Activity a, String text) {
        View v = find(contentRoot(a), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Runs the main looper so a dialog or intent the row starts exists when the caller looks.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    private static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not notify the change listener, so the helper calls it with
        // the old and new values, as a user scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private static AlertDialog alert() {
        // The most recent dialog, so press and the asserts act on whatever opened last.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    private static String awaitToast(String expected) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds, idling the main looper each time.
        for (int i = 0; i < 600 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        // Returns the latest toast even when it never matched, so the caller's assertEquals shows
        // what actually appeared.
        return ShadowToast.getTextOfLatestToast();
    }

    private String hijriShown(PersianDate day) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("date", day.toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The calendar is opened on the given day and its Hijri line is read whole; callers
        // compare only its ending.
        return find(contentRoot(main), "قمری: ").getText().toString();
    }

    @Test
    public void hijriCorrectionPreviewsSavesAndMovesTheCalendarsHijriDate() {
        PersianDate today = PersianDate.todayTehran();
        EventRepository bank = EventRepository.get(app);
        // Expected strings come from EventRepository for today and two days either side, in the
        // digits the screen uses.
        String plain = PersianDigits.of(bank.resolveServerHijri(today).displayLong());
        String plus2 = PersianDigits.of(bank.resolveServerHijri(today.plusDays(2)).displayLong());
        String minus2 = PersianDigits.of(bank.resolveServerHijri(today.plusDays(-2)).displayLong());
        assertTrue(hijriShown(today).endsWith("قمری: " + plain));

        GeneralSettingsActivity screen = settings();
        tap(screen, "تنظیم دستی تاریخ قمری");
        NumberPicker wheel = all(dialog(), NumberPicker.class, new ArrayList<>()).get(0);
        // The wheel holds the offset plus 2: 2 is no offset, 4 is +2 and 0 is -2.
        assertEquals(2, wheel.getValue());
        assertNotNull(find(dialog(), "نتیجه برای امروز: " + plain));
        turn(wheel, 4);
        assertNotNull(find(dialog(), "انتخاب فعلی: +۲ روز"));
        assertNotNull(find(dialog(), "نتیجه برای امروز: " + plus2));
        // Turning the wheel only changes the preview; nothing is stored until the positive button
        // is pressed.
        assertEquals(0, Prefs.hijriManualOffset(app));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, Prefs.hijriManualOffset(app));
        // A new MainActivity reads the saved offset, so today's Hijri date now shows the +2
        // result.
        assertTrue(hijriShown(today).endsWith("قمری: " + plus2));

        // Cancel discards the choice; a saved -2 moves the other way.
        tap(screen, "تنظیم دستی تاریخ قمری");
        wheel = all(dialog(), NumberPicker.class, new ArrayList<>()).get(0);
        turn(wheel, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, Prefs.hijriManualOffset(app));
        tap(screen, "تنظیم دستی تاریخ قمری");
        wheel = all(dialog(), NumberPicker.class, new ArrayList<>()).get(0);
        // The dialog reopens on the saved +2, not on the cancelled choice.
        assertEquals(4, wheel.getValue());
        turn(wheel, 0);
        assertNotNull(find(dialog(), "نتیجه برای امروز: " + minus2));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-2, Prefs.hijriManualOffset(app));
        assertTrue(hijriShown(today).endsWith("قمری: " + minus2));
    }

    /** Opens the occasions list for the given day of this month through the date picker. */
    private static void occasionsFor(Activity screen, int day) {
        tap(screen, "مناسبت‌های شخصی");
        List<NumberPicker> wheels = all(dialog(), NumberPicker.class, new ArrayList<>());
        // Only wheel 0, the day, is turned, through turn so its listener fires.
        turn(wheels.get(0), day);
        click(dialog(), "تأیید تاریخ");
    }

    @Test
    public void personalOccasionIsAddedForThePickedDayAsHolidayAndDeleted() {
        PersianDate today = PersianDate.todayTehran();
        // Day 15, or 16 when today is the 15th, so the picked day is never today's.
        PersianDate picked = new PersianDate(today.year, today.month, today.day == 15 ? 16 : 15);
        GeneralSettingsActivity screen = settings();
        occasionsFor(screen, picked.day);
        // Before anything is saved the list has a single item, and item 0 opens the new-occasion
        // form.
        assertEquals(1, alert().getListView().getCount());
        shadowOf(alert()).clickOnItem(0);
        idle();
        all(dialog(), EditText.class, new ArrayList<>()).get(0).setText("سالگرد ازدواج");
        // The first checkbox marks the occasion as a holiday, which is why it also appears in the
        // month's holiday list.
        all(dialog(), CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("مناسبت ذخیره شد", ShadowToast.getTextOfLatestToast());

        Intent intent = new Intent(app, MainActivity.class).putExtra("date", picked.toString());
        View main = contentRoot(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        // Shown in the day's card and, as a holiday, in the month's holiday list.
        assertEquals(2, visibleTexts(main).stream().filter(t -> t.contains("سالگرد ازدواج")).count());
        assertNotNull(find(main.findViewWithTag("ixtevik_official_month_list"), "سالگرد ازدواج"));
        // The occasion is stored for the picked day only.
        assertTrue(AppDatabase.get(app).userEvents(picked.plusDays(1)).isEmpty());

        occasionsFor(screen, picked.day);
        // With one occasion saved, item 0 stays the add entry and the occasion follows at position
        // 1.
        assertEquals("سالگرد ازدواج", alert().getListView().getItemAtPosition(1));
        shadowOf(alert()).clickOnItem(1);
        idle();
        // Item 1 opens a dialog whose positive button deletes the occasion.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("مناسبت حذف شد", ShadowToast.getTextOfLatestToast());
        main = contentRoot(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        assertNotNull(find(main, "برای این روز مناسبتی ثبت نشده است."));
        assertNull(find(main, "سالگرد ازدواج"));
    }

    /** Answers the document request the tapped row started with a content Uri, as the picker would. */
    private static void pick(GeneralSettingsActivity screen, String row, String action, Uri file) {
        tap(screen, row);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        idle();
    }

    /** Drops the database and every preference file, as after a fresh install. */
    private void freshInstall() throws Exception {
        // The open database is closed before its file is deleted.
        AppDatabase.get(app).close();
        app.deleteDatabase("taghvimeshift.db");
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears AppDatabase's static instance by reflection so the next get opens a new database
        // rather than returning the closed one.
        instance.set(null, null);
        for (File f : new File(app.getDataDir(), "shared_prefs").listFiles()) {
            // Each file's name without .xml is its preference name, so every preference store is
            // removed.
            app.deleteSharedPreferences(f.getName().replace(".xml", ""));
        }
    }

    @Test
    public void backupHoldsEveryStoreAndRestoresItIntoAFreshInstall() throws Exception {
        AppDatabase db = AppDatabase.get(app);
        ShiftPlan plan = new ShiftPlan();
        plan.company = "پالایشگاه";
        plan.team = "B";
        plan.anchorJdn = PersianDate.todayTehran().toJdn();
        plan.pattern = "D,N,O,O";
        plan.active = true;
        db.savePlan(plan);
        CardexRecord work = new CardexRecord();
        work.date = PersianDate.todayTehran().toString();
        work.jdn = PersianDate.todayTehran().toJdn();
        work.note = "تحویل گزارش";
        db.saveCardex(work);
        UserEvent occasion = new UserEvent();
        occasion.year = 1404;
        occasion.month = 2;
        occasion.day = 3;
        occasion.title = "تولد";
        occasion.holiday = true;
        db.saveUserEvent(occasion);
        // Besides the database, values go into Prefs, ShiftPreferences, PersonalStore and the
        // notebook preferences, so the backup must carry each store.
        Prefs.setDefaultScreen(app, "cardex");
        Prefs.setHijriManualOffset(app, 1);
        ShiftPreferences.Profile day = ShiftPreferences.get(app, "D");
        ShiftPreferences.save(app, new ShiftPreferences.Profile("D", "صبح‌کار", "ص", 420, 900, day.color, true, false));
        PersonalStore.save(app, new JSONObject().put("title", "خرید دارو"));
        // commit writes synchronously, so the notebook item is on disk before the backup runs.
        app.getSharedPreferences("ixtevik_private_notebook", 0).edit()
                .putString("items", new JSONArray().put(new JSONObject().put("id", "n1").put("title", "دفترچه")).toString()).commit();

        Uri backup = Uri.parse("content://documents/ShiftCalendar-Backup.json");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Writes to this Uri through the content resolver go into the byte array, so the backup
        // text can be read back.
        shadowOf(app.getContentResolver()).registerOutputStream(backup, file);
        GeneralSettingsActivity screen = settings();
        pick(screen, "ساخت فایل پشتیبان", Intent.ACTION_CREATE_DOCUMENT, backup);
        assertEquals("پشتیبان ساخته شد", awaitToast("پشتیبان ساخته شد"));
        String text = file.toString("UTF-8");
        // Each value set above, at least one per store, must appear in the backup; the preference
        // is matched as a JSON pair with a space after the colon.
        for (String held : new String[]{"پالایشگاه", "تحویل گزارش", "تولد", "\"defaultScreen\": \"cardex\"", "صبح‌کار", "خرید دارو", "دفترچه"}) {
            assertTrue(held, text.contains(held));
        }

        freshInstall();
        // The same bytes are registered as the input for the restore.
        shadowOf(app.getContentResolver()).registerInputStream(backup, new ByteArrayInputStream(file.toByteArray()));
        // After the wipe, a new database starts with a different active plan, so finding the saved
        // plan later proves the restore wrote it.
        assertEquals("جنرال", AppDatabase.get(app).activePlan().company);
        screen = settings();
        pick(screen, "بازیابی فایل پشتیبان", Intent.ACTION_OPEN_DOCUMENT, backup);
        // Restoring asks for confirmation, which is answered with the positive button.
        assertEquals("تأیید بازیابی", shadowOf(alert()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("بازیابی با موفقیت انجام شد", awaitToast("بازیابی با موفقیت انجام شد"));
        db = AppDatabase.get(app);
        assertEquals("پالایشگاه", db.activePlan().company);
        assertEquals("تحویل گزارش", db.cardex(work.date).note);
        assertTrue(db.userEvents(new PersianDate(1404, 2, 3)).get(0).holiday);
        assertEquals("cardex", Prefs.defaultScreen(app));
        assertEquals(1, Prefs.hijriManualOffset(app));
        assertEquals("صبح‌کار", ShiftPreferences.title(app, "D"));
        assertEquals("خرید دارو", PersonalStore.all(app).getJSONObject(0).getString("title"));
        assertEquals("دفترچه", NotebookActivity.exportJson(app).getJSONObject(0).getString("title"));

        // A JSON file that is not a backup is refused and changes nothing.
        Uri other = Uri.parse("content://documents/other.json");
        // Valid JSON with a plans array, but not a recognised backup.
        shadowOf(app.getContentResolver()).registerInputStream(other, new ByteArrayInputStream("{\"plans\": []}".getBytes(StandardCharsets.UTF_8)));
        pick(screen, "بازیابی فایل پشتیبان", Intent.ACTION_OPEN_DOCUMENT, other);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("عملیات پشتیبان‌گیری/بازیابی ناموفق بود", awaitToast("عملیات پشتیبان‌گیری/بازیابی ناموفق بود"));
        // The failure is logged under this tag, and its cause carries the format error message.
        Throwable why = ShadowLog.getLogsForTag("IXTEVIK_BACKUP").get(0).throwable;
        assertEquals("قالب فایل پشتیبان شناخته\u200cشده نیست", why.getCause().getMessage());
        // The plan restored earlier is still active, so the refused file changed nothing.
        assertEquals("پالایشگاه", AppDatabase.get(app).activePlan().company);
    }

    @Test
    public void widgetColourChoiceIsSavedAndDrawnByTheWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // A large widget instance is registered so the saved theme can be checked on its rendered
        // views.
        int id = shadowOf(manager).createWidget(ShiftWidgetProviderLarge.class, R.layout.widget_shift_large);
        GeneralSettingsActivity screen = settings();
        tap(screen, "ویجت صفحه اصلی");
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(WidgetSettingsActivity.class.getName(), open.getComponent().getClassName());
        WidgetSettingsActivity widgets = Robolectric.buildActivity(WidgetSettingsActivity.class, open).setup().get();
        assertNotNull(find(contentRoot(widgets), "✓ IXTEVIK"));

        click(contentRoot(widgets), "آبی");
        assertNotNull(find(contentRoot(widgets), "✓ آبی"));
        // Choosing blue stores theme 1 in the widget preferences.
        assertEquals(1, app.getSharedPreferences("ixtevik_widget_board", 0).getInt("theme", 0));
        View board = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_content);
        int blue = ((GradientDrawable) app.getDrawable(R.drawable.widget_board_bg_blue)).getColor().getDefaultColor();
        // The widget's content background is compared by colour with the blue board drawable.
        assertEquals(blue, ((GradientDrawable) board.getBackground()).getColor().getDefaultColor());
        // A preset theme keeps the custom background layer hidden.
        assertEquals(View.GONE, shadowOf(manager).getViewFor(id).findViewById(R.id.widget_custom_background).getVisibility());

        click(contentRoot(widgets), "سفارشی");
        assertEquals("رنگ سفارشی ویجت", shadowOf(alert()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the custom colour dialog stores theme 5.
        assertEquals(5, app.getSharedPreferences("ixtevik_widget_board", 0).getInt("theme", 0));
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_custom_background).getVisibility());
        // With a custom colour the custom layer is shown, and the content background becomes fully
        // transparent, alpha 0.
        assertEquals(0, ((ColorDrawable) widget.findViewById(R.id.widget_content).getBackground()).getAlpha());
    }

    @Test
    public void aboutShowsTheManifestVersionAndFeedbackOpensMail() {
        GeneralSettingsActivity screen = settings();
        tap(screen, "درباره برنامه");
        Intent about = shadowOf(screen).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        View page = contentRoot(Robolectric.buildActivity(AboutActivity.class, about).setup().get());
        // The version line shown must read 1.0.0.
        assertTrue(visibleTexts(page).contains("نسخه 1.0.0"));

        tap(screen, "ارسال بازخورد");
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Feedback opens a mailto address that is not empty, through ACTION_SENDTO.
        assertFalse(mail.getData().getSchemeSpecificPart().isEmpty());
    }
}
