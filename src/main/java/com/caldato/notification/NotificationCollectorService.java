/*
 * Receives posted and removed status-bar notifications from the system listener service and only
 * writes the text form of each one to the debug log, tagged with the class's simple name.
 */
package com.caldato.notification;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotificationCollectorService extends NotificationListenerService {

    private String TAG = NotificationCollectorService.class.getSimpleName();

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d(TAG, sbn.toString());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.d(TAG, sbn.toString());
    }


}
