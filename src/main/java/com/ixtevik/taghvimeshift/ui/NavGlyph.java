/*
 * Draws one of five small stroked icons on a 24 by 24 grid scaled to the view's size, in a colour
 * that can be changed at runtime.
 */
package com.ixtevik.taghvimeshift.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * type picks the shape: 0 a rounded frame with a top bar, two tabs and four filled squares; 1 a
 * circle with two hands, a centre dot and four edge dots; 2 a board with a top clip, two lines and
 * a check mark; 3 two rings with eight outer spokes; any other value a two-by-two grid of squares.
 * Saving and restoring the canvas keeps the scaling from leaking into other drawing.
 */
public final class NavGlyph extends View { private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final int type; private int color = 0xFF63758D; public NavGlyph(Context c,int type){super(c);this.type=type;} public void setColor(int v){color=v;invalidate();} private void line(Canvas c,float x,float y,float a,float b){c.drawLine(x,y,a,b,paint);} private void roundRect(Canvas c,float x,float y,float a,float b,float r){c.drawRoundRect(new RectF(x,y,a,b),r,r,paint);} @Override protected void onDraw(Canvas c){super.onDraw(c);c.save();c.scale(getWidth()/24f,getHeight()/24f);paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.8f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND); switch(type){case 0:roundRect(c,3,4,21,21,2.6f);line(c,3.5f,9,20.5f,9);line(c,8,2.5f,8,6.5f);line(c,16,2.5f,16,6.5f);paint.setStyle(Paint.Style.FILL);roundRect(c,6,12,9,15,1);roundRect(c,11,12,14,15,1);roundRect(c,16,12,19,15,1);roundRect(c,6,17,9,19,1);break;case 1:c.drawCircle(12,12,9,paint);line(c,12,5.5f,12,12);line(c,12,12,16,14.5f);paint.setStyle(Paint.Style.FILL);c.drawCircle(12,12,1.3f,paint);c.drawCircle(12,4,1.15f,paint);c.drawCircle(20,12,1.15f,paint);c.drawCircle(12,20,1.15f,paint);c.drawCircle(4,12,1.15f,paint);break;case 2:roundRect(c,5,4.5f,19,22,2);roundRect(c,9,2.5f,15,6.5f,1.5f);line(c,8,10,16,10);line(c,8,13.5f,16,13.5f);line(c,8,17,10,19);line(c,10,19,15.5f,15.5f);break;case 3:c.drawCircle(12,12,6.5f,paint);c.drawCircle(12,12,2.3f,paint);for(int i=0;i<8;i++){double a=Math.PI*i/4;float dx=(float)Math.cos(a),dy=(float)Math.sin(a);line(c,12+dx*7.4f,12+dy*7.4f,12+dx*10.3f,12+dy*10.3f);}break;default:roundRect(c,3,3,10.5f,10.5f,1.8f);roundRect(c,13.5f,3,21,10.5f,1.8f);roundRect(c,3,13.5f,10.5f,21,1.8f);roundRect(c,13.5f,13.5f,21,21,1.8f);} c.restore(); } }
