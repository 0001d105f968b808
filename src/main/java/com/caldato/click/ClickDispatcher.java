/*
 * Turns a View click into a ClickHandler callback that also carries the item position fixed at
 * construction, so one handler can serve many rows.
 */
package com.caldato.click;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {

    final int position;
    final ClickHandler handler;

    public ClickDispatcher(ClickHandler handler, int position) {
        this.handler = handler;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        handler.onItemClick(position, v);
    }

    public interface ClickHandler {

        public void onItemClick(int position, View v);

    }
}
