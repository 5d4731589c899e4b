/*
 * Opens the theme screen through its general-settings row and checks that the first theme in
 * AppTheme.LABELS carries the current mark. After another theme is picked, the stored key changes,
 * a screen built afterwards takes that palette's surface colour, and a rebuilt theme screen moves
 * the mark and its description to the chosen theme.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.ixtevik.taghvimeshift.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class ThemeSettingsActivityTest {

    @Test
    public void aChosenThemeIsMarkedAndColoursTheNextScreen() throws Exception {
        Activity screen = SettingsRow.open("تم برنامه");
        View root = contentRoot(screen);
        assertTrue(((View) find(root, "✓ تم فعلی").getParent()).getContentDescription().toString().startsWith(AppTheme.LABELS[0]));
        ((View) find(root, "اقیانوسی").getParent()).performClick();
        assertEquals("ocean", AppTheme.currentKey(screen));

        Activity next = Robolectric.buildActivity(ShiftTypesActivity.class).setup().get();
        // A screen created after the change reads the stored key, so its root background equals
        // the ocean palette's surface colour.
        assertEquals(AppTheme.palette("ocean").surface, ((ColorDrawable) contentRoot(next).getBackground()).getColor());
        Activity again = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        assertNotNull(find(contentRoot(again), "✓ تم فعلی"));
        // The description joins the theme label and the current-theme phrase with a Persian comma.
        assertEquals("اقیانوسی، تم فعلی", ((View) find(contentRoot(again), "✓ تم فعلی").getParent()).getContentDescription().toString());
    }
}
