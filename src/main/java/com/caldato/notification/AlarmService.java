/*
 * Shows the reminder notification on each start command. On the first start in the process it also
 * arms a static Timer that repeats the same notification every 24 hours. Both paths build the
 * notification through NotificationHelper, with the app name as the title and the reminder string
 * as the text.
 */
package com.caldato.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.caldato.R;
import com.caldato.ui.MyApplication;
import com.privizo.BaseApplication;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service {

    static Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("addNotification", "===========create=======");
    }

    @Override
    public void onDestroy() {
        Log.e("addNotification", "===========destroy=======");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper notificationHelper = new NotificationHelper(BaseApplication.instance());
        notificationHelper.showNotification(MyApplication.instance().getString(R.string.app_name),
                MyApplication.instance().getString(R.string.app_reminder_message));
        // This is the time until 14:00 tomorrow, counted in whole hours only. At 09:40 it is (24 -
        // 9 + 14) = 29 h, so the first repeat lands at 14:40 tomorrow. The largest value, 38 h in
        // ms, fits in an int.
        long periodTime = (24 - new Date().getHours() + 14) * 60 * 60 * 1000;
        // The timer is static, so it is shared across service instances. Only the first start
        // command adds the daily task to it.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    NotificationHelper notificationHelper = new NotificationHelper(BaseApplication.instance());
                    notificationHelper.showNotification(MyApplication.instance().getString(R.string.app_name),
                            MyApplication.instance().getString(R.string.app_reminder_message));
                }
            }, periodTime, 24 * 60 * 60 * 1000);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
