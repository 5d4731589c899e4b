package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.dialog;
import static com.ixtevik.taghvimeshift.Screens.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.PersianDate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CardexActivityTest {

    /** Texts of the status cell of the given day's row on the work sheet. */
    static List<String> rowStatus(Activity cardex, int day) {
        LinearLayout rows = (LinearLayout) MainActivityTest.all(contentRoot(cardex), ScrollView.class, new ArrayList<>()).get(0).getChildAt(0);
        return visibleTexts(((LinearLayout) rows.getChildAt(day - 1)).getChildAt(1));
    }

    /** The value shown next to a label: the month's count in the header, the total at the foot. */
    static String after(Activity a, String label, boolean last) {
        List<String> texts = visibleTexts(contentRoot(a));
        return texts.get((last ? texts.lastIndexOf(label) : texts.indexOf(label)) + 1);
    }

    @Test
    public void leaveFromCalendarAndBulkLeaveShowOnTheSheet() {
        Activity main = FirstRunActivityTest.onboard("فولاد مبارکه");
        PersianDate first = PersianDate.todayTehran().firstOfMonth();
        GridLayout grid = MainActivityTest.all(contentRoot(main), GridLayout.class, new ArrayList<>()).get(0);
        int day = 1;
        while (!"ر".equals(((TextView) ((LinearLayout) grid.getChildAt(7 + first.dayOfWeek() + day - 1)).getChildAt(1)).getText().toString())) day++;
        grid.getChildAt(7 + first.dayOfWeek() + day - 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog(), "مرخصی استحقاقی");
        click(dialog(), "ذخیره");

        contentRoot(main).findViewWithTag("CardexActivity").performClick();
        Activity cardex = FirstRunActivityTest.open(shadowOf(main).getNextStartedActivity());
        assertTrue(cardex instanceof CardexActivity);
        assertEquals("مرخصی روزانه", rowStatus(cardex, day).get(1));
        assertEquals("۱", after(cardex, "مرخصی", false));
        assertEquals("۸ ساعت", after(cardex, "مرخصی", true));

        click(contentRoot(cardex), "مرخصی گروهی");
        // One box per day of the month; a ticked box takes a working day with no entry.
        List<Integer> ticked = new ArrayList<>();
        List<CheckBox> boxes = MainActivityTest.all(dialog(), CheckBox.class, new ArrayList<>());
        for (int i = 0; i < boxes.size() && ticked.size() < 2; i++) {
            if (boxes.get(i).isEnabled() && !boxes.get(i).isChecked()) { boxes.get(i).setChecked(true); ticked.add(i + 1); }
        }
        click(dialog(), "اعمال تغییرات");
        for (int d : ticked) assertEquals("مرخصی روزانه", rowStatus(cardex, d).get(1));
        assertEquals("مرخصی روزانه", rowStatus(cardex, day).get(1));
        assertEquals("۳", after(cardex, "مرخصی", false));
        assertEquals("۲۴ ساعت", after(cardex, "مرخصی", true));
    }
}
