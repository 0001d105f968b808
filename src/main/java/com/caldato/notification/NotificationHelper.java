/*
 * Posts a single app notification, using a channel-based builder on Android 8.0 and later and a
 * compat builder below that. showNotification makes sure the channel exists before building. Both
 * paths post under the same id, so each new notification replaces the one still shown. The system
 * NotificationManager is fetched lazily and then cached.
 */
package com.caldato.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.caldato.ui.MyApplication;
import com.caldato.ui.activity.MainActivity;

public final class NotificationHelper extends ContextWrapper {

    public static final String CHANNEL_ID = "channel_1";

    public static final String CHANNEL_NAME = "Heart Rate Recording Notification";


    private NotificationManager notificationManager;

    public NotificationHelper(Context base) {
        super(base);
    }


    /**
     * 获取服务
     */
    private NotificationManager getManager() {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * 创建渠道
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannel() {
        // Creating a channel whose id already exists does not add a second one, so calling this
        // before every notification leaves a single channel.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // 设置是否应在锁定屏幕上显示此频道的通知
        notificationChannel.enableVibration(true);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);  // 设置优先级
        getManager().createNotificationChannel(notificationChannel);
    }

    /**
     * 创建通知
     */
    public void showNotification(String title, String message) {
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0 及以上
            createChannel();
            notification = buildNotification(title, message).build();
            getManager().notify(1, notification);
        } else {
            //8.0 以下
            notification = buildCompatNotification(title, message).build();
            getManager().notify(1, notification);
        }
    }

    /**
     * 8.0 以下通知样式
     */
    public NotificationCompat.Builder buildCompatNotification(String title, String message) {
        // No content intent is set here, so below 8.0 tapping the notification only dismisses it
        // through auto-cancel; it does not open an activity.
        return new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true);
    }

    /**
     * 8.0 以上通知样式
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder buildNotification(String title, String message) {

        Intent intent = new Intent(MyApplication.instance(), MainActivity.class);
        // Request code 11 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity
        // across calls and updates its extras instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.instance(), 11, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // CHANNEL_ID must match the channel made in createChannel, which is why showNotification
        // creates the channel before building.
        return new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
    }

}
