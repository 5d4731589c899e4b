package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Base of the screens that build their views in onCreate after super.onCreate: applies the theme
 * first and rebuilds when it changed elsewhere, puts the dock under the content and routes Back
 * through it. A MainActivity started without EXTRA_SKIP_DEFAULT opens the saved default screen.
 */
public abstract class BaseActivity extends Activity {
    private String appliedThemeKey;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTheme.apply(this);
        appliedThemeKey = AppTheme.currentKey(this);
        BackDock.registerSystemBack(this);
        if (this instanceof MainActivity && savedInstanceState == null
                && !getIntent().getBooleanExtra(MainActivity.EXTRA_SKIP_DEFAULT, false)) {
            // Onboarding is left to MainActivity, which opens FirstRunActivity itself.
            Class<?> target = LaunchActivity.targetActivity(this);
            if (target != MainActivity.class && target != FirstRunActivity.class) {
                startActivity(new Intent(this, target));
                finish();
            }
        }
    }

    /**
     * Fills root with a toolbar over a scrolling column that opens with a card of the screen's
     * title and caption, and returns the column; the card is its child 0.
     */
    protected LinearLayout scrollPage(LinearLayout root, String bar, String title, String caption) {
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, bar, true));
        ScrollView scroll = new ScrollView(this);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 28));
        scroll.addView(page);
        LinearLayout hero = Ui.card(this);
        hero.addView(Ui.title(this, title, 22));
        hero.addView(Ui.text(this, caption, 14, Ui.MUTED), Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7, 0, 0));
        page.addView(hero);
        return page;
    }

    @Override public void setContentView(View view) {
        super.setContentView(view);
        if (view instanceof LinearLayout) BackDock.install(this, (LinearLayout) view);
    }

    @Override protected void onResume() {
        super.onResume();
        if (!AppTheme.currentKey(this).equals(appliedThemeKey)) {
            AppTheme.apply(this);
            recreate();
            return;
        }
        BackDock.refresh(this);
    }

    @Override public void onBackPressed() {
        if (!BackDock.handleBack(this)) super.onBackPressed();
    }
}
