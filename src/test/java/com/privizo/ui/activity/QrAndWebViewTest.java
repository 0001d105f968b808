/*
 * Robolectric tests of three screens in the QR serial flow and of the report web view. The capture
 * screen logs a decoded serial and finishes, or starts manual input. Manual input toasts on an
 * empty serial, logs a typed one and goes back to the scan step. The web view loads the URL from
 * its intent with JavaScript on, keeps tapped links inside itself, and lets its back button go
 * through history before it finishes. Each check reads what Robolectric records: log entries,
 * toasts and started intents.
 */
package com.privizo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.caldato.AppTest;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.privizo.R;
import com.privizo.zxing.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class QrAndWebViewTest extends AppTest {

    /**
     * Returns the message of the newest log entry under the tag; it throws if nothing was logged
     * under that tag, because get(-1) on an empty list fails.
     */
    private static String lastLog(String tag) {
        return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void captureScreenLogsTheDecodedSerialAndOffersManualInput() throws Exception {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The camera is a device: hand the decoder's result to the view as its decoding thread does.
        BarcodeView barcodeView = ((DecoratedBarcodeView) capture.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // getDeclaredField throws NoSuchFieldException if BarcodeView has no field of that name,
        // so this test is bound to the view's private layout.
        Field handlerField = BarcodeView.class.getDeclaredField("resultHandler");
        handlerField.setAccessible(true);
        Handler handler = (Handler) handlerField.get(barcodeView);
        BarcodeResult result = new BarcodeResult(new com.google.zxing.Result("SN-0042", null, null, BarcodeFormat.QR_CODE), null);
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        // Idling the main looper is what delivers the message; without it the log would not hold
        // the serial yet and the activity would not be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastLog(CaptureActivity.TAG).contains("SN-0042"));
        assertTrue(capture.isFinishing());

        // A new activity is built because the first one is already finishing after its scan.
        capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        capture.findViewById(R.id.bt_manual_input).performClick();
        assertEquals(QrManualInputActivity.class.getName(), nextStarted(capture).getComponent().getClassName());
    }

    @Test
    public void manualInputChecksTheSerialAndGoesBackToTheScanStep() {
        QrManualInputActivity input = Robolectric.buildActivity(QrManualInputActivity.class).setup().get();
        assertEquals(View.GONE, input.findViewById(R.id.iv_right).getVisibility());

        // With the serial field still empty, OK shows a toast; the expected text comes from the
        // same string resource, so the check holds in any locale.
        input.findViewById(R.id.bt_ok).performClick();
        assertEquals(input.getString(R.string.btn_activate_service), ShadowToast.getTextOfLatestToast());
        ((EditText) input.findViewById(R.id.et_wifi_password)).setText("SN-7");
        input.findViewById(R.id.bt_ok).performClick();
        // Only the end of the log line is checked, so any prefix the activity writes before the
        // serial is allowed.
        assertTrue(lastLog(QrManualInputActivity.TAG).endsWith("SN-7"));

        input.findViewById(R.id.iv_left).performClick();
        assertEquals(ScanQRStepActivity.class.getName(), nextStarted(input).getComponent().getClassName());
        assertTrue(input.isFinishing());
    }

    @Test
    public void webViewLoadsTheUrlAndGoesBackThroughItsHistoryFirst() {
        // The assertion below shows the page is loaded exactly as the URL extra gives it, fragment
        // and query included.
        Intent intent = new Intent().putExtra("URL", "http://127.0.0.1:18080/report/#/Report?uKey=k").putExtra("title", "T");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.wv);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("http://127.0.0.1:18080/report/#/Report?uKey=k", shadowOf(webView).getLastLoadedUrl());
        // Below API 24 a tapped link comes as a URL, and is loaded in the same view too.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:18080/report/a");
        assertEquals("http://127.0.0.1:18080/report/a", shadowOf(webView).getLastLoadedUrl());

        // Two entries give the view a page to go back to: the first back tap goes back once
        // instead of finishing, and the second, with nothing left behind, finishes the activity.
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:18080/report/");
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:18080/report/next");
        web.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.findViewById(R.id.back).performClick();
        assertTrue(web.isFinishing());
    }
}
