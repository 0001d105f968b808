/*
 * Keeps the Application passed in and offers no methods, so constructing it does nothing beyond
 * holding that reference.
 */
package com.caldato;

import android.app.Application;

/**
 * Holds the app-open ad for the application. The ad SDK here is a stand-in that never loads an
 * ad, so there is nothing to show.
 */
public class GoogleAdsOpenAppManager {

    private final Application application;

    public GoogleAdsOpenAppManager(Application application) {
        this.application = application;
    }
}
