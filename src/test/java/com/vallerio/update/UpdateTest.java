/*
 * Drives Update end to end under Robolectric against a local HttpServer on 127.0.0.1. Its address
 * reaches the code under test through the update.url system property. Each test serves chosen
 * paths, runs check inside runJobs and, in some tests, presses the dialog's OK button inside
 * runJobs as well. It then asserts on the shadowed dialogs, the cached file and the started
 * activities. The served update text names version 2.0, the APK address on the same server, and
 * "Faster start" as the description.
 */
package com.vallerio.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, and url reads the real port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Must be set after the server has started and before any check, because the update
        // address is read from this property.
        System.setProperty("update.url", url("/update.txt"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the property keeps later tests in the same JVM from seeing a stopped server's
        // address.
        System.clearProperty("update.url");
    }

    @Test
    public void newerVersionIsOffered() throws Exception {
        serveUpdateText();
        runJobs(() -> new Update(activity).check());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("Faster start", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void installedVersionIsNotOffered() throws Exception {
        // Makes the installed versionName equal the served first line, so offer returns before
        // building any dialog.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.0";
        serveUpdateText();
        runJobs(() -> new Update(activity).check());

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nothingFetchedOffersNothing() throws Exception {
        // No path is served here, so the fetch gets no update text and no dialog may appear.
        runJobs(() -> new Update(activity).check());

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void acceptedUpdateIsDownloadedAndInstalled() throws Exception {
        // Just over 16 MiB, where a float percentage rounds to 100 before the end
        byte[] apk = new byte[(1 << 24) + 1];
        // A fixed seed gives the same bytes on each run, so the byte comparison is repeatable.
        new Random(1).nextBytes(apk);
        serve("/app.apk", apk);
        serveUpdateText();
        runJobs(() -> new Update(activity).check());
        // Pressing OK on the main thread calls download, and runJobs then joins the download
        // thread this starts.
        runJobs(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());

        File file = new File(activity.getExternalCacheDir(), "update.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Progress must end at exactly 100 with the dialog dismissed, which only downloadHandler's
        // arg1 == 100 branch does.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A second started activity would mean the installer was launched more than once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingApkInstallsNothing() throws Exception {
        // /app.apk is not served here, so the download fails and no installer may be started.
        serveUpdateText();
        runJobs(() -> new Update(activity).check());
        runJobs(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serveUpdateText() {
        // Three lines in the order offer splits them: version name, APK address, description.
        serve("/update.txt", ("2.0\n" + url("/app.apk") + "\nFaster start").getBytes(UTF_8));
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The declared length equals the body size, so the client sees a known content length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    // Runs what starts the background threads, waits for them, then handles what they posted
    private static void runJobs(Runnable start) throws InterruptedException {
        // A snapshot of the threads already alive, so that only the threads the job creates are
        // joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start.run();
        // The first idle runs main-looper work the job posted, such as the click's effects, before
        // joining begins.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new non-daemon threads are joined, each for at most 10 seconds, so a hung task
            // makes the later asserts fail instead of blocking forever.
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
            }
        }
        // The second idle delivers the messages the finished threads posted to the handlers, such
        // as the update text or download progress.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
