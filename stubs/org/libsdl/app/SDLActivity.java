/*
 * Stand-in for SDL2's Android Java glue (org.libsdl.app.SDLActivity), which no registry here
 * serves. It holds only what GameActivity uses: it loads the libraries, keeps the arguments that
 * the game's main would get, gives the activity its layout, and keeps the set of keys held (SDL's
 * keyboard state), which is where a run reads the keys. It runs no game.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SDLActivity extends Activity {
    /** The layout the game's surface and any overlay go in; null when a library failed to load. */
    protected static ViewGroup mLayout;
    /** The arguments handed to the game's main by the last start. */
    public static String[] arguments;
    /** Key codes that are down now. */
    public static final Set<Integer> held = Collections.synchronizedSet(new HashSet<>());

    protected String[] getLibraries() {
        return new String[0];
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = null;
        try {
            for (String library : getLibraries()) System.loadLibrary(library);
        } catch (UnsatisfiedLinkError | SecurityException error) {
            // On a load failure this only returns; SDL2 shows an error dialog.
            return;
        }
        arguments = getArguments();
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    @Override
    protected void onDestroy() {
        held.clear();
        super.onDestroy();
    }

    /**
     * Only adds to held; SDL2's is a native method.
     */
    public static void onNativeKeyDown(int keycode) {
        held.add(keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        held.remove(keycode);
    }
}
