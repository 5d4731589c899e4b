package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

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
