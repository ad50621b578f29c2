/*
 * Starts GameActivity under Robolectric with a temporary disc file and checks what it hands
 * SDLActivity: the libraries, the arguments (the files directory, then a /proc/self/fd path to the
 * opened disc) and the keys the touch controls hold. Further cases cover a missing disc, hiding
 * the touch controls from another thread, a relaunch through setup, and closing the disc and
 * ending the process when the game finishes.
 */
package io.github.quatenia.mvp2005;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Empty; these tests need a readable file, not a valid image.
     */
    private File disc;

    @Before
    public void makeDisc() throws IOException {
        disc = folder.newFile();
        // held is static in SDLActivity, so keys can be left in it by earlier tests.
        SDLActivity.held.clear();
    }

    /** Starts the game as setup does, with the disc's URI. */
    static ActivityController<GameActivity> play(File disc) {
        // NetTest also calls this to load the game library before using Net.
        return Robolectric.buildActivity(GameActivity.class,
            new Intent().setData(Uri.fromFile(disc))).setup();
    }

    /**
     * A closed descriptor's /proc/self/fd entry no longer exists, so isSameFile throws and this
     * gives false.
     */
    private static boolean open(String descriptor, File file) {
        try {
            return Files.isSameFile(Paths.get(descriptor), file.toPath());
        } catch (IOException gone) {
            return false;
        }
    }

    /**
     * One-pointer event at (x, y) in the view's own coordinates, with down time and event time
     * both now.
     */
    private static void touch(View view, int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void startHandsSdlTheLibrariesAndTheOpenDisc() {
        GameActivity game = play(disc).get();
        assertArrayEquals(new String[] {"SDL2", "game"}, game.getLibraries());
        assertFalse(Net.cancelled());
        assertEquals(game.getFilesDir().getAbsolutePath(), SDLActivity.arguments[0]);
        // The disc reaches the game as a descriptor path, not as the URI.
        assertTrue(SDLActivity.arguments[1].matches("/proc/self/fd/\\d+"));
        assertTrue(open(SDLActivity.arguments[1], disc));
        assertFalse(game.isFinishing());
    }

    @Test
    public void withoutAReadableDiscItSaysSoAndFinishes() {
        // No data at all, then a file URI that doesn't exist: both get the same toast and finish.
        for (Intent intent : Arrays.asList(new Intent(),
            new Intent().setData(Uri.fromFile(new File(disc.getParent(), "gone.iso"))))) {
            Activity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
            assertEquals("Disc unavailable. Choose the ISO again in setup.",
                ShadowToast.getTextOfLatestToast());
            assertTrue(game.isFinishing());
        }
    }

    @Test
    public void buttonsHoldTheirKeysWhileTouched() {
        Activity game = play(disc).get();
        View cross = Start.button(game, "×");
        touch(cross, MotionEvent.ACTION_DOWN, 1, 1);
        // × holds Z and ☰ Menu holds Escape; UP and CANCEL both release.
        assertEquals(Collections.singleton(KeyEvent.KEYCODE_Z), SDLActivity.held);
        touch(cross, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(SDLActivity.held.isEmpty());
        touch(cross, MotionEvent.ACTION_DOWN, 1, 1);
        touch(cross, MotionEvent.ACTION_CANCEL, 1, 1);
        assertTrue(SDLActivity.held.isEmpty());
        touch(Start.button(game, "☰ Menu"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(Collections.singleton(KeyEvent.KEYCODE_ESCAPE), SDLActivity.held);
    }

    /**
     * Found by content description, since the stick has no text.
     */
    private static View stick(Activity game) {
        for (View view : Start.views(game, View.class))
            if ("Left analog stick".contentEquals(String.valueOf(view.getContentDescription())))
                return view;
        return null;
    }

    @Test
    public void stickHoldsTwoKeysOnADiagonalAndReleasesThem() {
        View stick = stick(play(disc).get());
        final float size = stick.getWidth();
        assertTrue(size > 0);
        // With the centre at (size/2, size/2), the top-right corner holds L and I, the left edge J
        // alone, and the bottom-left J and K.
        touch(stick, MotionEvent.ACTION_DOWN, size, 0);
        assertEquals(new HashSet<>(Arrays.asList(KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_I)),
            SDLActivity.held);
        // 0.3 of the radius right of the centre is inside the dead zone.
        touch(stick, MotionEvent.ACTION_MOVE, size * 0.65f, size / 2);
        assertTrue(SDLActivity.held.isEmpty());
        touch(stick, MotionEvent.ACTION_MOVE, 0, size / 2);
        assertEquals(Collections.singleton(KeyEvent.KEYCODE_J), SDLActivity.held);
        touch(stick, MotionEvent.ACTION_MOVE, 0, size);
        assertEquals(new HashSet<>(Arrays.asList(KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K)),
            SDLActivity.held);
        touch(stick, MotionEvent.ACTION_UP, 0, size);
        assertTrue(SDLActivity.held.isEmpty());
    }

    @Test
    public void touchControlsHideAndShowFromAnotherThreadButNotTheMenu() throws Exception {
        GameActivity game = play(disc).get();
        final int shown = Start.views(game, View.class).size();
        Thread caller = new Thread(() -> game.setTouchControls(false));
        caller.start();
        caller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Start.button(game, "×"));
        assertNull(Start.button(game, "L1"));
        assertNull(stick(game));
        // The menu button stays shown while the other controls are hidden.
        assertNotNull(Start.button(game, "☰ Menu"));
        game.setTouchControls(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Showing brings back exactly as many shown views as before hiding.
        assertEquals(shown, Start.views(game, View.class).size());
    }

    @Test
    public void relaunchSendsSetupTheDiscAndSetupStartsTheGameAgain() throws Exception {
        GameActivity game = play(disc).get();
        game.relaunch();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(DiscSetupActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(disc), intent.getData());
        assertTrue(intent.getBooleanExtra(DiscSetupActivity.RELAUNCH, false));
        // Clearing to the existing setup as single top brings the intent to it as a new intent,
        // with a read grant on the disc.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());

        ActivityController<DiscSetupActivity> setup =
            Robolectric.buildActivity(DiscSetupActivity.class).setup();
        // Setup shows the loading text; with no game process listed, its first check after 400 ms
        // starts the game.
        setup.newIntent(intent);
        assertTrue(Start.screen(setup.get()).contains("Loading your new rosters…"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent again = shadowOf(setup.get()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(Uri.fromFile(disc), again.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, again.getFlags());
    }

    @Test
    public void finishingClosesTheDiscAndEndsTheProcessButRecreatingDoesNot() {
        ActivityController<GameActivity> controller = play(disc);
        // Recreating destroys and creates the activity without finishing it, so the process lives
        // on.
        controller.recreate();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Read after the recreate, so this is the new instance's descriptor.
        String descriptor = SDLActivity.arguments[1];
        assertTrue(open(descriptor, disc));
        controller.get().finish();
        controller.destroy();
        // Finishing closes the descriptor and ends the process, which ShadowProcess records.
        assertFalse(open(descriptor, disc));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
