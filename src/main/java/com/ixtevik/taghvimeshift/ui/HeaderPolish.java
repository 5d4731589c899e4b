/*
 * Restyles calendar views that are already built, in place, by walking their child views by
 * position, class or exact text and changing labels, colors, backgrounds and sizes. Each public
 * method works only on the layout it is given, so it must run after those views exist. dp converts
 * density-independent sizes to pixels for all three methods.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Visual adjustments for the day header views.
 *  Changes only display, not behavior or data flow. */
public final class HeaderPolish {
    private HeaderPolish() {}

    /**
     * Rounds the scaled value to whole pixels; with density 2.75 a value of 5 becomes 13.75 and
     * then 14.
     */
    private static int dp(Activity a, int v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    /** Hide the header's leading text, turn its navigation buttons into compact
     *  chevron buttons, then hide the header itself. */
    public static void trim(LinearLayout header) {
        if (header == null) return;
        // The header must have been created with an Activity context; any other context makes this
        // cast throw ClassCastException.
        Activity a = (Activity) header.getContext();
        header.setPadding(dp(a, 5), 0, dp(a, 5), 0);
        header.setBackgroundColor(Ui.SURFACE);
        if (header.getChildCount() > 0 && header.getChildAt(0) instanceof TextView)
            ((TextView) header.getChildAt(0)).setVisibility(View.GONE);
        // Starting at 1 skips child 0, the leading text handled above, so only later Button
        // children are restyled.
        for (int i = 1; i < header.getChildCount(); i++) {
            if (!(header.getChildAt(i) instanceof Button)) continue;
            Button b = (Button) header.getChildAt(i);
            b.setText("‹");
            b.setTextColor(Ui.PRIMARY);
            b.setTextSize(25);
            b.setMinHeight(0);
            b.setBackgroundColor(Color.TRANSPARENT);
            b.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 42), dp(a, 40)));
        }
        header.setVisibility(View.GONE);
    }

    public static void calendarBody(LinearLayout calendar) {
        // Expects the second child to be a ScrollView that wraps a LinearLayout; any other shape
        // leaves the views unchanged.
        if (calendar.getChildCount() < 2 || !(calendar.getChildAt(1) instanceof ScrollView)) return;
        ScrollView sv = (ScrollView) calendar.getChildAt(1);
        if (sv.getChildCount() == 0 || !(sv.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout body = (LinearLayout) sv.getChildAt(0);
        // Walking backwards lets removeViewAt drop a match without shifting the indices still to
        // be visited.
        for (int i = body.getChildCount() - 1; i >= 0; i--) {
            View child = body.getChildAt(i);
            if (child instanceof TextView &&
                    "تقویم ماهانه".equals(((TextView) child).getText().toString())) {
                body.removeViewAt(i);
            }
        }
    }

    /** Make the “today” button compact but explicitly labeled. */
    public static void today(LinearLayout tools) {
        Activity a = (Activity) tools.getContext();
        for (int i = 0; i < tools.getChildCount(); i++) {
            View child = tools.getChildAt(i);
            // Every Button up to and including the first match gets the primary color; the loop
            // returns at that match, so buttons after it keep their color.
            if (child instanceof Button) ((Button) child).setTextColor(Ui.PRIMARY);
            if (!(child instanceof Button) || !"امروز".equals(((Button) child).getText().toString())) continue;
            Button b = (Button) child;
            // Once relabelled, the button no longer matches the exact text, so a later call does
            // not restyle it again and only gives it the primary color like the other buttons.
            b.setText("⌖ امروز");
            b.setTextSize(12);
            b.setTextColor(Ui.SECONDARY);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Ui.SURFACE_ALT);
            gd.setCornerRadius(dp(a, 13));
            gd.setStroke(dp(a, 1), Ui.SECONDARY);
            b.setBackground(gd);
            b.setMinHeight(0);
            b.setPadding(dp(a, 9), 0, dp(a, 9), 0);
            b.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 76), dp(a, 37)));
            return;
        }
    }
}
