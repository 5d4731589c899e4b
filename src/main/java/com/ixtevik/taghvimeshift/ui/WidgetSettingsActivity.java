/*
 * Shows a three-item colour-scheme spinner and two check boxes, reading and writing the widget
 * settings through Prefs. onCreate builds the views and then runs bind, which copies stored values
 * into the controls while the binding flag stops the listeners from writing back. Each user change
 * stores the new value, rewrites the summary text from Prefs and calls
 * ShiftWidgetProvider.updateAll. Spinner positions 0, 1 and 2 stand for the stored values "dark",
 * "light" and "teal".
 */
package com.ixtevik.taghvimeshift.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.widget.ShiftWidgetProvider;

/** نمایش و رنگ‌بندی ویجت تقویم شیفت. */
public final class WidgetSettingsActivity extends BaseActivity {
    private Spinner theme; private CheckBox groups; private CheckBox next;
    /**
     * True only while bind runs; setChecked fires the check listeners, and this flag makes them
     * ignore those calls.
     */
    private TextView preview; private boolean binding;
    /**
     * The theme position last set or stored. The spinner reports its selection again at first
     * layout, after bind(); a report of this same position changes nothing.
     */
    private int themePosition=-1;

    @Override protected void onCreate(Bundle state) {
        // buildUi must come first because bind writes into the views it creates.
        super.onCreate(state); buildUi(); bind();
    }
    private void buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "تنظیمات ویجت", true));
        ScrollView scroll = new ScrollView(this);
        // Zero height with weight 1 gives the scroll view all the height left under the toolbar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,28));
        scroll.addView(page);
        LinearLayout hero = Ui.card(this);
        hero.addView(Ui.title(this,"ویجت تاریخ و شیفت",22));
        hero.addView(Ui.text(this,"ظاهر و اطلاعات ویجت صفحهٔ اصلی را انتخاب کنید. تغییرات روی همهٔ ویجت‌های تقویم شیفت اعمال می‌شوند.",14,Ui.MUTED),Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,7,0,0));
        page.addView(hero);
        LinearLayout controls = Ui.card(this);
        controls.addView(Ui.text(this,"رنگ‌بندی ویجت",14,Ui.MUTED));
        theme = new Spinner(this);
        // Item order must match the position mapping in bind, updatePreview and the selection
        // listener.
        theme.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"سرمه‌ای","روشن","سبزآبی"}));
        theme.setOnItemSelectedListener(new WidgetThemeSelectionListener());
        controls.addView(theme,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,54)));
        groups = check("نمایش وضعیت گروه‌های A تا D"); next = check("نمایش شیفت بعدی");
        groups.setOnCheckedChangeListener((button, checked) -> onGroupsToggled(button, checked));
        next.setOnCheckedChangeListener((button, checked) -> onNextToggled(button, checked));
        controls.addView(groups,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));
        controls.addView(next,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));
        page.addView(controls,Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,12,0,0));
        LinearLayout previewCard = Ui.card(this);
        previewCard.addView(Ui.title(this,"پیش‌نمایش تنظیمات",18));
        preview = Ui.text(this,"",14,Ui.MUTED);
        previewCard.addView(preview,Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,8,0,0));
        Button refresh = Ui.button(this,"به‌روزرسانی ویجت‌ها"); refresh.setOnClickListener(view -> onUpdateClicked(view));
        previewCard.addView(refresh,Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,50),0,12,0,0));
        page.addView(previewCard,Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,12,0,0));
        ScreenPolish.widget(root);
        setContentView(root);
    }
    /**
     * Each toggle saves its own flag and then refreshes both the summary and every widget.
     */
    void onGroupsToggled(CompoundButton button, boolean checked) { if(!binding){Prefs.setWidgetShowGroups(this,checked);apply();} }
    void onNextToggled(CompoundButton button, boolean checked) { if(!binding){Prefs.setWidgetShowNext(this,checked);apply();} }
    /**
     * Redraws the widgets without changing any stored setting.
     */
    void onUpdateClicked(View view) { ShiftWidgetProvider.updateAll(this); Ui.toast(this,"ویجت‌ها به‌روزرسانی شدند"); }
    /**
     * Any stored theme other than "light" or "teal" selects position 0. The position is saved in
     * themePosition within the same call, and animation is turned off.
     */
    private void bind() { binding=true; String mode=Prefs.widgetTheme(this); theme.setSelection(themePosition="light".equals(mode)?1:"teal".equals(mode)?2:0,false); groups.setChecked(Prefs.widgetShowGroups(this)); next.setChecked(Prefs.widgetShowNext(this)); binding=false; updatePreview(); }
    private void apply() { updatePreview(); ShiftWidgetProvider.updateAll(this); }
    /**
     * Built from Prefs rather than from the controls, so it shows what is stored; an unknown theme
     * reads as the first scheme, as in bind.
     */
    private void updatePreview() { String m=Prefs.widgetTheme(this); preview.setText("رنگ‌بندی: "+("light".equals(m)?"روشن":"teal".equals(m)?"سبزآبی":"سرمه‌ای")+"\nگروه‌های چهارشیفت: "+(Prefs.widgetShowGroups(this)?"نمایش داده می‌شوند":"پنهان هستند")+"\nشیفت بعدی: "+(Prefs.widgetShowNext(this)?"نمایش داده می‌شود":"پنهان است")); }
    private CheckBox check(String text){ CheckBox box=new CheckBox(this); box.setText(text); box.setTextColor(Ui.TEXT); box.setTextSize(15); box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); return box; }
    class WidgetThemeSelectionListener implements AdapterView.OnItemSelectedListener {
        /**
         * Stores only a real change: with "teal" stored, themePosition is 2, so a later report of
         * position 2 does nothing, while picking position 1 stores "light" and refreshes the
         * widgets.
         */
        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if(!binding&&position!=themePosition){themePosition=position;Prefs.setWidgetTheme(WidgetSettingsActivity.this,position==1?"light":position==2?"teal":"dark");apply();} }
        @Override public void onNothingSelected(AdapterView<?> parent) {}
    }
}
