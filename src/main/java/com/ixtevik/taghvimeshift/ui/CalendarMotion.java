/*
 * Animates a month change as a horizontal slide. navigate captures the grid before and after
 * calling the activity's changeMonth, so the real grid already shows the new month when the
 * overlay appears. Two image views in a clipping frame over the hidden grid then slide for 255 ms,
 * and the listener shows the grid again and frees the bitmaps. The running map blocks a second
 * animation for the same activity until finish runs. A missing grid, or one under 12 px in either
 * size, changes the month with no animation.
 */
package com.ixtevik.taghvimeshift.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class CalendarMotion {
    private static final WeakHashMap<Activity, FrameLayout> running = new WeakHashMap<>();

    private CalendarMotion() {}

    public static void navigate(Activity activity, int direction) {
        // A zero direction, or an animation already running, is ignored, so further swipes during
        // the 255 ms are dropped.
        if (direction == 0 || running.containsKey(activity)) return;
        try {
            GridLayout grid = grid(activity);
            // Bitmap.createBitmap rejects zero sizes, so an unmeasured or tiny grid only changes
            // the month.
            if (grid == null || grid.getWidth() < 12 || grid.getHeight() < 12) {
                change(activity, direction);
                return;
            }

            Bitmap oldBitmap = capture(grid);
            change(activity, direction);
            Bitmap newBitmap = capture(grid);

            FrameLayout root = activity.findViewById(android.R.id.content);
            // Without a root the bitmaps are freed. The month has still changed, and the grid
            // stays visible because its alpha has not been touched yet.
            if (root == null) {
                oldBitmap.recycle();
                newBitmap.recycle();
                return;
            }

            int[] gridPosition = new int[2];
            int[] rootPosition = new int[2];
            grid.getLocationOnScreen(gridPosition);
            root.getLocationOnScreen(rootPosition);
            int width = grid.getWidth();
            int height = grid.getHeight();

            FrameLayout mask = new FrameLayout(activity);
            mask.setClipChildren(true);
            mask.setClipToPadding(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    width,
                    height,
                    Gravity.TOP | Gravity.LEFT);
            params.leftMargin = gridPosition[0] - rootPosition[0];
            params.topMargin = gridPosition[1] - rootPosition[1];

            ImageView oldView = image(activity, oldBitmap, width, height);
            ImageView newView = image(activity, newBitmap, width, height);
            mask.addView(oldView);
            mask.addView(newView);

            // A positive direction gives sign -1: the old image slides to -width and the new one
            // enters from +width. With width 1080, the new image starts at 1080.
            int sign = direction > 0 ? -1 : 1;
            newView.setTranslationX(-sign * width);
            grid.setAlpha(0f);
            root.addView(mask, params);
            // Registered before the animations start, so a navigate call that comes in meanwhile
            // is rejected.
            running.put(activity, mask);

            oldView.animate()
                    .translationX(sign * width)
                    .setDuration(255)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            newView.animate()
                    .translationX(0f)
                    .setDuration(255)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        // The guard is needed because onAnimationEnd can follow onAnimationCancel
                        // for the same run.
                        private boolean finished;

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            finish();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            finish();
                        }

                        private void finish() {
                            if (finished) return;
                            finished = true;
                            // Only the mask this listener owns is removed and unregistered. The
                            // bitmaps are freed in every case.
                            if (running.get(activity) == mask) {
                                grid.setAlpha(1f);
                                root.removeView(mask);
                                running.remove(activity);
                            }
                            oldView.setImageDrawable(null);
                            newView.setImageDrawable(null);
                            oldBitmap.recycle();
                            newBitmap.recycle();
                        }
                    })
                    .start();
        } catch (Throwable e) {
            Log.e("IXTEVIK_CALENDAR", "Month animation", e);
            try {
                // The grid is made visible again so a failure cannot leave it hidden.
                GridLayout grid = grid(activity);
                if (grid != null) grid.setAlpha(1f);
            } catch (Exception ignored) {
            }
        }
    }

    private static GridLayout grid(Activity activity) throws Exception {
        Field field = activity.getClass().getDeclaredField("calendarGrid");
        field.setAccessible(true);
        return (GridLayout) field.get(activity);
    }

    private static Bitmap capture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(),
                view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static ImageView image(Activity activity, Bitmap bitmap, int width, int height) {
        ImageView image = new ImageView(activity);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setLayoutParams(new FrameLayout.LayoutParams(
                width,
                height,
                Gravity.TOP | Gravity.LEFT));
        return image;
    }

    private static void change(Activity activity, int direction) throws Exception {
        Method method = activity.getClass().getDeclaredMethod("changeMonth", int.class);
        method.setAccessible(true);
        method.invoke(activity, direction);
    }
}
