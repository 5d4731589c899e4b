package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixtevik.taghvimeshift.data.ShiftPreferences;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Which custom shift types are in use: ShiftTypeEditor sets a code's flag in STATE when it saves
 * the type and clears it when the type is deleted. Reads preferences only, since it runs for
 * every resolved day.
 */
public final class ShiftExtras {
    private static final String STATE = "ixtevik_shift_extra";
    private static final String[] BASE = {"D", "E", "N", "O"};

    private ShiftExtras() { }

    private static SharedPreferences state(Context c) { return c.getSharedPreferences(STATE, Context.MODE_PRIVATE); }

    /** D, E, N and O, then each custom code whose flag is set, in ShiftPreferences.codes() order. */
    public static String[] visibleCodes(Context c) {
        ArrayList<String> out = new ArrayList<>();
        for (String code : BASE) out.add(code);
        SharedPreferences state = state(c);
        for (String code : ShiftPreferences.codes()) if (code.startsWith("C") && state.getBoolean(code, false)) out.add(code);
        return out.toArray(new String[0]);
    }

    public static void restoreBase(Context c) { state(c).edit().clear().commit(); }

    /** The base codes are always shown, so only a custom code gets a flag. */
    public static void enableImported(Context c, String code) {
        if (code != null && code.startsWith("C")) state(c).edit().putBoolean(code, true).commit();
    }

    /** Adds the entry that opens ShiftTypeEditor.manage; the list is built again after a change. */
    public static void decorate(Activity a, LinearLayout list) {
        Button manage = Ui.tonalButton(a, "＋ افزودن / مدیریت نوع‌های شیفت");
        manage.setOnClickListener(v -> ShiftTypeEditor.manage(a, () -> {
            try {
                Method render = a.getClass().getDeclaredMethod("render");
                render.setAccessible(true);
                render.invoke(a);
            } catch (Exception e) { Log.e("IXTEVIK_EXTRAS", "Render after change", e); }
        }));
        list.addView(manage, Ui.margins(a, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 50), 0, 6, 0, 0));
    }
}
