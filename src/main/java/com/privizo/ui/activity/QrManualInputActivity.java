/*
 * Screen for typing a serial number by hand. onCreate inflates the layout, sets up the title bar,
 * hides the right-hand icon and wires the OK button, and every click goes to the one onClick
 * handler. The back arrow opens ScanQRStepActivity and closes this screen. OK reads the text
 * field: an empty value shows a short toast, and any other value is only written to the debug log.
 */
package com.privizo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privizo.R;
import com.privizo.ui.control.BaseActivity;

public class QrManualInputActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = QrManualInputActivity.class.getSimpleName();
    private TextView titleView;
    private ImageView backButton;
    private ImageView hiddenImage;
    private EditText serialInput;
    private Button okButton;

    private void initTitleBar() {
        backButton = findViewById(R.id.iv_left);
        titleView = findViewById(R.id.tv_title_name);
        titleView.setText(R.string.btn_activate_service);
        backButton.setOnClickListener(this);
        hiddenImage = findViewById(R.id.iv_right);
        hiddenImage.setVisibility(View.GONE);
    }

    /**
     * Nothing is sent or stored here. A non-empty value ends at the log line, and an empty one
     * shows the activate-service string as the toast text.
     */
    private void submitSerialNumber() {
        String sn = serialInput.getText().toString();
        if (TextUtils.isEmpty(sn)) {
            Toast.makeText(this, R.string.btn_activate_service, Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "输入的序列号：" + sn);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back goes to the QR scanning step instead of just closing, and finish() removes this
        // screen so it is not left under the new one.
        if (id == R.id.iv_left) {
            Intent intent = new Intent(this, ScanQRStepActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.bt_ok) {
            submitSerialNumber();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_manual_input);
        initTitleBar();
        // The serial number is read from the view with id et_wifi_password in this layout.
        serialInput = findViewById(R.id.et_wifi_password);
        okButton = findViewById(R.id.bt_ok);
        okButton.setOnClickListener(this);
    }
}
