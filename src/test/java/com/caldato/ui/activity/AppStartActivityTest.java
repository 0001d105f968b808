/*
 * Covers the launcher screen. Set up with the launcher intent, it starts BgService, asks for
 * permissions and shows no dialog. After a delay between 1.9 s and 2.1 s of looper time it opens
 * MainActivity, finishes itself and has a token stored. On a small mdpi screen it shows a notice
 * dialog.
 */
package com.caldato.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.caldato.AppTest;
import com.privizo.BgService;
import com.privizo.util.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class AppStartActivityTest extends AppTest {

    @Test
    public void launchStartsBackgroundAndOpensMainAfterDelay() {
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class, launcherIntent())
                .setup().get();
        Intent service = shadowOf(start).getNextStartedService();
        assertEquals(BgService.class.getName(), service.getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(start).getNextStartedActivity().getAction());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        // After 1900 ms the delay has not yet run out.
        assertNull(shadowOf(start).getNextStartedActivity());
        // 1900 + 200 = 2100 ms, past the delay, so the start of MainActivity is now queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(start.isFinishing());
        // A token is stored by the time MainActivity opens.
        assertFalse(AppPrefs.getToken().isEmpty());
        // MainActivity must set up from the exact intent the start screen queued.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, main).setup().get());
    }

    @Test
    @Config(qualifiers = "w480dp-h854dp-mdpi")
    public void lowResolutionScreenShowsNotice() {
        Robolectric.buildActivity(AppStartActivity.class, launcherIntent()).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
