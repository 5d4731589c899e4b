/*
 * A restored JSON backup whose profiles list adds the custom code C3 next to a retitled D is
 * checked through ShiftExtras.visibleCodes and exportJson, and the check repeats after
 * ShiftPreferences.reset. The test runs under AppTestRunner, so the preferences belong to that
 * test's fresh application.
 */
package com.ixtevik.taghvimeshift.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.ui.ShiftExtras;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ShiftPreferencesTest {

    /** A restored backup shows its custom types (and in a new backup) until the shift types are reset. */
    @Test
    public void importedCustomTypeStaysVisibleUntilReset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShiftPreferences.importJson(app, new JSONObject("{\"profiles\":[{\"code\":\"D\",\"title\":\"صبح\"},"
                + "{\"code\":\"C3\",\"title\":\"کشیک\",\"startMinute\":1140,\"endMinute\":420}]}"));
        // The four built-in codes keep their order and the imported custom code is appended after
        // them.
        assertArrayEquals(new String[]{"D", "E", "N", "O", "C3"}, ShiftExtras.visibleCodes(app));
        // Index 4 is C3, so the export carries the custom type's imported title.
        assertEquals("کشیک", ShiftPreferences.exportJson(app).getJSONArray("profiles").getJSONObject(4).getString("title"));

        ShiftPreferences.reset(app);
        assertArrayEquals(new String[]{"D", "E", "N", "O"}, ShiftExtras.visibleCodes(app));
        // The import had set D's title. Reset brings back the built-in title as well as dropping
        // C3.
        assertEquals("روزکار", ShiftPreferences.title(app, "D"));
    }
}
