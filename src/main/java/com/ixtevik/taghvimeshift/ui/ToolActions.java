/*
 * Offers three tool actions: counting shift days over a date range, exporting a range to an ICS
 * calendar file, and sharing the next 30 days as text. Every call into the core and data classes
 * goes through small reflection helpers. run() dispatches by action name, and the two range
 * actions first show a dialog whose date pickers update a shared two-element array. The ICS path
 * spans two calls: export() stores the dates in pending and opens the system document picker, then
 * the host activity must forward its activity result to result(), which writes the file on a
 * background thread.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class ToolActions {
    private ToolActions(){}
    /**
     * Request code that result() uses to recognise the reply to the picker started by export().
     */
    private static final int REQUEST_ICS = 9281;
    private static final String CORE = "com.ixtevik.taghvimeshift.core.";
    private static final String DATA = "com.ixtevik.taghvimeshift.data.";
    /**
     * Holds the chosen start and end dates from the file picker launch until result(). The key is
     * the activity's class, so a new instance of a recreated activity still finds them.
     */
    private static final WeakHashMap<Class<?>, Object[]> pending = new WeakHashMap<>();

    private static Class<?> c(String name) throws Exception{ return Class.forName(name); }
    private static Object today() throws Exception{ return c(CORE+"PersianDate").getMethod("todayTehran").invoke(null); }
    private static Object plus(Object d, long days) throws Exception{ return d.getClass().getMethod("plusDays", long.class).invoke(d, days); }
    private static long jdn(Object d) throws Exception{ return (Long)d.getClass().getMethod("toJdn").invoke(d); }
    /**
     * Gets the database with AppDatabase.get(a) and calls activePlan() on the returned instance; a
     * missing class or method reaches the caller as an exception.
     */
    private static Object plan(Activity a) throws Exception{
        return c(DATA+"AppDatabase").getMethod("get",Context.class).invoke(null,a).getClass().getMethod("activePlan").invoke(c(DATA+"AppDatabase").getMethod("get",Context.class).invoke(null,a));
    }
    /**
     * Builds the day's token with ShiftEngine.tokenFor from the plan's public anchorJdn and
     * pattern fields, then returns what GeneralWork.adjustJdn gives back, so calculate() and
     * share() both see the adjusted value.
     */
    private static String token(Activity a, Object plan, long jdn) throws Exception{
        String base=(String)c(CORE+"ShiftEngine").getMethod("tokenFor", long.class,long.class,String.class)
                .invoke(null, jdn, plan.getClass().getField("anchorJdn").getLong(plan), plan.getClass().getField("pattern").get(plan));
        return GeneralWork.adjustJdn(a, jdn, plan, base);
    }
    private static String title(Activity a, String token) throws Exception{
        return (String)c(DATA+"ShiftPreferences").getMethod("title",Context.class,String.class).invoke(null,a,token);
    }
    private static String printable(Object d) throws Exception{ return (String)d.getClass().getMethod("displayLong").invoke(d); }

    /**
     * An unrecognised action string does nothing; any exception from the chosen action, reflection
     * failures included, is logged and shown as a toast instead of being thrown.
     */
    public static void run(Activity a, String action){
        try {
            if (action.equals("calculate")) range(a,false);
            else if (action.equals("ics")) range(a,true);
            else if (action.equals("share")) share(a);
        } catch(Exception e){ Log.e("IXTEVIK_TOOL","Open failed",e); Toast.makeText(a,"این عملیات انجام نشد",Toast.LENGTH_LONG).show(); }
    }

    private static void range(Activity a,boolean ics) throws Exception{
        // Slot 0 is the start and slot 1 the end; the end defaults to 365 days ahead for ICS
        // export and 30 days for calculation. The array is final so the listeners below can
        // replace its elements.
        final Object[] r=new Object[]{today(), plus(today(),ics?365:30)};
        LinearLayout box=new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        Button start=new Button(a), end=new Button(a); start.setAllCaps(false); end.setAllCaps(false);
        // Relabels both buttons from the array's current contents; a formatting error is swallowed
        // and only leaves a stale label.
        Runnable refresh=new Runnable(){public void run(){ try{ start.setText("از: "+printable(r[0])); end.setText("تا: "+printable(r[1])); }catch(Exception ignore){} }};
        // Each picker writes its choice into its own slot; start and end are not put in order
        // here.
        start.setOnClickListener(v->DualDatePicker.show(a,r[0],new DualDatePicker.Result(){public void selected(Object d){r[0]=d;refresh.run();}}));
        end.setOnClickListener(v->DualDatePicker.show(a,r[1],new DualDatePicker.Result(){public void selected(Object d){r[1]=d;refresh.run();}}));
        box.addView(start); box.addView(end); refresh.run();
        // The positive button uses whatever dates the array holds when tapped; an exception is
        // logged and shown as an invalid-range toast.
        new AlertDialog.Builder(a).setTitle(ics?"بازه خروجی ICS":"محاسبه شیفت").setView(box)
            .setNegativeButton("انصراف",null)
            .setPositiveButton(ics?"ساخت فایل":"محاسبه",(d,w)->{
                try{ if(ics) export(a,r); else calculate(a,r);}catch(Exception e){Log.e("IXTEVIK_TOOL","Range error",e); Toast.makeText(a,"بازه معتبر نیست",Toast.LENGTH_LONG).show();}
            }).show();
    }

    private static void calculate(Activity a,Object[] r) throws Exception{
        // Start and end may come in either order: start 100 and end 70 give min 70 and max 100, so
        // the loop covers 31 days.
        Object plan=plan(a); long s=jdn(r[0]), e=jdn(r[1]); long min=Math.min(s,e), max=Math.max(s,e);
        // A span of exactly 36525 days passes; 36526 or more shows a toast and stops before any
        // per-day work.
        if(max-min>36525){ Toast.makeText(a,"حداکثر بازه ۱۰۰ سال است",Toast.LENGTH_SHORT).show(); return;}
        LinkedHashMap<String,Integer> counts=new LinkedHashMap<String,Integer>();
        // Each day of the inclusive range is turned into a title and counted; LinkedHashMap keeps
        // titles in the order they first appear.
        for(long j=min;j<=max;j++){ String t=title(a,token(a,plan,j)); counts.put(t, counts.containsKey(t)?counts.get(t)+1:1); }
        StringBuilder sb=new StringBuilder("تعداد روزهای بازه: "+(max-min+1)+"\n");
        for(Map.Entry<String,Integer> en:counts.entrySet()) sb.append(en.getKey()).append(": ").append(en.getValue()).append(" روز\n");
        new AlertDialog.Builder(a).setTitle("نتیجه محاسبه").setMessage(sb.toString()).setPositiveButton("بستن",null).show();
    }

    private static void export(Activity a,Object[] r) throws Exception{
        // The limit is on the absolute difference, so reversed dates are accepted; 3660 days pass
        // and 3661 are rejected.
        if(Math.abs(jdn(r[0])-jdn(r[1]))>3660){Toast.makeText(a,"حداکثر بازه فایل ۱۰ سال است",Toast.LENGTH_LONG).show();return;}
        // The dates must be stored before the picker opens, because the reply arrives later
        // through result().
        pending.put(a.getClass(),new Object[]{r[0],r[1]}); Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("text/calendar"); i.putExtra(Intent.EXTRA_TITLE,"ShiftCalendar.ics"); a.startActivityForResult(i,REQUEST_ICS);
    }

    private static void share(Activity a) throws Exception{
        Object today=today(), plan=plan(a); StringBuilder sb=new StringBuilder("برنامه شیفت ۳۰ روز آینده\n\n");
        for(int i=0;i<30;i++){ Object d=plus(today,i); sb.append(printable(d)).append(" — ").append(title(a,token(a,plan,jdn(d)))).append("\n"); }
        Intent i=new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT,sb.toString()); a.startActivity(Intent.createChooser(i,"اشتراک برنامه کاری"));
    }

    /**
     * Returns false only for other request codes; for REQUEST_ICS it returns true even if the user
     * cancelled or nothing was pending.
     */
    public static boolean result(Activity a,int request,int code,Intent data){
        // The pending entry is removed before the result is checked, so a cancelled picker leaves
        // nothing behind.
        if(request!=REQUEST_ICS) return false; Object[] r=pending.remove(a.getClass());
        if(code==Activity.RESULT_OK&&data!=null&&data.getData()!=null&&r!=null){
            // The write runs off the main thread, and both the success and failure toasts are
            // posted back with runOnUiThread.
            final Uri uri=data.getData(); new Thread(()->{
                // writeIcs is looked up by its exact parameter types and receives the start and
                // end in the order they were picked.
                try{ Class<?> b=c(DATA+"BackupService"); b.getMethod("writeIcs",Context.class,Uri.class,c(CORE+"PersianDate"),c(CORE+"PersianDate")).invoke(null,a,uri,r[0],r[1]); a.runOnUiThread(()->Toast.makeText(a,"فایل ICS ذخیره شد",Toast.LENGTH_LONG).show());
                }catch(Exception e){Log.e("IXTEVIK_TOOL","ICS write failed",e); a.runOnUiThread(()->Toast.makeText(a,"ساخت فایل ناموفق بود",Toast.LENGTH_LONG).show());}
            }).start();
        } return true;
    }
}
