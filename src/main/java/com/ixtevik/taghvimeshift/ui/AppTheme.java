/*
 * Persists the chosen color theme under one SharedPreferences key and maps each theme key to a
 * Palette of ten colors. Every read goes through palette, which turns any unknown or missing key
 * into the default, so currentKey yields only one of the five known keys. set normalizes and saves
 * the key, then calls apply, which pushes the colors into Ui static fields and three other themed
 * components. Screens call apply when they are created, so views built afterwards use the new
 * colors.
 */
package com.ixtevik.taghvimeshift.ui;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppTheme {
    public static final String PREFS = "taghvimeshift_preferences";
    public static final String KEY = "app_theme";
    public static final String DEFAULT = "ixtevik";
    /**
     * KEYS and LABELS are parallel arrays, so index i names the same theme in both. Reordering one
     * without the other mismatches picker entries, and indexOf returns positions in KEYS.
     */
    public static final String[] KEYS = {"ixtevik", "ocean", "violet", "forest", "rose"};
    public static final String[] LABELS = {"EXAMPLE STUDIO", "اقیانوسی", "بنفش آرام", "سبز جنگلی", "رز خاکی"};
    /**
     * An immutable value holder: every field is final and is set once by the constructor.
     */
    public static final class Palette {
        public final String key;
        public final String label;
        public final int primary;
        public final int primaryDark;
        public final int secondary;
        public final int accent;
        public final int surface;
        public final int surfaceAlt;
        public final int card;
        public final int text;
        public final int muted;
        public final int border;

        /**
         * Package-private, so only code in this package can build palettes. The parameter order is
         * the argument order used in every palette branch.
         */
        Palette(
                String key,
                String label,
                int primary,
                int primaryDark,
                int secondary,
                int accent,
                int surface,
                int surfaceAlt,
                int card,
                int text,
                int muted,
                int border
        ) {
            this.key = key;
            this.label = label;
            this.primary = primary;
            this.primaryDark = primaryDark;
            this.secondary = secondary;
            this.accent = accent;
            this.surface = surface;
            this.surfaceAlt = surfaceAlt;
            this.card = card;
            this.text = text;
            this.muted = muted;
            this.border = border;
        }
    }


    private AppTheme() { }

    public static String currentKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Routing the stored string through palette normalizes it. A stored "sepia" resolves to
        // the default palette and returns "ixtevik".
        return palette(preferences.getString(KEY, DEFAULT)).key;
    }

    public static Palette current(Context context) {
        return palette(currentKey(context));
    }

    public static void set(Context context, String key) {
        // Normalizing before saving means an unknown key stores "ixtevik", not the raw input.
        Palette palette = palette(key);
        // SharedPreferences.apply writes to disk asynchronously but updates the in-memory values
        // at once. That is why the apply(context) call right after it already reads the new key.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, palette.key)
                .apply();
        apply(context);
    }

    // Copies the stored palette into the shared UI colors and the other themed components
    public static void apply(Context context) {
        Palette palette = current(context);
        Ui.PRIMARY = palette.primary;
        Ui.PRIMARY_DARK = palette.primaryDark;
        Ui.ACCENT = palette.accent;
        Ui.SECONDARY = palette.secondary;
        Ui.SURFACE = palette.surface;
        Ui.SURFACE_ALT = palette.surfaceAlt;
        Ui.CARD = palette.card;
        Ui.TEXT = palette.text;
        Ui.MUTED = palette.muted;
        Ui.BORDER = palette.border;
        DesignPolish.applyTheme(palette);
        SettingsFeaturesUi.applyTheme(palette);
        BackDock.applyTheme(palette);
    }
    /**
     * Comparisons are written as literal.equals(key), so a null key does not throw and falls
     * through to the default branch.
     */
    public static Palette palette(String key) {
        if ("ocean".equals(key)) {
            return new Palette("ocean", "اقیانوسی", 0xFF155F82, 0xFF0E3A55, 0xFF0C8FA0, 0xFF63CAD7, 0xFFF2F9FB, 0xFFDCEFF4, 0xFFEAF6F9, 0xFF15384B, 0xFF56707D, 0xFFC2DDE5);
        } else if ("violet".equals(key)) {
            return new Palette("violet", "بنفش آرام", 0xFF56457D, 0xFF352850, 0xFF6D5A9A, 0xFFC6A6FF, 0xFFF7F4FA, 0xFFE8E0F2, 0xFFF1EBF8, 0xFF2D2740, 0xFF6A6078, 0xFFD4C7E2);
        } else if ("forest".equals(key)) {
            return new Palette("forest", "سبز جنگلی", 0xFF2F6658, 0xFF1E433A, 0xFF3D7B68, 0xFF9ACCB8, 0xFFF3F8F5, 0xFFDFEEE6, 0xFFEAF4EE, 0xFF213B33, 0xFF5B7168, 0xFFC9E0D3);
        } else if ("rose".equals(key)) {
            return new Palette("rose", "رز خاکی", 0xFF825366, 0xFF553543, 0xFF9B6277, 0xFFE5A7BE, 0xFFFBF5F7, 0xFFF1E0E6, 0xFFF8EAEF, 0xFF402B33, 0xFF725F67, 0xFFE3C8D2);
        } else {
            return new Palette("ixtevik", "EXAMPLE STUDIO", 0xFF203A63, 0xFF122541, 0xFF108B86, 0xFFFFB457, 0xFFF5F8FC, 0xFFEDF3FB, 0xFFFBFDFF, 0xFF182B45, 0xFF5F7188, 0xFFDCE5ED);
        }
    }

    public static int indexOf(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                return i;
            }
        }
        // An unknown or null key returns 0, the index of the default theme. This matches the
        // fallback in palette.
        return 0;
    }
}
