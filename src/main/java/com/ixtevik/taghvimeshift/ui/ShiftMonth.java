package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

/** The steps FourShiftPage.afterRender runs on every render of the four-shift board. */
public final class ShiftMonth {
    private ShiftMonth() {
    }

    /** Appends the month's holiday panel after the day rows. */
    public static void footer(Activity activity, Object month, LinearLayout table) {
        FourShiftPolish.footer(activity, month, table);
    }

    /**
     * Makes the month title open the month/year picker. Setting the listener again replaces the
     * old one, so running it on every render is harmless. The month field is read at click time,
     * so the picker opens at the month shown then.
     */
    public static void picker(Activity activity) {
        try {
            Field titleField = activity.getClass().getDeclaredField("monthTitle");
            titleField.setAccessible(true);
            Field monthField = activity.getClass().getDeclaredField("month");
            monthField.setAccessible(true);
            ((View) titleField.get(activity)).setOnClickListener(view -> {
                try {
                    FourShiftPage.choose(activity, monthField.get(activity));
                } catch (Exception e) {
                    Log.e("IXTEVIK_FOUR", "Month title click", e);
                }
            });
        } catch (Exception e) {
            Log.e("IXTEVIK_FOUR", "Month title picker", e);
        }
    }
}
