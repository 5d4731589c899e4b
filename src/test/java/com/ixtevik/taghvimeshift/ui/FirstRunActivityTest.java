/*
 * Tests the first-run flow from the launcher screen. launch follows LaunchActivity to the screen
 * it starts, open builds any activity an intent names, and onboard chooses a workplace and team A,
 * then opens the screen that follows. One test checks that a listed workplace ends on the calendar
 * with the plan saved and onboarding marked complete. The other checks that a custom workplace
 * with no name is refused.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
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

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class FirstRunActivityTest {

    /** Starts the app from the launcher and follows it to the screen it opens. */
    static Activity launch() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Robolectric records started intents without creating the activities, so the next screen
        // is built by hand from the recorded intent.
        Intent next = shadowOf(launch).getNextStartedActivity();
        return open(next);
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            // The class is looked up by the component name, so the intent must carry an explicit
            // component; a missing class becomes a test failure.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A fresh install through first run: a listed workplace, then its team A. */
    static Activity onboard(String company) {
        Activity first = launch();
        click(contentRoot(first), company);
        click(contentRoot(first), "گروه / الگو: A");
        // Choosing the team closes the first-run screen before the next one is opened.
        assertTrue(first.isFinishing());
        return open(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void listedWorkplaceAndTeamLandOnTheCalendar() {
        Activity main = onboard("فولاد مبارکه");
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());
        assertTrue(Prefs.onboardingComplete(main));
        assertEquals("فولاد مبارکه", AppDatabase.get(main).activePlan().company);
        assertEquals("A", AppDatabase.get(main).activePlan().team);
        assertNotNull(find(contentRoot(main), "طبق برنامه: "));
    }

    @Test
    public void customWorkplaceWithoutNameIsRefused() {
        Activity first = launch();
        View root = contentRoot(first);
        click(root, "محل کار دیگر / سفارشی‌سازی");
        click(root, "ذخیره و ورود به برنامه");
        assertEquals("نام محل کار را وارد کنید", ShadowToast.getTextOfLatestToast());
        assertFalse(first.isFinishing());
        // Nothing was started and nothing was stored, so a refused entry leaves the app still in
        // first run.
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(Prefs.onboardingComplete(RuntimeEnvironment.getApplication()));
    }
}
