/*
 * Stand-in for SDL2's Java activity, which SDL ships as source inside its own Android project and no
 * registry serves. Only the members that BoomActivity calls or overrides: onCreate loads each library
 * that getLibraries() names, in array order, and logs and carries on when one is not there, since the
 * native game is not part of this project.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    protected String[] getLibraries() {
        return new String[]{ "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
                Log.i("SDL", "loaded " + lib);
            } catch (UnsatisfiedLinkError e) {
                Log.w("SDL", "cannot load " + lib + ": " + e.getMessage());
            }
        }
    }
}
