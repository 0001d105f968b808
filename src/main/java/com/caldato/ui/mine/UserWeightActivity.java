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
 * Edits the user's weight in kg: in "weight", out "user_weight" (a decimal string) with
 * RESULT_OK.
 */
public class UserWeightActivity extends BaseActivity implements View.OnClickListener {

    private EditText weightEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        weightEdit = findViewById(R.id.et_user_edit);
        weightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        weightEdit.setHint(R.string.user_weight);
        weightEdit.setText(getIntent().getStringExtra("weight"));
        findViewById(R.id.bt_user_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String weight = weightEdit.getText().toString().trim();
        if (TextUtils.isEmpty(weight)) {
            ToastUtil.show(this, getString(R.string.input_empty));
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("user_weight", weight));
        finish();
    }
}
