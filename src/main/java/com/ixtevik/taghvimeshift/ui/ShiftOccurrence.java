package com.ixtevik.taghvimeshift.ui;

import android.content.Context;

import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;

import java.util.TimeZone;

/**
 * The civil day and instant at which a day's shift starts. N begins on the evening before its
 * day, D and E on the day itself. Another type that crosses midnight with most of its hours after
 * it also begins the day before. Context and plan may be null.
 */
public final class ShiftOccurrence {
    private ShiftOccurrence() { }

    public static PersianDate startDate(ShiftPlan plan, PersianDate date, ShiftPreferences.Profile profile) {
        if (!DayWorkResolver.validWork(profile) || "D".equals(profile.code) || "E".equals(profile.code)) return date;
        if ("N".equals(profile.code)) return date.plusDays(-1);
        boolean mostlyAfterMidnight = profile.endMinute <= profile.startMinute && profile.endMinute > 1440 - profile.startMinute;
        return mostlyAfterMidnight ? date.plusDays(-1) : date;
    }

    public static long startEpoch(Context context, ShiftPlan plan, PersianDate date, ShiftPreferences.Profile profile, TimeZone zone) {
        // A non-working type has start -1, which would give 23:59 of the day before.
        int minute = profile == null ? 0 : Math.max(0, profile.startMinute);
        return DayWorkResolver.civilEpoch(startDate(plan, date, profile), minute, zone);
    }
}
