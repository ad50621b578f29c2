/*
 * Drives DiscSetupActivity under Robolectric. A disc reaches it through a VIEW intent, a saved
 * preference, a picker result or a later new intent, and each test checks the status line, the
 * disc_uri saved in the setup preferences and the persisted grants. Start.settle runs the main
 * looper until no progress bar shows, so the disc check has finished before anything is asserted.
 * Further cases cover a grant refused through DeniedGrants, an image of another disc, the Play
 * ball launch, the timed wait on a relaunch, and sharing the game log.
 */
package io.github.quatenia.mvp2005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DiscSetupActivityTest {
    /**
     * Status line once a good disc's grant is persisted and its URI saved.
     */
    private static final String SAVED =
        "USA boot ID recognized (SLUS-21135). Disc selection saved.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * file: URI of a new temporary file holding the image.
     */
    private Uri disc(byte[] image) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), image);
        return Uri.fromFile(file);
    }

    /**
     * setup() runs create, start and resume; settle then waits out the disc check.
     */
    private static ActivityController<DiscSetupActivity> start(Intent intent)
        throws InterruptedException {
        ActivityController<DiscSetupActivity> controller =
            Robolectric.buildActivity(DiscSetupActivity.class, intent).setup();
        Start.settle(controller.get());
        return controller;
    }

    private static Intent view(Uri disc) {
        return new Intent(Intent.ACTION_VIEW, disc);
    }

    /**
     * The status is the second-to-last line, because the screen ends with one more text after it,
     * as the first test's expected screen shows.
     */
    private static String status(Activity activity) {
        String[] lines = Start.screen(activity).split("\n");
        return lines[lines.length - 2];
    }

    /**
     * URIs whose grants the shadow resolver holds; DeniedGrants adds to them unless deny is set.
     */
    private List<Uri> persisted() {
        return context.getContentResolver().getPersistedUriPermissions().stream()
            .map(UriPermission::getUri).collect(Collectors.toList());
    }

    /**
     * The disc URI saved in the setup preferences, or null when none was saved.
     */
    private String savedDisc() {
        return context.getSharedPreferences("setup", Context.MODE_PRIVATE)
            .getString("disc_uri", null);
    }

    @Test
    public void startShowsTheScreenAndChecksTheSavedDiscWithoutANewGrant() throws Exception {
        Uri disc = disc(Discs.image());
        // commit() writes synchronously, so the preference is there when the activity is created.
        context.getSharedPreferences("setup", Context.MODE_PRIVATE).edit()
            .putString("disc_uri", disc.toString()).commit();
        Activity setup = start(new Intent()).get();
        assertEquals("MVP Baseball 2005\n"
            + "Choose an uncompressed ISO of your USA PS2 disc. Use a gamepad or the on-screen"
            + " controls to play.\n[Choose another disc]\n[Play ball]\n" + SAVED
            + "\nMVP Baseball 2005", Start.screen(setup));
        // The saved disc was checked without taking a grant, so none is persisted.
        assertTrue(persisted().isEmpty());
    }

    @Test
    public void chooseSendsThePickerAndThePickedDiscReplacesTheOldOne() throws Exception {
        Uri first = disc(Discs.image());
        Uri second = disc(Discs.image());
        Activity setup = start(view(first)).get();
        // A VIEW intent alone already persists the disc's grant.
        assertEquals(Collections.singletonList(first), persisted());

        Start.button(setup, "Choose another disc").performClick();
        ShadowActivity.IntentForResult picker =
            shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        // Read plus persistable flags let the returned grant be kept beyond this activity.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            picker.intent.getFlags());
        // The picker opens at the disc in use.
        assertEquals(first, picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

        // Delivers the picker's answer, the second file, as an OK result.
        shadowOf(setup).receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().setData(second));
        Start.settle(setup);
        assertEquals(SAVED, status(setup));
        assertEquals(second.toString(), savedDisc());
        // Only the new grant remains, so the first one was released.
        assertEquals(Collections.singletonList(second), persisted());
    }

    @Test
    public void aGrantThatCantBePersistedIsPassedOnForThisGame() throws Exception {
        Uri disc = disc(Discs.image());
        // The finally restores the flag so later tests can persist grants again.
        DeniedGrants.deny = true;
        Activity setup;
        try {
            setup = start(view(disc)).get();
        } finally {
            DeniedGrants.deny = false;
        }
        assertEquals("USA boot ID recognized (SLUS-21135). To have it remembered, choose it with"
            + " Choose disc image.", status(setup));
        // Without a persisted grant nothing is saved and the choose button points to the picker,
        // yet Play ball still starts the game on the same URI with a plain read grant.
        assertNull(savedDisc());
        assertNotNull(Start.button(setup, "Choose disc image"));
        Start.button(setup, "Play ball").performClick();
        Intent game = shadowOf(setup).getNextStartedActivity();
        assertEquals(disc, game.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, game.getFlags());
    }

    @Test
    public void anotherImageIsRefusedWithItsReason() throws Exception {
        Activity setup =
            start(view(disc(Discs.image("SYSTEM.CNF;1", "BOOT2 = cdrom0:\\SLPM_123.45;1\r\n"))))
                .get();
        // The probe's reason sits between a fixed opening and closing sentence.
        assertEquals("Couldn’t read this disc. Choose the USA disc of MVP Baseball 2005"
            + " (SLUS-21135). Choose a locally available ISO.", status(setup));
        assertNull(Start.button(setup, "Play ball"));
        assertNull(savedDisc());
    }

    @Test
    public void aDiscOpenedLaterFromAnotherAppIsChecked() throws Exception {
        ActivityController<DiscSetupActivity> controller = start(new Intent());
        Uri disc = disc(Discs.image());
        // Another app opening a disc while setup is already showing arrives as a new intent.
        controller.newIntent(view(disc));
        Start.settle(controller.get());
        assertEquals(SAVED, status(controller.get()));
        assertEquals(disc.toString(), savedDisc());
    }

    @Test
    public void playBallStartsTheGameWithTheDisc() throws Exception {
        Uri disc = disc(Discs.image());
        Activity setup = start(view(disc)).get();
        Start.button(setup, "Play ball").performClick();
        Intent game = shadowOf(setup).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(disc, game.getData());
    }

    @Test
    public void relaunchWaitsAtMostFortyPollsForTheGameProcessAndRunsOnce() throws Exception {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        // The game process stays listed for the whole test, so setup starts the game only when its
        // wait runs out.
        game.processName = "io.github.quatenia.mvp2005:game";
        shadowOf(context.getSystemService(ActivityManager.class))
            .setProcesses(Collections.singletonList(game));
        Uri disc = disc(Discs.image());
        ActivityController<DiscSetupActivity> controller = Robolectric.buildActivity(
            DiscSetupActivity.class, view(disc).putExtra(DiscSetupActivity.RELAUNCH, true))
            .setup();
        Activity setup = controller.get();
        assertEquals("Loading your new rosters…", status(setup));

        // Just short of the limit: a 400 ms first delay plus 39 polls of 250 ms (10150 ms) starts
        // nothing, and the next 250 ms, the fortieth poll, starts the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400 + 39 * 250));
        assertNull(shadowOf(setup).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent started = shadowOf(setup).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(disc, started.getData());

        // The recreated activity must not start the game a second time, even after 20 s more.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void sendLogSharesTheEndOfBothLogs() throws Exception {
        File log = new File(context.getFilesDir(), "mvp2005.log");
        File old = new File(context.getFilesDir(), "mvp2005.log.old");
        StringBuilder text = new StringBuilder("head\n");
        while (text.length() < 48 * 1024) text.append("pitch thrown\n");
        Files.write(log.toPath(), text.append("last line\n").toString().getBytes());
        Files.write(old.toPath(), "earlier game\n".getBytes());
        ActivityController<DiscSetupActivity> controller = start(new Intent());
        Activity setup = controller.get();

        Start.button(setup, "Send the last game log").performClick();
        Intent chooser = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String sent = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
            .getStringExtra(Intent.EXTRA_TEXT);
        // Expected text: the last 48 KiB of the log under an (end) header, then the whole old log
        // under its own header.
        String end = text.substring(text.length() - 48 * 1024);
        assertEquals("==== mvp2005.log (end) ====\n" + end
            + "\n==== mvp2005.log.old ====\nearlier game\n\n", sent);

        // With both logs gone, the button reports there is no log, and after pause and resume it
        // is no longer shown.
        assertTrue(log.delete() && old.delete());
        Start.button(setup, "Send the last game log").performClick();
        assertEquals("There is no game log yet.", status(setup));
        controller.pause().resume();
        assertNull(Start.button(setup, "Send the last game log"));
    }
}
