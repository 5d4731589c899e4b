/*
 * Turns the neutral button of a day-editor dialog into a delete-or-clear action, and reaches the
 * database and the listener through reflection. defer posts install to the neutral button's queue
 * so that it runs later on the UI thread. install gathers every EditText and CheckBox in the
 * window. It enables the button only when a saved record exists for the date or the form holds
 * input. A click asks for confirmation, then either empties the form or deletes the record,
 * dismisses the dialog and calls the listener's onSaved. It also adds a clear button under the
 * field whose hint contains the note-hour text.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class CardexFix {
    private CardexFix(){}

    /**
     * Converts dp to pixels and rounds to the nearest integer.
     */
    private static int dp(Activity a,int v){return Math.round(v*a.getResources().getDisplayMetrics().density);}

    /**
     * Depth-first walk. A view can land in both lists only if it is both an EditText and a
     * CheckBox.
     */
    private static void collect(View v,List<EditText> edits,List<CheckBox> boxes){
        if(v instanceof EditText) edits.add((EditText)v);
        if(v instanceof CheckBox) boxes.add((CheckBox)v);
        if(v instanceof ViewGroup){
            ViewGroup g=(ViewGroup)v;
            for(int i=0;i<g.getChildCount();i++) collect(g.getChildAt(i),edits,boxes);
        }
    }

    /**
     * Text made only of whitespace does not count as input, but any checked box does.
     */
    private static boolean hasDraft(List<EditText> edits,List<CheckBox> boxes){
        for(EditText e:edits) if(e.getText()!=null&&e.getText().toString().trim().length()>0) return true;
        for(CheckBox c:boxes) if(c.isChecked()) return true;
        return false;
    }

    /**
     * If the dialog has no neutral button, nothing is posted and nothing is installed.
     */
    public static void defer(Activity activity,AlertDialog dialog,Object date,Object listener){
        Button neutral=dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if(neutral!=null) neutral.post(()->install(activity,dialog,date,listener));
    }

    public static void install(Activity activity,AlertDialog dialog,Object date,Object listener){
        try{
            // The date's toString is the key used both for the lookup and for deleteCardex.
            final String key=date.toString();
            // The static get(Context) returns the database object. A non-null result from
            // cardex(key) means a record is saved. existing is read once here and stays fixed
            // while the dialog is open.
            final Class<?> dbClass=Class.forName("com.ixtevik.taghvimeshift.data.AppDatabase");
            final Object db=dbClass.getMethod("get",Context.class).invoke(null,activity);
            final boolean existing=dbClass.getMethod("cardex",String.class).invoke(db,key)!=null;
            final List<EditText> edits=new ArrayList<>();
            final List<CheckBox> boxes=new ArrayList<>();
            collect(dialog.getWindow().getDecorView(),edits,boxes);
            final Button neutral=dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if(neutral==null) return;
            EditText hour=null;
            // If several hints match, the last matching field in layout order is used.
            for(EditText e:edits){
                CharSequence h=e.getHint();
                if(h!=null&&h.toString().contains("ساعت یادداشت")) hour=e;
            }
            if(hour!=null) installClear(activity,hour);
            // Shared by the text watchers, the checkbox touches and the clear action. The disabled
            // button is shown at 36% opacity.
            final Runnable refresh=()->{
                boolean enabled=existing||hasDraft(edits,boxes);
                neutral.setEnabled(enabled);neutral.setAlpha(enabled?1f:.36f);
            };
            for(EditText e:edits){
                e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){refresh.run();}public void afterTextChanged(Editable s){}});
            }
            // Box changes are detected by touch. On ACTION_UP, refresh is posted so that it runs
            // after the box has toggled. Returning false lets the box handle the touch normally.
            // Checks set from code do not call refresh this way, so the clear action calls it
            // explicitly.
            for(CheckBox c:boxes) c.setOnTouchListener((v,e)->{if(e.getActionMasked()==MotionEvent.ACTION_UP) v.post(refresh);return false;});
            refresh.run();
            neutral.setOnClickListener(v->{
                // Repeats the refresh condition, so a click does nothing when there is neither a
                // saved record nor any input.
                if(!existing&&!hasDraft(edits,boxes)) return;
                // The title, message and confirm label switch between clearing unsaved input and
                // deleting the saved record.
                String msg=existing?"اطلاعات ذخیره‌شده کارکرد این روز حذف شود؟":"اطلاعات واردشده و ذخیره‌نشده پاک شوند؟";
                new AlertDialog.Builder(activity).setTitle(existing?"حذف ثبت کارکرد":"پاک کردن فرم").setMessage(msg)
                .setNegativeButton("انصراف",null).setPositiveButton(existing?"حذف":"پاک کردن",(d,w)->{
                    // With no saved record, confirming only empties every field and box and keeps
                    // the dialog open.
                    if(!existing){
                        for(EditText e:edits) e.setText("");
                        for(CheckBox c:boxes) c.setChecked(false);
                        refresh.run();
                        return;
                    }
                    try{
                        // The dialog is dismissed and onSaved is called only after deleteCardex
                        // returns. If any of these calls throws, the error is logged and a toast
                        // is shown.
                        dbClass.getMethod("deleteCardex",String.class).invoke(db,key);
                        dialog.dismiss();
                        if(listener!=null) listener.getClass().getMethod("onSaved").invoke(listener);
                    }catch(Exception e){Log.e("SHIFT_CARDEX","Delete failed",e);Toast.makeText(activity,"حذف اطلاعات انجام نشد",Toast.LENGTH_LONG).show();}
                }).show();
            });
        }catch(Exception e){Log.e("SHIFT_CARDEX","Editor polish",e);}
    }

    /**
     * Adds a full-width, 38dp-high button right after the hour field. It is shown only while the
     * field has text, and it is skipped if the field's parent is not a LinearLayout.
     */
    private static void installClear(Activity activity,EditText hour){
        if(!(hour.getParent() instanceof LinearLayout)) return;
        LinearLayout p=(LinearLayout)hour.getParent();
        Button clear=new Button(activity);
        clear.setText("✕  پاک‌کردن ساعت یادداشت");
        clear.setAllCaps(false);clear.setTextSize(12f);clear.setTextColor(0xFF995066);
        clear.setBackgroundTintList(ColorStateList.valueOf(0xFFEDF2F7));
        int i=p.indexOfChild(hour);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,38));
        params.setMargins(0,0,0,dp(activity,4));
        p.addView(clear,i+1,params);
        // GONE rather than INVISIBLE, so an empty field leaves no blank gap in the layout.
        Runnable sync=()->{boolean has=hour.getText()!=null&&hour.getText().length()>0;clear.setEnabled(has);clear.setVisibility(has?View.VISIBLE:View.GONE);};
        hour.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){sync.run();}public void afterTextChanged(Editable s){}});
        // Emptying the field fires the watcher, which hides the button. The first sync sets the
        // initial state.
        clear.setOnClickListener(v->hour.setText(""));sync.run();
    }
}
