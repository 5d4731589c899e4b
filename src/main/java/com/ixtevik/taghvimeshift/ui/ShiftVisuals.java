package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.GridLayout;

/** The colour choice of the shift types and the readable text colour over a colour. */
public final class ShiftVisuals {
    private ShiftVisuals() { }

    /** Dark ink over light colours and white over dark ones, by weighted luma with a threshold of 150. */
    public static int contrast(int color) {
        double lum = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000.0;
        return lum > 150.0 ? 0xFF203040 : 0xFFFFFFFF;
    }

    public static void selection(Button b, int color) {
        b.setBackground(Ui.roundedStroke(color, Ui.BORDER, 16, b.getContext()));
        b.setBackgroundTintList(null);
        b.setTextColor(contrast(color));
    }

    /** Four swatches a row, the current one checked; a tap picks it and closes the dialog. */
    public static void open(Activity a, int[] colors, int current, ShiftTypesActivity.ColorListener listener) {
        GridLayout grid = new GridLayout(a);
        grid.setColumnCount(4);
        grid.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        final AlertDialog[] dialog = new AlertDialog[1];
        for (int c : colors) {
            Button swatch = new Button(a);
            swatch.setText(c == current ? "✓" : "");
            swatch.setTextSize(22);
            swatch.setTextColor(contrast(c));
            swatch.setBackground(Ui.roundedStroke(c, Ui.BORDER, 14, a));
            swatch.setOnClickListener(v -> { listener.selected(c); dialog[0].dismiss(); });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = Ui.dp(a, 64);
            lp.height = Ui.dp(a, 56);
            lp.setMargins(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
            grid.addView(swatch, lp);
        }
        dialog[0] = new AlertDialog.Builder(a).setTitle("انتخاب رنگ").setView(grid).setNegativeButton("بستن", null).create();
        dialog[0].show();
    }
}
