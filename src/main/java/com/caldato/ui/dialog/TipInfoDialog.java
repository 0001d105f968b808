/*
 * The texts are kept from the constructor and put into the layout in onCreate, which runs when the
 * dialog is first shown. The confirm button only calls the listener and does not dismiss the
 * dialog, so the listener must do that.
 */
package com.caldato.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.caldato.R;

/**
 * A notice with a title, a text and one button.
 */
public class TipInfoDialog extends Dialog {

    public interface ClickListenerInterface {
        void doConfirm();
    }

    private final String title;
    private final String content;
    private final String button;
    private ClickListenerInterface clickListener;

    public TipInfoDialog(Context context, String title, String content, String button) {
        super(context);
        this.title = title;
        this.content = content;
        this.button = button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip_info);
        ((TextView) findViewById(R.id.tv_tip_title)).setText(title);
        ((TextView) findViewById(R.id.tv_tip_content)).setText(content);
        TextView confirm = findViewById(R.id.bt_tip_confirm);
        confirm.setText(button);
        // The listener is read at click time, so setClickListener may be called before or after
        // show(); with none set, the tap does nothing.
        confirm.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.doConfirm();
            }
        });
    }

    public void setClickListener(ClickListenerInterface clickListener) {
        this.clickListener = clickListener;
    }
}
