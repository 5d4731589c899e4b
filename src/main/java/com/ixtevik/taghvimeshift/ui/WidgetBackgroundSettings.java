package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Holds no state and cannot be instantiated.
 */
public final class WidgetBackgroundSettings {
    private WidgetBackgroundSettings(){}
    // Adds no controls to the layout.
    public static void attach(final Activity a,LinearLayout root){ }
}
