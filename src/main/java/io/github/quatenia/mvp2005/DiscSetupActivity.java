/*
 * Lets the user pick a disc image through the document picker or a VIEW intent, validates it with
 * DiscProbe on a background thread, persists read access and stores the URI, then shows a button
 * that starts GameActivity with it. On a normal start it re-checks the saved URI without asking
 * again. A relaunch intent from GameActivity instead makes it poll until no process whose name
 * ends in :game is listed, then start the game itself. It also shares the tail of the game log
 * files in the app's files directory.
 */
package io.github.quatenia.mvp2005;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DiscSetupActivity extends Activity {
    private static final int PICK_DISC = 1;
    /**
     * Preference key for the last image whose check passed and whose read grant was persisted.
     */
    private static final String DISC_URI = "disc_uri";
    /**
     * Extra set by GameActivity.relaunch; the intent's data is then the disc to start once the old
     * game process has gone.
     */
    static final String RELAUNCH = "relaunch";
    /**
     * A single thread runs checks one after another; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private Button choose, play, sendLog;
    private TextView status;
    private ProgressBar progress;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        prefs = getSharedPreferences("setup", MODE_PRIVATE);

        // 24 dp in pixels, 48 px at density 2; the insets listener adds this margin on top of the
        // system bar insets.
        final int margin =
            Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(margin, margin, margin, margin);
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft() + margin,
                insets.getSystemWindowInsetTop() + margin,
                insets.getSystemWindowInsetRight() + margin,
                insets.getSystemWindowInsetBottom() + margin);
            return insets;
        });

        TextView title = new TextView(this);
        title.setText("MVP Baseball 2005");
        title.setTextSize(28f);
        layout.addView(title);

        TextView intro = new TextView(this);
        intro.setText("Choose an uncompressed ISO of your USA PS2 disc. Use a gamepad or the on-screen controls to play.");
        intro.setPadding(0, margin, 0, margin);
        layout.addView(intro);

        choose = new Button(this);
        choose.setText("Choose disc image");
        choose.setOnClickListener(view -> pick());
        layout.addView(choose);

        play = new Button(this);
        play.setText("Play ball");
        play.setVisibility(View.GONE);
        layout.addView(play);

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        layout.addView(progress);

        sendLog = new Button(this);
        sendLog.setText("Send the last game log");
        sendLog.setOnClickListener(view -> sendLog());
        sendLog.setVisibility(View.GONE);
        layout.addView(sendLog);

        status = new TextView(this);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, margin, 0, 0);
        layout.addView(status);
        setContentView(layout);

        // Only a VIEW intent's data counts as a freshly opened image; any other launch falls back
        // to the saved URI.
        final Uri opened =
            Intent.ACTION_VIEW.equals(getIntent().getAction())
                ? getIntent().getData() : null;
        final String saved = prefs.getString(DISC_URI, null);
        // The instance == null test keeps a recreated activity from starting the game a second
        // time.
        if (instance == null && relaunch(getIntent())) return;
        // An opened image is a new selection whose grant must be persisted; the saved one already
        // holds its grant, so selected is false.
        if (opened != null) check(opened, true);
        else if (saved != null) check(Uri.parse(saved), false);
    }

    private boolean relaunch(Intent intent) {
        // Returns true when it has taken over the launch, so callers skip the normal check.
        if (intent != null && intent.getBooleanExtra(RELAUNCH, false)
            && intent.getData() != null) {
            final Uri disc = intent.getData();
            // Replacing the launch intent drops the relaunch extra, so later reads of getIntent()
            // no longer see it.
            setIntent(new Intent(this, DiscSetupActivity.class));
            status.setText("Loading your new rosters…");
            progress.setVisibility(View.VISIBLE);
            startWhenGameEnded(disc, 0);
            return true;
        }
        return false;
    }

    /** The game runs in a separate process. Start it again only after that process
     * has exited, giving up the wait after 40 polls. */
    private void startWhenGameEnded(Uri disc, int attempt) {
        // The first poll waits 400 ms and each later one 250 ms; after 40 retries the game starts
        // anyway, about 400 + 40 × 250 = 10 400 ms in.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Polling stops once the activity is going away, so nothing starts from a closing
            // screen.
            if (isFinishing() || isDestroyed()) return;
            if (gameProcessRunning() && attempt < 40) {
                startWhenGameEnded(disc, attempt + 1);
                return;
            }
            progress.setVisibility(View.GONE);
            status.setText("");
            // The read grant is forwarded with the intent so GameActivity can open the URI it
            // received.
            startActivity(new Intent(this, GameActivity.class).setData(disc)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }, attempt == 0 ? 400 : 250);
    }

    /**
     * Scans the processes the system reports for a name ending in :game; a missing manager or list
     * counts as not running, so the poll launches at once.
     */
    private boolean gameProcessRunning() {
        @SuppressWarnings("deprecation")
        ActivityManager manager =
            (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningAppProcessInfo> processes =
            manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes)
            if (process.processName != null && process.processName.endsWith(":game"))
                return true;
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (relaunch(intent)) return;
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            check(intent.getData(), true);
    }

    private void pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The persistable flag is what later lets check keep this grant across restarts.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        final String previous = prefs.getString(DISC_URI, null);
        if (previous != null)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(previous));
        startActivityForResult(intent, PICK_DISC);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_DISC && result == RESULT_OK && data != null
            && data.getData() != null) {
            check(data.getData(), true);
        }
    }

    /**
     * choose stays disabled until the result is shown, so a second check cannot start meanwhile.
     */
    private void check(Uri disc, boolean selected) {
        choose.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        status.setText("Reading the disc’s boot configuration…");
        worker.execute(() -> {
            String failure = null;
            try {
                // Any IOException or RuntimeException from opening or probing, including a
                // SecurityException for a revoked grant, becomes the failure message.
                ParcelFileDescriptor file =
                    getContentResolver().openFileDescriptor(disc, "r");
                if (file == null) throw new IOException("The file provider could not open this image.");
                // The auto-close stream owns the descriptor and closes it with the try block;
                // DiscProbe reads through its channel.
                try (ParcelFileDescriptor.AutoCloseInputStream input =
                         new ParcelFileDescriptor.AutoCloseInputStream(file)) {
                    DiscProbe.check(input.getChannel());
                }
            } catch (IOException | RuntimeException error) {
                // An EOFException from DiscProbe gives "Couldn’t read this disc. Disc image is
                // incomplete. Choose a locally available ISO."
                final String message = error.getLocalizedMessage();
                failure = "Couldn’t read this disc. "
                    + (message == null ? "" : message + " ")
                    + "Choose a locally available ISO.";
            }
            final String error = failure;
            runOnUiThread(() -> {
                // The worker may finish after the activity is finishing or destroyed; its views
                // are not touched then.
                if (isFinishing() || isDestroyed()) return;
                choose.setEnabled(true);
                progress.setVisibility(View.GONE);
                if (error != null) {
                    status.setText(error);
                    return;
                }
                try {
                    if (selected) {
                        // Throws SecurityException when the grant cannot be persisted, such as a
                        // VIEW intent without the persistable flag; the catch below then offers a
                        // one-time play.
                        getContentResolver().takePersistableUriPermission(disc,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        final String previous = prefs.getString(DISC_URI, null);
                        // The new URI is saved before the old grant is released, and the old one
                        // is released only when it differs, so choosing the same image again keeps
                        // its grant.
                        prefs.edit().putString(DISC_URI, disc.toString()).apply();
                        if (previous != null && !previous.equals(disc.toString())) {
                            try {
                                getContentResolver().releasePersistableUriPermission(
                                    Uri.parse(previous),
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (SecurityException ignored) {
                            }
                        }
                    }
                } catch (SecurityException denied) {
                    // No grant was persisted, so this button forwards the temporary one
                    // explicitly; nothing is saved, and the next start will not remember this
                    // image.
                    play.setVisibility(View.VISIBLE);
                    play.setOnClickListener(view ->
                        startActivity(new Intent(this, GameActivity.class).setData(disc)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
                    choose.setText("Choose disc image");
                    status.setText("USA boot ID recognized (SLUS-21135). To have it remembered, choose it with Choose disc image.");
                    return;
                }
                play.setVisibility(View.VISIBLE);
                // The persisted grant belongs to the app, so no flag is forwarded here.
                play.setOnClickListener(view -> startActivity(
                    new Intent(this, GameActivity.class).setData(disc)));
                choose.setText("Choose another disc");
                status.setText("USA boot ID recognized (SLUS-21135). Disc selection saved.");
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume so the button appears once a game run has written a log; a
        // missing file reports length 0.
        sendLog.setVisibility(
            new File(getFilesDir(), "mvp2005.log").length() > 0
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Joins the last 48 KiB of the current and previous log into one text and shares it through a
     * chooser; empty or unreadable files are skipped.
     */
    private void sendLog() {
        StringBuilder text = new StringBuilder();
        for (String name : new String[] {"mvp2005.log", "mvp2005.log.old"}) {
            File file = new File(getFilesDir(), name);
            if (file.length() == 0) continue;
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                // A 100 000-byte log gives want = 49 152, a seek to 50 848 and a header marked
                // (end).
                final long want = Math.min(file.length(), 48 * 1024);
                byte[] bytes = new byte[(int) want];
                input.seek(file.length() - want);
                input.readFully(bytes);
                text.append("==== ").append(name)
                    .append(want < file.length() ? " (end)" : "").append(" ====\n")
                    .append(new String(bytes, StandardCharsets.UTF_8)).append('\n');
            } catch (IOException ignored) {
            }
        }
        // Nothing appended means both logs were empty, missing or unreadable.
        if (text.length() == 0) {
            status.setText("There is no game log yet.");
            return;
        }
        startActivity(Intent.createChooser(
            new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "MVP Baseball 2005 Android log")
                .putExtra(Intent.EXTRA_TEXT, text.toString()),
            "Send the game log"));
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running check; its UI callback also tests isDestroyed, so a late result is
        // dropped.
        worker.shutdownNow();
        super.onDestroy();
    }
}
