package com.privizo.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.caldato.AppTest;
import com.caldato.BlockingSleep;
import com.caldato.R;
import com.caldato.notification.AlarmService;
import com.caldato.notification.NotificationCollectorService;
import com.caldato.ui.activity.AppStartActivity;
import com.caldato.ui.activity.MainActivity;
import com.privizo.BgService;
import com.privizo.model.UserInfo;
import com.privizo.util.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import loopback.BackEnd;
import loopback.ObjectStoreServer;

/** BgService's background work, the receivers' log entries, the reminder and the notification listener. */
public class BackgroundWorkTest extends AppTest {

    private static final String PHONE = "13800000011";

    private final Context app = RuntimeEnvironment.getApplication();

    /** Log entries carry the logged-in user's id; without one they are dropped. */
    private static void saveLoginUser() {
        UserInfo user = new UserInfo();
        user.id = 7L;
        AppPrefs.saveLoginUser(user);
    }

    private static String logText() throws Exception {
        File[] files = new File(Environment.getExternalStorageDirectory(), "LogService/log").listFiles();
        StringBuilder text = new StringBuilder();
        for (File file : files == null ? new File[0] : files) {
            text.append(new String(Files.readAllBytes(file.toPath()), UTF_8));
        }
        return text.toString();
    }

    @Test
    @Config(shadows = BlockingSleep.class)
    public void appStartRunsLogsScreenEventsAndUploads() throws Exception {
        registerAndLogin(PHONE, "secret11");
        saveLoginUser();
        File old = new File(Environment.getExternalStorageDirectory(), "LifeData/2024-05-old.dat");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes(UTF_8));
        old.setLastModified(System.currentTimeMillis() - 2 * 60 * 1000);
        BlockingSleep.SLEEPS.drainPermits();

        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class, launcherIntent()).setup().get();
        BgService service = Robolectric.buildService(BgService.class, shadowOf(start).getNextStartedService())
                .create().startCommand(0, 0).get();
        assertEquals(AlarmService.class.getName(),
                shadowOf(service).getNextStartedService().getComponent().getClassName());

        for (String action : new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        String entry = ",7,ScreenLock,Android:ecg_id-null:Class-ScreenReceiver:msg-Screen ";
        String log = logText();
        assertTrue(log, log.contains(entry + "on\n") && log.contains(entry + "off\n")
                && log.contains(entry + "present\n"));

        // The data loop's first scan uploads the old file under the data name, then sleeps.
        assertTrue(BlockingSleep.SLEEPS.tryAcquire(30, TimeUnit.SECONDS));
        assertArrayEquals("old".getBytes(UTF_8), ObjectStoreServer.object("caldato/2024/05/old.dat"));
        assertTrue(new File(old.getPath() + ".s").exists());

        // The log upload first runs 5 s after the start; each log file is uploaded on its own.
        String uploaded = "";
        for (int i = 0; i < 500 && !uploaded.contains(entry + "off\n"); i++) {
            Thread.sleep(20);
            uploaded = "";
            for (byte[] file : BackEnd.INSTANCE.logs(PHONE)) {
                uploaded += new String(file, UTF_8);
            }
        }
        assertTrue(uploaded, uploaded.contains(entry + "off\n"));
    }

    @Test
    public void bluetoothOffIsLoggedThroughTheManifestReceiverOnceLoggedIn() throws Exception {
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(off);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", logText());

        saveLoginUser();
        app.sendBroadcast(new Intent(off).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        app.sendBroadcast(off);
        shadowOf(Looper.getMainLooper()).idle();
        String log = logText();
        assertTrue(log, log.endsWith(",7,Bluetooth off,Android:ecg_id-null:Class-BluetoothReceiver:msg-null\n"));
        assertEquals(1, log.split("\n").length);
    }

    @Test
    public void reminderIsPostedAndRepeatIsScheduled() throws Exception {
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 0);
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals(app.getString(R.string.app_name), reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.app_reminder_message), reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // The timer's thread waits with a time-out only while a task is due later: the daily one.
        Field field = AlarmService.class.getDeclaredField("timer");
        field.setAccessible(true);
        AtomicReference<Thread> thread = new AtomicReference<>();
        ((Timer) field.get(null)).schedule(new TimerTask() {
            @Override
            public void run() {
                thread.set(Thread.currentThread());
            }
        }, 0);
        for (int i = 0; i < 250 && (thread.get() == null || thread.get().getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(20);
        }
        assertEquals(Thread.State.TIMED_WAITING, thread.get().getState());
    }

    @Test
    public void notificationListenerIsDeclaredAndLogsPostedAndRemoved() {
        ServiceInfo info = app.getPackageManager().resolveService(new Intent(
                NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).serviceInfo;
        assertEquals(NotificationCollectorService.class.getName(), info.name);
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, info.permission);

        NotificationCollectorService service = Robolectric.buildService(NotificationCollectorService.class).create().get();
        StatusBarNotification posted = new StatusBarNotification("com.other", "com.other", 3, "a", 1000, 0,
                new Notification(), Process.myUserHandle(), null, 0);
        StatusBarNotification removed = new StatusBarNotification("com.other", "com.other", 4, "b", 1000, 0,
                new Notification(), Process.myUserHandle(), null, 0);
        service.onNotificationPosted(posted);
        service.onNotificationRemoved(removed);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NotificationCollectorService");
        assertEquals(2, logs.size());
        assertEquals(posted.toString(), logs.get(0).msg);
        assertEquals(removed.toString(), logs.get(1).msg);
    }
}
