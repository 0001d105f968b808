/*
 * Records screen-on, screen-off and unlock broadcasts through LogUtil under one ScreenLock event,
 * told apart by the detail text; any other action is ignored.
 */
package com.caldato.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldato.utils.LogUtil;

public class ScreenReceiver extends BroadcastReceiver {

    private String action = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is kept in a field, but each onReceive overwrites it before reading it.
        action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
            LogUtil.log(ScreenReceiver.class, null, "ScreenLock", "Screen on");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
            //记录用户锁屏
            LogUtil.log(ScreenReceiver.class, null, "ScreenLock", "Screen off");
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
            LogUtil.log(ScreenReceiver.class, null, "ScreenLock", "Screen present");
        }
    }


}
