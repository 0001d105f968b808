/*
 * Checks the About screen as opened from the main screen. It covers how a release stored by the
 * main screen's start-up check becomes the app and firmware version rows, the install-permission
 * gate and download of a newer app package, a firmware update written over BLE to the simulated
 * fit peripheral, and the customer-service call prompt with its CALL_PHONE request. A release is
 * put on BackEnd before MainActivity is built, and the About rows read the release stored in
 * AppPrefs, so each open waits for that store first. BleTest supplies scanning and the simulated
 * peripherals.
 */
package com.caldato.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.caldato.R;
import com.privizo.ble.BleDevice;
import com.privizo.ble.BleManagement;
import com.privizo.ble.BleTest;
import com.privizo.model.AppSoft;
import com.privizo.ui.dialog.AppUpgrade;
import com.privizo.ui.dialog.FirmwareUpgradeDialog;
import com.privizo.ui.dialog.PromptDialog;
import com.privizo.util.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import loopback.BackEnd;

public class AboutUsActivityTest extends BleTest {

    /**
     * The release note is "Notes of " plus the display name, so the upgrade dialog's text can be
     * predicted from the display name alone.
     */
    private static AppSoft release(String code, int version, String display) {
        AppSoft soft = new AppSoft();
        soft.appCode = code;
        soft.appVersion = version;
        soft.versionDisplay = display;
        soft.releaseNote = "Notes of " + display;
        return soft;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the main screen (its start-up release check), waits until stored, opens About from it. */
    private static AboutUsActivity openFromMain(Condition stored) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait comes before the About tap because About reads the stored release when it is
        // set up.
        await(stored);
        main.findViewById(R.id.main_about).performClick();
        // About is built from the intent MainActivity queued, so it starts with the same extras as
        // when opened from the main screen.
        return Robolectric.buildActivity(AboutUsActivity.class, nextStarted(main)).setup().get();
    }

    @Test
    public void startUpCheckStoresTheAppReleaseAndANewerOneIsDownloadedForTheInstaller() throws Exception {
        // A release not newer than the running version code 21: the plain version, no dialog.
        BackEnd.INSTANCE.putRelease(release("caldato", 21, "1.5.2"), new byte[]{1});
        // Any stored release for this app code ends the wait.
        AboutUsActivity about = openFromMain(() -> AppPrefs.loadAppSoft("caldato") != null);
        View screen = about.getWindow().getDecorView();
        // A release that is not newer is shown with a "V" prefix.
        assertEquals("V1.5.2", text(screen, R.id.txt_app_version_name));
        // No device is connected in this test, so the firmware row stays INVISIBLE.
        assertEquals(View.INVISIBLE, about.findViewById(R.id.check_firmware_version_layout).getVisibility());
        about.findViewById(R.id.check_app_version_layout).performClick();
        // With no newer release, a tap on the app row opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        byte[] apk = "apk of 22".getBytes();
        BackEnd.INSTANCE.putRelease(release("caldato", 22, "1.6.0"), apk);
        // A fresh MainActivity runs the start-up check again; the condition waits for the stored
        // appVersion to change from 21 to 22.
        about = openFromMain(() -> AppPrefs.loadAppSoft("caldato").appVersion == 22);
        screen = about.getWindow().getDecorView();
        // A newer release gets the "NEW " prefix instead of "V".
        assertEquals("NEW 1.6.0", text(screen, R.id.txt_app_version_name));
        // Installs from this app not allowed yet: their settings screen, no dialog.
        about.findViewById(R.id.check_app_version_layout).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted(about).getAction());
        assertNull(ShadowDialog.getLatestDialog());

