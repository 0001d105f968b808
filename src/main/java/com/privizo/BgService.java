/*
 * All the work happens in onCreate, which runs once per service instance, so repeated starts do
 * not repeat it. The config comes from the application, so BaseApplication.onCreate must have run
 * first.
 */
package com.privizo;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.caldato.notification.AlarmService;
import com.caldato.receiver.ScreenReceiver;
import com.privizo.service.DataCache;
import com.privizo.service.LogService;

/**
 * Started by AppStartActivity; runs the app's background work: the hourly log upload, the upload
 * loop of recorded data files, the screen receiver (screen events reach only a receiver registered
 * at run time) and the daily reminder.
 */
public class BgService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        LogService.getInstance().start();
        AppConfig config = BaseApplication.instance().getAppConfig();
        new DataCache(config.getOssConfig(), config.getDataFolder(), config.getDataName()).startUploadLoop();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(new ScreenReceiver(), filter);
        startService(new Intent(this, AlarmService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null because the service is only started, never bound.
        return null;
    }
}
