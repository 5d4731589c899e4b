/*
 * Exercises the to-do screen in two tests. The first adds, edits, ticks and deletes one task,
 * checks that an empty text is refused, and reads the counts line after each step. The second
 * imports 200 legacy tasks through PersonalStore and checks the stored list holds 200 distinct
 * ids. The dialog button press and the typed view walk come from FeatureHubActivityTest, and tap
 * is left non-private.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.find;
import static com.ixtevik.taghvimeshift.Screens.visibleTexts;
import static com.ixtevik.taghvimeshift.ui.FeatureHubActivityTest.positive;
import static com.ixtevik.taghvimeshift.ui.FeatureHubActivityTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtevik.taghvimeshift.AppTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class TodoListActivityTest {

    /** A finger down and up inside the view (the buttons act on touch, not on click). */
    static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the view out
        // Both events use one timestamp as down and event time. The coordinates (2, 2) are in the
        // view's own space, so the touch lands just inside its top-left corner.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, 2, 2, 0);
            v.dispatchTouchEvent(e);
            // Each obtained event is recycled after dispatch, so the pool gets it back.
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText input() {
        // The first EditText in the newest dialog's window, which is the task text field.
        return views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
    }

    @Test
    public void taskIsAddedEditedTickedAndDeletedAndAnEmptyOneRefused() {
        TodoListActivity a = Robolectric.buildActivity(TodoListActivity.class).setup().get();
        View root = contentRoot(a);
        tap(find(root, "کار جدید"));
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // An empty text keeps the editor open and puts an error on the field, and the list stays
        // empty.
        positive();
        assertTrue(editor.isShowing());
        assertEquals("متن کار را وارد کنید", input().getError().toString());
        assertTrue(visibleTexts(root).contains("هنوز کاری ثبت نشده"));

        input().setText("خرید نان");
        positive();
        // Clicking a task's text reopens the editor for that task. Saving replaces the text rather
        // than adding a row, so the total stays 1.
        click(root, "خرید نان");
        input().setText("خرید نان و شیر");
        positive();
        ViewGroup row = (ViewGroup) find(root, "خرید نان و شیر").getParent();
        assertTrue(visibleTexts(root).contains("همه: 1   •   انجام‌شده: 0   •   باقی‌مانده: 1"));

        // Child 1 of the row is the done toggle, so the counts become 1 / 1 / 0.
        row.getChildAt(1).performClick();
        assertTrue(visibleTexts(root).contains("همه: 1   •   انجام‌شده: 1   •   باقی‌مانده: 0"));

        // Looked up again after the tick so the delete acts on the row now on screen. Child 3 is
        // the delete control, which reacts to touch, hence tap; the positive button confirms.
        row = (ViewGroup) find(root, "خرید نان و شیر").getParent();
        tap(row.getChildAt(3));
        positive();
        assertTrue(visibleTexts(root).contains("هنوز کاری ثبت نشده"));
    }

    /** Old personal tasks move into the list once, each under an id of its own. */
    @Test
    public void legacyTasksAreImportedWithDistinctIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONArray legacy = new JSONArray();
        // Ids 1 to 200 go in. Both the screen's counts and the JSON under "items" in
        // ixtevik_todo_v2 must reach 200, and the HashSet drops repeats, so any shared id lowers
        // the size.
        for (int i = 1; i <= 200; i++) legacy.put(new JSONObject().put("id", i).put("title", "کار " + i));
        PersonalStore.importJson(app, new JSONObject().put("items", legacy));
        TodoListActivity a = Robolectric.buildActivity(TodoListActivity.class).setup().get();
        assertTrue(visibleTexts(contentRoot(a)).contains("همه: 200   •   انجام‌شده: 0   •   باقی‌مانده: 200"));
        JSONArray items = new JSONArray(app.getSharedPreferences("ixtevik_todo_v2", Context.MODE_PRIVATE).getString("items", "[]"));
        HashSet<Long> ids = new HashSet<>();
        for (int i = 0; i < items.length(); i++) ids.add(items.getJSONObject(i).getLong("id"));
        assertEquals(200, ids.size());
    }
}
