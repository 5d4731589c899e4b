package com.ixtevik.taghvimeshift.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The "امکانات" tab: the personal-planning section from HubSections, then the shift tools that
 * NavTools puts in place of the "محاسبات و خروجی" card. BaseActivity applies the theme first and
 * appends the dock in setContentView, so the dock comes after everything hub and NavTools build.
 */
public final class FeatureHubActivity extends BaseActivity {
    private static final String TOOLS = "محاسبات و خروجی";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(Ui.SURFACE);
        LinearLayout header = Ui.toolbar(this, "همه امکانات", false);
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        // Height 0 with weight 1 leaves the bottom of root to the dock.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // hub drops the header and rebuilds content; NavTools wants the ScrollView back at index 1,
        // so the (hidden) header goes back in front before the tools card is added.
        HubSections.hub(this, root);
        root.addView(header, 0);
        // A section whose card starts with the TOOLS title: NavTools replaces that card with its
        // three tool cards (shift count, ICS file, sharing the next 30 days) under this label.
        LinearLayout tools = SettingsFeaturesUi.section(this, content, TOOLS);
        tools.addView(SettingsFeaturesUi.text(this, TOOLS, 15.5f, SettingsFeaturesUi.INK, true));
        NavTools.hub(this, root);
        setContentView(root);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ICS file chosen for ToolActions' export comes back here.
        if (!ToolActions.result(this, requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
}
