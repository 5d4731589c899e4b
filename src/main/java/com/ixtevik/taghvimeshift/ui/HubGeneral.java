/*
 * Adds general-settings cards to a screen's existing scrolling layout and runs the flows those
 * cards start: the start-screen choice, the lunch-hour work setting, manual lunar-date correction,
 * personal events, and backup or restore. Data and date classes are reached by reflection from
 * their class names, so a missing class or member surfaces as a caught exception. Backup and
 * restore take two steps: document() opens the system file picker with a private request code, and
 * the host activity must pass its activity result to result(), which does the work on a background
 * thread.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public final class HubGeneral {
    private static final String DATA = "com.ixtevik.taghvimeshift.data.";
    private static final String CORE = "com.ixtevik.taghvimeshift.core.";
    /**
     * Request codes that tie a picker launched by document() to its answer in result(); no other
     * request codes are handled here.
     */
    private static final int SAVE = 8911;
    private static final int RESTORE = 8912;
    private HubGeneral() {}
    /**
     * Converts dp to pixels with the screen density and rounds, e.g. 8 dp at density 2.0 gives 16
     * px.
     */
    private static int dp(Activity a, int v){ return Math.round(v * a.getResources().getDisplayMetrics().density); }
    private static TextView text(Activity a, String s, int size){ TextView t = new TextView(a); t.setText(s); t.setTextSize(size); t.setTextColor(0xFF233B54); t.setGravity(Gravity.RIGHT); t.setPadding(dp(a,8),dp(a,7),dp(a,8),dp(a,7)); return t; }
    private static Button button(Activity a, String label, Runnable r){ Button b = new Button(a); b.setText(label); b.setAllCaps(false); b.setTextColor(0xFF17486D); b.setOnClickListener(v -> r.run()); return b; }
    private static LinearLayout card(Activity a, LinearLayout root, String title){ LinearLayout c = new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(a,12),dp(a,10),dp(a,12),dp(a,10)); c.setBackgroundColor(0xFFEAF0F5); c.addView(text(a,title,17)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0,0,0,dp(a,11)); root.addView(c,p); return c; }
    private static SharedPreferences prefs(Activity a){ return a.getSharedPreferences("taghvimeshift_preferences",Activity.MODE_PRIVATE); }
    /**
     * The lookup and call run each time they are used, so any reflection failure throws to the
     * caller's catch block.
     */
    private static Object db(Activity a) throws Exception { return Class.forName(DATA+"AppDatabase").getMethod("get", Context.class).invoke(null,a); }
    private static Object now() throws Exception { return Class.forName(CORE+"PersianDate").getMethod("todayTehran").invoke(null); }
    private static Object pickDateObject(int year, int month, int day) throws Exception{ return Class.forName(CORE+"PersianDate").getConstructor(int.class,int.class,int.class).newInstance(year,month,day); }

    public static void attach(Activity a, LinearLayout fresh){
        // Expects a ScrollView somewhere among the children of fresh, holding a LinearLayout, and
        // returns without changes if that layout is not found.
        ScrollView sv=null; for(int i=0;i<fresh.getChildCount();i++) if(fresh.getChildAt(i) instanceof ScrollView){sv=(ScrollView)fresh.getChildAt(i); break;}
        if(sv==null || sv.getChildCount()==0 || !(sv.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout content=(LinearLayout)sv.getChildAt(0);
        // Replace the existing settings/backup card with the general cards, at the same position
        int insert=-1;
        // Walks backwards so removing a child does not shift the indexes still to be visited; if
        // several cards match either settings-and-backup caption, insert ends at the lowest
        // removed position.
        for(int i=content.getChildCount()-1;i>=0;i--){ View c=content.getChildAt(i); if(c instanceof LinearLayout){ LinearLayout card=(LinearLayout)c; if(card.getChildCount()!=0&&card.getChildAt(0) instanceof TextView){ String top=((TextView)card.getChildAt(0)).getText().toString(); if(top.contains("تنظیمات و پشتیبان")||top.contains("تنظیمات و پشتیبانی")){ content.removeViewAt(i); insert=i; } } } }
        if(insert<0) insert=content.getChildCount();
        // The new cards go in one container at the removed card's place, or at the end; Math.min
        // keeps the index within the current child count.
        LinearLayout section=new LinearLayout(a); section.setOrientation(LinearLayout.VERTICAL); content.addView(section,Math.min(insert,content.getChildCount()));
        LinearLayout start=card(a,section,"صفحه شروع برنامه");
        String[] labels={"تقویم ماهانه","همه امکانات","تقویم چهارشیفت","کارکرد","تنظیمات"}; String[] keys={"calendar","features","four_shift","cardex","settings"};
        Spinner sp=new Spinner(a); sp.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,labels));
        // Each label's key is at the same index in keys; a stored value of "graphic" selects the
        // settings entry, and an unknown value leaves index 0, e.g. "cardex" gives 3.
        String current=prefs(a).getString("default_screen","calendar"); int idx=0; for(int i=0;i<keys.length;i++) if(keys[i].equals(current) || ("graphic".equals(current)&&"settings".equals(keys[i]))) idx=i;
        // Passing false selects without animation; the listener is only attached on the next line.
        sp.setSelection(idx,false); start.addView(sp,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,52)));
        // The spinner can report its starting selection, so the write happens only when the key
        // differs from the stored one.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){ if(!keys[i].equals(prefs(a).getString("default_screen","calendar"))) prefs(a).edit().putString("default_screen",keys[i]).apply(); } public void onNothingSelected(AdapterView<?> p){} });
        LinearLayout calc=card(a,section,"تنظیم محاسبه کارکرد");
        // The switch writes its state to preferences on every toggle; its starting state comes
        // from the stored flag, which defaults to false.
        Switch lunch=new Switch(a); lunch.setText("کسر بازه ۱۲ تا ۱۳ از استراحت و مرخصی"); lunch.setTextColor(0xFF233B54); lunch.setChecked(prefs(a).getBoolean("exclude_lunch_hour",false)); lunch.setOnCheckedChangeListener((b,on)->prefs(a).edit().putBoolean("exclude_lunch_hour",on).apply()); calc.addView(lunch);
        LinearLayout cal=card(a,section,"تقویم و مناسبت‌ها");
        cal.addView(button(a,"تنظیم دستی تاریخ قمری",()->hijri(a))); cal.addView(button(a,"مناسبت‌های شخصی",()->personal(a)));
        LinearLayout backup=card(a,section,"پشتیبان‌گیری و بازیابی");
        backup.addView(text(a,"فایل پشتیبان حاوی الگوها، کارکرد، همکاران و مناسبت‌های شخصی است. بازیابی تنها بعد از تأیید انجام می‌شود.",12));
        backup.addView(button(a,"ساخت فایل پشتیبان",()->document(a,true))); backup.addView(button(a,"بازیابی فایل پشتیبان",()->document(a,false)));
    }
    /**
     * Passes null as the second argument of the correction dialog.
     */
    private static void hijri(Activity a){ HijriCorrectionDialog.show(a,null); }

    private static void personal(Activity a){
        try{
            // A one-element array so the callback lambda can replace the selected date; now() is
            // the initial date shown in the picker.
            Object[] selectedHolder = new Object[]{now()};
            DualDatePicker.show(a, selectedHolder[0], new DualDatePicker.Result(){
                @Override public void selected(Object date){ selectedHolder[0]=date; eventList(a,date); }
            });
        }catch(Exception e){Toast.makeText(a,"انتخاب تاریخ مقدور نیست",Toast.LENGTH_LONG).show();}
    }
    /**
     * Row 0 is always the add entry, so a tapped row w refers to list element w-1; e.g. with two
     * events, rows 1 and 2 map to elements 0 and 1. Deleting asks for confirmation first, and any
     * failure while loading the list is only logged.
     */
    private static void eventList(Activity a,Object d){try{Object dao=db(a);List<?> list=(List<?>)dao.getClass().getMethod("userEvents",Class.forName(CORE+"PersianDate")).invoke(dao,d);String[] items=new String[list.size()+1];items[0]="＋ افزودن مناسبت به "+d;for(int i=0;i<list.size();i++)items[i+1]=(String)list.get(i).getClass().getField("title").get(list.get(i));new AlertDialog.Builder(a).setTitle("مناسبت‌های شخصی").setItems(items,(x,w)->{if(w==0)newEvent(a,d);else{new AlertDialog.Builder(a).setTitle(items[w]).setMessage("این مناسبت حذف شود؟").setNegativeButton("انصراف",null).setPositiveButton("حذف",(y,z)->{try{dao.getClass().getMethod("deleteUserEvent",long.class).invoke(dao,list.get(w-1).getClass().getField("id").getLong(list.get(w-1)));Toast.makeText(a,"مناسبت حذف شد",Toast.LENGTH_SHORT).show();}catch(Exception e){Toast.makeText(a,"حذف ناموفق بود",Toast.LENGTH_LONG).show();}}).show();}}).setNegativeButton("بستن",null).show();}catch(Exception e){Log.e("IXTEVIK_HUB","Personal events failed",e);}}

    /**
     * A blank or whitespace-only title closes the dialog without saving. Otherwise the event
     * copies the year, month and day fields from the date object, stores the trimmed title and
     * holiday flag, and is saved through the database object.
     */
    private static void newEvent(Activity a,Object d){EditText in=new EditText(a); in.setHint("عنوان مناسبت"); in.setSingleLine(true); CheckBox holiday=new CheckBox(a); holiday.setText("تعطیل علامت‌گذاری شود"); LinearLayout box=new LinearLayout(a);box.setPadding(dp(a,15),0,dp(a,15),0);box.setOrientation(LinearLayout.VERTICAL);box.addView(in);box.addView(holiday);new AlertDialog.Builder(a).setTitle("مناسبت جدید").setView(box).setNegativeButton("انصراف",null).setPositiveButton("ذخیره",(x,w)->{if(in.getText().toString().trim().isEmpty())return;try{Object event=Class.forName(DATA+"UserEvent").getConstructor().newInstance();for(String n:new String[]{"year","month","day"})event.getClass().getField(n).setInt(event,d.getClass().getField(n).getInt(d));event.getClass().getField("title").set(event,in.getText().toString().trim());event.getClass().getField("holiday").setBoolean(event,holiday.isChecked());Object dao=db(a);dao.getClass().getMethod("saveUserEvent",event.getClass()).invoke(dao,event);Toast.makeText(a,"مناسبت ذخیره شد",Toast.LENGTH_SHORT).show();}catch(Exception ex){Toast.makeText(a,"ثبت مناسبت انجام نشد",Toast.LENGTH_LONG).show();}}).show();}

    /**
     * Save requests a new JSON document with a default file name; restore accepts any type so
     * backups are not hidden by their file type.
     */
    private static void document(Activity a,boolean save){Intent i=new Intent(save?Intent.ACTION_CREATE_DOCUMENT:Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType(save?"application/json":"*/*");if(save)i.putExtra(Intent.EXTRA_TITLE,"ShiftCalendar-Backup.json");a.startActivityForResult(i,save?SAVE:RESTORE);}

    public static void openHijri(Activity a){hijri(a);}
    public static void openPersonalEvents(Activity a){personal(a);}
    public static void createBackup(Activity a){document(a,true);}
    public static void restoreBackup(Activity a){document(a,false);}

    /**
     * Returns true for either of this class's request codes, even when the picker was cancelled or
     * returned no URI, so the caller treats the result as handled; other codes return false. A
     * save starts at once, while a restore first asks for confirmation because it replaces the
     * current data. The work runs on a new thread, and toasts go back through runOnUiThread.
     */
    public static boolean result(Activity a,int req,int code,Intent i){if((req!=SAVE&&req!=RESTORE)||code!=Activity.RESULT_OK||i==null||i.getData()==null)return req==SAVE||req==RESTORE;Uri u=i.getData();Runnable run=()->new Thread(()->{try{Class<?> c=Class.forName(DATA+"BackupService");if(req==SAVE)c.getMethod("writeBackup",Context.class,Uri.class).invoke(null,a,u);else c.getMethod("restore",Context.class,Uri.class).invoke(null,a,u);a.runOnUiThread(()->Toast.makeText(a,req==SAVE?"پشتیبان ساخته شد":"بازیابی با موفقیت انجام شد",Toast.LENGTH_LONG).show());}catch(Exception e){Log.e("IXTEVIK_BACKUP","Operation failed",e);a.runOnUiThread(()->Toast.makeText(a,"عملیات پشتیبان‌گیری/بازیابی ناموفق بود",Toast.LENGTH_LONG).show());}}).start();if(req==SAVE)run.run();else new AlertDialog.Builder(a).setTitle("تأیید بازیابی").setMessage("بازیابی، اطلاعات فعلی مانند الگوها، کارکرد، همکاران و مناسبت‌ها را با داده‌های فایل جایگزین می‌کند. مطمئن هستید؟").setNegativeButton("انصراف",null).setPositiveButton("بازیابی",(x,w)->run.run()).show();return true;}
}
