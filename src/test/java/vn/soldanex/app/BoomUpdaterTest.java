/*
 * Drives BoomUpdater through BoomActivity against the local HTTPS update server, which serves one
 * temporary folder holding a fixed APK and a manifest that each test rewrites. A test publishes a
 * manifest, builds the activity, and waits on the main looper until the check logs its outcome. It
 * then inspects the latest alert dialog, its buttons and the package installer's sessions. The
 * server and folder are static and shared by all tests, while the updater's static state is reset
 * before each test.
 */
package vn.soldanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;
import example.update.UpdateServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Runs the updater against the stand-in update server, serving a folder that each test fills. */
@RunWith(RobolectricTestRunner.class)
public class BoomUpdaterTest {
    /**
     * Bytes served as dl/boom.apk; SHA is the hash the manifests publish for them, and the commit
     * test relies on the two matching.
     */
    static final byte[] APK = "new build".getBytes();
    static final String SHA = "9893f46b04f2b89047dac4860978f401114b41f20aedf9abac1a7bb218496321";
    static Path www;
    static HttpsServer server;

    /** Started from a test, inside Robolectric's environment, where TLS works for both ends. */
    static void serve() throws Exception {
        www = Files.createTempDirectory("www");
        Files.createDirectories(www.resolve("dl"));
        Files.write(www.resolve("dl/boom.apk"), APK);
        server = UpdateServer.start(www);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void freshProcess() throws Exception {
        // The server starts on the first test, not in a static initializer, so it runs inside
        // Robolectric's environment; later tests reuse it. The three BoomUpdater statics outlive
        // each activity and would otherwise carry a shown dialog, a recent check time or a
        // registered listener into the next test.
        if (server == null) serve();
        BoomUpdater.showing = false;
        BoomUpdater.lastCheck = 0;
        BoomUpdater.listening = false;
    }

    static void publish(long code, String url, String sha) throws Exception {
        // Writes the manifest fetched as dl/android.json. The version and notes are fixed, so only
        // the code, URL and hash vary.
        Files.write(www.resolve("dl/android.json"), ("{\"versionCode\":" + code
            + ",\"version\":\"1.1\",\"url\":\"" + url + "\",\"sha256\":\"" + sha
            + "\",\"notes\":\"Sửa lỗi.\"}").getBytes("UTF-8"));
    }

    /**
     * UpdateServer answers by request path alone, so this URL fetches the folder's dl/boom.apk.
     */
    static final String URL = "https://game-update.example/dl/boom.apk";

    /** Runs the main looper until done holds or ten seconds pass. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 100 ms, about ten seconds, with sleeps letting other threads
        // progress. The final idle runs anything posted after the last round.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the update check has logged its outcome, then lets its last post run. */
    static void awaitCheck() throws InterruptedException {
        // The first BoomUpdater line marks the outcome; the sleep and idle let the post after it
        // run. The reset makes the next wait see only newer lines.
        await(() -> !ShadowLog.getLogsForTag("BoomUpdater").isEmpty());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.reset();
    }

    static ActivityController<BoomActivity> startWith(long code, String url, String sha) throws Exception {
        publish(code, url, sha);
        return start();
    }

    static ActivityController<BoomActivity> start() throws Exception {
        ActivityController<BoomActivity> c = Robolectric.buildActivity(BoomActivity.class).setup();
        awaitCheck();
        return c;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message() {
        // Null when no alert dialog has been shown, so waits can poll it before one appears.
        return dialog() == null ? null : shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void newerBuildAsksWithVersionAndNotes() throws Exception {
        startWith(2, URL, SHA);
        assertTrue(dialog().isShowing());
        assertEquals("Có bản mới, cần cập nhật", shadowOf(dialog()).getTitle().toString());
        assertTrue(message(), message().startsWith("Đã có bản 1.1.") && message().contains("Sửa lỗi."));
    }

    @Test
    public void noValidNewerBuildStaysSilent() throws Exception {
        // No case should prompt. Code 1 is not newer, an http URL is refused, and a 63-character
        // hash is refused. Deleting the manifest then checks that a failed fetch stays silent too.
        String[][] cases = {{"1", URL, SHA}, {"2", "http://game-update.example/dl/boom.apk", SHA},
            {"2", URL, SHA.substring(1)}};
        for (String[] c : cases) {
            startWith(Long.parseLong(c[0]), c[1], c[2]);
            assertNull(c[0] + " " + c[1] + " " + c[2], dialog());
        }
        Files.delete(www.resolve("dl/android.json"));
        start();
        assertNull(dialog());
    }

    @Test
    public void resumeChecksOnlyWithoutDialogAndAfterTwentyMinutes() throws Exception {
        // Code 1 shows no dialog; publishing code 2 afterwards means only a fresh check can
        // prompt.
        ActivityController<BoomActivity> c = startWith(1, URL, SHA);
        publish(2, URL, SHA);
        long last = BoomUpdater.lastCheck;
        // Resuming right after the start check must not check again.
        c.pause().resume();
        assertEquals(last, BoomUpdater.lastCheck);
        // Twenty-one minutes back is past the twenty-minute gap, yet a showing dialog still blocks
        // the check. Once showing is cleared, resume checks, moves lastCheck and prompts for code
        // 2.
        BoomUpdater.lastCheck = System.currentTimeMillis() - 21 * 60 * 1000;
        BoomUpdater.showing = true;
        last = BoomUpdater.lastCheck;
        c.pause().resume();
        assertEquals(last, BoomUpdater.lastCheck);
        BoomUpdater.showing = false;
        c.pause().resume();
        awaitCheck();
        assertTrue(BoomUpdater.lastCheck > last);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void laterClosesWithoutDownloading() throws Exception {
        BoomActivity a = startWith(2, URL, SHA).get();
        // Negative is the later choice: it must close the prompt, clear showing and leave no
        // installer session.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());
        assertFalse(BoomUpdater.showing);
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void updateCommitsSessionWhenHashMatches() throws Exception {
        BoomActivity a = startWith(2, URL, SHA).get();
        final List<Boolean> finished = new ArrayList<>();
        a.getPackageManager().getPackageInstaller().registerSessionCallback(
            new PackageInstaller.SessionCallback() {
                public void onCreated(int id) {}
                public void onBadgingChanged(int id) {}
                public void onActiveChanged(int id, boolean active) {}
                public void onProgressChanged(int id, float progress) {}
                public void onFinished(int id, boolean success) { finished.add(success); }
            }, new Handler(Looper.getMainLooper()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 because the prompt was the first dialog shown and the download progress dialog
        // the second.
        AlertDialog progress = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("Đang tải bản 1.1", shadowOf(progress).getTitle().toString());
        // The session callback runs on the main looper, so await's idles deliver onFinished. A
        // reported result and a dismissed progress dialog together mark the end.
        await(() -> !finished.isEmpty() && !progress.isShowing());
        assertEquals(List.of(true), finished);
        assertFalse(progress.isShowing());
    }

    @Test
    public void downloadErrorsAbandonTheSessionAndTellTheUser() throws Exception {
        // A 64-character hash that differs from SHA fails after download, and a missing file gets
        // a 404 from the server. Either way no session may remain and the error is shown.
        String[][] cases = {{URL, "0".repeat(64), "File tải về bị lỗi (sai mã kiểm tra). Thử lại sau."},
            {"https://game-update.example/dl/missing.apk", SHA, "Không tải được bản mới: "}};
        for (String[] c : cases) {
            BoomActivity a = startWith(2, c[0], c[1]).get();
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Waits until the latest dialog is no longer the prompt, whose message starts with Đã
            // có bản.
            await(() -> message() != null && !message().startsWith("Đã có bản"));
            assertTrue(message(), message().startsWith(c[2]));
            assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        }
    }

    @Test
    public void receiverConfirmsOrReportsTheInstall() throws Exception {
        BoomActivity a = startWith(1, URL, SHA).get();
        // listen is called directly before the broadcasts, which are limited to this package.
        BoomUpdater.listen(a);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        a.sendBroadcast(new Intent(BoomUpdater.ACT).setPackage(a.getPackageName())
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        // A pending-user-action status must start the carried confirm intent as a new task, with
        // no dialog shown.
        Intent started = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(dialog());
        // A failure status must show its status message in a dialog.
        a.sendBroadcast(new Intent(BoomUpdater.ACT).setPackage(a.getPackageName())
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "hết bộ nhớ"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message(), message().startsWith("Chưa cài được bản mới: hết bộ nhớ."));
    }
}
