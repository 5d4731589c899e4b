/*
 * Checks that the start-screen choice in general settings decides what the launcher opens. After
 * onboarding, the test reaches settings from the calendar and picks the fourth entry, and a fresh
 * launch then lands on CardexActivity.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixtevik.taghvimeshift.AppTestRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class GeneralSettingsActivityTest {

    @Test
    public void chosenStartScreenIsTheOneLaunchOpens() {
        Activity main = FirstRunActivityTest.onboard("فولاد مبارکه");
        BackDockTest.tap(main, "نمودار");
        Activity settings = FirstRunActivityTest.open(shadowOf(main).getNextStartedActivity());
        LinearLayout startBox = (LinearLayout) find(contentRoot(settings), "صفحه شروع برنامه").getParent();
        // The spinner is the second child of the box that holds the label.
        Spinner spinner = (Spinner) startBox.getChildAt(1);
        assertEquals("تقویم ماهانه", spinner.getSelectedItem());
        spinner.setSelection(3);
        // Advances the main looper 100 ms so the selection's listener runs before the next launch
        // reads the choice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("کارکرد", spinner.getSelectedItem());

        Activity opened = FirstRunActivityTest.launch();
        assertEquals(CardexActivity.class, opened.getClass());
        assertNotNull(find(contentRoot(opened), "مرخصی گروهی"));
    }
}
