package com.privizo.zxing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.privizo.R;
import com.privizo.ui.activity.QrManualInputActivity;

/**
 * The QR code capture screen, from zxing-android-embedded. A decoded serial number is logged, as
 * QrManualInputActivity does with a typed one; the button below the preview opens that screen.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
    public static final String TAG = CaptureActivity.class.getSimpleName();
    private DecoratedBarcodeView barcodeView;

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_capture);
        findViewById(R.id.bt_manual_input).setOnClickListener(v -> {
            startActivity(new Intent(this, QrManualInputActivity.class));
            finish();
        });
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        return barcodeView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the library's callback, which would only return the text to the caller.
        barcodeView.decodeSingle(result -> {
            Log.d(TAG, "扫描的序列号：" + result.getText());
            finish();
        });
    }
}
