/*
 * Follows two paths out of MainActivity. The QR entry goes through ScanQRStepActivity to
 * CaptureActivity, and the report entry opens a WebViewActivity that loads a URL made from the
 * server URL and the stored user's uKey. Each activity is built from the intent the previous one
 * queued, as the system would start it.
 */
package com.caldato.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.caldato.AppInfo;
import com.caldato.AppTest;
import com.caldato.R;
import com.privizo.ui.activity.ScanQRStepActivity;
import com.privizo.ui.activity.WebViewActivity;
import com.privizo.model.UserInfo;
import com.privizo.util.AppPrefs;
import com.privizo.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    @Test
    public void qrEntryOpensTheCaptureScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_qr).performClick();
        Intent step = nextStarted(main);
        assertEquals(ScanQRStepActivity.class.getName(), step.getComponent().getClassName());

        ActivityController<ScanQRStepActivity> stepActivity = Robolectric.buildActivity(ScanQRStepActivity.class, step).setup();
        // The step screen starts the capture screen during its own setup, with no tap needed.
        assertEquals(CaptureActivity.class.getName(), nextStarted(stepActivity.get()).getComponent().getClassName());
        // Covered by the capture screen, the step leaves the back stack.
        assertFalse(stepActivity.get().isFinishing());
        // Pausing the step screen, as happens once the capture screen covers it, makes it finish.
        assertTrue(stepActivity.pause().get().isFinishing());
    }

    @Test
    public void reportEntryLoadsTheUsersReportPage() {
        UserInfo user = new UserInfo();
        user.uKey = "k42";
        // The stored login user's uKey, "k42", is what ends the report URL.
        AppPrefs.saveLoginUser(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_report).performClick();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, nextStarted(main)).setup().get();

        WebView webView = web.findViewById(R.id.wv);
        assertEquals(AppInfo.SERVER_URL + "/report/#/Report?uKey=k42",
                shadowOf(webView).getLastLoadedUrl());
        // The page title shown is "Report".
        assertEquals("Report", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
    }
}
