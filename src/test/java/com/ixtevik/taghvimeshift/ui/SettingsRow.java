package com.ixtevik.taghvimeshift.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixtevik.taghvimeshift.Screens;

import org.robolectric.Robolectric;

/** Test helpers: open a screen through its row in the general settings, and wait for the app's worker threads. */
final class SettingsRow {
    private SettingsRow() {}

    /** Taps the settings row with this title and starts the activity its intent names. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(String title) throws Exception {
        Activity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        View row = (View) Screens.find(Screens.contentRoot(settings), title).getParent().getParent();
        row.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertNotNull("declared in the manifest", settings.getPackageManager().resolveActivity(intent, 0));
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Joins the reminder threads the screens start, then runs what they posted back. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.equals("taghvimeshift-reminder-settings") || name.equals("shift-inline-reminders")) thread.join(30000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
