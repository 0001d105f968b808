/*
 * Configures the shared single-field editor for the name, with a plain text keyboard.
 */
package com.caldato.ui.mine;

import android.text.InputType;

import com.caldato.R;

/**
 * Edits the user's name: in "name", out "user_name" with RESULT_OK.
 */
public class UserNameActivity extends UserFieldActivity {

    public UserNameActivity() {
        super("name", "user_name", R.string.user_name, InputType.TYPE_CLASS_TEXT);
    }
}
