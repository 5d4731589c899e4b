/*
 * Launches the activity the manifest marks as MAIN/LAUNCHER, builds it through setup(), and, if it
 * immediately started another activity, builds that one instead, since that is the screen left in
 * front. It then prints the class that was launched and the class that is shown, prints each
 * visible text with a SCREEN prefix, and draws the shown content root to target/start/screen.png
 * through Screens.capture. AppTestRunner installs the content providers first and drops the
 * singletons afterwards, and NATIVE graphics mode makes the capture hold real pixels.
 */
package com.ixtevik.taghvimeshift;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: "starts" the app the way the launcher does and shows what the user would see.
 * Excluded from the normal run (name matches no surefire pattern); run by the "start" profile.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage returns null when no activity carries the launcher filter, so
        // this assertion stops the run before any activity is built.
        assertNotNull("a MAIN/LAUNCHER activity in the manifest", launcher);
        Activity first = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();

        Activity shown = first;
        // Only one hop is followed: if the second activity also forwards elsewhere, the second one
        // is still what gets printed and captured.
        Intent next = shadowOf(first).getNextStartedActivity();
        if (next != null) {
            shown = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        System.out.println("START launched " + launcher.getComponent().getClassName()
                + " -> showing " + shown.getClass().getName());
        for (String text : Screens.visibleTexts(Screens.contentRoot(shown))) {
            System.out.println("SCREEN " + text);
        }
        // The path is relative to the working directory, and capture lays the view out at the
        // display size when it has no size yet.
        File png = Screens.capture(Screens.contentRoot(shown), new File("target/start/screen.png"));
        System.out.println("START screenshot " + png.getAbsolutePath() + " (" + png.length() + " bytes)");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked, so a component that is not an Activity only fails later inside
        // buildActivity; an intent without an explicit component fails here on getComponent.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
