/*
 * Checks BoomActivity under Robolectric with android.system.Os swapped for a recorder. It checks
 * that the activity starts even though the SDL stub cannot load either native library, and that
 * the boomenv extra reaches setenv only for allowed names. It also checks that the reported
 * keyboard height follows the visible frame, and that the hardware-keyboard flag tracks
 * configuration changes. RecordingOs.setenv is static and shared by every test here, so the test
 * that reads it clears it first.
 */
package vn.soldanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.system.Os;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoomActivityTest.RecordingOs.class)
public class BoomActivityTest {
    /** The host's part: records what would reach the process environment. */
    @Implements(Os.class)
    public static class RecordingOs {
        /**
         * Static, so it keeps entries from every activity built in this class until cleared.
         */
        static final List<String> setenv = new ArrayList<>();

        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            // The overwrite flag is dropped, so the list holds only names and values in call
            // order.
            setenv.add(name + "=" + value);
        }
    }

    @Test
    public void startsAndLoadsSdl2ThenMain() {
        BoomActivity a = Robolectric.buildActivity(BoomActivity.class).setup().get();
        assertFalse(a.isFinishing());
        List<ShadowLog.LogItem> sdl = ShadowLog.getLogsForTag("SDL");
        // The SDLActivity stub tries SDL2 then main and logs one warning per library it cannot
        // load, yet the activity must still not be finishing.
        assertEquals(2, sdl.size());
        assertTrue(sdl.get(0).msg, sdl.get(0).msg.startsWith("cannot load SDL2:"));
        assertTrue(sdl.get(1).msg, sdl.get(1).msg.startsWith("cannot load main:"));
    }

    @Test
    public void boomenvSetsOnlyBoomTestAndBoomTouch() {
        RecordingOs.setenv.clear();
        // The expected list traces as follows. Entries split at ';'. ' BOOM_TOUCH=1' passes with
        // the space gone from its name. 'BOOM_TEST_A= x=y ' splits at the first '=' and keeps the
        // value's spaces. OTHER is not allowed, BOOM_TOUCHY shows BOOM_TOUCH must match whole,
        // BOOM_TEST_B has no '=', and '=BOOM_TEST' has an empty name.
        Intent it = new Intent().putExtra("boomenv",
            " BOOM_TOUCH=1;BOOM_TEST_A= x=y ;OTHER=2;BOOM_TOUCHY=3;BOOM_TEST_B;=BOOM_TEST");
        Robolectric.buildActivity(BoomActivity.class, it).setup();
        assertEquals(Arrays.asList("BOOM_TOUCH=1", "BOOM_TEST_A= x=y "), RecordingOs.setenv);
    }

    @Test
    public void keyboardHeightIsRootBelowVisibleFrame() {
        View root = Robolectric.buildActivity(BoomActivity.class).setup().get()
            .getWindow().getDecorView();
        int h = root.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // A display 200 pixels shorter than the root shrinks the visible frame by that much.
        display.setHeight(h - 200);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(200, BoomActivity.boomKbHeight());
        // This frame would give -200, so the expected 0 shows the height is clamped at zero.
        display.setHeight(h + 200);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, BoomActivity.boomKbHeight());
    }

    @Test
    public void hardKeyboardOnlyWhenQwertyIsNotHidden() {
        BoomActivity.hardKbOn = true;
        ActivityController<BoomActivity> c = Robolectric.buildActivity(BoomActivity.class).setup();
        BoomActivity a = c.get();
        assertFalse(BoomActivity.boomHardKb()); // the default device has no keys
        Configuration cfg = new Configuration(a.getResources().getConfiguration());
        cfg.keyboard = Configuration.KEYBOARD_QWERTY;
        cfg.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // Only a QWERTY keyboard that is not hidden counts, so hiding it next must turn the flag
        // off.
        c.configurationChange(cfg);
        assertSame(a, c.get()); // handled in place, not recreated
        assertTrue(BoomActivity.boomHardKb());
        cfg.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        c.configurationChange(cfg);
        assertFalse(BoomActivity.boomHardKb());
    }
}
