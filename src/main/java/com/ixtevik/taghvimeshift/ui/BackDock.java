package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

/**
 * The bar of the five main tabs at the bottom of a screen, and the Back handling that goes with
 * it. The bar is appended at the end of the root, so the screen's own children keep their
 * indexes. Colours are kept from the last applyTheme and read when the bar is built or refreshed.
 */
public final class BackDock {
    /** A screen that consumes Back itself, for example to close an open editor first. */
    public interface LocalBackHandler { boolean onDockBack(); }

    private static final String TAG = "ixtevik_back_dock";
    /** Same order and labels as MainActivity.bottomNavigation; NavGlyph types 0 to 3, then the grid. */
    private static final String[] TABS = {"MainActivity", "FourShiftActivity", "CardexActivity", "GeneralSettingsActivity", "FeatureHubActivity"};
    private static final String[] LABELS = {"تقویم", "چهارشیفت", "کارکرد", "نمودار", "امکانات"};
    private static int CARD = 0xFFFBFDFF, PRIMARY = 0xFF203A63, MUTED = 0xFF5F7188, SOFT = 0xFFEDF3FB, BORDER = 0xFFDCE5ED;

    private BackDock() { }

    /** Keeps the colours only: this also runs from IxtevikApp.onCreate, before any view exists. */
    static void applyTheme(AppTheme.Palette p) {
        CARD = p.card; PRIMARY = p.primary; MUTED = p.muted; SOFT = p.surfaceAlt; BORDER = p.border;
    }

    public static void install(Activity a, LinearLayout root) {
        View old = root.findViewWithTag(TAG);
        if (old != null) ((ViewGroup) old.getParent()).removeView(old);
        LinearLayout dock = new LinearLayout(a);
        dock.setTag(TAG);
        dock.setOrientation(LinearLayout.HORIZONTAL);
        dock.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        dock.setPadding(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        dock.setElevation(Ui.dp(a, 8));
        for (int i = 0; i < TABS.length; i++) {
            final String name = TABS[i];
            LinearLayout tab = new LinearLayout(a);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setTag(name);
            tab.addView(new NavGlyph(a, i), new LinearLayout.LayoutParams(Ui.dp(a, 24), Ui.dp(a, 24)));
            TextView label = new TextView(a);
            label.setText(LABELS[i]);
            label.setTextSize(11);
            label.setGravity(Gravity.CENTER);
            tab.addView(label);
            tab.setOnClickListener(v -> open(a, name));
            dock.addView(tab, new LinearLayout.LayoutParams(0, Ui.dp(a, 56), 1));
        }
        root.addView(dock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A screen that adds its content after installing the dock still gets the dock last.
        root.post(() -> {
            if (dock.getParent() == root && root.indexOfChild(dock) != root.getChildCount() - 1) {
                root.removeView(dock);
                root.addView(dock);
            }
        });
        paint(a, dock);
    }

    public static void refresh(Activity a) {
        View content = a.findViewById(android.R.id.content);
        View dock = content == null ? null : content.findViewWithTag(TAG);
        if (dock instanceof LinearLayout) paint(a, (LinearLayout) dock);
    }

    /** Marks the tab of the current screen; screens that are not tabs show none marked. */
    private static void paint(Activity a, LinearLayout dock) {
        dock.setBackground(Ui.roundedStroke(CARD, BORDER, 0, a));
        String current = a.getClass().getSimpleName();
        for (int i = 0; i < dock.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) dock.getChildAt(i);
            boolean selected = current.equals(tab.getTag());
            int color = selected ? PRIMARY : MUTED;
            tab.setBackground(selected ? Ui.rounded(SOFT, 14, a) : null);
            ((NavGlyph) tab.getChildAt(0)).setColor(color);
            ((TextView) tab.getChildAt(1)).setTextColor(color);
        }
    }

    /** Opens a tab as MainBackRouter does: an existing instance is brought to the front. */
    private static void open(Activity a, String name) {
        if (name.equals(a.getClass().getSimpleName())) return;
        Intent i = new Intent();
        i.setClassName(a, a.getPackageName() + ".ui." + name);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if ("MainActivity".equals(name)) i.putExtra(MainActivity.EXTRA_SKIP_DEFAULT, true);
        if ("GeneralSettingsActivity".equals(name)) i.putExtra(GeneralSettingsActivity.EXTRA_RESET_SCROLL, true);
        a.startActivity(i);
        a.overridePendingTransition(0, 0);
    }

    /**
     * The screen's own handler first, then MainBackRouter for the main tabs. A task root that is
     * neither opens the default tab. False means the caller goes back as usual.
     */
    public static boolean handleBack(Activity a) {
        if (a instanceof LocalBackHandler && ((LocalBackHandler) a).onDockBack()) return true;
        if (MainBackRouter.handle(a)) return true;
        if (!a.isTaskRoot()) return false;
        Intent i = new Intent(a, LaunchActivity.targetActivity(a));
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra(MainActivity.EXTRA_SKIP_DEFAULT, true);
        a.startActivity(i);
        a.finish();
        return true;
    }

    public static void registerSystemBack(Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            a.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> { if (!handleBack(a)) a.finish(); });
        }
    }
}
