/*
 * Builds a modal date picker dialog with three NumberPicker wheels that show one date in any of
 * three calendars, chosen by tabs, and hands the picked Persian date to a callback. The calendar
 * classes are reached by reflection. render maps the stored Persian date into the shown calendar,
 * and capture maps the wheel values back into a Persian date. Each Dialog instance holds that
 * single date, the active mode (0 Persian, 1 Gregorian, 2 through HijriResolver) and a binding
 * flag. The flag stops wheel listeners from capturing while render or capture moves the wheels
 * themselves. open must run first, because it creates every view the other methods write to.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevik.taghvimeshift.core.PersianDate;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Persian default + Gregorian/Qamari optional. Uses plain NumberPickers.
 */
public final class DualDatePicker {
    /**
     * Package prefix joined with simple class names for every reflective lookup of the core
     * calendar types.
     */
    private static final String CORE = "com.ixtevik.taghvimeshift.core.";
    /**
     * ARGB colors: ACCENT marks selection and actions, INK is primary text, MUTED is secondary
     * text.
     */
    private static final int ACCENT=0xFF087E80,INK=0xFF203A63,MUTED=0xFF738397;
    /**
     * Index 0 holds month 1, so the month wheel, whose range is 1 to 12, shows these names only in
     * mode 1.
     */
    private static final String[] GREGORIAN_MONTHS=new String[]{"January","February","March","April","May","June","July","August","September","October","November","December"};

    /**
     * deliver also matches a method named selected, so an implementation of this interface
     * receives the date as an Object.
     */
    public interface Result { void selected(Object persianDate); }
    private DualDatePicker() {}
    /** Typed form for a caller holding a PersianDate; deliver finds onPicked by name. */
    public interface Picked { void onPicked(PersianDate date); }
    /**
     * The casts pick the Object overload, so both entry points share one path.
     */
    public static void show(Activity activity,PersianDate initial,Picked callback){show(activity,(Object)initial,(Object)callback);}
    /**
     * A null initial date opens nothing. Any exception thrown while building the dialog is logged
     * and shown as a toast instead of reaching the caller.
     */
    public static void show(Activity activity,Object initial,Object callback){if(initial==null)return;try{new Dialog(activity,initial,callback).open();}catch(Exception e){Log.e("DUAL_DATE","Opening picker",e);Toast.makeText(activity,"انتخابگر تاریخ در دسترس نیست",Toast.LENGTH_LONG).show();}}

