/*
 * Rebuilds part of a tools screen and runs tools requested through an intent. hub replaces one
 * heading row in the screen's scrolling content with three action cards, and each card's button
 * passes a key to ToolActions.run. direct calls a method on the activity itself, chosen by a
 * string extra.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

public final class NavTools {
    private NavTools(){}
    private static int dp(Activity a,int v){return Math.round(a.getResources().getDisplayMetrics().density*v);}

    public static void hub(Activity a, LinearLayout root) {
        // Expected layout: root child 1 is a ScrollView holding a LinearLayout; any other shape
        // leaves the screen untouched.
        if (root.getChildCount() < 2 || !(root.getChildAt(1) instanceof ScrollView)) return;
        ScrollView sv = (ScrollView) root.getChildAt(1); if (sv.getChildCount() < 1 || !(sv.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout inner = (LinearLayout) sv.getChildAt(0); int idx = -1;
        // The search runs backwards, so it removes the last row whose first child is a TextView
        // with exactly this text, and that row's index is where the cards go.
        for (int i = inner.getChildCount() - 1; i >= 0; i--) {
            View v = inner.getChildAt(i);
            if (v instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) v;
                if (row.getChildCount() != 0 && row.getChildAt(0) instanceof TextView
                        && ((TextView) row.getChildAt(0)).getText().toString().equals("محاسبات و خروجی")) {
                    inner.removeViewAt(i); idx = i; break;
                }
            }
        }
        // No matching row means nothing was removed, so no cards are added.
        if (idx < 0) return;
        String[] titles = {"محاسبه شیفت","خروجی فایل ICS","اشتراک برنامه ۳۰ روز آینده"};
        String[] body = {"تعداد انواع شیفت در بازه دلخواه","دریافت خروجی استاندارد تقویم","اشتراک خلاصه شیفت\u200cهای سی روز آینده"};
        String[] actions = {"calculate","ics","share"};
        // titles, body and actions are read in step by index, so all three must keep the same
        // length and order.
        for (int i = 0; i < 3; i++) {
            String action=actions[i]; LinearLayout card=new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(a,12),dp(a,10),dp(a,12),dp(a,10)); GradientDrawable g=new GradientDrawable(); g.setColor(Ui.CARD); g.setCornerRadius(dp(a,17)); g.setStroke(dp(a,1),Ui.BORDER); card.setBackground(g);
            TextView title=new TextView(a); title.setText(titles[i]); title.setTextSize(18); title.setTextColor(Ui.TEXT); card.addView(title);
            TextView tx=new TextView(a); tx.setText(body[i]); tx.setTextSize(13); tx.setTextColor(Ui.MUTED); card.addView(tx);
            Button b=new Button(a); b.setText(action.equals("calculate")?"محاسبه":action.equals("ics")?"ساخت فایل ICS":"اشتراک متن"); b.setAllCaps(false); b.setTextColor(Ui.PRIMARY); b.setOnClickListener(v->ToolActions.run(a,action)); card.addView(b,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,46)));
            // Inserting at idx + i keeps the cards in array order; for example, with the removed
            // row at index 4, the cards land at 4, 5 and 6.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0,0,0,dp(a,10)); inner.addView(card,idx+i,lp);
        }
    }
    /**
     * Calls the no-argument method mapped from the "ixtevik_direct_tool" extra. getDeclaredMethod
     * searches only the activity's own class, not superclasses. A missing or unknown name does
     * nothing; a failed lookup or call shows a toast.
     */
    public static void direct(Activity a) {
        String tool=a.getIntent().getStringExtra("ixtevik_direct_tool");
        // Only four keys map to methods; for example, "ics" calls chooseIcsRange, and "convert"
        // calls convertDate, which has no card in hub.
        if(tool==null)return; String method=tool.equals("calculate")?"calculateShifts":tool.equals("convert")?"convertDate":tool.equals("ics")?"chooseIcsRange":tool.equals("share")?"shareNextThirtyDays":null;
        // setAccessible lets private methods be called; an exception thrown inside the method
        // arrives wrapped and is also caught below.
        if(method==null)return; try{Method m=a.getClass().getDeclaredMethod(method);m.setAccessible(true);m.invoke(a);}
        catch(Exception e){Log.e("IXTEVIK_TOOLS","Direct action failed",e);Toast.makeText(a,"اجرای این ابزار امکان\u200cپذیر نشد",Toast.LENGTH_LONG).show();}
    }

}
