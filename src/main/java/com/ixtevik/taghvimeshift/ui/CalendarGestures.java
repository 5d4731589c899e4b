/*
 * Recognises a completed horizontal swipe over the calendar grid and hands it to
 * CalendarMotion.navigate. DOWN records the start point and whether it lies on the grid; a second
 * finger or a cancel disarms the gesture; on UP the total movement is tested once. When the swipe
 * qualifies, the grid's own touch is cancelled and the event consumed. Per-activity Touch state
 * lives in a weakly keyed map, and selected reads the activity's selected field by reflection.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.GridLayout;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

public final class CalendarGestures {
    private static final WeakHashMap<Activity, Touch> touches = new WeakHashMap<>();

    private CalendarGestures() {}

    public static boolean gesture(Activity activity, MotionEvent event) {
        try {
            Field field = activity.getClass().getDeclaredField("calendarGrid");
            field.setAccessible(true);
            GridLayout grid = (GridLayout) field.get(activity);
            if (grid == null) return false;
            Touch touch = touches.get(activity);
            if (touch == null) {
                touch = new Touch();
                touches.put(activity, touch);
            }

            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                touch.onGrid = inside(grid, event);
                touch.x = event.getRawX();
                touch.y = event.getRawY();
                touch.pointer = event.getPointerId(0);
                return false;
            }

            if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN) {
                touch.onGrid = false;
                return false;
            }

            // Only the UP of an armed gesture reaches the test. It is disarmed right away, so one
            // gesture navigates at most once.
            if (action != MotionEvent.ACTION_UP || !touch.onGrid) return false;
            touch.onGrid = false;

            float dx = event.getRawX() - touch.x;
            float dy = event.getRawY() - touch.y;
            float density = activity.getResources().getDisplayMetrics().density;
            // A swipe needs more than 70 dp sideways and more than 1.35 times the vertical motion.
            // At density 2, dx -200 with dy 100 passes because 200 > 140 and 200 > 135, and it
            // navigates with direction 1.
            if (Math.abs(dx) > 70f * density
                    && Math.abs(dx) > Math.abs(dy) * 1.35f) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                grid.dispatchTouchEvent(cancel);
                cancel.recycle();
                CalendarMotion.navigate(activity, dx < 0 ? 1 : -1);
                return true;
            }
        } catch (Exception e) {
            Log.e("IXTEVIK_CALENDAR", "Swipe failed", e);
        }
        return false;
    }

    /**
     * Returns null when the field is missing or cannot be read.
     */
    public static Object selected(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("selected");
            field.setAccessible(true);
            return field.get(activity);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares raw screen coordinates against the grid's on-screen bounds, with the edges counted
     * as inside.
     */
    private static boolean inside(GridLayout grid, MotionEvent event) {
        int[] location = new int[2];
        grid.getLocationOnScreen(location);
        return event.getRawX() >= location[0]
                && event.getRawX() <= location[0] + grid.getWidth()
                && event.getRawY() >= location[1]
                && event.getRawY() <= location[1] + grid.getHeight();
    }

    private static final class Touch {
        boolean onGrid;
        float x;
        float y;
        int pointer;
    }
}
