/*
 * Subclasses fix the keys, hint and input type in their no-argument constructor. onCreate applies
 * them to the single edit field, and onClick checks the value and returns it.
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
 * Edits one text field of the user: the value comes in under inKey and goes back under outKey
 * with RESULT_OK; an empty field is refused.
 */
public abstract class UserFieldActivity extends BaseActivity implements View.OnClickListener {

    private final String inKey;
    private final String outKey;
    private final int hint;
    private final int inputType;
    private EditText fieldEdit;

    /**
     * Android creates activities through a public no-argument constructor, so each subclass must
     * provide one that calls this constructor with its settings.
     */
    protected UserFieldActivity(String inKey, String outKey, int hint, int inputType) {
        this.inKey = inKey;
        this.outKey = outKey;
        this.hint = hint;
        this.inputType = inputType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        fieldEdit = findViewById(R.id.et_user_edit);
        fieldEdit.setInputType(inputType);
        // hint is a string resource id, not text.
        fieldEdit.setHint(hint);
        fieldEdit.setText(getIntent().getStringExtra(inKey));
        findViewById(R.id.bt_user_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The value is trimmed before the check, so a field of only spaces is refused like an
        // empty one.
        String value = fieldEdit.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            ToastUtil.show(this, getString(R.string.input_empty));
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(outKey, value));
        finish();
    }
}
