/*
 * Tests the dock at the bottom of each main screen. After onboarding, each tab starts its activity
 * with REORDER_TO_FRONT, and the opened screen marks its own tab with a background. Back from a
 * tab screen, or its calendar tab, goes to MainActivity with EXTRA_SKIP_DEFAULT, and a
 * MainActivity started without that extra forwards to the saved default screen and finishes.
 * Onboarding and opening started intents go through the FirstRunActivityTest helpers.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.data.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class BackDockTest {

    /** The dock: the last child of the screen's root. */
    static ViewGroup dock(Activity a) {
        // The content root is cast to a ViewGroup, and the dock is found only by being its last
        // child.
        ViewGroup root = (ViewGroup) contentRoot(a);
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    /** Taps the dock's tab that shows the label (a touch on the label lands on its tab). */
    static void tap(Activity a, String label) {
        ((View) find(dock(a), label).getParent()).performClick();
    }

    @Test
    public void tabsOpenEachMainScreenAndBackReturnsToTheDefault() {
        Activity main = FirstRunActivityTest.onboard("فولاد مبارکه");
        String[][] tabs = {{"چهارشیفت", "FourShiftActivity"}, {"کارکرد", "CardexActivity"},
                {"نمودار", "GeneralSettingsActivity"}, {"امکانات", "FeatureHubActivity"}};
        Activity cardex = null;
        for (String[] tab : tabs) {
            tap(main, tab[0]);
            Intent next = shadowOf(main).getNextStartedActivity();
            // Each tab starts an activity in the package's ui subpackage, named by the second
            // entry of the pair, which is also the tab's tag.
            assertEquals(main.getPackageName() + ".ui." + tab[1], next.getComponent().getClassName());
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            Activity screen = FirstRunActivityTest.open(next);
            assertFalse(screen.isFinishing());
            // The dock on the opened screen marks its own tab.
            assertNotNull(dock(screen).findViewWithTag(tab[1]).getBackground());
            assertNull(dock(screen).findViewWithTag("MainActivity").getBackground());
            if (tab[1].equals("CardexActivity")) cardex = screen;
        }

        cardex.onBackPressed();
        Intent back = shadowOf(cardex).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Without this extra MainActivity would forward to the default screen again, so back could
        // never reach the calendar.
        assertTrue(back.getBooleanExtra(MainActivity.EXTRA_SKIP_DEFAULT, false));
        tap(cardex, "تقویم");
        assertTrue(shadowOf(cardex).getNextStartedActivity().getBooleanExtra(MainActivity.EXTRA_SKIP_DEFAULT, false));

        // With another default screen, a MainActivity started without the extra opens it instead.
        Prefs.setDefaultScreen(main, "cardex");
        // Built with no extra after the default screen was set to cardex, MainActivity finishes in
        // setup and starts CardexActivity.
        Activity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(plain.isFinishing());
        assertEquals(CardexActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
    }
}
