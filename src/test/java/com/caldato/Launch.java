/*
 * Drives one launch in a single test method. It builds the start activity, advances the main
 * looper past its delay, then drains every activity start that activity queued, building only the
 * ones inside the app's package. Looper time and real time then pass together before the last
 * built activity's visible texts are printed and its decor view is drawn to a PNG. printTexts
 * walks the view tree depth first.
 */
package com.caldato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldato.ui.activity.AppStartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would, under Robolectric (not a test: it asserts nothing). The
 * stand-in servers come up first; then the launcher intent goes to AppStartActivity, the start
 * delay passes, and the activity in front is printed with its visible texts, its screen saved as
 * target/screen.png. Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Launch extends AppTest {

    @Test
    public void launch() throws Exception {
        Activity start = Robolectric.buildActivity(AppStartActivity.class, launcherIntent()).setup().get();
        // Three seconds on the looper clock is more than the start screen's delay, which
        // AppStartActivityTest places between 1.9 s and 2.1 s, so the next activity's intent is
        // already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity front = start;
        Intent next;
        // Only start's queue is drained; starts queued by the activities built here are not
        // followed, so front is the last in-package activity that start asked for.
        while ((next = shadowOf(start).getNextStartedActivity()) != null) {
            // Intents with no component or another package, such as a system permission request,
            // are taken off the queue but not built.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals("com.caldato")) {
                front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }
        // A second on the main looper's clock, in steps that give the stand-ins' answers (the list,
        // the covers) real time to arrive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real sleep lets background threads deliver their replies; the next looper step then
            // runs the callbacks those replies posted.
            Thread.sleep(50);
        }
        System.out.println("In front: " + front.getClass().getName());
        View root = front.getWindow().getDecorView();
        printTexts(root);
        // The size comes from the layout done by setup(); createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the process's working directory, and the target directory must
        // already exist or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out so that only labels with content are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
