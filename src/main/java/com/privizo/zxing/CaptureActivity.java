package com.privizo.zxing;

/**
 * The QR code capture screen, from zxing-android-embedded.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
