// Stand-in for the Google Mobile Ads SDK (an ad service that is not rebuilt here): initialization
// completes at once and no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = new InitializationStatus() {
            @Override
            public Map<String, Object> getAdapterStatusMap() {
                return Collections.emptyMap();
            }
        };
        if (listener != null) {
            // Called before initialize returns, with adapters empty; the SDK calls back only when
            // initialization ends.
            listener.onInitializationComplete(status);
        }
    }
}
