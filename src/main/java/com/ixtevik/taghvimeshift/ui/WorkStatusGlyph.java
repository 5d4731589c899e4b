/*
 * Draws one small icon on an Android View, picked at construction by one of the integer constants
 * and centred in a square sized to the view's smaller side. onDraw sends the canvas to one drawing
 * method per icon, and those methods build their figures from shared helpers for stick figures,
 * arrows, rays and a clock. Every draw goes through one shared Paint that stroke and solid reset
 * before each shape, so each shape must set its style and colour first. Colours pass through ink
 * and fill, which swap the given colours for muted or fixed ones when the glyph is inactive.
 */
package com.ixtevik.taghvimeshift.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class WorkStatusGlyph extends View {
    public static final int NOTE = 1;
    public static final int SWAP = 2;
    public static final int LEAVE = 3;
    public static final int REST = 4;
    public static final int OVERTIME = 5;
    public static final int SHIFT_DAY = 6;
    public static final int SHIFT_EVENING = 7;
    public static final int SHIFT_NIGHT = 8;

    /**
     * Shared by every drawing method; each one changes its style, width and colour in place
     * instead of making its own Paint.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read only in onDraw to choose the icon; a value that matches no constant falls through to
     * the night glyph.
     */
    private final int type;
    private final boolean active;
    /**
     * Colour used for every outline and solid mark while the glyph is inactive.
     */
    private final int muted;

    public WorkStatusGlyph(final Context context, final int type, final int muted, final boolean active) {
        super(context);
        this.type = type;
        this.active = active;
        this.muted = muted;
        // Cap and join are set once here and never reset, because stroke and solid change only
        // style, width and colour.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public WorkStatusGlyph(final Context context, final int type, final int muted) {
        // Defaults to inactive, so every mark is drawn in the muted colour or the fixed fill
        // colour.
        this(context, type, muted, false);
    }

    private int ink(final int activeColor) {
        // An active glyph uses the passed colour, and an inactive one uses the single muted colour
        // given at construction.
        return this.active ? activeColor : muted;
    }

    private int fill(final int activeColor) {
        // Inactive fills use this fixed colour, not the muted ink, so a filled shape still stands
        // apart from its muted outline.
        return this.active ? activeColor : 0x11909aa3;
    }

    private void stroke(final float width, final int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
    }

    private void solid(final int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Every offset below is a fraction of s, so the icon stays square; a 120 by 80 view gives
        // s = 80, centred at (60, 40).
        final float s = Math.min(getWidth(), getHeight());
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        // Any type other than 1 to 7, including 0, reaches the final else and draws the night
        // glyph.
        if (type == NOTE) note(canvas, cx, cy, s);
        else if (type == SWAP) swap(canvas, cx, cy, s);
        else if (type == LEAVE) leave(canvas, cx, cy, s);
        else if (type == REST) rest(canvas, cx, cy, s);
        else if (type == OVERTIME) overtime(canvas, cx, cy, s);
        else if (type == SHIFT_DAY) shiftDay(canvas, cx, cy, s);
        else if (type == SHIFT_EVENING) shiftEvening(canvas, cx, cy, s);
        else shiftNight(canvas, cx, cy, s);
    }

    private void note(final Canvas canvas, final float cx, final float cy, final float s) {
        // With s = 100 the card is 47 wide and 58 tall, set a little left of centre to leave room
        // for the pencil.
        final RectF card = new RectF(cx - s * .29f, cy - s * .31f, cx + s * .18f, cy + s * .27f);
        solid(fill(0xffffe79b));
        canvas.drawRoundRect(card, s * .07f, s * .07f, paint);
        stroke(s * .05f, ink(0xff5f5b72));
        // The same rectangle is outlined after being filled, so the stroke sits on top of the fill
        // edge.
        canvas.drawRoundRect(card, s * .07f, s * .07f, paint);
        canvas.drawLine(cx - s * .19f, cy - s * .13f, cx + s * .07f, cy - s * .13f, paint);
        canvas.drawLine(cx - s * .19f, cy - s * .01f, cx + s * .03f, cy - s * .01f, paint);
        canvas.drawLine(cx - s * .19f, cy + s * .11f, cx - s * .01f, cy + s * .11f, paint);

        // Pencil drawn diagonally across the card, with a filled tip.
        stroke(s * .08f, ink(0xffe16067));
        canvas.drawLine(cx + s * .01f, cy + s * .25f, cx + s * .29f, cy - s * .18f, paint);
        // The triangle starts at the pencil line's upper end, so the filled tip joins the stroked
        // shaft.
        final Path tip = new Path();
        tip.moveTo(cx + s * .29f, cy - s * .18f);
        tip.lineTo(cx + s * .20f, cy - s * .14f);
        tip.lineTo(cx + s * .26f, cy - s * .07f);
        tip.close();
        solid(ink(0xffe16067));
        canvas.drawPath(tip, paint);
    }

    /**
     * Stick figure centred on (cx, cy): the head sits .22s above, the body ends .11s below, and
     * the legs reach .27s. Callers pass a reduced s to shrink the whole figure.
     */
    private void human(final Canvas canvas, final float cx, final float cy, final float s, final int color) {
        final int col = ink(color);
        solid(col);
        canvas.drawCircle(cx, cy - s * .22f, s * .085f, paint);
        stroke(s * .065f, col);
        canvas.drawLine(cx, cy - s * .11f, cx, cy + s * .11f, paint);
        canvas.drawLine(cx, cy - s * .04f, cx - s * .12f, cy + s * .04f, paint);
        canvas.drawLine(cx, cy - s * .04f, cx + s * .12f, cy + s * .04f, paint);
        canvas.drawLine(cx, cy + s * .11f, cx - s * .10f, cy + s * .27f, paint);
        canvas.drawLine(cx, cy + s * .11f, cx + s * .10f, cy + s * .27f, paint);
    }

    private void arrow(final Canvas canvas, final float x1, final float y, final float x2, final float s, final int color) {
        stroke(s * .045f, ink(color));
        canvas.drawLine(x1, y, x2, y, paint);
        // dir points back against the direction of travel, so both barbs open behind x2; for x1 <
        // x2, dir = -1 and the barbs end at x2 - .09s.
        final float dir = x2 > x1 ? -1f : 1f;
        canvas.drawLine(x2, y, x2 + dir * s * .09f, y - s * .065f, paint);
        canvas.drawLine(x2, y, x2 + dir * s * .09f, y + s * .065f, paint);
    }

    private void swap(final Canvas canvas, final float cx, final float cy, final float s) {
        // The figures use .92 of s so the pair fits side by side, .23s either side of centre.
        human(canvas, cx - s * .23f, cy + s * .03f, s * .92f, 0xff3187c8);
        human(canvas, cx + s * .23f, cy + s * .03f, s * .92f, 0xffe58a2d);
        // The top arrow runs left to right and the bottom one right to left, giving the exchange
        // its two directions.
        arrow(canvas, cx - s * .30f, cy - s * .32f, cx + s * .30f, s, 0xff7156c8);
        arrow(canvas, cx + s * .30f, cy + s * .35f, cx - s * .30f, s, 0xff258f78);
    }

    private void leave(final Canvas canvas, final float cx, final float cy, final float s) {
        // The figure is shifted left so the suitcase can sit at its right hand.
        human(canvas, cx - s * .15f, cy - s * .01f, s * .95f, 0xff3c83a5);
        final RectF suitcase = new RectF(cx + s * .09f, cy + s * .04f, cx + s * .35f, cy + s * .28f);
        solid(fill(0xffe6a347));
        canvas.drawRoundRect(suitcase, s * .035f, s * .035f, paint);
        stroke(s * .045f, ink(0xff9a5e17));
        canvas.drawRoundRect(suitcase, s * .035f, s * .035f, paint);
        // A start of 180 degrees with a sweep of 180 draws the upper half of the oval, forming a
        // handle above the suitcase's top edge.
        canvas.drawArc(new RectF(cx + s * .15f, cy - s * .035f, cx + s * .29f, cy + s * .10f), 180f, 180f, false, paint);
        // Short line from the figure's right side to the suitcase, joining hand and handle.
        stroke(s * .035f, ink(0xff5d6570)); canvas.drawLine(cx - s * .04f, cy + s * .01f, cx + s * .14f, cy + s * .02f, paint);
    }

    private void rest(final Canvas canvas, final float cx, final float cy, final float s) {
        final RectF bed = new RectF(cx - s * .30f, cy + s * .05f, cx + s * .25f, cy + s * .31f);
        solid(fill(0xffc7ddff));
        canvas.drawRoundRect(bed, s * .11f, s * .11f, paint);
        stroke(s * .045f, ink(0xff6688b4));
        canvas.drawRoundRect(bed, s * .11f, s * .11f, paint);
        final Path pillow = new Path();
        pillow.moveTo(cx + s * .16f, cy - s * .32f);
        // Three cubic segments, the last ending at the moveTo point, close the shape into one loop
        // before it is filled.
        pillow.cubicTo(cx - s * .20f, cy - s * .27f, cx - s * .27f, cy + s * .02f, cx - s * .01f, cy + s * .13f);
        pillow.cubicTo(cx + s * .19f, cy + s * .22f, cx + s * .34f, cy + .01f, cx + s * .28f, cy - s * .07f);
        pillow.cubicTo(cx + s * .08f, cy + .02f, cx - s * .03f, cy - s * .15f, cx + s * .16f, cy - s * .32f);
        solid(ink(0xff7868d8)); canvas.drawPath(pillow, paint);
        // Two small dots at the upper right, the second smaller and lower; both are filled with
        // the same ink colour.
        solid(ink(0xffffcf54)); canvas.drawCircle(cx + s * .31f, cy - s * .28f, s * .035f, paint);
        canvas.drawCircle(cx + s * .37f, cy - s * .18f, s * .025f, paint);
    }

    private void rays(final Canvas canvas, final float cx, final float cy, final float r, final float s, final int color) {
        stroke(s * .035f, ink(color));
        // Eight rays at 45 degree steps, each running from 1.25r to 1.6r out from the centre; with
        // r = 19 that is 23.75 to 30.4.
        for (int i = 0; i < 8; i++) {
            final double a = Math.PI * 2 * i / 8;
            canvas.drawLine(cx + (float) Math.cos(a) * r * 1.25f, cy + (float) Math.sin(a) * r * 1.25f, cx + (float) Math.cos(a) * r * 1.6f, cy + (float) Math.sin(a) * r * 1.6f, paint);
        }
    }

    private void shiftDay(final Canvas canvas, final float cx, final float cy, final float s) {
        // The sun's centre sits .05s above the view centre, leaving the lower part for the ground
        // line.
        final float r = s * .19f; solid(ink(0xffffc93d)); canvas.drawCircle(cx, cy - s * .05f, r, paint);
        rays(canvas, cx, cy - s * .05f, r, s, 0xffffa000);
        stroke(s * .055f, ink(0xff7e6320)); canvas.drawLine(cx - s * .28f, cy + s * .29f, cx + s * .28f, cy + s * .29f, paint);
    }

    private void shiftEvening(final Canvas canvas, final float cx, final float cy, final float s) {
        // Only the sun's upper half is drawn, which gives the setting sun, so it shows the same
        // under the opaque active cover and the faint inactive one drawn after it.
        solid(ink(0xffff9d4a)); canvas.drawArc(new RectF(cx - s * .18f, cy - s * .05f, cx + s * .18f, cy + s * .31f), 180f, 180f, true, paint);
        // The band starts at cy + .13s and covers the sun's lower edge, leaving only the part
        // above the horizon visible.
        solid(active ? 0xfffff3dc : fill(0xfffff3dc)); canvas.drawRect(cx - s * .30f, cy + s * .13f, cx + s * .30f, cy + s * .34f, paint);
        // Horizon line drawn along the band's top edge, slightly wider than the band.
        stroke(s * .05f, ink(0xffb6652f)); canvas.drawLine(cx - s * .31f, cy + s * .13f, cx + s * .31f, cy + s * .13f, paint);
        canvas.drawLine(cx - s * .26f, cy + s * .27f, cx - s * .07f, cy + s * .20f, paint);
        canvas.drawLine(cx + s * .07f, cy + s * .20f, cx + s * .26f, cy + s * .27f, paint);
    }

    private void shiftNight(final Canvas canvas, final float cx, final float cy, final float s) {
        final Path moon = new Path(); moon.moveTo(cx + s * .10f, cy - s * .31f);
        moon.cubicTo(cx - s * .22f, cy - s * .23f, cx - s * .26f, cy + s * .12f, cx + s * .01f, cy + s * .24f);
        moon.cubicTo(cx + s * .25f, cy + s * .34f, cx + s * .36f, cy + s * .06f, cx + s * .24f, cy - s * .02f);
        moon.cubicTo(cx + s * .04f, cy + s * .05f, cx - s * .05f, cy - s * .13f, cx + s * .10f, cy - s * .31f);
        // The path is filled, so the moon is one solid shape with no outline stroke.
        solid(ink(0xff6656c9)); canvas.drawPath(moon, paint);
        solid(ink(0xffffd65d)); canvas.drawCircle(cx + s * .27f, cy - s * .24f, s * .035f, paint);
        canvas.drawCircle(cx + s * .34f, cy - s * .12f, s * .022f, paint);
    }

    private void clock(final Canvas canvas, final float cx, final float cy, final float r, final float s) {
        solid(fill(0xfffff4c5)); canvas.drawCircle(cx, cy, r, paint);
        stroke(s * .045f, ink(0xff4f6774)); canvas.drawCircle(cx, cy, r, paint);
        // One hand runs up .55r and the other toward the lower right, .46r across and .18r down.
        canvas.drawLine(cx, cy, cx, cy - r * .55f, paint); canvas.drawLine(cx, cy, cx + r * .46f, cy + r * .18f, paint);
        // The centre dot is drawn after the hands so it covers the point where they meet.
        solid(ink(0xff4f6774)); canvas.drawCircle(cx, cy, s * .025f, paint);
    }

    private void overtime(final Canvas canvas, final float cx, final float cy, final float s) {
        human(canvas, cx - s * .22f, cy + .01f, s * .92f, 0xff3386ae);
        // Clock of radius .18s in the upper right, beside the figure.
        clock(canvas, cx + s * .20f, cy - s * .12f, s * .18f, s);
        // Three stacked ovals below the clock.
        for (int i = 0; i < 3; i++) {
            // For i = 0, 1 and 2 the oval centres fall at .18s, .255s and .33s below cy; each oval
            // is .07s tall, so a .005s gap separates them.
            final float y = cy + s * (.18f + i * .075f);
            final RectF cell = new RectF(cx + s * .07f, y - s * .035f, cx + s * .33f, y + s * .035f);
            solid(fill(0xffffc857)); canvas.drawOval(cell, paint);
            stroke(s * .025f, ink(0xffb47a12)); canvas.drawOval(cell, paint);
        }
    }
}
