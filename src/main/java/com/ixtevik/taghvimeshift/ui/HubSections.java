/*
 * Rebuilds a screen's scrolling content into a personal-planning section whose rows open the to-do
 * list, the planner in event mode, or the notebook. The layout helpers come from
 * SettingsFeaturesUi, and activities are started by class name.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class HubSections {
    private HubSections(){}

    private static void open(Activity a,String name){
        // Builds an explicit intent from the class name alone, so a misspelled name fails only
        // when the row is tapped.
        a.startActivity(new Intent().setClassName(a,"com.ixtevik.taghvimeshift.ui."+name));
    }

    private static void planner(Activity a,String mode){
        Intent i=new Intent().setClassName(a,"com.ixtevik.taghvimeshift.ui.PlannerActivity");
        // The planner receives the mode string as the "mode" extra.
        i.putExtra("mode",mode);
        a.startActivity(i);
    }

    public static void hub(Activity a, LinearLayout fresh){
        // Removes one leading child that is not a ScrollView before searching; only the first
        // child is checked.
        if(fresh.getChildCount()>0 && !(fresh.getChildAt(0) instanceof ScrollView))
            fresh.removeViewAt(0);
        ScrollView scroll=null;
        for(int i=0;i<fresh.getChildCount();i++)
            if(fresh.getChildAt(i) instanceof ScrollView)
            {
                scroll=(ScrollView)fresh.getChildAt(i);
                break;
            }
        // Returns without changes unless a ScrollView holding a LinearLayout is found.
        if(scroll==null || scroll.getChildCount()==0 || !(scroll.getChildAt(0) instanceof LinearLayout))
            return;
        LinearLayout content=(LinearLayout)scroll.getChildAt(0);
        // Clears all earlier content, then sets right-to-left layout and side and bottom padding
        // before the section is added.
        content.removeAllViews();content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);content.setPadding(SettingsFeaturesUi.dp(a,16f),0,SettingsFeaturesUi.dp(a,16f),SettingsFeaturesUi.dp(a,28f));
        LinearLayout personal=SettingsFeaturesUi.section(a,content,"برنامه‌ریزی شخصی");
        // Rows pass 0, 1 and 2 in order as their fourth argument.
        SettingsFeaturesUi.row(a,personal,"کارهای روزانه","ثبت کارها و علامت‌زدن موارد انجام‌شده",0,()->open(a,"TodoListActivity"));
        SettingsFeaturesUi.divider(a,personal);
        SettingsFeaturesUi.row(a,personal,"یادآوری‌ها","موعدهای شخصی با تاریخ، ساعت و صدای دلخواه",1,()->planner(a,"event"));
        SettingsFeaturesUi.divider(a,personal);
        SettingsFeaturesUi.row(a,personal,"دفترچه یادداشت","نوشتن، دست‌نویسی و مدیریت یادداشت‌ها",2,()->open(a,"NotebookActivity"));
    }
}
