/*
 * Robolectric test of the notebook screen driven through its visible controls. It covers writing
 * notes on the editor page, list order and numbering, pinning, filtering through the list's search
 * field, and deleting with confirmation. It also checks that a note without a title is refused,
 * the editor stays open and the export holds only the remaining note. Helpers read the screen's
 * EditTexts in tree order and locate a note card's action row from its title text.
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

import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtevik.taghvimeshift.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class NotebookActivityTest {

    /**
     * On the editor page index 0 is the title and index 1 the body. On the list page index 0 is
     * the field typed into for filtering.
     */
    private static List<EditText> fields(NotebookActivity a) {
        return views(contentRoot(a), EditText.class, new ArrayList<>());
    }

    /** Writes a note on a fresh editor page and saves it; returns what the page shows after. */
    private static List<String> write(NotebookActivity a, String title, String body) {
        click(contentRoot(a), "＋ یادداشت");
        fields(a).get(0).setText(title);
        fields(a).get(1).setText(body);
        click(contentRoot(a), "✓ ذخیره");
        return visibleTexts(contentRoot(a));
    }

    /** The card's action buttons: edit, pin, delete. */
    private static ViewGroup actions(NotebookActivity a, String title) {
        // The title view's grandparent is the card; its last child is the row of action buttons.
        ViewGroup card = (ViewGroup) find(contentRoot(a), title).getParent().getParent();
        return (ViewGroup) card.getChildAt(card.getChildCount() - 1);
    }

    @Test
    public void noteIsWrittenPinnedFoundAndDeletedAndOneWithoutTitleRefused() {
        NotebookActivity a = Robolectric.buildActivity(NotebookActivity.class).setup().get();
        write(a, "خرید", "نان و شیر");
        // The clock moves on a second between saves so the second note does not share the first
        // one's time. It is listed first after the save.
        SystemClock.sleep(1000);
        List<String> shown = write(a, "جلسه", "ساعت ده");
        assertTrue(shown.toString(), shown.contains("1.  جلسه") && shown.contains("2.  خرید"));

        // Pinning the older note puts it first.
        actions(a, "خرید").getChildAt(1).performClick();
        shown = visibleTexts(contentRoot(a));
        assertTrue(shown.toString(), shown.contains("1.  📌  خرید") && shown.contains("2.  جلسه"));

        // «شیر» appears only in the body of «خرید», so the filter keeps the pinned note and hides
        // «جلسه».
        fields(a).get(0).setText("شیر");
        shown = visibleTexts(contentRoot(a));
        assertTrue(shown.toString(), shown.contains("1.  📌  خرید") && !shown.contains("2.  جلسه"));

        actions(a, "خرید").getChildAt(2).performClick();
        // Deletion waits for the confirmation dialog's positive button.
        positive();
        shown = visibleTexts(contentRoot(a));
        assertTrue(shown.toString(), shown.contains("1.  جلسه") && shown.contains("تعداد یادداشت‌ها: 1"));

        // With an empty title the save is refused with a toast and the page still shows the
        // new-note editor. The export then counts only «جلسه».
        shown = write(a, "", "بدون عنوان");
        assertEquals("عنوان یادداشت الزامی است", ShadowToast.getTextOfLatestToast());
        assertTrue(shown.contains("یادداشت جدید"));
        assertEquals(1, NotebookActivity.exportJson(a).length());
    }
}
