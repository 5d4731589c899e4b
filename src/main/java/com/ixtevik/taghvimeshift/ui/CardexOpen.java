/*
 * Opens the day editor through reflection for the given date, and passes a dynamic-proxy listener.
 * When the editor reports a save, the proxy calls the activity's private render method so the
 * screen redraws. Any failure is logged, and no editor opens.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class CardexOpen {
    private CardexOpen(){}

    public static void four(Activity activity,Object dateObject){
        try{
            Class<?> editor=Class.forName("com.ixtevik.taghvimeshift.ui.CardexEditor");
            Class<?> date=Class.forName("com.ixtevik.taghvimeshift.core.PersianDate");
            Class<?> listener=Class.forName("com.ixtevik.taghvimeshift.ui.CardexEditor$Listener");
            // The proxy returns null for every listener method, and only onSaved does any work.
            // getDeclaredMethod finds render only if it is declared on the activity's own runtime
            // class, not on a superclass.
            Object proxy=Proxy.newProxyInstance(listener.getClassLoader(),new Class[]{listener},(p,m,a)->{
                if("onSaved".equals(m.getName())) try{
                    Method render=activity.getClass().getDeclaredMethod("render");
                    render.setAccessible(true);render.invoke(activity);
                }catch(Exception e){Log.e("SHIFT_CARDEX","FourShift refresh",e);} return null;
            });
            // Calls the editor's static show(Activity, PersianDate, Listener). A missing class or
            // method, or an error thrown inside show, ends in the catch below.
            editor.getMethod("show",Activity.class,date,listener).invoke(null,activity,dateObject,proxy);
        }catch(Exception e){Log.e("SHIFT_CARDEX","Open FourShift editor",e);}
    }
}
