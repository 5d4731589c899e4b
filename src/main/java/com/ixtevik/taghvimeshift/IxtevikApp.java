package com.ixtevik.taghvimeshift;

import android.app.Application;

import com.ixtevik.taghvimeshift.ui.AppTheme;

/** Applies the app theme at startup. */
public final class IxtevikApp extends Application {
    /**
     * Runs once per process, before any activity is created, so every screen starts with the theme
     * applied.
     */
    @Override public void onCreate() { super.onCreate(); AppTheme.apply(this); }
}
