/*
 * Only sets the given view as content at construction; choices, buttons and dismissal are all
 * wired by the caller on that view.
 */
package com.caldato.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog that shows the view it is given; the caller binds the view's choices and buttons.
 */
public class ChooseOneDialog extends Dialog {

    public ChooseOneDialog(Context context, View view) {
        super(context);
        setContentView(view);
    }
}
