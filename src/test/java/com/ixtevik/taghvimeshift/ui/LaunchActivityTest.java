/*
 * Robolectric test that starts the activity through the package's own launcher intent and checks
 * where it forwards. On a fresh install it must go to onboarding and register the daily
 * calendar-data job. After the onboarding flag and a default screen are stored, a second launch
 * must go to that screen. The launch() helper builds the activity, requires it to finish itself
 * and returns the intent it started next.
 */
package com.ixtevik.taghvimeshift.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkManager;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.data.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class LaunchActivityTest {

    /**
     * Starts the activity with the same intent the home screen would use and returns the intent it
     * forwarded to. The caller reads the target class from getComponent().
     */
    private static Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
        // The activity only routes: it must already be finishing after setup, otherwise it stayed
        // on screen instead of handing off.
        assertTrue(controller.get().isFinishing());
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void freshInstallEndsOnFirstRunThenOnTheSavedScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(FirstRunActivity.class.getName(), launch().getComponent().getClassName());
        // The daily event-bank job was scheduled through the real WorkManager.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("taghvimeshift-calendar-data-update").get().size());

        // Both preferences are written before the second launch because the routing decision is
        // read when the activity is created.
        Prefs.setOnboardingComplete(app, true);
        Prefs.setDefaultScreen(app, "cardex");
        assertEquals(CardexActivity.class.getName(), launch().getComponent().getClassName());
    }
}
