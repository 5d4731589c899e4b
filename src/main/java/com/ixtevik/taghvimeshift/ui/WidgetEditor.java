/*
 * Lays out the widget colour editor: heading texts, a three-by-two grid of theme buttons, a hint
 * and a button that pins a new widget. Tapping one of the five fixed themes saves its index,
 * restyles every grid button and calls WidgetStudio.refresh. Tapping the sixth opens a hue,
 * saturation and brightness dialog, and only its Apply button saves both the custom theme index
 * and the chosen colour. The click listeners all share the preferences object and the button array
 * created in build, whose slot i is the button for theme i.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builds the widget colour editor into a container. The theme index and the custom colour are kept
 * in the "ixtevik_widget_board" preferences and are shared by every widget instance.
 */
public final class WidgetEditor {
    private static final String BOARD_PREFS = "ixtevik_widget_board";
    private static final String BOARD_THEME = "theme";
    private static final String BOARD_CUSTOM_COLOR = "custom_color";
    /**
     * Index of the last entry in THEME_NAMES. THEME_COLORS has only five entries, so this index
     * must never be used on that array; styleThemeButton reads the saved custom colour for it
     * instead.
     */
    private static final int CUSTOM_THEME = 5;
    /**
     * Order here is the stored theme index and the button order. The array length of six sets how
     * many buttons build creates.
     */
    private static final String[] THEME_NAMES = {
            "IXTEVIK", "آبی", "گرافیتی", "نیلی", "سبز", "سفارشی"};
    private static final int[] THEME_COLORS = {
            0xFF0F5A5F, 0xFF175C73, 0xFF394A52, 0xFF3A3E6C, 0xFF285E48};

    private WidgetEditor() {
    }

