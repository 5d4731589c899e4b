/*
 * Scrolls the first ScrollView under the activity's content view back to the top, searching
 * depth-first in child order.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public final class CalendarEntryReset {
    private CalendarEntryReset() {}

    private static ScrollView find(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                ScrollView found = find(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void top(Activity activity) {
        ScrollView scroll = find(activity.findViewById(android.R.id.content));
        if (scroll == null) return;
        // Posted so the scroll runs after any pending layout. fullScroll with FOCUS_UP also moves
        // focus to the top.
        scroll.post(() -> {
            scroll.scrollTo(0, 0);
            scroll.fullScroll(View.FOCUS_UP);
        });
    }
}
