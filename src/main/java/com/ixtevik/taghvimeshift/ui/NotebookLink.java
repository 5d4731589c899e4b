/*
 * Appends a button that opens NotebookActivity to the end of a screen's scrolling content, but
 * only when the launching intent's "section" extra is "personal".
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class NotebookLink {
    public static void attach(Activity activity, LinearLayout root) {
        if (!"personal".equals(activity.getIntent().getStringExtra("section"))) return;
        // Expects root child 2 to be a ScrollView whose first child is a LinearLayout.
        ScrollView sv = (ScrollView) root.getChildAt(2);
        LinearLayout inner = (LinearLayout) sv.getChildAt(0);
        Button b = new Button(activity);
        b.setAllCaps(false);
        b.setText("دفترچه یادداشت — متن و دست\u200cنویس با قلم");
        inner.addView(b);
        b.setOnClickListener(v -> activity.startActivity(new Intent(activity, NotebookActivity.class)));
    }
}