    /**
     * Multiplies by the screen density and rounds to whole pixels; for example 12 at density 2.75
     * gives 33.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources()
                .getDisplayMetrics().density);
    }

    private static TextView text(Activity activity, String value,
                                 float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setPadding(dp(activity, 10), dp(activity, 6),
                dp(activity, 10), dp(activity, 6));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
    /**
     * Both minimum heights are cleared, TextView's and View's, so the height set through the
     * LayoutParams alone decides the button's size.
     */
    private static Button button(Activity activity, String value) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(value);
        button.setTextSize(13);
        button.setTextColor(Color.WHITE);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF0B8F7B);
        background.setCornerRadius(dp(activity, 12));
        button.setBackground(background);
        return button;
    }

    private static int customColor(SharedPreferences prefs) {
        // The fallback is used until Apply in the custom dialog first stores a colour.
        return prefs.getInt(BOARD_CUSTOM_COLOR, 0xFF8A3FFC);
    }

    /**
     * Restyles an existing button in place. The text colour comes from ShiftVisuals.contrast of
     * the fill. A selected button gets a check-mark prefix and a 3 dp stroke instead of 1 dp. The
     * custom button reads the preferences on every call, so it shows the latest saved colour.
     */
    private static void styleThemeButton(Activity activity, Button button,
                                         int index, boolean selected,
                                         SharedPreferences prefs) {
        int color = index == CUSTOM_THEME ? customColor(prefs) : THEME_COLORS[index];
        button.setAllCaps(false);
        button.setText((selected ? "✓ " : "") + THEME_NAMES[index]);
        button.setTextSize(12);
        button.setTextColor(ShiftVisuals.contrast(color));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(activity, 12));
        background.setStroke(dp(activity, selected ? 3 : 1),
                selected ? 0xFF00B8D4 : 0x66758A94);
        button.setBackground(background);
        button.setContentDescription("رنگ ویجت " + THEME_NAMES[index]);
    }

    private static void repaintThemeButtons(Activity activity, Button[] buttons,
                                            int selectedIndex,
                                            SharedPreferences prefs) {
        // Works because build stores the button for theme i at buttons[i], so the loop index is
        // the theme index.
        for (int i = 0; i < buttons.length; i++) {
            styleThemeButton(activity, buttons[i], i, i == selectedIndex, prefs);
        }
    }

    private static void showCustomColorPicker(Activity activity,
                                              SharedPreferences prefs,
                                              Button[] buttons) {
        // A one-element array lets the update lambda and the Apply handler share and change the
        // current colour.
        final int[] color = new int[]{customColor(prefs)};
        float[] hsv = new float[3];
        // colorToHSV yields hue 0 to 360 and saturation and value 0 to 1. The sliders use whole
        // steps, so the last two are scaled by 100 and rounded, e.g. 0.456 becomes 46.
        Color.colorToHSV(color[0], hsv);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 18), dp(activity, 10),
                dp(activity, 18), dp(activity, 4));
        final TextView preview = text(activity, "رنگ سفارشی", 15,
                ShiftVisuals.contrast(color[0]), true);
        preview.setGravity(Gravity.CENTER);
        preview.setMinHeight(dp(activity, 54));
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 54)));
        TextView note = text(activity, "رنگ را آزادانه تنظیم کنید؛ هیچ پالت ازپیش‌تعیین‌شده‌ای محدودتان نمی‌کند.", 12.5f,
                0xFF5F7480, false);
        note.setGravity(Gravity.CENTER);
        layout.addView(note);

        SeekBar hue = slider(activity, 360, Math.round(hsv[0]));
        SeekBar saturation = slider(activity, 100, Math.round(hsv[1] * 100));
        SeekBar value = slider(activity, 100, Math.round(hsv[2] * 100));
        addSliderRow(activity, layout, "ته‌رنگ", hue);
        addSliderRow(activity, layout, "اشباع", saturation);
        addSliderRow(activity, layout, "روشنایی", value);

        Runnable update = () -> {
            // Brightness is floored at 0.08, so a slider at 0 still gives value 0.08 rather than
            // zero.
            color[0] = Color.HSVToColor(new float[]{
                    hue.getProgress(),
                    saturation.getProgress() / 100f,
                    Math.max(0.08f, value.getProgress() / 100f)});
            // Gradient runs from the colour shaded to 0.58 of its brightness, through the colour,
            // to a 0.82 shade.
            GradientDrawable background = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{shade(color[0], .58f), color[0], shade(color[0], .82f)});
            background.setCornerRadius(dp(activity, 14));
            preview.setBackground(background);
            preview.setTextColor(ShiftVisuals.contrast(color[0]));
            // Masking drops the alpha byte, so 0xFF8A3FFC prints as #8A3FFC.
            preview.setText(String.format("رنگ سفارشی  #%06X",
                    color[0] & 0x00FFFFFF));
        };
        // One listener serves all three sliders. It ignores which slider moved and whether the
        // user moved it, and always rebuilds from all three positions.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                update.run();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        };
        hue.setOnSeekBarChangeListener(listener);
        saturation.setOnSeekBarChangeListener(listener);
        value.setOnSeekBarChangeListener(listener);
        // Paints the preview before any slider moves. It also rebuilds color[0] from the rounded
        // slider positions, so pressing Apply without touching a slider stores that rounded
        // colour.
        update.run();

        new AlertDialog.Builder(activity)
                .setTitle("رنگ سفارشی ویجت")
                .setView(layout)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("اعمال", (dialog, which) -> {
                    prefs.edit().putInt(BOARD_THEME, CUSTOM_THEME)
                            .putInt(BOARD_CUSTOM_COLOR, color[0]).apply();
                    repaintThemeButtons(activity, buttons, CUSTOM_THEME, prefs);
                    WidgetStudio.refresh(activity);
                }).show();
    }

    private static SeekBar slider(Activity activity, int max, int progress) {
        SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setMinHeight(dp(activity, 36));
        return seekBar;
    }

    private static void addSliderRow(Activity activity, LinearLayout parent,
                                     String label, SeekBar seekBar) {
        TextView title = text(activity, label, 13, 0xFF203A63, true);
        title.setPadding(dp(activity, 2), dp(activity, 5), dp(activity, 2), 0);
        parent.addView(title);
        parent.addView(seekBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 42)));
    }

    /**
     * Scales the HSV brightness and clamps it to the 0.08 to 1 range; e.g. a value of 0.5 with
     * factor 0.58 gives 0.29.
     */
    private static int shade(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(0.08f, Math.min(1f, hsv[2] * factor));
        return Color.HSVToColor(hsv);
    }

    public static void build(final Activity activity, final LinearLayout container) {
        // Clearing first lets build run again on the same container without duplicating views.
        container.removeAllViews();
        TextView title = text(activity, "IXTEVIK Shift Board", 21f,
                0xFF163D4A, true);
        title.setGravity(Gravity.CENTER);
        container.addView(title);
        TextView subtitle = text(activity,
                "ویجت برنامه فقط در اندازه ۴×۱ ارائه می‌شود.", 13f,
                0xFF5F7480, false);
        subtitle.setGravity(Gravity.CENTER);
        container.addView(subtitle);

        TextView themeTitle = text(activity, "رنگ ویجت", 15f,
                0xFF203A63, true);
        themeTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        container.addView(themeTitle);
        TextView themeNote = text(activity,
                "تغییر رنگ بلافاصله روی ویجت اعمال می‌شود.", 12.5f,
                0xFF5F7480, false);
        themeNote.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        container.addView(themeNote);

        final SharedPreferences prefs = activity.getSharedPreferences(
                BOARD_PREFS, Context.MODE_PRIVATE);
        // The stored index is clamped into 0 to CUSTOM_THEME before it is used with the arrays; a
        // stored 9 becomes 5 and -2 becomes 0.
        final int selected = Math.max(0, Math.min(
                CUSTOM_THEME, prefs.getInt(BOARD_THEME, 0)));

        final Button[] themeButtons = new Button[THEME_NAMES.length];
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(3);
        grid.setRowCount(2);
        grid.setUseDefaultMargins(false);
        grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        grid.setPadding(dp(activity, 8), dp(activity, 4),
                dp(activity, 8), dp(activity, 8));
        for (int i = 0; i < THEME_NAMES.length; i++) {
            Button button = new Button(activity);
            themeButtons[i] = button;
            styleThemeButton(activity, button, i, i == selected, prefs);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = dp(activity, 48);
            // Button i goes to column i % 3 and row i / 3, so index 4 lands at column 1, row 1 and
            // the custom button at column 2, row 1. Width 0 with weight 1 splits each row evenly.
            params.columnSpec = GridLayout.spec(i % 3, 1f);
            params.rowSpec = GridLayout.spec(i / 3);
            params.setMargins(dp(activity, 3), dp(activity, 3),
                    dp(activity, 3), dp(activity, 3));
            grid.addView(button, params);
            final int index = i;
            button.setOnClickListener(view -> {
                // The custom button does not change the stored theme on tap; its mark moves only
                // when the dialog's Apply runs.
                if (index == CUSTOM_THEME) {
                    showCustomColorPicker(activity, prefs, themeButtons);
                    return;
                }
                prefs.edit().putInt(BOARD_THEME, index).apply();
                repaintThemeButtons(activity, themeButtons, index, prefs);
                WidgetStudio.refresh(activity);
            });
        }
        container.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView themeHint = text(activity,
                "انتخاب فعلی ذخیره می‌شود و برای همه نمونه‌های ویجت اعمال خواهد شد.", 12.5f,
                0xFF50717A, false);
        themeHint.setGravity(Gravity.CENTER);
        container.addView(themeHint);

        Button add = button(activity, "افزودن ویجت ۴×۱");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 54));
        params.setMargins(dp(activity, 8), dp(activity, 10),
                dp(activity, 8), dp(activity, 8));
        container.addView(add, params);
        // Pins through WidgetSizePicker with the "single" size key.
        add.setOnClickListener(view ->
                WidgetSizePicker.pin(activity, "single"));
    }
}
