/*
 * Fills the two fields from the incoming extras. On confirm it trims both, refuses an empty one
 * with a toast, and returns them under the same keys they came in with.
 */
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
 * Edits the emergency contact: in and out "Name" and "Number", out with RESULT_OK.
 */
public class UserContactActivity extends BaseActivity implements View.OnClickListener {

    private EditText nameEdit;
    private EditText numberEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_contact);
        nameEdit = findViewById(R.id.et_contact_name);
        numberEdit = findViewById(R.id.et_contact_number);
        // A missing extra gives null, which setText shows as an empty field.
        nameEdit.setText(getIntent().getStringExtra("Name"));
        numberEdit.setText(getIntent().getStringExtra("Number"));
        findViewById(R.id.bt_user_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        String number = numberEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(number)) {
            ToastUtil.show(this, getString(R.string.input_empty));
            return;
        }
        // Only trimmed, non-empty values are returned; leaving without confirming gives the caller
        // RESULT_CANCELED.
        setResult(RESULT_OK, new Intent().putExtra("Name", name).putExtra("Number", number));
        finish();
    }
}
