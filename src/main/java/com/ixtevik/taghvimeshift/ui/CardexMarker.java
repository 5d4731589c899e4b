/*
 * Shows a day's stored record as markers on calendar views. marks reads the record for the date
 * and builds an ordered list of glyph, symbol, label and color entries. calendar appends the last
 * entry's symbol as a colored badge to the day-number text. four adds a row of glyph views along
 * the bottom of a row's first cell. Both methods also extend the view's content description with
 * the labels, and both do nothing when the day has no record or no marks.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.CardexRecord;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;

import java.util.ArrayList;
import java.util.List;

public final class CardexMarker {
    /**
     * Tag set on the marker row that four adds to a cell.
     */
    private static final String FOUR_MARKERS="ixtevik_four_markers";
    private static final class Mark{
        final int glyph;final String symbol;final String label;final int color;
        Mark(int g,String s,String l,int c){glyph=g;symbol=s;label=l;color=c;}
    }
    private CardexMarker(){}
    /**
     * Returns at most two marks in a fixed order: note first, then one mark for modes 3, 2, 1 or
     * 4. Any other mode yields only the note mark.
     */
    private static List<Mark> marks(Activity activity,Object dateObject){
        List<Mark> out=new ArrayList<>();
        // The key is String.valueOf of the date object. If no record exists, the empty list means
        // no marker is drawn.
        CardexRecord r=AppDatabase.get(activity).cardex(String.valueOf(dateObject));
        if(r==null) return out;
        if(hasNote(r)) out.add(new Mark(WorkStatusGlyph.NOTE,"✎","یادداشت",0xFF687686));
        int mode=DayWorkResolver.mode(r);
        if(mode==DayWorkResolver.MODE_SWAP){
            out.add(new Mark(WorkStatusGlyph.SWAP,"↔","تعویض شیفت",0xFF7955A5));
            return out;
        }
        if(mode==DayWorkResolver.MODE_LEAVE){
            // The label is daily when the full-shift flag is set or either time is blank, and
            // hourly only when both the start and end times have text. The rest branch below uses
            // the same rule.
            out.add(new Mark(WorkStatusGlyph.LEAVE,"م",(r.leaveFullShift||!text(r.leaveStart)||!text(r.leaveEnd))?"مرخصی روزانه":"مرخصی ساعتی",0xFFD9822B));
            return out;
        }
        if(mode==DayWorkResolver.MODE_REST){
            out.add(new Mark(WorkStatusGlyph.REST,"ا",(r.restFullShift||!text(r.restStart)||!text(r.restEnd))?"استراحت روزانه":"استراحت ساعتی",0xFF2F80B7));
            return out;
        }
        if(mode==DayWorkResolver.MODE_OVERTIME){
            out.add(new Mark(WorkStatusGlyph.OVERTIME,"+","اضافه‌کاری",0xFF25865C));
            return out;
        }
        return out;
    }
    private static boolean hasNote(CardexRecord r){
        // A note counts if any of the three fields has non-blank text.
        return text(r.note)||text(r.noteTime)||text(r.noteInk);
    }
    private static boolean text(String s){return s!=null&&!s.trim().isEmpty();}
    /**
     * Uses only the last mark, so when a note and a mode mark are both present the mode mark is
     * shown. A day with only a note shows the pencil symbol.
     */
    private static void applyCalendar(Activity activity,Object dateObject,TextView target){
        List<Mark> markers=marks(activity,dateObject);
        if(markers.isEmpty()) return;
        Mark m=markers.get(markers.size()-1);
        // Removes a "  •" suffix and trims. E.g. "12  •" becomes "12", the text becomes "12  ✎ ",
        // and the spans run from 4 to 6, covering the symbol and its trailing space.
        String base=String.valueOf(target.getText()).replace("  •","").trim();
        String suffix="  "+m.symbol+" ";
        SpannableString spannable=new SpannableString(base+suffix);
        int start=base.length()+2,end=spannable.length();
        spannable.setSpan(new BackgroundColorSpan(m.color),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(0xFFFFFFFF),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(.9f),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        target.setText(spannable);
        target.setContentDescription(base+"، "+m.label+" ثبت شده");
    }
    /**
     * calendar just delegates. four acts only when the row's first child is a FrameLayout, and it
     * never removes an earlier marker row.
     */
    public static void calendar(Activity activity,Object dateObject,TextView dayNumber){applyCalendar(activity,dateObject,dayNumber);}    public static void four(Activity activity,Object dateObject,LinearLayout row){
        if(row==null||row.getChildCount()==0||!(row.getChildAt(0) instanceof FrameLayout)) return;
        FrameLayout cell=(FrameLayout)row.getChildAt(0);List<Mark> markers=marks(activity,dateObject);
        if(markers.isEmpty()) return;
        // Moves the first text tagged four_date_text to the top and adds 19dp of bottom padding,
        // which leaves room for the 22dp marker row.
        for(int i=0;i<cell.getChildCount();i++) if(cell.getChildAt(i) instanceof TextView&&"four_date_text".equals(cell.getChildAt(i).getTag())){
            TextView date=(TextView)cell.getChildAt(i);date.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
            date.setPadding(Ui.dp(activity,2f),Ui.dp(activity,3f),Ui.dp(activity,2f),Ui.dp(activity,19f));break;
        }
        LinearLayout markerRow=new LinearLayout(activity);markerRow.setTag(FOUR_MARKERS);
        markerRow.setOrientation(LinearLayout.HORIZONTAL);markerRow.setGravity(Gravity.CENTER);
        markerRow.setPadding(Ui.dp(activity,2f),0,Ui.dp(activity,2f),0);StringBuilder labels=new StringBuilder();
        // Each mark becomes a 20dp square glyph with 1dp side margins, and the labels are joined
        // with an Arabic comma.
        for(Mark m:markers){
            WorkStatusGlyph glyph=new WorkStatusGlyph(activity,m.glyph,m.color,true);
            LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(Ui.dp(activity,20f),Ui.dp(activity,20f));
            gp.setMargins(Ui.dp(activity,1f),0,Ui.dp(activity,1f),0);markerRow.addView(glyph,gp);
            if(labels.length()>0)labels.append("، ");labels.append(m.label);
        }
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,Ui.dp(activity,22f),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        // The labels are appended after any existing description; if there is none, the
        // description holds only the labels.
        lp.bottomMargin=Ui.dp(activity,1f);cell.addView(markerRow,lp);CharSequence old=cell.getContentDescription();
        cell.setContentDescription((old==null?"":old+"، ")+labels+" ثبت شده");
    }
}
