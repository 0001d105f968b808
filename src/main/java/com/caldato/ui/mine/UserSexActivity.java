/*
 * Preselects a radio button by comparing the incoming text with the male and female strings, then
 * on confirm returns the choice as a number.
 */
package com.caldato.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.caldato.R;
import com.privizo.ui.control.BaseActivity;
import com.privizo.util.ToastUtil;

/**
 * Edits the user's sex: in "user_sex" (the shown text), out int "sex" (1 male, 2 female) with
 * RESULT_OK.
 */
public class UserSexActivity extends BaseActivity implements View.OnClickListener {

    private RadioGroup sexGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sex);
        sexGroup = findViewById(R.id.rg_user_sex);
        String sex = getIntent().getStringExtra("user_sex");
        // Text matching neither string, or no extra at all, leaves both buttons unchecked, so the
        // user must pick one before confirming.
        if (getString(R.string.male).equals(sex)) {
            sexGroup.check(R.id.rb_male);
        } else if (getString(R.string.female).equals(sex)) {
            sexGroup.check(R.id.rb_female);
        }
        findViewById(R.id.bt_user_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int checked = sexGroup.getCheckedRadioButtonId();
        if (checked == View.NO_ID) {
            ToastUtil.show(this, getString(R.string.input_empty));
            return;
        }
        // Any checked id other than rb_male gives 2.
        setResult(RESULT_OK, new Intent().putExtra("sex", checked == R.id.rb_male ? 1 : 2));
        finish();
    }
}
