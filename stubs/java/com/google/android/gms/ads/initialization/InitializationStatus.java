// Stand-in for the Google Mobile Ads SDK: the status handed to the initialization listener.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {

    /**
     * The values are typed Object here; in the SDK this map holds AdapterStatus values.
     */
    Map<String, Object> getAdapterStatusMap();
}
