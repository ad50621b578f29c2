/*
 * Its test builds the activity named by the app's launch intent, or a VIEW intent for the path in
 * the disc system property, prints its screen, and when Play ball shows clicks it and builds the
 * game from the intent setup started. The static helpers serve the other tests: settle waits while
 * a progress bar shows, views walks the shown view tree, and button and screen find a labelled
 * button and render the screen as text.
 */
package io.github.quatenia.mvp2005;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric, its host here.
 * {@code mvn -q test -Dtest=Start -Ddisc=path/to/disc.iso} opens the disc as another app would and
 * prints the setup screen; when "Play ball" shows, it plays and prints the game screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry, so the activity class isn't named here.
        Intent intent =
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String disc = System.getProperty("disc");
        if (disc != null) {
            // Made absolute so the file URI carries a full path; the component is kept so the same
            // activity opens it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(disc).getAbsoluteFile()))
                .setComponent(intent.getComponent());
        }
        Activity setup = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
            .setup().get();
        settle(setup);
        System.out.println(screen(setup));
        Button play = button(setup, "Play ball");
        if (play == null) return;
        play.performClick();
        // Built from the intent setup started, so the game gets the same data and flags.
        Activity game = Robolectric.buildActivity(GameActivity.class,
            shadowOf(setup).getNextStartedActivity()).setup().get();
        System.out.println("SDL arguments: " + Arrays.toString(SDLActivity.arguments));
        System.out.println(screen(game));
    }

    /** Runs the main looper until no progress bar shows, for five seconds at most. */
    static void settle(Activity activity) throws InterruptedException {
        // 100 polls with 50 ms sleeps make the five seconds; it returns silently after timing out
        // too, so a late check surfaces through the caller's assertions.
        for (int poll = 0; poll < 100; poll++) {
            // Runs the main-thread work posted so far, including results that background threads
            // have posted; the sleep gives those threads time.
            shadowOf(Looper.getMainLooper()).idle();
            if (views(activity, ProgressBar.class).isEmpty()) return;
            Thread.sleep(50);
        }
    }

    /** The shown views of a type, in layout order. */
    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A hidden view hides its children too, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++)
                collect(((ViewGroup) view).getChildAt(child), type, found);
    }

    /** The shown button with this label, or null. */
    static Button button(Activity activity, String label) {
        for (Button button : views(activity, Button.class))
            if (label.contentEquals(button.getText())) return button;
        return null;
    }

    /** The shown texts, a line each, buttons in brackets. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView view : views(activity, TextView.class)) {
            // Empty texts are skipped so blank views add no lines.
            if (view.getText().length() == 0) continue;
            text.append(view instanceof Button ? "[" + view.getText() + "]" : view.getText())
                .append('\n');
        }
        // trim drops the final newline.
        return text.toString().trim();
    }
}
