/*
 * Turns a horizontal drag over the activity's calendar grid into an interactive month slide, with
 * one session per activity. A touch that starts on the grid opens a Session. Once the finger has
 * moved far enough sideways, the grid's own touch is cancelled, the current month and the
 * neighbouring month are captured as bitmaps, and two image views in an overlay follow the finger
 * while the grid is hidden. On release or cancel, settle animates the images to a committed or
 * restored position, and cleanup removes the overlay, shows the grid again and recycles the
 * bitmaps. The grid, the selection, the month fields and the month and render methods are all
 * reached by reflection, by name.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class CalendarDrag {
    /**
     * Weakly keyed by activity. An entry lives from a DOWN on the grid until the gesture ends or
     * cleanup removes it.
     */
    private static final WeakHashMap<Activity, Session> sessions = new WeakHashMap<>();

    private CalendarDrag() {}

    /**
     * Returns true when the drag consumed the event, so the caller should not handle it further.
     * Any Throwable is logged and any open session is cleaned up.
     */
    public static boolean handle(Activity activity, MotionEvent event) {
        try {
            int action = event.getActionMasked();
            Session session = sessions.get(activity);
            if (action == MotionEvent.ACTION_DOWN) {
                // A new DOWN while a drag is still active is consumed, so a second session cannot
                // start over the overlay.
                if (session != null && session.active) return true;

                GridLayout grid = grid(activity);
                int[] location = new int[2];
                grid.getLocationOnScreen(location);
                boolean inside = event.getRawX() >= location[0]
                        && event.getRawX() <= location[0] + grid.getWidth()
                        && event.getRawY() >= location[1]
                        && event.getRawY() <= location[1] + grid.getHeight();
                // A touch outside the grid creates no session, so the rest of that gesture returns
                // false at the null check below.
                if (inside) {
                    Session created = new Session();
                    created.x = event.getRawX();
                    created.y = event.getRawY();
                    created.grid = grid;
                    created.width = grid.getWidth();
                    created.height = grid.getHeight();
                    sessions.put(activity, created);
                }
                // DOWN is never consumed, so taps still reach the grid until a drag is recognised.
                return false;
            }
            if (session == null) return false;
            // Once settling, the rest of the gesture is swallowed until cleanup ends the session.
            if (session.settling) return true;

            // A second finger or a cancel ends the gesture. An active drag slides back without
            // committing, and an unstarted one is simply dropped.
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
                if (session.active) settle(activity, session, false);
                else sessions.remove(activity);
                return session.active;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - session.x;
                float dy = event.getRawY() - session.y;
                // The threshold is 14 dp, for example 42 px at density 3.
                float threshold = activity.getResources().getDisplayMetrics().density * 14f;
                // A drag starts only when the horizontal motion passes the threshold and is more
                // than 1.2 times the vertical motion. For example, at density 3, dx 50 with dy 40
                // passes because 50 > 42 and 50 > 48. Grids 32 px wide or less never start a drag.
                if (!session.active
                        && Math.abs(dx) > threshold
                        && Math.abs(dx) > Math.abs(dy) * 1.2f
                        && session.width > 32) {
                    int direction = dx < 0 ? -1 : 1;
                    // A copy of the event sent as ACTION_CANCEL makes the grid drop whatever touch
                    // it was tracking, because the rest of the gesture is swallowed here.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    session.grid.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    preview(activity, session, direction);
                }
                if (session.active) {
                    // Motion back past the start point is clamped to 0, so the overlay only moves
                    // the way the drag began. With direction -1, dx 30 gives 0 and dx -80 gives
                    // -80.
                    float offset = session.direction * dx < 0 ? 0 : dx;
                    move(session, offset);
                    return true;
                }
                return false;
            }
            if (action == MotionEvent.ACTION_UP) {
                // An UP without an active drag discards the session and lets the tap pass through.
                if (!session.active) {
                    sessions.remove(activity);
                    return false;
                }
                float dx = event.getRawX() - session.x;
                // Commits when released beyond a quarter of the width in the drag's direction, for
                // example more than 270 px on a 1080 px grid. Otherwise it slides back.
                settle(activity, session, session.direction * dx > session.width * 0.25f);
                return true;
            }
        } catch (Throwable e) {
            Log.e("IXTEVIK_DRAG", "Drag error", e);
            Session current = sessions.get(activity);
            if (current != null) cleanup(activity, current);
        }
        return false;
    }

    /**
     * Reads the activity's private calendarGrid field. A missing field or a null grid throws, and
     * the catch in handle deals with it.
     */
    private static GridLayout grid(Activity activity) throws Exception {
        Field field = activity.getClass().getDeclaredField("calendarGrid");
        field.setAccessible(true);
        return (GridLayout) field.get(activity);
    }

    /**
     * Draws the view as it is now into a new ARGB_8888 bitmap of its size. cleanup recycles both
     * captured bitmaps.
     */
    private static Bitmap bitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Builds the overlay for a drag. It captures the current grid, briefly renders the
     * neighbouring month to capture it too, and then puts everything back before showing the two
     * images.
     */
    private static void preview(Activity activity, Session session, int direction) throws Exception {
        session.direction = direction;
        session.oldImage = bitmap(session.grid);

        // Render the adjacent month to capture it, then restore the current state.
        Object selected = field(activity, "selected");
        Object month = field(activity, "displayedMonth");
        Object[] state = MonthStep.snapshot(activity);
        // The month step is the opposite of the drag direction: a leftward drag (-1) captures
        // month step +1.
        int monthDirection = direction < 0 ? 1 : -1;
        try {
            month(activity, monthDirection);
            session.newImage = bitmap(session.grid);
        } finally {
            field(activity, "selected", selected);
            field(activity, "displayedMonth", month);
            MonthStep.restore(activity, state);
            render(activity);
        }

        session.root = activity.findViewById(android.R.id.content);
        int[] gridPosition = new int[2];
        int[] rootPosition = new int[2];
        session.grid.getLocationOnScreen(gridPosition);
        session.root.getLocationOnScreen(rootPosition);

        session.layer = new FrameLayout(activity);
        session.layer.setClipChildren(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                session.width,
                session.height,
                Gravity.TOP | Gravity.LEFT);
        // The margins place the layer exactly over the grid. For example, a grid at screen
        // position 40,600 under a root at 0,80 gives left 40 and top 520.
        params.leftMargin = gridPosition[0] - rootPosition[0];
        params.topMargin = gridPosition[1] - rootPosition[1];

        session.oldView = image(activity, session.oldImage, session.width, session.height);
        session.newView = image(activity, session.newImage, session.width, session.height);
        session.layer.addView(session.oldView);
        session.layer.addView(session.newView);
        // The new image starts one width away on the side it will enter from. Direction -1 places
        // it at +width, to the right.
        session.newView.setTranslationX(-direction * session.width);
        // The grid is hidden rather than removed, so its layout and screen position stay the same
        // under the overlay.
        session.grid.setAlpha(0f);
        session.root.addView(session.layer, params);
        // This is set last, so a failure above leaves the session inactive and the catch in handle
        // cleans it up.
        session.active = true;
    }

    private static ImageView image(Activity activity, Bitmap bitmap, int width, int height) {
        ImageView view = new ImageView(activity);
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT));
        return view;
    }

    /**
     * Clamps the offset to ±width and keeps the new image exactly one width behind the old one.
     * With width 1080, direction -1 and dx -300, the old image sits at -300 and the new one at
     * 780.
     */
    private static void move(Session session, float offset) {
        session.dx = Math.max(-session.width, Math.min(session.width, offset));
        session.oldView.setTranslationX(session.dx);
        session.newView.setTranslationX(session.dx - session.direction * session.width);
    }

    /**
     * Setting settling first makes handle swallow every later event until cleanup. A commit sends
     * the old image off on the drag side and the new one to 0; otherwise both go back to where
     * they started.
     */
    private static void settle(Activity activity, Session session, boolean commit) {
        session.settling = true;
        float oldTarget = commit ? session.direction * session.width : 0f;
        float newTarget = commit ? 0f : -session.direction * session.width;
        // The duration scales with the old image's remaining distance at 180 ms per full width,
        // clamped to 90–220 ms. With width 1080 and dx -300, a commit travels 780 px and takes 130
        // ms; a return travels 300 px, which gives 50 ms, raised to 90 ms.
        long duration = Math.min(220L, Math.max(90L,
                (long) (Math.abs(oldTarget - session.dx) * 180f / Math.max(1, session.width))));
        session.oldView.animate().translationX(oldTarget).setDuration(duration)
                .setInterpolator(new DecelerateInterpolator()).start();
        session.newView.animate().translationX(newTarget).setDuration(duration)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    if (commit) {
                        try {
                            // preview restored the original month, so a commit changes the real
                            // month only now, after the slide. A failure is logged and cleanup
                            // still runs.
                            month(activity, session.direction < 0 ? 1 : -1);
                        } catch (Exception e) {
                            Log.e("IXTEVIK_DRAG", "Commit month failed", e);
                        }
                    }
                    cleanup(activity, session);
                })
                .start();
    }

    /**
     * Every step checks for null because this can run from the catch in handle after a partly
     * built preview. Removing the map entry lets the next DOWN start a fresh session.
     */
    private static void cleanup(Activity activity, Session session) {
        if (session.layer != null && session.root != null) {
            session.root.removeView(session.layer);
        }
        if (session.grid != null) session.grid.setAlpha(1f);
        if (session.oldView != null) session.oldView.setImageDrawable(null);
        if (session.newView != null) session.newView.setImageDrawable(null);
        if (session.oldImage != null && !session.oldImage.isRecycled()) session.oldImage.recycle();
        if (session.newImage != null && !session.newImage.isRecycled()) session.newImage.recycle();
        sessions.remove(activity);
    }

    private static void month(Activity activity, int direction) throws Exception {
        Method method = activity.getClass().getDeclaredMethod("changeMonth", int.class);
        method.setAccessible(true);
        method.invoke(activity, direction);
    }

    private static Object field(Activity activity, String name) throws Exception {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static void field(Activity activity, String name, Object value) throws Exception {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(activity, value);
    }

    /**
     * Calls renderMonth and then renderSelected, so the views match the fields that were just
     * restored.
     */
    private static void render(Activity activity) throws Exception {
        String[] methods = {"renderMonth", "renderSelected"};
        for (String name : methods) {
            Method method = activity.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(activity);
        }
    }

    /**
     * x and y hold the raw DOWN position, dx the current clamped offset and direction ±1. active
     * becomes true once the overlay is shown, and settling once the release animation has started.
     */
    private static final class Session {
        GridLayout grid;
        FrameLayout root;
        FrameLayout layer;
        ImageView oldView;
        ImageView newView;
        Bitmap oldImage;
        Bitmap newImage;
        float x;
        float y;
        float dx;
        int width;
        int height;
        int direction;
        boolean started;
        boolean active;
        boolean settling;
    }
}