        // Once package installs are allowed, the same tap opens the upgrade dialog instead of the
        // settings screen.
        shadowOf(about.getPackageManager()).setCanRequestPackageInstalls(true);
        about.findViewById(R.id.check_app_version_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppUpgrade);
        View view = dialog.getWindow().getDecorView();
        assertEquals("1.6.0", text(view, com.privizo.R.id.upgrade_version));
        assertEquals("Notes of 1.6.0", text(view, com.privizo.R.id.upgrade_note));
        // Confirm starts the download; the install intent is queued only after the file is
        // written, hence the wait that follows.
        view.findViewById(com.privizo.R.id.upgrade_confirm).performClick();
        Intent[] install = new Intent[1];
        // An effectively final copy, so the lambda can read the current About activity.
        final AboutUsActivity shown = about;
        // await asks again after the loop: the intent once taken is kept.
        await(() -> install[0] != null || (install[0] = nextStarted(shown)) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The shared file name is the app code, a hyphen and the version: 22 gives "-22.apk".
        assertEquals("content://com.privizo.fileprovider/external/LifeData/caldato-22.apk",
                install[0].getDataString());
        // The downloaded file holds exactly the bytes put on the back end.
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "LifeData/caldato-22.apk").toPath()));
        // The dialog has closed by the time the installer intent is out.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void firmwareRowUpdatesTheConnectedFitToANewerRelease() throws Exception {
        // scan() comes from BleTest and maps device names to found devices.
        BleDevice fit = scan().get(peripherals.fit.name);
        // The two sensors come after the patch in the map and are not connected: the connected
        // patch decides the row.
        Map<String, BleDevice> devices = BleManagement.getInstance().getDevices();
        // The loop walks over a copy because it changes the map. Removing and then putting each
        // non-fit device re-inserts it, which in an insertion-ordered map moves it behind the fit.
        for (BleDevice other : new ArrayList<>(devices.values())) {
            if (other != fit) {
                devices.put(other.getMac(), devices.remove(other.getMac()));
            }
        }
        fit.connect();
        // 3.5 s of looper time lets the connection steps run; the firmware version then arrives
        // asynchronously and is awaited.
        idleFor(3500);
        await(() -> fit.getFirmwareVersion() != null);
        // No firmware release is stored yet: the row is shown because a device is connected, with
        // that device's own version.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.check_firmware_version_layout).getVisibility());
        assertEquals("H1.2.7", text(about.getWindow().getDecorView(), R.id.txt_firmware_version_name));

        // Builds an Intel HEX text of three 16-byte data records at 0x0800, 0x0810 and 0x0820,
        // each line ":10", a four-digit address, record type 00, the data, then "00".
        StringBuilder hex = new StringBuilder();
        byte[] data = new byte[48];
        for (int line = 0; line < 3; line++) {
            hex.append(String.format(":10%04X00", 0x0800 + line * 16));
            for (int i = 0; i < 16; i++) {
                data[line * 16 + i] = (byte) (line * 41 + i * 7);
                hex.append(String.format("%02X", data[line * 16 + i]));
            }
            hex.append("00\r\n");
        }
        // The end-of-file record closes the image.
        hex.append(":00000001FF\r\n");
        // The firmware release uses its own app code and version 3, and its file is the HEX text.
        BackEnd.INSTANCE.putRelease(release("caldato-slp", 3, "H1.2.8"), hex.toString().getBytes());
        about = openFromMain(() -> AppPrefs.loadAppSoft("caldato-slp") != null);
        // The firmware row uses a "New " prefix, with different capitals from the app row's "NEW
        // ".
        assertEquals("New H1.2.8", text(about.getWindow().getDecorView(), R.id.txt_firmware_version_name));
        about.findViewById(R.id.check_firmware_version_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FirmwareUpgradeDialog);
        View view = dialog.getWindow().getDecorView();
        view.findViewById(com.privizo.R.id.upgrade_confirm).performClick();
        // Waits until the status no longer reads "Downloading…"; the idle then lets the last
        // status update be applied.
        await(() -> !text(view, com.privizo.R.id.upgrade_status).equals("Downloading…"));
        idleFor(100);
        assertEquals("Update done", text(view, com.privizo.R.id.upgrade_status));
        // The peripheral received exactly the 48 data bytes in address order, with none of the
        // record framing.
        assertArrayEquals(data, peripherals.fit.installed);
    }

    @Test
    public void supportConfirmDialsTheNumberOnceCallingIsGranted() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The support row opens a PromptDialog, read here through the latest dialog.
        about.findViewById(R.id.support_phone_layout).performClick();
        PromptDialog prompt = (PromptDialog) ShadowDialog.getLatestDialog();
        View view = prompt.getWindow().getDecorView();
        assertEquals("Call customer service?", text(view, com.privizo.R.id.prompt_content));
        assertEquals("Confirm", text(view, com.privizo.R.id.prompt_gray_btn));
        // The gray button is the confirm button, as the assertion above shows.
        view.findViewById(com.privizo.R.id.prompt_gray_btn).performClick();
        assertFalse(prompt.isShowing());
        // Not granted yet: CALL_PHONE is asked for under code 1; the grant dials.
        ShadowActivity.PermissionsRequest request = shadowOf(about).getLastRequestedPermission();
        // The permission request is made with request code 1, and nothing is dialed before the
        // result.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        assertNull(nextStarted(about));
        shadowOf(about.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is delivered by hand, as the system would deliver it after the grant.
        about.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = nextStarted(about);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());

        // Granted: cancel only closes, confirm dials at once.
        about.findViewById(R.id.support_phone_layout).performClick();
        prompt = (PromptDialog) ShadowDialog.getLatestDialog();
        // The blue button is cancel: it closes the prompt and starts nothing.
        prompt.getWindow().getDecorView().findViewById(com.privizo.R.id.prompt_blue_btn).performClick();
        assertFalse(prompt.isShowing());
        assertNull(nextStarted(about));
        about.findViewById(R.id.support_phone_layout).performClick();
        // With the permission held, confirm dials at once, with no permission request in between.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(com.privizo.R.id.prompt_gray_btn)
                .performClick();
        assertEquals("tel:4008001234", nextStarted(about).getDataString());
    }
}
