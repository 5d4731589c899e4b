/*
 * Acts as a pass-through launch screen: it sets up install-source preferences, notification
 * channels, the data-update job schedule and a background update check, then opens the chosen
 * start screen and finishes itself so it never stays on the back stack.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.reminder.ReminderNotifications;
import com.ixtevik.taghvimeshift.reminder.ReminderScheduler;
import com.ixtevik.taghvimeshift.update.AppUpdateManager;
import com.ixtevik.taghvimeshift.update.DataUpdateJobService;

public final class LaunchActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Prefs.ensureInitialInstallSource(this);
        ReminderNotifications.ensureChannels(this);
        DataUpdateJobService.syncSchedule(this);
        AppUpdateManager.maybeCheckDirectInBackground(this);
        if (Prefs.reminderEnabled(this)) {
            // Reminder sync runs on its own thread so onCreate can forward at once, and it is
            // skipped while reminders are off.
            new Thread(() -> ReminderScheduler.sync(this), "taghvimeshift-launch-reminder").start();
        }
        Intent next = new Intent(this, targetActivity(this));
        // A class-based Intent always has a component, so this holds exactly when the target is
        // MainActivity; MainBackRouter adds the same extra.
        if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName()))
            next.putExtra(MainActivity.EXTRA_SKIP_DEFAULT, true);
        startActivity(next); finish();
    }
    static Class<?> targetActivity(Activity a) {
        // Onboarding wins first; after it, a null or unrecognised saved screen falls back to
        // MainActivity.
        if (!Prefs.onboardingComplete(a)) return FirstRunActivity.class;
        String saved = Prefs.defaultScreen(a);
        if ("features".equals(saved)) return FeatureHubActivity.class;
        if ("four_shift".equals(saved)) return FourShiftActivity.class;
        if ("cardex".equals(saved)) return CardexActivity.class;
        if ("settings".equals(saved)) return GeneralSettingsActivity.class;
        return MainActivity.class;
    }
}
