package com.caldato.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.caldato.R;
import com.privizo.ui.control.BaseActivity;
import com.privizo.util.ToastUtil;

/**
 * Edits the user's name: in "name", out "user_name" with RESULT_OK.
 */
public class UserNameActivity extends BaseActivity implements View.OnClickListener {

    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        nameEdit = findViewById(R.id.et_user_edit);
        nameEdit.setHint(R.string.user_name);
        nameEdit.setText(getIntent().getStringExtra("name"));
        findViewById(R.id.bt_user_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(this, getString(R.string.input_empty));
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("user_name", name));
        finish();
    }
}
