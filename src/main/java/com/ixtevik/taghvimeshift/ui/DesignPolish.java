/*
 * Restyles existing Android views in code, using rounded GradientDrawable backgrounds built from a
 * shared set of static colors. applyTheme overwrites those colors from a palette, so it must run
 * before the styling helpers for a theme to show. card, toolbar, button and mainLayout each style
 * or rearrange one view tree and keep no state. attachNav turns a row of buttons into a navigation
 * bar: one instance listens to touches on all its buttons and tracks a selected and a hovered
 * index. A finger can slide across the tabs, and releasing it clicks the tab underneath; paint
 * redraws every tab from those two indices.
 */
package com.ixtevik.taghvimeshift.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class DesignPolish implements View.OnTouchListener {
    /**
     * Colors are static and mutable and shared by every caller; drawables are built at call time,
     * so views styled before applyTheme keep the earlier colors.
     */
    private static int NAVY = 0xFF203A63, DEEP = 0xFF122541, BLUE = 0xFF355D93;
    private static int TEAL = 0xFF108B86, INK = 0xFF182B45, MUTED = 0xFF63758D;
    private static int SOFT = 0xFFEDF3FB, BORDER = 0xFFDCE5ED, WHITE = 0xFFFFFFFF;

    static void applyTheme(AppTheme.Palette p) {
        // TEAL and BLUE both take the secondary color, so the hover fill in paint matches it.
        NAVY = p.primary; DEEP = p.primaryDark; BLUE = p.secondary; TEAL = p.secondary;
        INK = p.text; MUTED = p.muted; SOFT = p.surfaceAlt; BORDER = p.border; WHITE = p.card;
    }

    private final LinearLayout nav;
    /**
     * Child index of the tab shown as current when no finger is down; it starts at the first
     * child.
     */
    private int selected = 0;
    /**
     * Child index under the finger while dragging, or -1 when no tab is touched.
     */
    private int hover = -1;

    private DesignPolish(LinearLayout nav) { this.nav = nav; }

    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable shape(Context c, int color, int radius, int border) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        // A border color of 0 means no stroke, so the outline is always 1dp when present.
        if (border != 0) d.setStroke(dp(c, 1), border);
        return d;
    }

    /**
     * Blends per channel, with apercent clamped to 0..100 as a's share; the result is opaque. For
     * example, red channels 200 and 100 at 42 give (200*42 + 100*58)/100 = 142.
     */
    private static int mix(int a, int b, int apercent) {
        int ap = Math.max(0, Math.min(100, apercent));
        int bp = 100 - ap;
        return Color.rgb((Color.red(a)*ap + Color.red(b)*bp)/100,
                (Color.green(a)*ap + Color.green(b)*bp)/100,
                (Color.blue(a)*ap + Color.blue(b)*bp)/100);
    }

    public static void card(LinearLayout view) {
        Context c = view.getContext();
        view.setBackground(shape(c, WHITE, 22, BORDER));
        view.setPadding(dp(c,18), dp(c,16), dp(c,18), dp(c,16));
        view.setElevation(dp(c,2));
    }

    public static void toolbar(LinearLayout bar) {
        Context c = bar.getContext();
        bar.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{DEEP, NAVY, mix(BLUE, NAVY, 42)}));
        bar.setPadding(dp(c,12), dp(c,5), dp(c,16), dp(c,5));
        if (bar.getChildCount() > 0 && bar.getChildAt(0) instanceof TextView) {
            TextView title = (TextView) bar.getChildAt(0);
            if (title.getText().toString().contains("نوبت")) title.setText("تقویم شیفت");
            title.setLetterSpacing(0.01f);
        }
    }

    public static void button(Button button, boolean outline) {
        Context c = button.getContext();
        int fill = outline ? SOFT : NAVY;
        int pressedFill = outline ? mix(BLUE, SOFT, 18) : BLUE;
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_pressed},
                shape(c, pressedFill, 15, outline ? mix(BLUE, BORDER, 38) : 0));
        state.addState(new int[]{}, shape(c, fill, 15, outline ? BORDER : 0));
        // Clearing the tint lets the state drawable's own colors show instead of a theme tint.
        button.setBackgroundTintList(null);
        button.setBackground(state);
        button.setTextColor(outline ? NAVY : WHITE);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setMinHeight(dp(c, 48));
        // Returning false leaves the button's own pressed state and click handling in place; the
        // scale is purely visual.
        button.setOnTouchListener((v, e) -> {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) v.animate().scaleX(.97f).scaleY(.97f).setDuration(100).start();
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                v.animate().scaleX(1f).scaleY(1f).setDuration(130).start();
            return false;
        });
    }

    public static void mainLayout(LinearLayout root) {
        // Expects child 1 of the root to be a ScrollView wrapping a LinearLayout; otherwise it
        // returns without even setting the background.
        if (root.getChildCount() < 2 || !(root.getChildAt(1) instanceof ScrollView)) return;
        ScrollView scroll = (ScrollView) root.getChildAt(1);
        if (scroll.getChildCount() == 0 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        Context c = root.getContext();
        // With children A B C D, removing A gives B C D, reinserting A at index 2 gives B C A D,
        // and the heading at 0 yields H B C A D. Each further call reorders again and adds another
        // heading.
        if (content.getChildCount() >= 4) {
            View first = content.getChildAt(0);
            content.removeViewAt(0);
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            vp.setMargins(0, dp(c,17), 0, dp(c,12));
            content.addView(first, 2, vp);
            TextView heading = new TextView(c);
            heading.setText("تقویم ماهانه");
            heading.setTextColor(INK); heading.setTextSize(21); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            heading.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); heading.setPadding(dp(c,4), dp(c,11), dp(c,4), dp(c,3));
            content.addView(heading, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c,48)));
        }
        root.setBackgroundColor(Ui.SURFACE);
    }

    public static void attachNav(LinearLayout nav) {
        DesignPolish polish = new DesignPolish(nav);
        Context c = nav.getContext();
        nav.setBackground(shape(c, WHITE, 19, BORDER));
        nav.setPadding(dp(c,5), dp(c,8), dp(c,5), dp(c,9));
        nav.setElevation(dp(c,11));
        nav.setClipChildren(false); nav.setClipToPadding(false);
        // Labels are matched by child index, so a non-button child still uses up a label slot.
        String[] labels = {"▦\nتقویم", "◷\nچهارشیفت", "▤\nکارکرد", "▥\nنمودار", "✦\nامکانات"};
        for (int i = 0; i < nav.getChildCount(); i++) {
            View child = nav.getChildAt(i);
            if (!(child instanceof Button)) continue;
            Button b = (Button) child;
            b.setText(i < labels.length ? labels[i] : b.getText());
            b.setTextSize(11); b.setMinHeight(dp(c,62)); b.setMinWidth(0); b.setAllCaps(false);
            b.setPadding(dp(c,1), dp(c,4), dp(c,1), dp(c,4));
            // Assumes each button already has LinearLayout params from this nav.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) b.getLayoutParams();
            p.height = dp(c,64); p.setMargins(dp(c,2), 0, dp(c,2), 0); b.setLayoutParams(p);
            b.setBackgroundTintList(null); b.setOnTouchListener(polish);
        }
        // First draw, without animation, highlights the selected index.
        polish.paint(false);
    }

    /**
     * Returns the child whose on-screen horizontal span contains x, as long as y lies within the
     * bar's height plus 18dp above and below; otherwise -1. Raw event coordinates are compared
     * with screen locations.
     */
    private int location(float x, float y) {
        int[] loc = new int[2]; nav.getLocationOnScreen(loc);
        if (y < loc[1] - dp(nav.getContext(),18) || y > loc[1] + nav.getHeight() + dp(nav.getContext(),18))
            return -1;
        for (int i = 0; i < nav.getChildCount(); i++) {
            View v = nav.getChildAt(i); v.getLocationOnScreen(loc);
            if (x >= loc[0] && x < loc[0] + v.getWidth()) return i;
        }
        return -1;
    }

    private void paint(boolean animate) {
        for (int i = 0; i < nav.getChildCount(); i++) {
            if (!(nav.getChildAt(i) instanceof Button)) continue;
            Button b = (Button) nav.getChildAt(i);
            // While a finger is down, only the hovered tab is highlighted, in TEAL; otherwise the
            // selected tab is highlighted in NAVY.
            boolean active = hover >= 0 ? i == hover : i == selected;
            int fill = hover >= 0 ? TEAL : NAVY;
            b.setBackgroundTintList(null);
            b.setBackground(shape(nav.getContext(), active ? fill : WHITE, 14, 0));
            b.setTextColor(active ? WHITE : MUTED);
            b.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            b.setElevation(active ? dp(nav.getContext(),3) : 0);
            if (animate) b.animate().scaleX(active ? 1.03f : 1f).scaleY(active ? 1.03f : 1f).setDuration(110).start();
            else { b.setScaleX(active ? 1.03f : 1f); b.setScaleY(active ? 1.03f : 1f); }
        }
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            hover = nav.indexOfChild(view);
            // Keeps parents such as a scroll view from taking over the gesture while the finger
            // slides across tabs.
            nav.requestDisallowInterceptTouchEvent(true);
            paint(true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Leaving the vertical band gives -1, which clears every highlight until the finger
            // returns.
            int next = location(event.getRawX(), event.getRawY());
            if (next != hover) { hover = next; paint(true); }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            int target = location(event.getRawX(), event.getRawY());
            // A release outside the bar leaves the selection unchanged and just redraws.
            hover = -1;
            if (target >= 0) {
                // Highlight the destination before triggering its click.
                selected = target;
                paint(true);
                // performClick is needed because this listener consumes every event, so the button
                // never sees the touch itself.
                nav.getChildAt(target).performClick();
            } else paint(true);
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) { hover = -1; paint(true); }
        // All events are consumed, including ones this listener does not act on.
        return true;
    }
}
