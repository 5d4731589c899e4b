/*
 * Runs a round trip between the cardex sheet and the note screen under Robolectric. Clicking
 * today's note cell starts an intent, and the test builds the note activity from that intent. It
 * applies an edit, saves, and resumes the sheet. After each trip it checks the cell's content
 * description, the month's note count in the summary and the record stored for today's date.
 * editNote pauses the sheet before the note screen opens and resumes it after saving, so the
 * checks read the sheet's views after resume.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.find;
import static com.ixtevik.taghvimeshift.Screens.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class WorkNoteActivityTest {
    /**
     * One Tehran date serves three uses: it finds the row, it must equal the intent's "date"
     * extra, and it is the database key.
     */
    private final PersianDate today = PersianDate.todayTehran();

    /** Today's «یادداشت» cell: the third cell of the row whose day cell names today. */
    private View noteCell(View root) {
        // The match is on a prefix, so descriptions that continue after the date still match. If
        // no view matches, day is null and the next line throws.
        View day = first(root, v -> v.getContentDescription() != null && v.getContentDescription().toString().startsWith("روز " + today.displayLong()));
        // The row layout is taken as given: the note cell is child 2 of the day cell's parent.
        return ((ViewGroup) day.getParent()).getChildAt(2);
    }

    /**
     * Depth-first pre-order search that includes v itself. It returns the first match in child
     * order, or null when nothing matches.
     */
    private static View first(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The month's note count: the text after the summary's «یادداشت» title. */
    private static String noteCount(View root) {
        List<String> texts = visibleTexts(root);
        // If the title is absent, indexOf gives -1, and this returns the first visible text
        // instead of failing.
        return texts.get(texts.indexOf("یادداشت") + 1);
    }

    /** Opens the note from the sheet's cell, lets edit change the screen, saves, and returns to the sheet. */
    private void editNote(ActivityController<CardexActivity> sheet, Consumer<WorkNoteActivity> edit) {
        noteCell(contentRoot(sheet.get())).performClick();
        // The shadow hands over the intent recorded by the click, which is checked before the note
        // screen is built from it.
        Intent intent = shadowOf(sheet.get()).getNextStartedActivity();
        assertEquals(today.toString(), intent.getStringExtra("date"));
        sheet.pause();
        // setup() takes the activity through create, start and resume, so its views exist before
        // edit runs.
        WorkNoteActivity note = Robolectric.buildActivity(WorkNoteActivity.class, intent).setup().get();
        edit.accept(note);
        click(contentRoot(note), "ذخیره");
        // Saving must close the note screen, otherwise the sheet would not be the foreground
        // screen on resume.
        assertTrue(note.isFinishing());
        sheet.resume();
    }

    @Test
    public void noteWithTimeShowsInTheRowAndMonthCountAndClearingRemovesIt() {
        ActivityController<CardexActivity> sheet = Robolectric.buildActivity(CardexActivity.class).setup();
        assertEquals("۰", noteCount(contentRoot(sheet.get())));

        editNote(sheet, note -> {
            ((EditText) first(contentRoot(note), v -> v instanceof EditText)).setText("تحویل گزارش");
            click(contentRoot(note), "انتخاب ساعت");
            // The latest dialog is the picker opened by the click just above.
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(9, 30);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The screen shows the time zero-padded in Persian digits, while the stored value
            // below uses Latin digits "09:30".
            assertTrue(visibleTexts(contentRoot(note)).contains("ساعت: ۰۹:۳۰"));
        });
        View root = contentRoot(sheet.get());
        assertTrue(noteCell(root).getContentDescription().toString().startsWith("یادداشت ثبت شده"));
        assertEquals("۱", noteCount(root));
        CardexRecord saved = AppDatabase.get(RuntimeEnvironment.getApplication()).cardex(today.toString());
        assertEquals("تحویل گزارش", saved.note);
        assertEquals("09:30", saved.noteTime);
        assertEquals("", saved.noteInk);

        // The edit text is found by its current text, which is the note saved in the first trip.
        editNote(sheet, note -> {
            ((EditText) find(contentRoot(note), "تحویل گزارش")).setText("");
            click(contentRoot(note), "بدون ساعت");
            click(contentRoot(note), "پاک‌کردن");
        });
        root = contentRoot(sheet.get());
        assertTrue(noteCell(root).getContentDescription().toString().startsWith("یادداشت؛"));
        assertEquals("۰", noteCount(root));
        // Empty text with no time removes the whole record, not just its fields.
        assertNull(AppDatabase.get(RuntimeEnvironment.getApplication()).cardex(today.toString()));
    }
}
