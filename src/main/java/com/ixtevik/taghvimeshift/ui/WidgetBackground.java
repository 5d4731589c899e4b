/*
 * Draws a widget's background into a bitmap and sets it on an image layer inside the given
 * RemoteViews, after clearing any background on the root and content views. The colour comes from
 * preferences stored under FILE, falling back to older index-based keys, and a transparency flag
 * leaves the bitmap empty. The bitmap's pixel size follows the widget's reported minimum size,
 * clamped to fixed bounds.
 */
package com.ixtevik.taghvimeshift.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

public final class WidgetBackground {
    private WidgetBackground(){}
    public static final String FILE="ixtevik_widget_studio";
    public static final String KEY_COLOR="bg_custom_color";
    public static final String KEY_TRANSPARENT="bg_transparent";

    /**
     * Base colours chosen by the older "palette" key; MANUAL starts with these ten and adds six
     * more for the "bg_index" key.
     */
    private static final int[] PALETTE={
        0xFF203A63, 0xFF117477, 0xFF175A73, 0xFF513986,
        0xFF252B39, 0xFFF2F7FB, 0xFFFCECCA, 0xFF86442C,
        0xFF155B47, 0xFFDCF0FA
    };

    private static final int[] MANUAL={
        PALETTE[0], PALETTE[1], PALETTE[2], PALETTE[3], PALETTE[4],
        PALETTE[5], PALETTE[6], PALETTE[7], PALETTE[8], PALETTE[9],
        0xFFFFFFFF, 0xFF000000, 0xFFFFB347, 0xFFD95471,
        0xFF7BD5E6, 0xFFA7B9DC
    };

    /**
     * Looks up a view id by name at run time; getIdentifier returns 0 when no such id exists, and
     * apply() uses that to skip missing views.
     */
    private static int id(Context context,String name){return context.getResources().getIdentifier(name,"id",context.getPackageName());}

    /**
     * Order of precedence: a stored KEY_COLOR wins. Next, "bg_index" picks from MANUAL, clamped to
     * 0–15, and defaults to the clamped "palette" index. Otherwise PALETTE at that index is used.
     * For example, palette 12 with no bg_index clamps to 9 and returns PALETTE[9].
     */
    public static int currentColor(Context context){
        SharedPreferences p=context.getSharedPreferences(FILE,Context.MODE_PRIVATE);
        if(p.contains(KEY_COLOR)) return p.getInt(KEY_COLOR,PALETTE[0]);
        int old=Math.max(0,Math.min(PALETTE.length-1,p.getInt("palette",0)));
        if(p.contains("bg_index")) return MANUAL[Math.max(0,Math.min(MANUAL.length-1,p.getInt("bg_index",old)))];
        return PALETTE[old];
    }

    public static boolean transparent(Context context){
        return context.getSharedPreferences(FILE,Context.MODE_PRIVATE).getBoolean(KEY_TRANSPARENT,false);
    }

    public static void apply(Context context,RemoteViews views,int widgetId){
        try{
            int root=id(context,"widget_root");
            int content=id(context,"widget_content");
            int layer=id(context,"widget_background_layer");
            if(root!=0){
                views.setInt(root,"setBackgroundResource",0);
                views.setInt(root,"setBackgroundColor",Color.TRANSPARENT);
            }
            if(content!=0){
                views.setInt(content,"setBackgroundResource",0);
                views.setInt(content,"setBackgroundColor",Color.TRANSPARENT);
            }
            // Without the layer view there is nothing to draw into, but the root and content have
            // already been cleared.
            if(layer==0) return;

            Bundle o=AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId);
            // The option sizes are in dp; 180 by 92 is used when the host reports none.
            int minWidth=o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,180);
            int minHeight=o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,92);
            float density=context.getResources().getDisplayMetrics().density;
            // Pixel size is clamped to 160–480 wide and 70–280 high; at density 3, a 180 dp width
            // gives 540 px and is cut to 480.
            int width=Math.max(160,Math.min(480,Math.round(minWidth*density)));
            int height=Math.max(70,Math.min(280,Math.round(minHeight*density)));
            Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(bitmap);
            // The bitmap starts fully clear, so with transparency on it is set while still empty.
            canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
            if(!transparent(context)){
                Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(currentColor(context));
                // The corner radius is 18% of the shorter side, held between 12 and 24 dp; a
                // 480×276 px bitmap at density 3 gives 49.7 px, which lies inside 36–72.
                float radius=Math.max(12f*density,Math.min(24f*density,Math.min(width,height)*0.18f));
                canvas.drawRoundRect(0,0,width,height,radius,radius,paint);
            }
            views.setImageViewBitmap(layer,bitmap);
        }catch(Exception e){Log.e("IXTEVIK_WIDGET","Background apply",e);}
    }
}
