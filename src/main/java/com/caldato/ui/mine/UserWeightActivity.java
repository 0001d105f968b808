/*
 * Configures the shared single-field editor for weight, with a number-only keyboard and the
 * user_weight hint.
 */
package com.caldato.ui.mine;

import android.text.InputType;

import com.caldato.R;

/**
 * Edits the user's weight in kg: in "weight", out "user_weight" (a decimal string) with
 * RESULT_OK.
 */
public class UserWeightActivity extends UserFieldActivity {

    public UserWeightActivity() {
        super("weight", "user_weight", R.string.user_weight, InputType.TYPE_CLASS_NUMBER);
    }
}
