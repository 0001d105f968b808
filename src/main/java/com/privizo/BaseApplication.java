/*
 * Exposes the running application statically once onCreate has run, and builds the back-end client
 * from the subclass's server URL on first request.
 */
package com.privizo;

import android.app.Application;

import com.privizo.api.ApiService;
import com.privizo.api.ApiServiceImpl;
import com.privizo.ble.BleManagement;

/**
 * Application base: holds the running instance, the settings and the back-end client.
 */
public abstract class BaseApplication extends Application {

    private static BaseApplication sInstance;
    private ApiService webClient;

    /**
     * Null until onCreate sets it.
     */
    public static BaseApplication instance() {
        return sInstance;
    }

    public abstract AppConfig getAppConfig();

    public ApiService getWebClient() {
        // Created at the first call and then reused, so the server URL is read only once.
        if (webClient == null) {
            webClient = new ApiServiceImpl(getAppConfig().getServerUrl());
        }
        return webClient;
    }

    public BleManagement getBleManagement() {
        return BleManagement.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
