/*
 * Turns four checkboxes, found by their exact label text in an already-built dialog, into a
 * single-choice group styled as radio buttons, and inserts a bold heading above the first one.
 * Each box owns the EditText fields in the sibling views that follow it: one sibling for most
 * boxes, and two for the third name. Installation first keeps only the first box that is already
 * checked. It then enables only that box's fields and attaches listeners that share a busy flag,
 * so the listeners ignore changes they make themselves. If any of the four boxes is not found, the
 * dialog is left untouched.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class CardexChoice {
    /**
     * Matched exactly against each CheckBox's whole text. The array order is the order of the
     * boxes list, and the third entry also selects the two-sibling field layout in fields.
     */
    private static final String[] NAMES={"استراحت","مرخصی","تعویض شیفت","اضافه‌کاری"};
    private CardexChoice(){}

    /**
     * Converts dp to pixels and rounds, e.g. 7 at density 2.0 gives 14.
     */
    private static int dp(Activity a,int v){return Math.round(v*a.getResources().getDisplayMetrics().density);}

    /**
     * Depth-first search that returns the first matching CheckBox in child order, or null if none
     * matches.
     */
    private static CheckBox find(View v,String name){
        if(v instanceof CheckBox && name.equals(((CheckBox)v).getText().toString())) return (CheckBox)v;
        if(v instanceof ViewGroup){
            ViewGroup g=(ViewGroup)v;
            for(int i=0;i<g.getChildCount();i++){
                CheckBox r=find(g.getChildAt(i),name);
                if(r!=null) return r;
            }
        }
        return null;
    }

    /**
     * Returns an empty list when the parent is not a ViewGroup or the box is the parent's last
     * child.
     */
    private static ArrayList<EditText> fields(CheckBox c){
        ArrayList<EditText> out=new ArrayList<>();
        if(!(c.getParent() instanceof ViewGroup)) return out;
        ViewGroup p=(ViewGroup)c.getParent();
        int index=p.indexOfChild(c);
        if("تعویض شیفت".equals(c.getText().toString())){
            // The bound i<=index+2 limits the scan to the two following siblings, e.g. a box at
            // index 5 scans children 6 and 7 if they exist.
            for(int i=index+1;i<p.getChildCount()&&i<=index+2;i++) collectEdits(p.getChildAt(i),out);
        } else if(index+1<p.getChildCount()) collectEdits(p.getChildAt(index+1),out);
        return out;
    }

    /**
     * Adds EditTexts in layout order, descending into nested groups.
     */
    private static void collectEdits(View v,List<EditText> out){
        if(v instanceof EditText) out.add((EditText)v);
        else if(v instanceof ViewGroup){
            ViewGroup g=(ViewGroup)v;
            for(int i=0;i<g.getChildCount();i++) collectEdits(g.getChildAt(i),out);
        }
    }

    private static void enabled(CheckBox c,boolean on){
        // Disabled fields are dimmed to 45% opacity rather than hidden.
        for(EditText e:fields(c)){e.setEnabled(on);e.setAlpha(on?1f:.45f);}
    }
    /**
     * Called whenever a box loses its check, so a dropped choice keeps no leftover text.
     */
    private static void clear(CheckBox c){for(EditText e:fields(c)) e.setText("");}

    public static void install(Activity activity,AlertDialog dialog){
        // getWindow can be null, for example before the dialog is created, and then nothing is
        // installed.
        View root=dialog.getWindow()==null?null:dialog.getWindow().getDecorView();
        if(root==null) return;
        ArrayList<CheckBox> boxes=new ArrayList<>();
        for(String n:NAMES){ CheckBox c=find(root,n); if(c!=null) boxes.add(c); }
        // All four boxes are required, and the method returns here before any view is changed.
        if(boxes.size()!=4) return;
        // Only changes the box's appearance. An exception here is ignored so that the rest of the
        // setup still runs.
        for(CheckBox c:boxes) try{c.setButtonDrawable(android.R.drawable.btn_radio);}catch(Exception ignored){}
        View first=boxes.get(0);
        // The heading is added only when the parent is a LinearLayout. Adding it at the box's
        // index pushes the box down, so the heading sits directly above it.
        if(first.getParent() instanceof LinearLayout){
            LinearLayout p=(LinearLayout)first.getParent();
            int i=p.indexOfChild(first);
            TextView label=new TextView(activity);
            label.setText("نوع ثبت (اختیاری — فقط یک مورد قابل انتخاب است)");
            label.setTextSize(13f);
            label.setTextColor(0xFF53677F);
            label.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
            label.setGravity(Gravity.RIGHT);
            label.setPadding(dp(activity,2),dp(activity,7),dp(activity,2),dp(activity,3));
            p.addView(label,i);
        }
        // Forces one choice on the initial state: the first checked box stays, and later checked
        // ones are unchecked and cleared. E.g. with boxes 0 and 2 checked, box 2 is unchecked. No
        // listeners exist yet, so these calls trigger nothing.
        int firstChecked=-1;
        for(int i=0;i<boxes.size();i++) if(boxes.get(i).isChecked()){
            if(firstChecked<0) firstChecked=i; else {boxes.get(i).setChecked(false);clear(boxes.get(i));}
        }
        for(int i=0;i<boxes.size();i++) enabled(boxes.get(i),boxes.get(i).isChecked());
        // A one-element array lets all the lambdas share and change the flag. While it is true,
        // the change events fired by this listener's own setChecked calls return immediately
        // instead of re-entering it.
        final boolean[] busy={false};
        for(CheckBox c:boxes){
            c.setOnCheckedChangeListener((button,checked)->{
                if(busy[0]) return;
                busy[0]=true;
                // Checking a box unchecks, clears and disables every other box, then enables this
                // box's own fields.
                if(checked){
                    for(CheckBox other:boxes){
                        if(other==button) continue;
                        if(other.isChecked()) other.setChecked(false);
                        clear(other);enabled(other,false);
                    }
                    enabled((CheckBox)button,true);
                } else {
                    // Unchecking leaves no box chosen, and that box's fields are emptied and
                    // disabled.
                    CheckBox changed=(CheckBox)button;clear(changed);enabled(changed,false);
                }
                busy[0]=false;
            });
        }
    }
}
