/*
 * Walks one colleague through the colleagues screen. The add dialog refuses an entry with no name,
 * then saves it; the entry is edited in place; its mobile number starts the dialler; and delete,
 * after confirmation, empties the list. After each step the test reads AppDatabase to confirm the
 * stored record, and visibleTexts or find to confirm what the screen shows.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.dialog;
import static com.ixtevik.taghvimeshift.Screens.find;
import static com.ixtevik.taghvimeshift.Screens.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.Colleague;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ColleaguesActivityTest {

    /** The form's fields in order: team, name, role, mobile1, mobile2, phone, info. */
    private static List<EditText> fields(View view, List<EditText> out) {
        // Depth-first with each node before its children, so the indexes match the layout order
        // the doc comment lists.
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void aColleagueIsAddedEditedListedUnderTheTeamDialledAndDeleted() throws Exception {
        Activity screen = SettingsRow.open("همکاران");
        View root = contentRoot(screen);
        AppDatabase db = AppDatabase.get(screen);
        click(root, "افزودن همکار");
        List<EditText> form = fields(dialog(), new ArrayList<>());
        form.get(0).setText("B");
        form.get(3).setText("09121234567");
        click(dialog(), "ذخیره");
        // Without a name nothing is saved and the form stays open.
        assertEquals("نام همکار را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(db.colleagues().isEmpty());
        // The name is padded with spaces; the saved record holds it trimmed.
        form.get(1).setText("  رضا کریمی ");
        click(dialog(), "ذخیره");
        Colleague saved = db.colleagues().get(0);
        assertEquals("رضا کریمی", saved.name);
        assertEquals("09121234567", saved.mobile1);
        List<String> shown = visibleTexts(root);
        // The name must be the very next visible text after its team heading, so the entry is
        // listed under team B.
        assertEquals(shown.indexOf("گروه B") + 1, shown.indexOf("رضا کریمی"));

        click(root, "ویرایش");
        // The edit dialog is a new view tree, so its fields are collected again; it opens
        // prefilled with the saved name.
        form = fields(dialog(), new ArrayList<>());
        assertEquals("رضا کریمی", form.get(1).getText().toString());
        form.get(2).setText("سرشیفت");
        click(dialog(), "ذخیره");
        // Still one record: editing replaces the entry rather than adding another.
        assertEquals(1, db.colleagues().size());
        assertEquals("سرشیفت", db.colleagues().get(0).role);
        assertNotNull(find(root, "سرشیفت"));

        click(root, "همراه: 09121234567");
        // Only a dial intent is started, so the number is placed in the dialler without a call
        // being made.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09121234567", dial.getDataString());

        click(root, "حذف");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is checked only after the main looper runs the work queued by the confirm
        // button.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.colleagues().isEmpty());
        assertNull(find(root, "رضا کریمی"));
        assertNotNull(find(root, "هنوز همکاری ثبت نشده است."));
    }
}
