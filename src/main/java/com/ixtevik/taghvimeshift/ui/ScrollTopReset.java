package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Scrolls the first ScrollView on the screen back to the top.
 * Posting keeps the reset effective after Android's layout pass.
 */
public final class ScrollTopReset {
    private ScrollTopReset() {}

    /**
     * Depth-first search that returns the first ScrollView found, or null when there is none.
     */
    private static ScrollView find(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ScrollView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void top(Activity activity) {
        ScrollView scroll = find(activity.findViewById(android.R.id.content));
        if (scroll == null) return;
        scroll.post(() -> {
            scroll.scrollTo(0, 0);
            // After the offset is reset, focus also moves to the topmost focusable view.
            scroll.fullScroll(View.FOCUS_UP);
        });
    }
}
