/*
 * Stores reminder tones in a private preferences file, with a "global" tone and optional
 * "type_<code>" overrides per shift code. channel resolves the tone for a reminder intent and
 * registers a matching notification channel. install injects a settings box into an existing
 * screen layout, and types lists shift codes through reflection so each code can get its own tone.
 * Picking and naming tones is handed to SoundPicker, and every choice is written straight back to
 * the same preferences file.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;

public final class ShiftAudio {
    private static final String FILE = "ixtevik_shift_audio";

    private ShiftAudio() {
    }

    private static SharedPreferences audioPreferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns fallback when reminder sound is off or the default tone applies. Otherwise it
     * returns a channel id tied to the shift code, tone and vibration.
     */
    public static String channel(Context context, Intent intent, String fallback) {

        SharedPreferences audio = audioPreferences(context);

        // If the extra is missing, getStringExtra gives null, and the key below becomes
        // "type_null". That key falls through to the global tone unless it was set.
        String code = intent == null
                ? ""
                : intent.getStringExtra("shift_code");

        // Lookup order: the per-code override, then the global tone, then "default_notification".
        String uri = audio.getString(
                "type_" + code,
                audio.getString(
                        "global",
                        "default_notification"
                )
        );

        // Both reminder switches live in a different preferences file and default to true.
        SharedPreferences preferences = context.getSharedPreferences(
                "taghvimeshift_preferences",
                Context.MODE_PRIVATE
        );

        if (!preferences.getBoolean("reminder_sound", true) || "default_notification".equals(uri)) {
            return fallback;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        // On API 26+ a channel's sound and vibration cannot change after creation, so each code,
        // tone and vibration setting gets its own id, and a vibration toggle selects another
        // channel.
        boolean vibration = preferences.getBoolean("reminder_vibration", true);
        // The id is deterministic for a given code, tone and vibration setting. For example,
        // "N|silent|true" always hashes to the same id, so repeated reminders reuse one channel
        // instead of making new ones.
        String id = "ixtevik_shift_tone_" + Math.abs((code + "|" + uri + "|" + vibration).hashCode());
        // Below API 26 no channel is created, but the id is still returned.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    id,
                    "یادآوری شیفت - زنگ انتخابی",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel.enableVibration(vibration);

            Uri sound = SoundPicker.uri(uri);
            // A stored value of "silent" gives a channel with no sound at all.
            if ("silent".equals(uri)) {
                channel.setSound(null, null);
            } else {
                channel.setSound(
                        sound,
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build()
                );
            }
            // Creating a channel whose id already exists does not change its sound or vibration.
            manager.createNotificationChannel(channel);
        }
        return id;
    }

    public static void install(Activity a, LinearLayout root) {
        // This expects child 1 of root to be a ScrollView wrapping a LinearLayout. Any other
        // structure makes the method return without adding anything.
        if (root.getChildCount() < 2 || !(root.getChildAt(1) instanceof ScrollView)) return;
        ScrollView scroll = (ScrollView) root.getChildAt(1);
        if (scroll.getChildCount() == 0 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout container = (LinearLayout) scroll.getChildAt(0);

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // The padding values are raw pixels, not dp.
        box.setPadding(18, 12, 18, 12);
        box.setBackgroundColor(0xffeaf2f4);

        TextView title = new TextView(a);
        title.setText("آهنگ یادآوری شیفت");
        title.setTextSize(18);
        title.setTextColor(0xff164b64);
        box.addView(title);

        Button global = new Button(a);
        global.setAllCaps(false);

        // Re-reads the stored value each time it runs, so the label matches what was last
        // committed.
        Runnable update = () -> global.setText(
                "زنگ عمومی: " + SoundPicker.title(
                        audioPreferences(a).getString("global", "default_notification")
                )
        );

        update.run();
        box.addView(global);

        // The picker opens on the current global tone. The callback commits synchronously and then
        // refreshes the button label.
        global.setOnClickListener(v -> SoundPicker.open(
                a,
                audioPreferences(a).getString("global", "default_notification"),
                uri -> {
                    audioPreferences(a).edit().putString("global", uri).commit();
                    update.run();
                }
        ));

        Button types = new Button(a);
        types.setText("انتخاب آهنگ مستقل برای هر نوع شیفت");
        types.setAllCaps(false);
        box.addView(types);

        types.setOnClickListener(v -> types(a));

        TextView hint = new TextView(a);
        hint.setText("هر شیفت می\u200cتواند زنگ متفاوت داشته باشد. زنگ\u200cهای رخدادهای شخصی نیز مستقل\u200cاند.");
        hint.setTextSize(12);
        box.addView(hint);

        // Inserts at index 2, or at the end if the container has fewer than two children.
        container.addView(box, Math.min(2, container.getChildCount()));
    }

    /**
     * Reflection makes the two classes runtime lookups. Any failure, such as a missing class or
     * method or a wrong return type, is logged and no dialog appears.
     */
    private static void types(Activity a) {
        try {
            Class<?> extrasClass = Class.forName("com.ixtevik.taghvimeshift.ui.ShiftExtras");

            String[] codes = (String[]) extrasClass
                    .getMethod("visibleCodes", Context.class)
                    .invoke(null, a);

            Class<?> preferencesClass = Class.forName("com.ixtevik.taghvimeshift.data.ShiftPreferences");

            Method title = preferencesClass.getMethod("title", Context.class, String.class);

            // Each item reads "shift title — effective tone", with the tone coming from the same
            // fallback chain that channel uses.
            String[] items = new String[codes.length];
            for (int i = 0; i < codes.length; i++) {
                items[i] = title.invoke(null, a, codes[i])
                        + " — "
                        + SoundPicker.title(
                        audioPreferences(a).getString(
                                "type_" + codes[i],
                                audioPreferences(a).getString(
                                        "global",
                                        "default_notification"
                                )
                        )
                );
            }

            // Labels are built once when the dialog opens, so a new choice only shows the next
            // time the dialog is opened.
            new AlertDialog.Builder(a).setTitle("زنگ هر شیفت").setItems(items, (d, i) -> {
                String code = codes[i];
                // The picker starts on the effective tone. Confirming always stores a per-code
                // override, even when it equals the global tone, so later global changes no longer
                // reach that code.
                SoundPicker.open(a, audioPreferences(a).getString("type_" + code, audioPreferences(a).getString("global", "default_notification")), u -> audioPreferences(a).edit().putString("type_" + code, u).commit());
            }).setNegativeButton("بستن", null).show();
        } catch (Exception e) {
            Log.e("IXTEVIK_TONE", "Shift types", e);
        }
    }
}
