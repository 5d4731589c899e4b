/*
 * Keeps each widget's last reported size, in dp, in a separate preferences file under width_ and
 * height_ keys suffixed with the widget id, and removes those keys when widgets are deleted.
 */
package com.ixtevik.taghvimeshift.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public final class WidgetDimensions {
    private WidgetDimensions(){}
    public static void record(Context c,int widgetId,Bundle o){
        if(o==null) return;
        int w=o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,0);
        int h=o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,0);
        int maxW=o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,w);
        int maxH=o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,h);
        // A missing or zero minimum falls back to the maximum, so a minimum width of 0 with a
        // maximum of 250 stores 250; if either value is still non-positive, nothing is stored.
        if(w<=0) w=maxW; if(h<=0) h=maxH;
        if(w>0&&h>0){
            c.getSharedPreferences("ixtevik_widget_dimensions", Context.MODE_PRIVATE).edit().putInt("width_"+widgetId,w).putInt("height_"+widgetId,h).apply();
            Log.i("IXTEVIK_WIDGET_SIZE","Widget "+widgetId+" size "+w+"x"+h+"dp; ranges "+maxW+"x"+maxH);
        }
    }
    /**
     * A null array is ignored; ids that were never recorded are removed without effect, and all
     * removals are saved in one apply().
     */
    public static void delete(Context c,int[] ids){
        if(ids==null) return;
        SharedPreferences.Editor e=c.getSharedPreferences("ixtevik_widget_dimensions",Context.MODE_PRIVATE).edit();
        for(int id:ids){e.remove("width_"+id); e.remove("height_"+id);}
        e.apply();
    }
}
