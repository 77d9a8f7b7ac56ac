/*
 * Hosts the SDL game by loading the SDL2 and main native libraries, and publishes keyboard state
 * through static getters that other code polls. Before SDL starts up in onCreate, chosen key=value
 * pairs from a launch extra are copied into the process environment. Afterwards a layout listener
 * keeps the soft keyboard height current, and the hardware keyboard flag is set from the
 * configuration and refreshed on each configuration change. Update checks run once on create and
 * again, throttled, on every resume.
 */
package vn.soldanex.app;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import org.libsdl.app.SDLActivity;

public class BoomActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        // Names are given without the lib prefix or .so suffix, and SDLActivity loads them in
        // array order.
        return new String[]{ "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle state) {
        // forward BOOM_TEST* / BOOM_TOUCH env vars from the "boomenv" intent extra
        try {
            Intent it = getIntent();
            String e = it != null ? it.getStringExtra("boomenv") : null;
            // The extra has the form "K1=v1;K2=v2". A pair is skipped if it has no '=' or an empty
            // key (i == 0). The key is trimmed but the value is not, so " BOOM_TOUCH=1" sets
            // BOOM_TOUCH to "1". Any other key is ignored.
            if (e != null) for (String kv : e.split(";")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    String k = kv.substring(0, i).trim();
                    if (k.startsWith("BOOM_TEST") || k.equals("BOOM_TOUCH"))
                        android.system.Os.setenv(k, kv.substring(i + 1), true);
                }
            }
        } catch (Exception ignored) {}
        // Called after setenv so the variables already exist when SDL starts up.
        super.onCreate(state);
        // track the soft keyboard height from the visible display frame
        try { View root = getWindow().getDecorView();
            root.getViewTreeObserver().addOnGlobalLayoutListener(
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        Rect r = new Rect(); root.getWindowVisibleDisplayFrame(r);
                        // The keyboard height is the part of the root view hidden below the
                        // visible frame. For example, a root height of 2400 with a visible bottom
                        // of 1500 gives 900. With no keyboard the two are equal, giving 0, and
                        // Math.max stops the value going negative.
                        kbH = Math.max(0, root.getRootView().getHeight() - r.bottom);
                    }
                });
        } catch (Exception ignored) {}
        hardKb(getResources().getConfiguration());
        BoomUpdater.check(this); // auto update when a newer build exists
    }
    /**
     * Volatile because the UI thread writes these while the static getters may be called from
     * other threads.
     */
    static volatile int kbH = 0;
    static volatile boolean hardKbOn = false;
    public static int boomKbHeight() { return kbH; }
    /** true when a hardware (physical) keyboard is present and active */
    public static boolean boomHardKb() { return hardKbOn; }
    private static void hardKb(android.content.res.Configuration c) {
        // True only when the device reports a QWERTY keyboard that is not hidden, so a QWERTY
        // keyboard that is folded away still counts as false.
        hardKbOn = c.keyboard == android.content.res.Configuration.KEYBOARD_QWERTY
                && c.hardKeyboardHidden
                    == android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO;
    }
    @Override protected void onResume() {
        super.onResume();
        // silent background recheck when the user returns
        try { BoomUpdater.checkResume(this); } catch (Throwable ignored) {}
    }
    @Override protected void onDestroy() {
        // the update receiver goes with the activity it was registered on
        try { BoomUpdater.unlisten(this); } catch (Throwable ignored) {}
        super.onDestroy();
    }
    @Override public void onConfigurationChanged(android.content.res.Configuration c) {
        super.onConfigurationChanged(c);
        hardKb(c);        // keyboard plugged/unplugged
    }
}
