/*
 * Keeps an EditText together with a hint color and a hint size, and applyHintStyle applies that
 * color to the field's hint.
 */
package com.caldato.utils;

import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.EditText;

/**
 * 设置 EditText 提示文字颜色（字号样式只生成，不应用）
 **/
public class HintStyler {
    private int hintColor;
    private int hintTextSize;
    private EditText editText;

    public HintStyler() {
    }

    public HintStyler(EditText editText, int hintColor, int hintTextSize) {
        this.editText = editText;
        this.hintColor = hintColor;
        this.hintTextSize = hintTextSize;
    }

    /**
     * editText is read directly, so the three-argument constructor must be used before this method
     * is called.
     */
    public void applyHintStyle() {
        CharSequence hintText = editText.getHint();

        SpannableString ss = new SpannableString(hintText);
        // The true argument makes hintTextSize count as dip rather than pixels.
        AbsoluteSizeSpan spanTextSize = new AbsoluteSizeSpan(hintTextSize, true);
        editText.setHintTextColor(hintColor);
        ss.setSpan(spanTextSize, 0, ss.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
