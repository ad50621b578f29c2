/*
 * Hosts the native game in an SDL activity, opening the chosen disc URI as a file descriptor and
 * passing the files directory and a /proc/self/fd path to it as program arguments. Over SDL's
 * layout it adds a menu button, two button columns and a drawn stick, each turning touches into
 * key down and key up events through SDL's native key calls. relaunch hands the disc back to
 * DiscSetupActivity, and destroying a finishing instance kills this process so setup sees it end.
 * setTouchControls shows or hides the stick and columns but not the menu button.
 */
package io.github.quatenia.mvp2005;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

/** SDL host that runs the game from the chosen disc and overlays on-screen controls
 * that send keyboard events. */
public final class GameActivity extends SDLActivity {
    private final List<View> touchViews = new ArrayList<>();
    private ParcelFileDescriptor disc;

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in order, so SDL2 is present before the library named game.
        return new String[] {"SDL2", "game"};
    }

    @Override
    protected String[] getArguments() {
        // The descriptor path lets native code open the disc by path although it came from a
        // content URI; with no disc there are no arguments, and onCreate finishes anyway.
        return disc == null ? new String[0] : new String[] {
            getFilesDir().getAbsolutePath(), "/proc/self/fd/" + disc.getFd()
        };
    }

    @Override
    protected void onCreate(Bundle instance) {
        // Opened before super.onCreate so disc is already set when SDL startup calls getArguments;
        // any open failure leaves it null.
        final Uri uri = getIntent().getData();
        if (uri != null) {
            try {
                disc = getContentResolver().openFileDescriptor(uri, "r");
            } catch (IOException | SecurityException ignored) {
            }
        }
        super.onCreate(instance);
        // mLayout stays null when SDLActivity did not complete its own setup; either failure ends
        // the activity with a hint to choose the image again.
        if (disc == null || mLayout == null) {
            Toast.makeText(this, "Disc unavailable. Choose the ISO again in setup.",
                Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        addControls();
    }

    /**
     * The key stays down while the button is touched: ACTION_DOWN sends key down, UP or CANCEL key
     * up, and returning true consumes the touch so no click fires. Being unfocusable, it is
     * skipped by gamepad and keyboard navigation.
     */
    private Button key(String label, int code) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(11f);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setFocusable(false);
        button.setAlpha(0.70f);
        button.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    onNativeKeyDown(code);
                    view.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onNativeKeyUp(code);
                    view.setPressed(false);
                    break;
            }
            return true;
        });
        return button;
    }

    /** Key sent by the on-screen menu button (Escape). */
    private static final int MENU = KeyEvent.KEYCODE_ESCAPE;

    /**
     * labels and keys must share one shape, one row per entry; each button is a 40 dp square, 80
     * px at density 2. The column is pinned to a bottom corner and recorded in touchViews so
     * setTouchControls can hide it.
     */
    private void group(boolean left, String[][] labels, int[][] keys) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        final int buttonSize = Math.round(40 * getResources().getDisplayMetrics().density);
        for (int rank = 0; rank < labels.length; rank++) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER);
            for (int f = 0; f < labels[rank].length; f++)
                row.addView(key(labels[rank][f], keys[rank][f]), buttonSize, buttonSize);
            column.addView(row);
        }
        RelativeLayout.LayoutParams position = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        position.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        position.addRule(left ? RelativeLayout.ALIGN_PARENT_LEFT
            : RelativeLayout.ALIGN_PARENT_RIGHT);
        mLayout.addView(column, position);
        touchViews.add(column);
    }

    /** Returns to setup, which starts the game again once this process has ended. */
    public void relaunch() {
        // CLEAR_TOP with SINGLE_TOP reuses a setup activity already in the task and delivers this
        // to its onNewIntent; the read grant goes along so setup can pass the URI on again.
        startActivity(new Intent(this, DiscSetupActivity.class).setData(getIntent().getData())
            .putExtra(DiscSetupActivity.RELAUNCH, true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    public void setTouchControls(boolean visible) {
        // Posted to the UI thread, so callers on any thread may use it.
        runOnUiThread(() -> {
            for (View view : touchViews)
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    private void addControls() {
        final float scale = getResources().getDisplayMetrics().density;
        // Sits 8 dp from the top-right corner and is kept out of touchViews, so it stays visible
        // when the other controls are hidden.
        Button menu = key("☰ Menu", MENU);
        RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(
            Math.round(72 * scale), Math.round(36 * scale));
        top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        top.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        top.topMargin = top.rightMargin = Math.round(8 * scale);
        mLayout.addView(menu, top);

        final int stickSize = Math.round(86 * scale);
        RelativeLayout.LayoutParams stickPosition = new RelativeLayout.LayoutParams(
            stickSize, stickSize);
        stickPosition.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        stickPosition.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The widest left row holds three 40 dp buttons, 120 dp, so a 122 dp margin places the
        // stick just right of that column.
        stickPosition.leftMargin = Math.round(122 * scale);
        Stick stick = new Stick();
        mLayout.addView(stick, stickPosition);
        touchViews.add(stick);

        // Each label is sent as the key code at the same row and position in the matching array.
        group(true, new String[][] {{"L1", "L2"}, {"↑"}, {"←", "↓", "→"}, {"Select", "Start"}},
            new int[][] {
                {KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_1}, {KeyEvent.KEYCODE_DPAD_UP},
                {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT},
                {KeyEvent.KEYCODE_SHIFT_RIGHT, KeyEvent.KEYCODE_ENTER}
            });
        group(false, new String[][] {{"R2", "R1"}, {"△"}, {"□", "○"}, {"×"}},
            new int[][] {
                {KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_W}, {KeyEvent.KEYCODE_S},
                {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_X}, {KeyEvent.KEYCODE_Z}
            });
    }

    /** Touch analog stick that sends the J/L/I/K keys for left/right/up/down. */
    private final class Stick extends View {
        /**
         * Indexed by bit: 0 left, 1 right, 2 up, 3 down, matching the mask built in position.
         */
        private final int[] keys = {
            KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_L,
            KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_K
        };
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Bit mask of the direction keys currently down.
         */
        private int held;
        /**
         * Knob offset, each axis from -1 to 1, drawn by onDraw.
         */
        private float x;
        private float y;

        Stick() {
            super(GameActivity.this);
            setContentDescription("Left analog stick");
        }

        private void position(float horizontal, float vertical) {
            // Dividing by at least 1 clamps points outside the unit circle onto it and leaves
            // inner points as they are: (2, 0) becomes (1, 0), (0.5, 0.5) stays. Any axis beyond
            // ±0.32 sets its bit, so (0.5, 0.5) holds right and down.
            final double length = Math.max(1, Math.hypot(horizontal, vertical));
            x = (float) (horizontal / length);
            y = (float) (vertical / length);
            final int next = (x < -0.32f ? 1 : 0) | (x > 0.32f ? 2 : 0)
                | (y < -0.32f ? 4 : 0) | (y > 0.32f ? 8 : 0);
            for (int bit = 0; bit < keys.length; bit++) {
                // XOR keeps only changed bits, so a held key is not sent again and every down gets
                // a matching up.
                if (((held ^ next) & (1 << bit)) == 0) continue;
                if ((next & (1 << bit)) != 0) onNativeKeyDown(keys[bit]);
                else onNativeKeyUp(keys[bit]);
            }
            held = next;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Maps the view to -1..1 on each axis: x = 0 gives -1, the centre 0; drags
                    // beyond the edge are clamped by position.
                    position(event.getX() * 2f / getWidth() - 1f,
                        event.getY() * 2f / getHeight() - 1f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing centres the knob, and position sends key up for every direction
                    // still held.
                    position(0, 0);
                    break;
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The base fills 48% of the shorter side, 82.56 px for a 172 px view; the knob, 34% of
            // that radius, moves up to 57% of it from the centre.
            final float radius = Math.min(getWidth(), getHeight()) * 0.48f;
            paint.setColor(0x78000000);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
            paint.setColor(0xbbffffff);
            canvas.drawCircle(getWidth() / 2f + x * radius * 0.57f,
                getHeight() / 2f + y * radius * 0.57f, radius * 0.34f, paint);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing after super.onDestroy keeps the descriptor open through SDL's own teardown.
        if (disc != null) {
            try {
                disc.close();
            } catch (IOException ignored) {
            }
            disc = null;
        }
        // Ends the whole process, not just the activity; DiscSetupActivity waits for a :game
        // process to disappear before starting the game again.
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
    }
}
