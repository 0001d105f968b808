package com.caldato.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.caldato.R;
import com.privizo.ui.control.BaseActivity;
import com.privizo.util.ToastUtil;

/**
 * Edits the user's height in cm: in "height", out "user_height" (a decimal string) with
 * RESULT_OK.
 */
public class UserHeightActivity extends BaseActivity implements View.OnClickListener {

    private EditText heightEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        heightEdit = findViewById(R.id.et_user_edit);
        heightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        heightEdit.setHint(R.string.user_height);
        heightEdit.setText(getIntent().getStringExtra("height"));
        findViewById(R.id.bt_user_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String height = heightEdit.getText().toString().trim();
        if (TextUtils.isEmpty(height)) {
            ToastUtil.show(this, getString(R.string.input_empty));
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("user_height", height));
        finish();
    }
}
