/*
 * Runs one calendar-data update for each scheduled execution and records the outcome in
 * preferences. It asks WorkManager to retry only when the update reports an error marked as
 * retryable.
 */
package com.ixtevik.taghvimeshift.update;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixtevik.taghvimeshift.data.Prefs;

public final class CalendarUpdateWorker extends Worker {
    public CalendarUpdateWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Automatic updates may have been turned off while the job was still scheduled; returning
        // success here avoids a retry.
        if (!Prefs.autoDataUpdate(context)) return Result.success();
        // With the "ask" setting the worker only checks, which leaves an available update for the
        // user to install.
        boolean allowDownload = !"ask".equals(Prefs.updateNetwork(context));
        DataUpdateManager.Result result = DataUpdateManager.perform(context, true, allowDownload);
        return result.status == DataUpdateManager.Status.ERROR && result.retryable
                ? Result.retry()
                : Result.success();
    }
}
