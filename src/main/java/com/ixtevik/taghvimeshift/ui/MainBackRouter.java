/*
 * Decides what Back does on the main tab screens. It reads the saved default screen straight from
 * the shared preferences file. When the current tab is that screen, it closes the task's
 * activities; otherwise it brings the default screen forward without animation.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

public final class MainBackRouter {
    private static final String PREFS = "taghvimeshift_preferences";
    private static final String DEFAULT_SCREEN = "default_screen";

    private MainBackRouter() {}

    private static String target(Activity a) {
        SharedPreferences p = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        String s = p.getString(DEFAULT_SCREEN, "calendar");
        if ("four_shift".equals(s)) return "FourShiftActivity";
        if ("cardex".equals(s)) return "CardexActivity";
        // Both "settings" and "graphic" lead to the general settings screen; anything else,
        // including the "calendar" default, leads to MainActivity.
        if ("settings".equals(s) || "graphic".equals(s)) return "GeneralSettingsActivity";
        if ("features".equals(s)) return "FeatureHubActivity";
        return "MainActivity";
    }

    private static boolean isMainTab(Activity a) {
        String n = a.getClass().getSimpleName();
        return "MainActivity".equals(n)
                || "FourShiftActivity".equals(n)
                || "CardexActivity".equals(n)
                || "GeneralSettingsActivity".equals(n)
                || "FeatureHubActivity".equals(n);
    }

    public static boolean handle(Activity a) {
        if (a == null) return false;
        // False for null or non-tab activities, which leaves Back to the caller's own handling.
        if (!isMainTab(a)) return false;
        String target = target(a);
        if (target.equals(a.getClass().getSimpleName())) {
            a.finishAffinity();
            a.overridePendingTransition(0, 0);
            return true;
        }
        Intent i = new Intent();
        // The class name is the package name plus ".ui.", so it resolves only while the
        // application ID matches this Java package; REORDER_TO_FRONT reuses an existing instance
        // instead of stacking a new one.
        i.setClassName(a, a.getPackageName() + ".ui." + target);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if ("MainActivity".equals(target))
            i.putExtra(MainActivity.EXTRA_SKIP_DEFAULT, true);
        a.startActivity(i);
        a.overridePendingTransition(0, 0);
        return true;
    }
}
