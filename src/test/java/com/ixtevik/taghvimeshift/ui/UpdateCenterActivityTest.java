/*
 * Tests the update screen in three ways: source choice and its persistence without network, a data
 * check against an empty publish folder, and downloads whose signed manifests are rejected. serve
 * launches the server as a single-file Java program with a folder to publish and a PKCS#12
 * keystore, then waits for its first log line. stop ends it and returns the rest of its output,
 * which the tests search for request lines with their status codes. tearDown stops any server a
 * test left running. await sleeps and idles in turns, since idling alone does not wait for the
 * checks to post their results back.
 */
package com.ixtevik.taghvimeshift.ui;

import static com.ixtevik.taghvimeshift.Screens.click;
import static com.ixtevik.taghvimeshift.Screens.contentRoot;
import static com.ixtevik.taghvimeshift.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.ixtevik.taghvimeshift.AppTestRunner;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.events.EventRepository;
import com.ixtevik.taghvimeshift.update.UpdateSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update checks reach stubs/update-server, started here on 127.0.0.1:443: pom.xml gives the
 * test JVM a hosts file that maps the update hosts to 127.0.0.1 and a trust store with the
 * server's certificate.
 */
@RunWith(AppTestRunner.class)
public class UpdateCenterActivityTest {
    /**
     * A fresh empty folder per test, used as a publish directory with nothing in it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Process server;
    private BufferedReader serverLog;

    private void serve(File folder) throws Exception {
        // The java binary of the running JVM launches the .java file straight from source. stderr
        // is merged into stdout, so startup errors show up as the first line, and that first line
        // becomes the assertion message.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/update-server/UpdateServer.java",
                folder.getPath(), "target/update-server/server.p12").redirectErrorStream(true).start();
        serverLog = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = serverLog.readLine();
        assertTrue(String.valueOf(first), first != null && first.startsWith("update-server: serving"));
    }

    /** Stops the server (its handle, so the log can still be read to its end) and returns the requests it logged. */
    private String stop() throws Exception {
        server.toHandle().destroy();
        server.waitFor();
        // The process has ended, so reading lines stops at end of stream and collects everything
        // logged after the first line.
        String log = serverLog.lines().collect(Collectors.joining("\n"));
        // Null tells tearDown the server is already stopped.
        server = null;
        return log;
    }

    @After public void tearDown() throws Exception { if (server != null) stop(); }

    /** Runs the main looper until the screen no longer shows the task's "working" line. */
    private static void await(View root, String working) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 seconds, before failing with "still working".
        for (int i = 0; i < 600 && find(root, working) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull("still working", find(root, working));
    }

    private static Spinner sourceSpinner(View v) {
        // The source spinner is recognised by its first adapter item matching the label of the
        // first UpdateSource constant. The search is depth-first and returns the first match or
        // null.
        if (v instanceof Spinner && ((Spinner) v).getAdapter().getItem(0).equals(UpdateSource.GOOGLE_PLAY.label)) return (Spinner) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Spinner found = sourceSpinner(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void choose(View root, UpdateSource source) {
        // The position equals the ordinal, so the spinner order follows the enum's declaration
        // order. Idling delivers the selection callback, which saves the source.
        sourceSpinner(root).setSelection(source.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheEventBankVersionAndTheSelectedSourceAndSavesAChangedSource() {
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        View row = find(contentRoot(settings), "مرکز به‌روزرسانی");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpdateCenterActivity.class.getName(), opened.getComponent().getClassName());
        View root = contentRoot(Robolectric.buildActivity(UpdateCenterActivity.class, opened).setup().get());
        EventRepository.PackInfo info = EventRepository.get(app).info();
        // The bundled event-bank version appears in Persian digits with the bundled marker.
        assertNotNull(find(root, "نسخه " + PersianDigits.of(info.version) + " (همراه برنامه)"));
        assertEquals(UpdateSource.BAZAAR.label, sourceSpinner(root).getSelectedItem());
        // Before any change, the automatic check is not offered for the preselected source. After
        // DIRECT is chosen it is saved in Prefs and the automatic check and combined
        // check-and-download controls appear.
        assertNull(find(root, "بررسی خودکار نسخه جدید"));

        choose(root, UpdateSource.DIRECT);
        assertEquals(UpdateSource.DIRECT, Prefs.updateSource(app));
        assertEquals(UpdateSource.DIRECT.label, sourceSpinner(root).getSelectedItem());
        assertNotNull(find(root, "بررسی خودکار نسخه جدید"));
        assertNotNull(find(root, "بررسی و دریافت نسخه جدید"));
    }

    @Test
    public void withNothingPublishedTheDataCheckReportsNotPublishedAndRecordsIt() throws Exception {
        // With an empty folder the manifest request gets 404, which the screen reports as not yet
        // published.
        serve(tmp.newFolder());
        View root = contentRoot(Robolectric.buildActivity(UpdateCenterActivity.class).setup().get());
        click(root, "بررسی نسخه جدید");
        await(root, "در حال بررسی بانک مناسبت‌ها");

        String notPublished = "نسخه عمومی بانک مناسبت‌ها هنوز روی سرور منتشر نشده است.";
        assertEquals(notPublished, Prefs.lastDataStatus(app));
        // The check time is recorded but the success time stays 0.
        assertTrue(Prefs.lastDataCheck(app) > 0);
        assertEquals(0, Prefs.lastDataSuccess(app));
        assertNotNull(find(root, "نتیجه: " + notPublished));
        // Stopping here leaves server null, so tearDown skips it.
        assertTrue(stop().contains("GET /v1/apps/shift-calendar/calendar/manifest.json 404"));
    }

    @Test
    public void aManifestThePinnedKeyRejectsEndsInTheVerificationErrorAndInstallsNothing() throws Exception {
        // Serves the checked-in published folder, whose manifests the app's pinned key rejects.
        serve(new File("stubs/update-server/published"));
        View root = contentRoot(Robolectric.buildActivity(UpdateCenterActivity.class).setup().get());
        click(root, "دریافت و نصب نسخه جدید");
        await(root, "در حال دریافت بانک مناسبت‌ها");
        assertEquals("اعتبارسنجی امنیتی بانک مناسبت‌ها ناموفق بود.", Prefs.lastDataStatus(app));
        assertEquals(0, Prefs.lastDataSuccess(app));
        // After the rejected download the event bank is still the bundled one and no installed
        // file exists.
        assertTrue(EventRepository.get(app).info().builtIn);
        assertFalse(EventRepository.installedFile(app).exists());

        choose(root, UpdateSource.DIRECT);
        click(root, "بررسی و دریافت نسخه جدید");
        await(root, "در حال بررسی نسخه جدید");
        assertNotNull(find(root, "اعتبارسنجی امنیتی اطلاعات به‌روزرسانی ناموفق بود."));
        // A rejected app manifest offers no download dialog, records no pending version and leaves
        // the updates cache absent or empty.
        assertNull("no download offered", ShadowDialog.getLatestDialog());
        assertEquals(0, Prefs.pendingAppVersionCode(app));
        File updates = new File(app.getCacheDir(), "updates");
        assertTrue(!updates.exists() || Files.list(updates.toPath()).count() == 0);

        String log = stop();
        // Both signature files were fetched with status 200, yet nothing containing events-2 was
        // requested, so the rejection came before any download.
        assertTrue(log, log.contains("GET /v1/apps/shift-calendar/calendar/manifest.sig 200")
                && log.contains("GET /v1/apps/shift-calendar/app/manifest.sig 200") && !log.contains("events-2"));
    }
}
