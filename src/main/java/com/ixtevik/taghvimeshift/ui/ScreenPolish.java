/*
 * Restyles and prunes screens that are already built, working on a root LinearLayout whose child 0
 * is a header bar and whose child 1 is a ScrollView wrapping a content column. Buttons, cards and
 * headings are found by their exact displayed text, so these checks must match the labels the
 * screens use. calendar detaches the bar's today button, tags it and places it in an overlay over
 * the selected-day card. todaySelection later finds that button by its tag and shows or hides it.
 * routeGeneral puts a boolean extra on an Intent, and settings reads that extra to choose which
 * sections to keep. Removal loops run backwards so that removing a view does not shift the indices
 * still to be visited.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ScreenPolish {
    private ScreenPolish() {}

    /**
     * Rounds dp times the display density to whole pixels; at density 2.75, 28 dp gives 77 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a pill background with 28 dp corners; a stroke of 0 means no outline, otherwise a 1
     * dp border in that colour.
     */
    private static GradientDrawable round(Context context, int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, 28));
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    private static void decorate(Button button, String label, boolean green) {
        Context context = button.getContext();
        button.setText(label);
        button.setTextSize(13.5f);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Clears the theme tint so the translucent state backgrounds below show as they are.
        button.setBackgroundTintList(null);
        StateListDrawable selector = new StateListDrawable();
        // The pressed entry is added before the empty state set because StateListDrawable uses the
        // first entry that matches, and an empty set matches every state.
        selector.addState(new int[]{android.R.attr.state_pressed}, round(context, 0x55FFFFFF, 0xAAFFFFFF));
        selector.addState(new int[0], round(context, 0x1EFFFFFF, 0x88FFFFFF));
        button.setBackground(selector);
        button.setTextColor(Color.WHITE);
        button.setElevation(0f);
        button.setPadding(dp(context, 13), 0, dp(context, 13), 0);
        button.setMinHeight(dp(context, 42));
        button.setMinimumWidth(dp(context, 82));
        // Returning false leaves the touch to the normal click handling; the listener only shrinks
        // the button to 96% in 85 ms and restores it in 120 ms on up or cancel.
        button.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(85).start();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            return false;
        });
    }

    /**
     * Returns without change unless child 0 of root is the bar LinearLayout.
     */
    public static void calendar(LinearLayout root) {
        if (root.getChildCount() < 1 || !(root.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout bar = (LinearLayout) root.getChildAt(0);
        Button today = null;
        for (int i = bar.getChildCount() - 1; i >= 0; i--) {
            View v = bar.getChildAt(i);
            if (!(v instanceof Button)) continue;
            Button b = (Button) v;
            String txt = b.getText().toString();
            if (txt.equals("امکانات")) {
                bar.removeViewAt(i);
                continue;
            }
            // The today button is restyled, hidden, disabled and removed from the bar, then kept
            // so it can be reattached above the day card; the tag set here is the key findToday
            // searches for.
            if (txt.contains("امروز")) {
                decorate(b, "⌖ امروز", true);
                b.setTextSize(12f);
                b.setTextColor(Ui.SECONDARY);
                b.setBackgroundTintList(null);
                b.setBackground(round(root.getContext(), Ui.SURFACE_ALT, Ui.SECONDARY));
                b.setMinHeight(0);
                b.setMinimumWidth(0);
                b.setPadding(dp(root.getContext(), 8), 0, dp(root.getContext(), 8), 0);
                b.setVisibility(View.GONE);
                b.setEnabled(false);
                b.setTag("IXTEVIK_TODAY");
                bar.removeViewAt(i);
                today = b;
            } else if (txt.equals("A–D") || txt.equals("A-D") || txt.equals("گروه\u200cها")) {
                bar.removeViewAt(i);
            }
        }
        // The cast needs the root's context to be an Activity; a cast or layout failure is logged
        // and the bar is still padded below.
        if (today != null) {
            try {
                Activity activity = (Activity) root.getContext();
                LinearLayout dayCard = findSelectedDayCard(root, 0);
                if (dayCard != null) {
                    overlayToday(activity, dayCard, today);
                }
            } catch (Exception error) {
                Log.e("IXTEVIK_CALENDAR", "Today relocation", error);
            }
        }
        // Padding in dp is left 10, top 7, right 12, bottom 7.
        bar.setPadding(dp(root.getContext(), 10), dp(root.getContext(), 7), dp(root.getContext(), 12), dp(root.getContext(), 7));
    }

    /** Shows the today button only when a today cell exists; INVISIBLE keeps its space in the layout. */
    public static void todaySelection(Activity activity, boolean hasTodayCell) {
        // Searches from the content root, at most 8 levels deep; returns quietly if calendar has
        // not tagged a button.
        View root = activity.findViewById(android.R.id.content);
        Button today = findToday(root, 0);
        if (today == null) return;
        // Cancelling the press animation and resetting the scale keeps an interrupted 96% shrink
        // from staying on the button.
        today.animate().cancel();
        today.setScaleX(1.0f);
        today.setScaleY(1.0f);
        today.setVisibility(hasTodayCell ? View.VISIBLE : View.INVISIBLE);
        today.setEnabled(hasTodayCell);
    }

    /**
     * Calling this twice does not wrap the card twice: if the card already sits in the tagged
     * overlay, the button is only moved when it is not already there. Otherwise the card is
     * swapped for a FrameLayout at the same index, and the button is added after the card so it
     * draws on top.
     */
    private static void overlayToday(Activity activity, LinearLayout dayCard, Button today) {
        if (dayCard.getParent() instanceof FrameLayout && "ixtevik_selected_card_overlay".equals(((FrameLayout) dayCard.getParent()).getTag())) {
            FrameLayout overlay = (FrameLayout) dayCard.getParent();
            if (today.getParent() != overlay) {
                if (today.getParent() instanceof ViewGroup) ((ViewGroup) today.getParent()).removeView(today);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(activity, 74), dp(activity, 36), Gravity.TOP | Gravity.LEFT);
                lp.setMargins(dp(activity, 8), dp(activity, 7), 0, 0);
                overlay.addView(today, lp);
            }
            return;
        }
        // A card with no parent cannot be wrapped, so nothing is done.
        if (!(dayCard.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) dayCard.getParent();
        int index = parent.indexOfChild(dayCard);
        // The card's old layout params are saved before removal so the overlay takes the card's
        // exact slot and size.
        ViewGroup.LayoutParams oldParams = dayCard.getLayoutParams();
        parent.removeViewAt(index);
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag("ixtevik_selected_card_overlay");
        parent.addView(overlay, index, oldParams);
        overlay.addView(dayCard, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(activity, 74), dp(activity, 36), Gravity.TOP | Gravity.LEFT);
        lp.setMargins(dp(activity, 8), dp(activity, 7), 0, 0);
        // The button starts invisible and disabled; todaySelection decides when it becomes usable.
        today.setVisibility(View.INVISIBLE);
        today.setEnabled(false);
        overlay.addView(today, lp);
    }

    /**
     * Depth-first search, up to 8 levels below the start, for the first LinearLayout with a direct
     * Button child whose text is the exact day-entry label. A view is checked before its children.
     */
    private static LinearLayout findSelectedDayCard(View view, int depth) {
        if (view == null || depth > 8) return null;
        if (view instanceof LinearLayout) {
            LinearLayout card = (LinearLayout) view;
            for (int i = 0; i < card.getChildCount(); i++) {
                View child = card.getChildAt(i);
                if (child instanceof Button && "ثبت یا ویرایش کارکرد این روز".equals(((Button) child).getText().toString())) return card;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                LinearLayout found = findSelectedDayCard(group.getChildAt(i), depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }


    /**
     * Same depth bound as findSelectedDayCard, but the match is by tag, not by text, so it still
     * finds the button after the relabel.
     */
    private static Button findToday(View view, int depth) {
        if (view == null || depth > 8) return null;
        if (view instanceof Button && "IXTEVIK_TODAY".equals(view.getTag())) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findToday(group.getChildAt(i), depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Removes the first card and any card with one of the listed titles. A card whose title
     * contains the pattern text is kept even at index 0, because that check comes first.
     */
    public static void features(LinearLayout root) {
        if (root.getChildCount() < 2 || !(root.getChildAt(1) instanceof ScrollView)) return;
        ScrollView scroll = (ScrollView) root.getChildAt(1);
        if (scroll.getChildCount() < 1 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        LinearLayout featuredCard = null;
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View v = content.getChildAt(i);
            if (!(v instanceof LinearLayout)) continue;
            LinearLayout card = (LinearLayout) v;
            if (card.getChildCount() < 1 || !(card.getChildAt(0) instanceof TextView)) continue;
            String title = ((TextView) card.getChildAt(0)).getText().toString();
            if (title.contains("الگوهای نوبت")) {
                featuredCard = card;
            } else if (i == 0 || title.equals("تقویم ماهانه") || title.equals("تقویم چهارشیفت") || title.equals("نمودار گرافیکی") || title.equals("کارکرد و جمع ساعات")) {
                content.removeViewAt(i);
            }
        }
        // The featured card is moved only after the loop so that the loop's indices stay valid;
        // remove then add at 0 places it at the top.
        if (featuredCard != null) {
            content.removeView(featuredCard);
            content.addView(featuredCard, 0);
        }
    }

    /**
     * Expects child 1 of root to be a ScrollView whose first child is a LinearLayout, the shape
     * that features checks for.
     */
    public static void widget(LinearLayout root) {
        ScrollView scroll = (ScrollView) root.getChildAt(1);
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        WidgetEditor.build((Activity) root.getContext(), content);
    }

    /**
     * Drops each card whose leading TextView title exactly equals one of the five listed titles;
     * cards without a leading TextView are kept.
     */
    public static void tools(LinearLayout root) {
        ScrollView scroll = (ScrollView) root.getChildAt(1);
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View v = content.getChildAt(i);
            if (!(v instanceof LinearLayout)) continue;
            LinearLayout card = (LinearLayout) v;
            if (card.getChildCount() == 0 || !(card.getChildAt(0) instanceof TextView)) continue;
            String title = ((TextView) card.getChildAt(0)).getText().toString();
            if (title.equals("تقویم چهارشیفت") || title.equals("نمودار شیفت")
                    || title.equals("یادآوری شروع شیفت") || title.equals("هم\u200cشیفت\u200cها و همکاران")
                    || title.equals("پشتیبان\u200cگیری و بازیابی")) {
                content.removeViewAt(i);
            }
        }
    }

    /**
     * Only a TextView sender with this exact label adds the flag; any other sender leaves the
     * intent unchanged.
     */
    public static void routeGeneral(Intent intent, View sender) {
        if (!(sender instanceof TextView)) return;
        String title = ((TextView) sender).getText().toString();
        if (title.equals("باز کردن تنظیمات")) intent.putExtra("ixtevik_general_settings", true);
    }

    public static void settings(LinearLayout root) {
        if (root.getChildCount() < 2 || !(root.getChildAt(1) instanceof ScrollView)) return;
        ScrollView scroll = (ScrollView) root.getChildAt(1);
        if (scroll.getChildCount() < 1 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        // A missing extra reads as false, which selects pattern-management mode.
        boolean generalOnly = ((Activity) root.getContext()).getIntent().getBooleanExtra("ixtevik_general_settings", false);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View v = content.getChildAt(i);
            if (!(v instanceof TextView)) continue;
            String title = ((TextView) v).getText().toString();
            // Headings in the general list are always removed. In general mode the groups heading
            // is removed as well, and in management mode every heading except the groups heading
            // is removed.
            boolean groups = title.equals("الگوی شیفت");
            boolean general = title.contains("تعریف نوبت") || title.equals("به\u200cروزرسانی") || title.equals("درباره");
            if ((generalOnly && groups) || general || (!generalOnly && !groups)) {
                // Each heading is followed by its section, so the section at i+1 is removed first
                // and i still points at the heading; a heading at 4 with its section at 5 loses 5,
                // then 4. The bound check covers a heading that is the last child.
                if (i + 1 < content.getChildCount()) content.removeViewAt(i + 1);
                content.removeViewAt(i);
            }
        }
        // In general mode, buttons whose label contains the given word are also removed from every
        // remaining section LinearLayout, walking each section backwards.
        if (generalOnly) {
            for (int i = 0; i < content.getChildCount(); i++) {
                View section = content.getChildAt(i);
                if (!(section instanceof LinearLayout)) continue;
                LinearLayout sectionLayout = (LinearLayout) section;
                for (int j = sectionLayout.getChildCount() - 1; j >= 0; j--) {
                    View action = sectionLayout.getChildAt(j);
                    if (action instanceof Button && ((Button) action).getText().toString().contains("ویجت")) sectionLayout.removeViewAt(j);
                }
            }
        }
        if (!generalOnly) CompanyPlans.attach((Activity) root.getContext());
        // The header title is replaced only when the header's first child is a TextView, and the
        // text depends on the mode.
        if (root.getChildAt(0) instanceof LinearLayout) {
            LinearLayout head = (LinearLayout) root.getChildAt(0);
            if (head.getChildCount() > 0 && head.getChildAt(0) instanceof TextView) ((TextView) head.getChildAt(0)).setText(generalOnly ? "تنظیمات عمومی" : "مدیریت الگوها");
        }
    }
}