    /**
     * Converts dp to pixels with rounding; at density 2.5, 16dp gives 40px.
     */
    private static int dp(Context context,float value){return Math.round(value*context.getResources().getDisplayMetrics().density);}
    /**
     * Reads a public int field by name and throws if the field is missing or not public, so the
     * date objects must expose year, month and day this way.
     */
    private static int readField(Object object,String name)throws Exception{return object.getClass().getField(name).getInt(object);}
    private static Object persian(int y,int m,int d)throws Exception{return Class.forName(CORE+"PersianDate").getConstructor(int.class,int.class,int.class).newInstance(y,m,d);}
    private static Object greg(Object p)throws Exception{return Class.forName(CORE+"JalaliCalendar").getMethod("toGregorian",Class.forName(CORE+"PersianDate")).invoke(null,p);}    
    /**
     * The non-lenient calendar makes getTime throw on an impossible date such as February 30, so a
     * bad date fails before the conversion is called. Month is 1-based here and becomes 0-based
     * for the calendar.
     */
    private static Object fromGregorian(int year,int month,int day)throws Exception{GregorianCalendar calendar=new GregorianCalendar();calendar.setLenient(false);calendar.clear();calendar.set(year,month-1,day);calendar.getTime();return Class.forName(CORE+"JalaliCalendar").getMethod("fromGregorian",int.class,int.class,int.class).invoke(null,year,month,day);}    
    private static Object hijri(Context context,Object persian)throws Exception{return Class.forName("com.ixtevik.taghvimeshift.hijri.HijriResolver").getMethod("resolve",Context.class,Class.forName(CORE+"PersianDate")).invoke(null,context,persian);}    
    private static Object fromHijri(Context context,int year,int month,int day)throws Exception{return Class.forName("com.ixtevik.taghvimeshift.hijri.HijriResolver").getMethod("fromHijri",Context.class,int.class,int.class,int.class).invoke(null,context,year,month,day);}    
    /**
     * Month length for the active mode. In mode 1, year 2024 and month 2 give 29, and month 1
     * becomes index 0 for GregorianCalendar.
     */
    private static int days(Activity activity,int mode,int year,int month)throws Exception{if(mode==0)return(Integer)Class.forName(CORE+"JalaliCalendar").getMethod("daysInMonth",int.class,int.class).invoke(null,year,month);if(mode==1)return new GregorianCalendar(year,month-1,1).getActualMaximum(Calendar.DAY_OF_MONTH);return(Integer)Class.forName("com.ixtevik.taghvimeshift.hijri.HijriResolver").getMethod("daysInMonth",Context.class,int.class,int.class).invoke(null,activity,year,month);}
    private static GradientDrawable shape(int color,int radius,Context context){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(context,radius));return d;}
    private static TextView label(Activity activity,String text,int sp,int color){TextView view=new TextView(activity);view.setText(text);view.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp);view.setTextColor(color);view.setGravity(Gravity.CENTER);view.setIncludeFontPadding(false);return view;}

    private static final class Dialog {
        /**
         * mode is the calendar the wheels show, while hover is the tab currently under the finger.
         * binding is true while code, not the user, changes wheel values.
         */
        final Activity activity;Object date;final Object callback;int mode=0,hover=0;boolean binding=false;
        TextView selected,equivalent;Runnable refreshToday;TextView[] tabText=new TextView[3];View[] tabLine=new View[3];LinearLayout[] tabBox=new LinearLayout[3];LinearLayout tabs;
        NumberPicker year,month,day;int wheelHeight,frameHeight;
        Dialog(Activity activity,Object date,Object callback){this.activity=activity;this.date=date;this.callback=callback;}
        void open()throws Exception{
            DisplayMetrics metrics=activity.getResources().getDisplayMetrics();
            // Example at density 2.5 with 2000px height: viewport is max(1200, 2000-135) = 1865.
            // The wheel height is max(385, min(550, 596)) = 550, and the frame is 550 + 73 = 623.
            int viewportHeight=Math.max(dp(activity,480f),metrics.heightPixels-dp(activity,54f));
            wheelHeight=Math.max(dp(activity,154f),Math.min(dp(activity,220f),(int)(viewportHeight*0.32f)));
            frameHeight=wheelHeight+dp(activity,29f);
            LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setBackground(shape(0xFFFFFFFF,22,activity));root.setPadding(dp(activity,16),dp(activity,13),dp(activity,16),dp(activity,10));
            // refreshToday hides the today button when the date equals the value todayTehran
            // returns, and also hides it on any reflection failure. The button replaces the date
            // and re-renders in the current mode.
            LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);TextView title=label(activity,"انتخاب تاریخ",20,INK);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(0,dp(activity,36),1);header.addView(title,titleParams);TextView jump=label(activity,"⌖ امروز",12,ACCENT);jump.setBackground(shape(0xFFE6F3F1,10,activity));LinearLayout.LayoutParams jumpParams=new LinearLayout.LayoutParams(dp(activity,76),dp(activity,34));header.addView(jump,jumpParams);refreshToday=()->{try{Object today=Class.forName(CORE+"PersianDate").getMethod("todayTehran").invoke(null);jump.setVisibility(date.equals(today)?View.GONE:View.VISIBLE);}catch(Exception ignored){jump.setVisibility(View.GONE);}};jump.setOnClickListener(view->{try{date=Class.forName(CORE+"PersianDate").getMethod("todayTehran").invoke(null);render();refreshToday.run();}catch(Exception e){Log.e("DUAL_DATE","Today selection failed",e);}});root.addView(header,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,38)));
            TextView hint=label(activity,"روز، ماه و سال را بالا یا پایین بکشید",12,MUTED);root.addView(hint,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,26)));
            // One touch listener on the row handles all three tabs; the tab boxes are not
            // clickable, so their touches reach it.
            tabs=new LinearLayout(activity);tabs.setOrientation(LinearLayout.HORIZONTAL);tabs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);tabs.setBackground(shape(0xFFF0F5F9,13,activity));LinearLayout.LayoutParams tabsParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,53));tabsParams.setMargins(0,dp(activity,7),0,dp(activity,10));root.addView(tabs,tabsParams);String[]names={"شمسی","میلادی","قمری"};for(int i=0;i<names.length;i++){tabBox[i]=tab(names[i],i);tabs.addView(tabBox[i],new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));}tabs.setOnTouchListener((view,event)->handleTabs(event));
            selected=label(activity,"",17,INK);selected.setTypeface(Typeface.DEFAULT,Typeface.BOLD);root.addView(selected,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,38)));
            // The column label is 29dp tall above each wheel, so shifting the centered highlight
            // down by half of that, 14.5dp, lines it up with the wheels' middle row.
            FrameLayout pickerFrame=new FrameLayout(activity);root.addView(pickerFrame,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,frameHeight));View mask=new View(activity);mask.setBackground(shape(0xFFDFF3EF,12,activity));FrameLayout.LayoutParams maskParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,52),Gravity.CENTER_VERTICAL);maskParams.setMargins(dp(activity,2),0,dp(activity,2),0);pickerFrame.addView(mask,maskParams);mask.setTranslationY(dp(activity,14.5f));
            // The wheels start with Persian bounds and values; render resets bounds for the active
            // mode. Under RTL the day column sits rightmost.
            LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER);row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);pickerFrame.addView(row,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));day=wheel(activity,1,31,readField(date,"day"));month=wheel(activity,1,12,readField(date,"month"));year=wheel(activity,1200,1700,readField(date,"year"));row.addView(column("روز",day),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,0.82f));row.addView(column("ماه",month),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1.46f));row.addView(column("سال",year),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1.05f));
            equivalent=label(activity,"",13,MUTED);equivalent.setBackground(shape(0xFFF4F7FB,10,activity));LinearLayout.LayoutParams equivalentParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,68));equivalentParams.setMargins(0,dp(activity,8),0,dp(activity,9));root.addView(equivalent,equivalentParams);
            LinearLayout actions=new LinearLayout(activity);actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);root.addView(actions,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,50)));TextView ok=label(activity,"تأیید تاریخ",16,0xFFFFFFFF);ok.setTypeface(Typeface.DEFAULT,Typeface.BOLD);ok.setBackground(shape(ACCENT,13,activity));actions.addView(ok,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));TextView cancel=label(activity,"انصراف",15,INK);cancel.setBackground(shape(0xFFEAF0F7,13,activity));LinearLayout.LayoutParams cancelParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);cancelParams.setMargins(dp(activity,8),0,0,0);actions.addView(cancel,cancelParams);
            // The ScrollView lets the content scroll when the window is shorter than the layout.
            ScrollView scroll=new ScrollView(activity);scroll.setFillViewport(true);scroll.addView(root);AlertDialog dialog=new AlertDialog.Builder(activity).setView(scroll).create();
            // The dialog closes only if the wheels form a valid date and the callback accepts it;
            // otherwise it stays open with a toast shown.
            ok.setOnClickListener(view->{if(capture()&&deliver())dialog.dismiss();});cancel.setOnClickListener(view->dialog.dismiss());
            // Every user scroll converts the wheels into the stored date at once, so tabs, today
            // and summaries always work from the latest choice.
            NumberPicker.OnValueChangeListener listener=(picker,oldValue,newValue)->{if(!binding)capture();};day.setOnValueChangedListener(listener);month.setOnValueChangedListener(listener);year.setOnValueChangedListener(listener);
            // render runs before show so the wheels hold real values. Example with 1080x2000px at
            // density 2.5: width is min(1040, 1125) = 1040 and height is min(1915, 1625) = 1625.
            render();dialog.show();Window window=dialog.getWindow();if(window!=null){int width=Math.min(metrics.widthPixels-dp(activity,16),dp(activity,450));int height=Math.min(metrics.heightPixels-dp(activity,34),dp(activity,650));window.setBackgroundDrawableResource(android.R.color.transparent);window.setLayout(width,height);window.setGravity(Gravity.CENTER);window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);}
        }
        /**
         * Stores the label and underline at index mode, so paintTabs can restyle each tab later.
         */
        LinearLayout tab(String text,int mode){LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER);box.setClickable(false);TextView label=label(activity,text,15,INK);View line=new View(activity);line.setBackground(shape(ACCENT,3,activity));box.addView(label,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,40)));box.addView(line,new LinearLayout.LayoutParams(dp(activity,60),dp(activity,3)));tabText[mode]=label;tabLine[mode]=line;return box;}
        /**
         * Touches map to three equal slots, mirrored under RTL. With a 300px row, a touch at x=50
         * becomes 250, and 250/100 selects slot 2. Mode changes only on ACTION_UP, and only after
         * capture stores the current wheels, so a bad date blocks the switch, and a calendar that
         * fails to render puts the previous one back.
         */
        boolean handleTabs(MotionEvent event){int action=event.getActionMasked();if(action!=MotionEvent.ACTION_DOWN&&action!=MotionEvent.ACTION_MOVE&&action!=MotionEvent.ACTION_UP&&action!=MotionEvent.ACTION_CANCEL)return true;if(action==MotionEvent.ACTION_CANCEL){hover=mode;paintTabs();return true;}int width=Math.max(1,tabs.getWidth()/3);float x=tabs.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL?tabs.getWidth()-event.getX():event.getX();int slot=Math.max(0,Math.min(2,(int)(x/width)));hover=slot;paintTabs();if(action==MotionEvent.ACTION_UP){if(slot!=mode&&capture()){int previous=mode;mode=slot;hover=slot;if(!render()){mode=previous;render();}}else{hover=mode;paintTabs();}}return true;}
        /**
         * Only the active tab shows its underline. The hovered tab gets a tinted background and
         * full scale, while the others shrink to 98 percent.
         */
        void paintTabs(){for(int i=0;i<3;i++){boolean active=i==mode,pressed=i==hover;tabBox[i].setBackground(pressed?shape(active?0xFFD8EFED:0xFFE5EEF5,11,activity):null);tabText[i].setTextColor(active||pressed?ACCENT:MUTED);tabText[i].setTypeface(Typeface.DEFAULT,active||pressed?Typeface.BOLD:Typeface.NORMAL);tabLine[i].setVisibility(active?View.VISIBLE:View.INVISIBLE);tabBox[i].setScaleX(pressed?1.0f:0.98f);tabBox[i].setScaleY(pressed?1.0f:0.98f);}}
        /**
         * The 29dp label height here is the offset the highlight mask compensates for.
         */
        LinearLayout column(String text,NumberPicker picker){LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER);TextView label=label(activity,text,12,MUTED);box.addView(label,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,29)));box.addView(picker,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,wheelHeight));return box;}
        /**
         * binding suppresses the listeners while values move, and finally clears it even on
         * failure. Clearing displayed values first lets the bounds be reset without a clash with
         * the old names. The day is clamped to the month length, so day 31 in a 30-day month shows
         * 30. It returns false, rather than throwing, so handleTabs can restore the previous mode.
         */
        boolean render(){try{binding=true;Object value=mode==0?date:mode==1?greg(date):hijri(activity,date);int year=readField(value,"year"),month=readField(value,"month"),day=readField(value,"day");this.month.setDisplayedValues(null);this.month.setMinValue(1);this.month.setMaxValue(12);String[]names=mode==0?(String[])Class.forName(CORE+"PersianDate").getField("MONTH_NAMES").get(null):mode==1?GREGORIAN_MONTHS:(String[])Class.forName("com.ixtevik.taghvimeshift.core.HijriDate").getField("MONTH_NAMES").get(null);this.month.setDisplayedValues(names);if(mode==0){this.year.setMinValue(1200);this.year.setMaxValue(1700);}else if(mode==1){this.year.setMinValue(1821);this.year.setMaxValue(2321);}else{this.year.setMinValue(1200);this.year.setMaxValue(1900);}this.year.setValue(year);this.month.setValue(month);this.day.setMaxValue(days(activity,mode,year,month));this.day.setValue(Math.min(day,this.day.getMaxValue()));hover=mode;paintTabs();summary();if(refreshToday!=null)refreshToday.run();return true;}catch(Exception e){Log.e("DUAL_DATE","Render",e);return false;}finally{binding=false;}}
        /**
         * The day is clamped before conversion: in mode 1, February 2024 with day 31 becomes 29.
         * binding is set only around the day-wheel update, so those changes don't call capture
         * again. A failed conversion leaves date unchanged and returns false.
         */
        boolean capture(){try{int y=year.getValue(),m=month.getValue();int dayMax=days(activity,mode,y,m);int d=Math.min(day.getValue(),dayMax);binding=true;day.setMaxValue(dayMax);day.setValue(d);binding=false;date=mode==0?persian(y,m,d):mode==1?fromGregorian(y,m,d):fromHijri(activity,y,m,d);summary();if(refreshToday!=null)refreshToday.run();return true;}catch(Exception e){binding=false;Log.e("DUAL_DATE","Capture",e);Toast.makeText(activity,"تاریخ انتخاب\u200cشده معتبر نیست",Toast.LENGTH_SHORT).show();return false;}}
        /**
         * The top line shows the active calendar's day, month and year; the box below lists all
         * three calendars through their toString forms.
         */
        void summary()throws Exception{Object shown=mode==0?date:mode==1?greg(date):hijri(activity,date);String name=mode==0?"شمسی":mode==1?"میلادی":"قمری";selected.setText(name+": "+readField(shown,"day")+" / "+readField(shown,"month")+" / "+readField(shown,"year"));equivalent.setText("شمسی: "+date.toString()+"\nمیلادی: "+greg(date).toString()+"   ·   قمری: "+hijri(activity,date).toString());}
        // Calls the callback's public or declared onPicked/selected method with the chosen Persian date.
        boolean deliver(){try{Method method=null;for(Method item:callback.getClass().getMethods())if(item.getName().equals("onPicked")||item.getName().equals("selected")){method=item;break;}if(method==null)for(Method item:callback.getClass().getDeclaredMethods())if(item.getName().equals("onPicked")||item.getName().equals("selected")){method=item;break;}if(method==null)throw new NoSuchMethodException("date callback");method.setAccessible(true);method.invoke(callback,date);return true;}catch(Exception e){Log.e("DUAL_DATE","Deliver",e);Toast.makeText(activity,"اعمال تاریخ انجام نشد",Toast.LENGTH_LONG).show();return false;}}
    }

    /**
     * The requested value is clamped into min..max. Wrapping is off, so the year wheel never jumps
     * from the last year to the first. The inner text field is looked up by its platform id and
     * made non-editable. The styling calls guarded by API Q exist only from that level.
     */
    private static NumberPicker wheel(Activity activity,int min,int max,int value){NumberPicker picker=new NumberPicker(activity);picker.setMinValue(min);picker.setMaxValue(max);picker.setValue(Math.max(min,Math.min(max,value)));picker.setWrapSelectorWheel(false);picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);try{int id=activity.getResources().getIdentifier("numberpicker_input","id","android");EditText input=picker.findViewById(id);if(input!=null){input.setTextSize(TypedValue.COMPLEX_UNIT_SP,23);input.setTextColor(ACCENT);input.setTypeface(Typeface.DEFAULT,Typeface.BOLD);input.setGravity(Gravity.CENTER);input.setInputType(android.text.InputType.TYPE_NULL);input.setFocusable(false);}}catch(Exception ignored){}if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){picker.setTextColor(INK);picker.setTextSize(dp(activity,18));picker.setSelectionDividerHeight(dp(activity,2));}return picker;}

}
