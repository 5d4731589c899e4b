/*
 * Runs one long scenario on the shift-type list screen and checks both the list texts and
 * ShiftPreferences. It edits the day shift's titles, hours and colour, refuses an empty title,
 * adds and then deletes a custom type, and restores the defaults. Buttons are found by their
 * labels, so each lookup also confirms the prior state; for instance, the time buttons are found
 * reading 07:00 and 15:00 before the edit. press clicks a dialog button and then drains the main
 * looper, so dialog callbacks and list redraws finish before the next assertion.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.dialog;
import static com.ixtevik.taghvimeshift.Screens.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ShiftTypesActivityTest {

    /**
     * The newest dialog, cast to AlertDialog. Time and colour pickers also become the newest, so
     * callers capture the editor before opening them.
     */
    private static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Views of the given class under v, in tree order. */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * TimePickerDialog is an AlertDialog, so press confirms it with the positive button like any
     * other dialog.
     */
    private static void pickTime(View form, String button, int hour, int minute) {
        click(form, button);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private static void fill(String title, String shortTitle) {
        // In the newest dialog, the first EditText is the full title and the second the short
        // title.
        List<EditText> inputs = all(dialog(), EditText.class, new ArrayList<>());
        inputs.get(0).setText(title);
        inputs.get(1).setText(shortTitle);
    }

    @Test
    public void typesAreEditedAddedDeletedAndReset() {
        Application app = RuntimeEnvironment.getApplication();
        View list = contentRoot(Robolectric.buildActivity(ShiftTypesActivity.class).setup().get());

        // The day shift: title, hours and colour, saved.
        click(list, "ویرایش این نوع شیفت");
        // Captured before the time and colour pickers open, because they replace the latest dialog
        // that press would otherwise reach.
        AlertDialog edit = latest();
        View form = dialog();
        fill("روزکار صبح", "ر");
        pickTime(form, "شروع: 07:00", 6, 30);
        pickTime(form, "پایان: 15:00", 14, 30);
        click(form, "انتخاب رنگ");
        // Clicks the third swatch of the first colour grid. Its colour is the rgb(83, 103, 199)
        // stored for D below.
        all(dialog(), GridLayout.class, new ArrayList<>()).get(0).getChildAt(2).performClick();
        press(edit, DialogInterface.BUTTON_POSITIVE);
        // A valid save closes the editor and redraws the row with both titles and the new hours.
        assertFalse(edit.isShowing());
        assertTrue(visibleTexts(list).contains("روزکار صبح  (ر)"));
        assertTrue(visibleTexts(list).contains("ساعت: 06:30 تا 14:30 • یادآوری فعال"));
        assertEquals(Color.rgb(83, 103, 199), ShiftPreferences.get(app, "D").color);

        // An empty title is refused and the dialog stays open.
        click(list, "ویرایش این نوع شیفت");
        edit = latest();
        // Two spaces count as empty, so the title is trimmed before the check; the stored title
        // keeps the earlier edit.
        fill("  ", "ر");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isShowing());
        assertEquals("عنوان کامل و کوتاه باید وارد شود", ShadowToast.getTextOfLatestToast());
        assertEquals("روزکار صبح", ShiftPreferences.get(app, "D").title);
        edit.dismiss();

        // A custom type made through the editor joins the list, then is deleted.
        click(list, "＋ افزودن / مدیریت نوع‌های شیفت");
        // New types are added from inside the manager dialog. When no hours are picked, the new
        // type gets 08:00 to 16:00.
        click(dialog(), "＋ افزودن نوع شیفت جدید");
        fill("کشیک", "ک");
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(visibleTexts(list).contains("کشیک  (ک)"));
        assertTrue(visibleTexts(list).contains("ساعت: 08:00 تا 16:00 • یادآوری فعال"));
        click(list, "＋ افزودن / مدیریت نوع‌های شیفت");
        click(dialog(), "ویرایش «کشیک»");
        // In the per-type editor the neutral button deletes the custom type, which then leaves the
        // list.
        press(latest(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(visibleTexts(list).contains("کشیک  (ک)"));

        // The reset brings the defaults back.
        click(list, "بازگردانی تنظیمات اولیهٔ شیفت‌ها");
        // Confirming the reset restores the default title, the hours 07:00 to 15:00 and the colour
        // rgb(216, 148, 47) for D.
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(visibleTexts(list).contains("روزکار  (ر)"));
        assertTrue(visibleTexts(list).contains("ساعت: 07:00 تا 15:00 • یادآوری فعال"));
        assertEquals(Color.rgb(216, 148, 47), ShiftPreferences.get(app, "D").color);
    }
}
