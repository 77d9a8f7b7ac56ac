package vn.soldanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;
import example.update.UpdateServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not part of the default test run: launches BoomActivity as the phone's
 * launcher would, with the stand-in update server serving stubs/update/www, lets the main looper
 * run a few seconds, then prints each dialog shown and BoomUpdater's log lines.
 * The boomenv extra comes from -Dboomenv=...
 */
@RunWith(RobolectricTestRunner.class)
public class BoomStart {
    @Test
    public void start() throws Exception {
        HttpsServer server = UpdateServer.start(Paths.get("stubs/update/www"));
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("vn.soldanex.app", BoomActivity.class.getName()))
                .putExtra("boomenv", System.getProperty("boomenv"));
            ActivityController<BoomActivity> app =
                Robolectric.buildActivity(BoomActivity.class, launch).setup();
            System.out.println("started " + app.get().getLocalClassName());
            for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                AlertDialog a = (AlertDialog) d;
                System.out.println("dialog: " + shadowOf(a).getTitle() + " | " + shadowOf(a).getMessage());
            }
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("BoomUpdater"))
                System.out.println("log: " + l.msg);
            app.pause().stop().destroy();
        } finally {
            server.stop(0);
        }
    }
}
