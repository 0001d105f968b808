package com.privizo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.privizo.R;

/**
 * A question with two buttons: the gray one (first text, the confirming answer) calls doGrayBtn,
 * the blue one (second text) calls doBlueBtn.
 */
public class PromptDialog extends Dialog {

    public interface ClickCallback {
        void doBlueBtn();

        void doGrayBtn();
    }

    private final String content;
    private final String grayText;
    private final String blueText;
    private ClickCallback clickCallback;

    public PromptDialog(Context context, String content, String grayText, String blueText) {
        super(context);
        this.content = content;
        this.grayText = grayText;
        this.blueText = blueText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_prompt);
        ((TextView) findViewById(R.id.prompt_content)).setText(content);
        TextView gray = findViewById(R.id.prompt_gray_btn);
        gray.setText(grayText);
        gray.setOnClickListener(v -> {
            if (clickCallback != null) {
                clickCallback.doGrayBtn();
            }
        });
        TextView blue = findViewById(R.id.prompt_blue_btn);
        blue.setText(blueText);
        blue.setOnClickListener(v -> {
            if (clickCallback != null) {
                clickCallback.doBlueBtn();
            }
        });
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }
}
