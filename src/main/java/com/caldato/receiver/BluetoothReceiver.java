/*
 * Reacts to Bluetooth adapter state broadcasts by writing each state to logcat. Only the settled
 * on and off states are also recorded through LogUtil; the turning-on and turning-off states go to
 * logcat only.
 */
package com.caldato.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caldato.utils.LogUtil;

public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the state extra yields ERROR, which matches no case and falls
        // through to the silent default.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                Log.d("BluetoothReceiver", "STATE_OFF 手机蓝牙关闭");
                //记录用户蓝牙关闭
                LogUtil.log(BluetoothReceiver.class, null, "Bluetooth off", null);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.d("BluetoothReceiver", "STATE_TURNING_OFF 手机蓝牙正在关闭");
                break;
            case BluetoothAdapter.STATE_ON:
                Log.d("BluetoothReceiver", "STATE_ON 手机蓝牙开启");
                //记录用户蓝牙开启
                LogUtil.log(BluetoothReceiver.class, null, "Bluetooth on", null);
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                Log.d("BluetoothReceiver", "STATE_TURNING_ON 手机蓝牙正在开启");
                break;
            default:
                break;
        }
    }
}
