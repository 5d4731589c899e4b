/*
 * Builds the settings screen's widgets in code: titled section cards, inset dividers, and tappable
 * rows that each hold a vector icon, a title, a detail line, an "active" badge and an arrow. The
 * colours sit in static mutable fields that applyTheme overwrites, and each builder reads them
 * when it runs, so the theme should be applied before widgets are built. A row picks its icon by
 * matching keywords in its title, and a caller toggles the row's highlighted state later through
 * the returned Row.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SettingsFeaturesUi {
  /**
   * These are mutable defaults. Builders read them when they run, and Row.active and Glyph.onDraw
   * read ACCENT again on each call or draw.
   */
  static int INK = 0xff203a63, MUTED = 0xff60758b, ACCENT = 0xff087e80, SURFACE = 0xfff4f7fb, BORDER = 0xffdce5ed, CARD = 0xffffffff;
  private SettingsFeaturesUi() {}
  /**
   * Views that are already built keep the colours they were given. Only later builds, active()
   * calls and icon redraws see the new palette.
   */
  static void applyTheme(AppTheme.Palette p){INK=p.text; MUTED=p.muted; ACCENT=p.secondary; SURFACE=p.surface; BORDER=p.border; CARD=p.card;}
  /**
   * Converts dp to pixels with rounding. For example, 16 dp at density 2.75 gives 44 px.
   */
  static int dp(Context c,float v){return Math.round(v*c.getResources().getDisplayMetrics().density);}
  /**
   * The radius is in dp and the border is always 1 dp wide. Passing a stroke of 0 means no border,
   * so a fully transparent border colour cannot be requested.
   */
  static GradientDrawable shape(Context c,int col,int stroke,int r){GradientDrawable d=new GradientDrawable();d.setColor(col);d.setCornerRadius(dp(c,r));if(stroke!=0)d.setStroke(dp(c,1),stroke);return d;}
  /**
   * The size is in sp. Text is right-aligned and forced RTL for Persian labels.
   */
  static TextView text(Context c,String s,float sp,int col,boolean bold){TextView t=new TextView(c);t.setText(s);t.setTextSize(sp);t.setTextColor(col);t.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);t.setTextDirection(View.TEXT_DIRECTION_RTL);t.setIncludeFontPadding(false);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
  /**
   * Adds a muted header with 18 dp of space above it, then a bordered, rounded, lightly elevated
   * card. It returns the card so callers can add rows and dividers to it.
   */
  static LinearLayout section(Activity a,LinearLayout parent,String title){TextView t=text(a,title,14,MUTED,true);t.setPadding(dp(a,4),dp(a,18),dp(a,4),dp(a,8));parent.addView(t);LinearLayout card=new LinearLayout(a);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(a,4),dp(a,4),dp(a,4),dp(a,4));card.setBackground(shape(a,CARD,BORDER,16));card.setElevation(dp(a,1));parent.addView(card,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return card;}
  /**
   * The divider uses absolute margins of 64 dp on the left and 12 dp on the right. row() adds a
   * full-width Row and returns it so the caller can call active() on it later.
   */
  static void divider(Activity a,LinearLayout card){View v=new View(a);v.setBackgroundColor(BORDER);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,1));p.setMargins(dp(a,64),0,dp(a,12),0);card.addView(v,p);}    static Row row(Activity a,LinearLayout card,String title,String detail,int kind,Runnable action){Row r=new Row(a,title,detail,kind,action);card.addView(r,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return r;}
  /**
   * The first matching keyword wins, so the order of checks matters: a title with both a kind-1
   * and a kind-4 keyword gets 1. Two separate keywords lead to kind 7, and a title with no match
   * falls back to 0, the default glyph.
   */
  static int kind(String title){if(title.contains("یادآور")||title.contains("ساعت"))return 1;if(title.contains("همکار")||title.contains("بازخورد"))return 3;if(title.contains("تم"))return 9;if(title.contains("ویجت")||title.contains("شروع"))return 4;if(title.contains("قمری"))return 5;if(title.contains("بازیابی"))return 7;if(title.contains("پشتیبان"))return 6;if(title.contains("به\u200cروزرسانی"))return 7;if(title.contains("درباره"))return 8;if(title.contains("تقویم")||title.contains("مناسبت"))return 4;return 0;}
  static final class Row extends LinearLayout {
    final Glyph icon;final TextView title;final TextView detail;final TextView indicator;final TextView arrow;
    Row(Activity a,String ttl,String det,int kind,Runnable act){
      // With RTL layout direction, the first child (the icon) sits at the right edge and the arrow
      // at the left. The 88 dp minimum height keeps rows uniform.
      super(a);setOrientation(HORIZONTAL);setGravity(Gravity.CENTER_VERTICAL);setLayoutDirection(View.LAYOUT_DIRECTION_RTL);setPadding(dp(a,12),dp(a,12),dp(a,12),dp(a,12));setMinimumHeight(dp(a,88));
      // The icon is hidden from accessibility because the row's own content description already
      // carries the text.
      icon=new Glyph(a,kind);icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);LayoutParams ip=new LayoutParams(dp(a,40),dp(a,40));ip.setMarginEnd(dp(a,12));addView(icon,ip);
      // Two minimum lines, plus INVISIBLE rather than GONE for an empty detail, keep every row the
      // same height whether or not it has a detail. The text column takes all remaining width
      // through weight 1.
      LinearLayout text=new LinearLayout(a);text.setOrientation(VERTICAL);title=text(a,ttl,15.5f,INK,true);detail=text(a,det,12.5f,MUTED,false);detail.setMinLines(2);detail.setPadding(0,dp(a,5),0,0);detail.setVisibility(det.isEmpty()?View.INVISIBLE:View.VISIBLE);text.addView(title);text.addView(detail);addView(text,new LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
      // Space for the badge is reserved even while it is hidden, so the title does not shift when
      // active() shows it.
      indicator=text(a,"",10.5f,ACCENT,true);indicator.setGravity(Gravity.CENTER);indicator.setVisibility(View.INVISIBLE);indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);LayoutParams ip2=new LayoutParams(dp(a,36),dp(a,28));ip2.setMarginStart(dp(a,6));addView(indicator,ip2);
      // The click runs the action passed in. Calling active(false) at the end gives the row its
      // initial background, colours and content description.
      arrow=text(a,"‹",26,ACCENT,false);arrow.setGravity(Gravity.CENTER);arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);addView(arrow,new LayoutParams(dp(a,22),dp(a,48)));setFocusable(true);setClickable(true);setOnClickListener(v->act.run());active(false);
    }
    /**
     * The ripple colour is ACCENT with its alpha replaced by 0x24. For example, 0xff087e80 becomes
     * 0x24087e80. The background is rebuilt on each call, so the current theme colours apply.
     */
    void active(boolean on){Context c=getContext();setBackground(new RippleDrawable(ColorStateList.valueOf((ACCENT & 0xffffff)|0x24000000),shape(c,on?Ui.SURFACE_ALT:CARD,0,12),shape(c,CARD,0,12)));title.setTextColor(on?ACCENT:INK);detail.setTextColor(on?ACCENT:MUTED);indicator.setText(on?"فعال":"");indicator.setVisibility(on?View.VISIBLE:View.INVISIBLE);setContentDescription(title.getText()+"، "+detail.getText()+(on?"، فعال":""));}
  }
  /**
   * Draws a small stroked icon on a fixed 40 by 40 unit grid, chosen by the kind value passed in.
   */
  private static final class Glyph extends View {
    final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final int kind;
    Glyph(Context c,int kind){super(c); this.kind=kind;}
    @Override protected void onDraw(Canvas canvas){
      // Scales the 40-unit grid to the real size. A 40 dp view at density 3 is 120 px, which gives
      // a scale of 3.
      super.onDraw(canvas); canvas.save(); canvas.scale(getWidth()/40f,getHeight()/40f);
      p.setStyle(Paint.Style.FILL); p.setColor(Ui.SURFACE_ALT); canvas.drawRoundRect(0, 0, 40, 40, 12, 12, p);
      p.setColor(ACCENT); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
      if (kind == 1) { canvas.drawCircle(20, 20, 10, p); canvas.drawLine(20, 13, 20, 20, p); canvas.drawLine(20, 20, 25, 23, p); }
      else if (kind == 2) { canvas.drawRoundRect(11, 9, 29, 31, 2, 2, p); canvas.drawLine(15, 16, 25, 16, p); canvas.drawLine(15, 21, 25, 21, p); canvas.drawLine(15, 26, 22, 26, p); }
      else if (kind == 3) { canvas.drawCircle(20, 15, 5, p); Path path = new Path(); path.moveTo(11, 30); path.cubicTo(11, 20, 29, 20, 29, 30); canvas.drawPath(path, p); }
      else if (kind == 4) { canvas.drawRoundRect(10, 11, 30, 30, 3, 3, p); canvas.drawLine(10, 17, 30, 17, p); canvas.drawLine(15, 9, 15, 14, p); canvas.drawLine(25, 9, 25, 14, p); canvas.drawCircle(16, 23, 1, p); canvas.drawCircle(24, 23, 1, p); }
      else if (kind == 5) { Path path = new Path(); path.moveTo(24, 10); path.cubicTo(8, 8, 7, 31, 23, 30); path.cubicTo(32, 29, 32, 22, 31, 20); path.cubicTo(20, 25, 16, 16, 24, 10); canvas.drawPath(path, p); }
      else if (kind == 6 || kind == 7) {
        // Kinds 6 and 7 share this open tray shape and the vertical shaft.
        canvas.drawLine(11, 27, 11, 31, p); canvas.drawLine(11, 31, 29, 31, p); canvas.drawLine(29, 31, 29, 27, p);
        // Only the arrowhead differs: kind 6 points down to y=25, and kind 7 points up to y=10.
        canvas.drawLine(20, 10, 20, 25, p); float y1 = kind == 6 ? 20 : 15, y2 = kind == 6 ? 25 : 10; canvas.drawLine(15, y1, 20, y2, p); canvas.drawLine(25, y1, 20, y2, p); }
      else if (kind == 8) { canvas.drawCircle(20, 20, 10, p); canvas.drawLine(20, 18, 20, 26, p); canvas.drawCircle(20, 14, .7f, p); }
      else if (kind == 9) { p.setStyle(Paint.Style.FILL); canvas.drawCircle(14, 16, 3.2f, p); canvas.drawCircle(25, 16, 3.2f, p); canvas.drawCircle(20, 26, 3.2f, p); }
      else { canvas.drawRoundRect(10, 10, 30, 30, 3, 3, p); canvas.drawLine(15, 17, 17, 19, p); canvas.drawLine(17, 19, 21, 14, p); canvas.drawLine(15, 25, 25, 25, p); }
      // Restores the canvas to undo the scale so the view's later drawing is unaffected.
      canvas.restore();
    }
  }
}
