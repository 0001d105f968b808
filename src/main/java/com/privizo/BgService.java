package com.privizo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by AppStartActivity; runs the app's background work.
 */
public class BgService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
