/*
 * Configures the shared single-field editor for height, with a number-only keyboard and the
 * user_height hint.
 */
package com.caldato.ui.mine;

import android.text.InputType;

import com.caldato.R;

/**
 * Edits the user's height in cm: in "height", out "user_height" (a decimal string) with
 * RESULT_OK.
 */
public class UserHeightActivity extends UserFieldActivity {

    public UserHeightActivity() {
        super("height", "user_height", R.string.user_height, InputType.TYPE_CLASS_NUMBER);
    }
}
