/*
 * Works out which app store installed the running package and maps it to an update source.
 * `detect` asks `PackageManager` for the installer package name and compares it with the three
 * store constants. It wraps the result in an immutable `Detection`. A missing, unrecognised or
 * failing lookup falls back to `UpdateSource.DIRECT` with `knownStore` false.
 */
package com.ixtevik.taghvimeshift.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class InstallSourceDetector {
    public static final String PLAY_PACKAGE = "com.android.vending";
    public static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";
    public static final String MYKET_PACKAGE = "ir.mservices.market";

    private InstallSourceDetector() {
    }

    public static Detection detect(Context context) {
        String installer;
        try {
            PackageManager pm = context.getPackageManager();
            // From API 30 (R) on, the installer comes from `getInstallSourceInfo`; older levels
            // use `getInstallerPackageName`, which is deprecated from R onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(context.getPackageName());
            }
        } catch (Exception ignored) {
            // A failing lookup is treated exactly like a package with no recorded installer.
            installer = null;
        }
        if (PLAY_PACKAGE.equals(installer)) {
            return new Detection(installer, "گوگل‌پلی", UpdateSource.GOOGLE_PLAY, true);
        }
        if (BAZAAR_PACKAGE.equals(installer)) {
            return new Detection(installer, "بازار", UpdateSource.BAZAAR, true);
        }
        if (MYKET_PACKAGE.equals(installer)) {
            return new Detection(installer, "مایکت", UpdateSource.MYKET, true);
        }
        // A null or whitespace-only installer gets one label and any other unrecognised installer
        // gets the other, so the two cases can be told apart.
        String label = installer == null || installer.trim().isEmpty()
                ? "نصب مستقیم یا منبع نامشخص"
                : "نصب مستقیم یا منبع دیگر";
        // `packageName` is never null here: null becomes an empty string, while a whitespace value
        // such as "  " is kept as-is.
        return new Detection(installer == null ? "" : installer, label, UpdateSource.DIRECT, false);
    }

    public static final class Detection {
        public final String packageName;
        public final String label;
        public final UpdateSource suggestedSource;
        public final boolean knownStore;

        Detection(String packageName, String label, UpdateSource suggestedSource, boolean knownStore) {
            this.packageName = packageName;
            this.label = label;
            this.suggestedSource = suggestedSource;
            this.knownStore = knownStore;
        }
    }
}
