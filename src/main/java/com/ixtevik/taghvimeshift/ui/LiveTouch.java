/*
 * Gives a view a pressed look through its own touch listener. The background swaps to the pressed
 * colour and the view shrinks slightly while the finger is down and inside it. The supplied action
 * runs only when the finger lifts inside. Each colour change builds a new GradientDrawable whose
 * corner radius is converted from dp to pixels.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

public final class LiveTouch {
    private LiveTouch() {}

    private static int dp(Activity c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable bg(Activity c, int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(c, radius));
        return drawable;
    }

    public static void bind(Activity c, View v, int normal, int pressed, float radius, Runnable action) {
        v.setClickable(true);
        v.setFocusable(true);
        v.setBackground(bg(c, normal, radius));
        // Every branch returns true, so the listener consumes the whole gesture; returning true on
        // ACTION_DOWN is what makes the later MOVE and UP events arrive here.
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                    view.animate().cancel();
                    view.animate().scaleX(0.985f).scaleY(0.985f).setDuration(70).start();
                    view.setBackground(bg(c, pressed, radius));
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Event coordinates are view-local, so a point is inside when 0 <= x < width
                    // and 0 <= y < height; sliding out restores the normal look without ending the
                    // gesture.
                    boolean inside = e.getX() >= 0f && e.getY() >= 0f
                            && e.getX() < view.getWidth() && e.getY() < view.getHeight();
                    view.setBackground(bg(c, inside ? pressed : normal, radius));
                    view.setScaleX(inside ? 0.985f : 1f);
                    view.setScaleY(inside ? 0.985f : 1f);
                    return true;
                case MotionEvent.ACTION_UP:
                    boolean clicked = e.getX() >= 0f && e.getY() >= 0f
                            && e.getX() < view.getWidth() && e.getY() < view.getHeight();
                    view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    view.setBackground(bg(c, normal, radius));
                    if (clicked) {
                        // performClick also fires any OnClickListener on the view and its
                        // accessibility click event, before action runs.
                        view.performClick();
                        action.run();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    view.setBackground(bg(c, normal, radius));
                    return true;
            }
            return true;
        });
    }
}
