/*
 * Adds a tappable hint pill right after the activity's first ScrollView when that view's parent is
 * a LinearLayout, and hides the pill once the content scrolls. show reuses a cue found by its tag,
 * so repeated calls add no duplicates, and each call re-binds the click and scroll listeners.
 * Tapping scrolls down, and sync shows the cue only while the view is near the top.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class CalendarScrollCue {
    private static final String TAG = "IXTEVIK_CAL_SCROLL_CUE";

    private CalendarScrollCue() {}

    /**
     * Converts dp to px with rounding. For example, 34 dp at density 2.625 is 89.25, which rounds
     * to 89 px.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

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

    /**
     * Looks only at direct children of the parent, matching the cue by its tag.
     */
    private static TextView existing(ViewGroup group) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (TAG.equals(child.getTag()) && child instanceof TextView) return (TextView) child;
        }
        return null;
    }

    public static void show(Activity activity) {
        ScrollView scroll = find(activity.findViewById(android.R.id.content));
        // A LinearLayout parent is required because the cue is inserted by child index with
        // LinearLayout.LayoutParams.
        if (scroll == null || !(scroll.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) scroll.getParent();
        TextView cue = existing(parent);
        if (cue == null) {
            cue = new TextView(activity);
            cue.setTag(TAG);
            cue.setText("\u2304  \u062a\u0639\u0637\u06cc\u0644\u0627\u062a \u0648 \u0645\u0646\u0627\u0633\u0628\u062a\u200c\u0647\u0627 \u067e\u0627\u06cc\u06cc\u0646\u200c\u062a\u0631");
            cue.setTextSize(12.5f);
            cue.setTextColor(0xFF31546F);
            cue.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            cue.setGravity(Gravity.CENTER);
            cue.setIncludeFontPadding(false);
            cue.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFFEEF5F8);
            background.setCornerRadius(dp(activity, 13));
            background.setStroke(dp(activity, 1), 0xFFD6E4EB);
            cue.setBackground(background);
            int index = parent.indexOfChild(scroll) + 1;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 34));
            params.setMargins(dp(activity, 16), dp(activity, 2), dp(activity, 16), dp(activity, 4));
            parent.addView(cue, index, params);
        }

        // Scrolls by the larger of 160 dp and 72% of the scroll view's height. With a height of
        // 1000 px at density 2, that is max(320, 720), so 720 px.
        cue.setOnClickListener(view -> scroll.smoothScrollBy(
                0, Math.max(dp(activity, 160), (int) (scroll.getHeight() * 0.72f))));
        TextView finalCue = cue;
        // The listener is replaced on each call rather than added again.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> sync(activity, scroll, finalCue));
        // Posted so the first sync reads the scroll position after layout.
        scroll.post(() -> sync(activity, scroll, finalCue));
    }

    private static void sync(Activity activity, ScrollView scroll, TextView cue) {
        // The cue shows only within 6 dp of the top. Any running animation is cancelled first so
        // it cannot override the alpha, and GONE frees the cue's space.
        boolean visible = scroll.getScrollY() <= dp(activity, 6);
        cue.animate().cancel();
        cue.setAlpha(visible ? 1f : 0f);
        cue.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
