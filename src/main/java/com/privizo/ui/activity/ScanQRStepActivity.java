/*
 * Opens CaptureActivity over an empty layout, then finishes itself on its first onPause, which the
 * new screen coming to the front causes, so it leaves the back stack.
 */
package com.privizo.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privizo.R;
import com.privizo.zxing.CaptureActivity;

public class ScanQRStepActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}
