/*
 * Keeps the daily background calendar-data check in line with the user's preferences. When
 * automatic updates are off it cancels the unique periodic job; otherwise it enqueues the job with
 * a network constraint taken from the chosen update network.
 */
package com.ixtevik.taghvimeshift.update;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ixtevik.taghvimeshift.data.Prefs;

import java.util.concurrent.TimeUnit;

public final class CalendarUpdateScheduler {
    private static final String UNIQUE_WORK = "taghvimeshift-calendar-data-update";

    private CalendarUpdateScheduler() {}

    public static void syncSchedule(Context context) {
        Context app = context.getApplicationContext();
        WorkManager manager = WorkManager.getInstance(app);
        if (!Prefs.autoDataUpdate(app)) {
            manager.cancelUniqueWork(UNIQUE_WORK);
            return;
        }
        // Only the value "wifi" requires an unmetered network; any other setting, including "ask",
        // lets the job run on any connection.
        NetworkType network = "wifi".equals(Prefs.updateNetwork(app))
                ? NetworkType.UNMETERED
                : NetworkType.CONNECTED;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(network)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                CalendarUpdateWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build();
        // With the UPDATE policy the existing job's constraints are changed in place, so calling
        // this after every settings change never adds a duplicate job.
        manager.enqueueUniquePeriodicWork(UNIQUE_WORK, ExistingPeriodicWorkPolicy.UPDATE, request);
    }
}
