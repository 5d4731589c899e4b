/*
 * Provides the app's shared colour palette and factory methods that build styled views in code:
 * text views aligned and directed right-to-left, filled and tonal buttons, input fields, cards and
 * a toolbar. Sizes are given in dp and converted through dp(). Buttons, cards and the toolbar go
 * to DesignPolish after the base styling is set, and the toolbar also goes to HeaderPolish. Every
 * colour field except HOLIDAY is non-final and the factories read them when they run, so views
 * built after a change get the new values while existing views keep theirs.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class Ui {
    private Ui(){}
    public static int PRIMARY=0xFF203A63;
    public static int PRIMARY_DARK=0xFF122541;
    public static int SECONDARY=0xFF108B86;
    public static int ACCENT=0xFFFFB457;
    public static final int HOLIDAY=0xFFC84A54;
    public static int TEXT=0xFF182B45;
    public static int MUTED=0xFF63758D;
    public static int BORDER=0xFFDCE5ED;
    public static int SURFACE=0xFFF5F8FC;
    public static int SURFACE_ALT=0xFFEDF3FB;
    public static int CARD=0xFFFFFFFF;

    /**
     * Rounds dp times screen density to whole pixels; at density 2.75, 48 dp gives 132 px.
     */
    public static int dp(Context c,float v){ return Math.round(v*c.getResources().getDisplayMetrics().density); }
    /**
     * The size s is in sp, since setTextSize(float) treats it that way; right gravity plus RTL
     * direction aligns the text to the right edge.
     */
    public static TextView text(Context c,String t,float s,int color){ TextView v=new TextView(c); v.setText(t); v.setTextSize(s); v.setTextColor(color); v.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); v.setTextDirection(View.TEXT_DIRECTION_RTL); return v; }
    public static TextView title(Context c,String t,float s){ TextView v=text(c,t,s,TEXT); v.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return v; }
    public static TextView eyebrow(Context c,String t){ TextView v=text(c,t,12,SECONDARY); v.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return v; }
    public static Button button(Context c,String t){
        Button b=new Button(c);
        b.setText(t);
        b.setTextSize(14);
        b.setTextColor(0xFFFFFFFF);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        // The rounded background and its tint both use PRIMARY, so the tint leaves the fill colour
        // unchanged.
        b.setBackground(rounded(PRIMARY,16,c));
        b.setBackgroundTintList(ColorStateList.valueOf(PRIMARY));
        b.setMinHeight(dp(c,48));
        DesignPolish.button(b,false);
        return b;
    }
    public static Button tonalButton(Context c,String t){
        // Builds on button(), so it keeps the size, gravity and 48 dp minimum height, then
        // switches to a SURFACE_ALT fill with PRIMARY text. DesignPolish.button is therefore
        // called twice, first with false and then with true.
        Button b=button(c,t);
        b.setTextColor(PRIMARY);
        b.setBackground(rounded(SURFACE_ALT,16,c));
        b.setBackgroundTintList(ColorStateList.valueOf(SURFACE_ALT));
        DesignPolish.button(b,true);
        return b;
    }
    public static EditText input(Context c,String hint){ EditText e=new EditText(c); e.setHint(hint); e.setTextSize(16); e.setTextColor(TEXT); e.setHintTextColor(Color.rgb(132,146,159)); e.setGravity(Gravity.RIGHT); e.setTextDirection(View.TEXT_DIRECTION_RTL); e.setSingleLine(true); e.setPadding(dp(c,14),dp(c,10),dp(c,14),dp(c,10)); e.setBackground(roundedStroke(CARD,BORDER,12,c)); return e; }

    public static LinearLayout toolbar(final Activity a,String t,boolean back){
        // In this RTL horizontal layout the first child, the title, sits at the right edge, and
        // the back button added after it sits at the left.
        LinearLayout bar=new LinearLayout(a); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(a,8),dp(a,4),dp(a,12),dp(a,4)); bar.setBackgroundColor(PRIMARY); bar.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        // A width of 0 with weight 1 lets the title take all the width the back button leaves, at
        // a fixed height of 56 dp.
        TextView label=Ui.text(a,t,20,0xFFFFFFFF); label.setTypeface(Typeface.DEFAULT,Typeface.BOLD); bar.addView(label,new LinearLayout.LayoutParams(0,dp(a,56),1));
        if(back){
            Button b=new Button(a); b.setText("‹"); b.setTextSize(30); b.setTextColor(0xFFFFFFFF); b.setBackgroundColor(0x00000000); b.setOnClickListener(v->handleToolbarBack(a,v)); bar.addView(b,new LinearLayout.LayoutParams(dp(a,52),dp(a,52)));
        }
        DesignPolish.toolbar(bar); HeaderPolish.trim(bar); return bar;
    }
    /**
     * It only finishes the activity; the view argument is not used.
     */
    static void handleToolbarBack(Activity a,View view){
        a.finish();
    }

    public static LinearLayout card(Context c){
        LinearLayout v=new LinearLayout(c);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(dp(c,16),dp(c,14),dp(c,16),dp(c,14));
        v.setBackground(rounded(CARD,20,c));
        v.setElevation(dp(c,1.5f));
        DesignPolish.card(v);
        return v;
    }
    public static GradientDrawable rounded(int color,int radius,Context c){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(c,radius)); return d; }
    /**
     * Adds a 1 dp border in the stroke colour on top of the fill and radius from rounded().
     */
    public static GradientDrawable roundedStroke(int fill,int stroke,int radius,Context c){ GradientDrawable d=rounded(fill,radius,c); d.setStroke(dp(c,1),stroke); return d; }
    /**
     * The four margins are given in dp and converted here, but w and h pass through unchanged, so
     * they must already be pixels or constants such as MATCH_PARENT.
     */
    public static LinearLayout.LayoutParams margins(Context c,int w,int h,int start,int top,int end,int bottom){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h); p.setMargins(dp(c,start),dp(c,top),dp(c,end),dp(c,bottom)); return p; }
    public static void toast(Context c,String m){ Toast.makeText(c,m,Toast.LENGTH_LONG).show(); }
    /**
     * Only the direct parent stops clipping, so the view can draw outside it; a view with no
     * parent is left as it is.
     */
    public static void disableParentClipping(View v){ ViewGroup p=(ViewGroup)v.getParent(); if(p!=null){ p.setClipChildren(false); p.setClipToPadding(false);} }
}
