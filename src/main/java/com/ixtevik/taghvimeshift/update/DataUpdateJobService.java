/*
 * A static-only holder whose one method forwards scheduling to the WorkManager-based scheduler,
 * with no service behaviour of its own.
 */
package com.ixtevik.taghvimeshift.update;

import android.content.Context;

/** Delegates scheduling to {@link CalendarUpdateScheduler}. */
public final class DataUpdateJobService {
    private DataUpdateJobService() {}

    public static void syncSchedule(Context context) {
        CalendarUpdateScheduler.syncSchedule(context);
    }
}
