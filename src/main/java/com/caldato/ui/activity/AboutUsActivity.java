/*
 * Shows the about screen: the app version, flagged when a newer release is stored; the firmware
 * version of the first connected Bluetooth device; and a support row that dials the company
 * number. initViews compares stored AppSoft records with the running versions and sets
 * hasAppUpdate and hasFirmwareUpdate. onClick reads those flags to decide whether tapping a
 * version row opens an upgrade dialog. The dial path may go through a runtime permission request,
 * whose answer arrives in onRequestPermissionsResult.
 */
package com.caldato.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caldato.R;
import com.caldato.ui.MyApplication;
import com.privizo.ble.BleDevice;
import com.privizo.util.AppPrefs;
import com.privizo.util.VersionUtils;
import com.privizo.model.AppSoft;
import com.privizo.ui.control.BaseActivity;
import com.privizo.ui.dialog.AppUpgrade;
import com.privizo.ui.dialog.FirmwareUpgradeDialog;
import com.privizo.ui.dialog.PromptDialog;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AboutUsActivity";
    private RelativeLayout supportPhoneLayout, checkAppVersionLayout, checkFirmwareVersionLayout;
    /**
     * Filled in only when the support dialog's gray button is pressed, so it is already set when
     * the permission result that reads it arrives.
     */
    private String companyPhone = "";
    private TextView appVersionName, firmwareVersionName, appName;
    private ImageView aboutCancelBtn, iconView;
    /**
     * Counts taps on the app icon and wraps back to zero on the fifth tap.
     */
    private int clickCount = 0;
    /**
     * Set only by initViews; while it is false, the app version row ignores taps.
     */
    private boolean hasAppUpdate = false;
    private boolean hasFirmwareUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_me);
        initViews();
    }

    private void initViews() {
        supportPhoneLayout = findViewById(R.id.support_phone_layout);
        checkAppVersionLayout = findViewById(R.id.check_app_version_layout);
        checkFirmwareVersionLayout = findViewById(R.id.check_firmware_version_layout);
        appVersionName = findViewById(R.id.txt_app_version_name);
        firmwareVersionName = findViewById(R.id.txt_firmware_version_name);
        appName = findViewById(R.id.txt_app_name);
        aboutCancelBtn = findViewById(R.id.about_cancel_btn);
        iconView = findViewById(R.id.iv_icon);

        iconView.setOnClickListener(this);
        aboutCancelBtn.setOnClickListener(this);
        supportPhoneLayout.setOnClickListener(this);
        checkAppVersionLayout.setOnClickListener(this);
        checkFirmwareVersionLayout.setOnClickListener(this);

        //检查更新
        Integer currentVersionCode = 21;
        AppSoft appSoft = AppPrefs.loadAppSoft(MyApplication.instance().getAppConfig().
                getProductName());
        // appVersion is a boxed Integer, so the null check must come before the comparison to
        // avoid unboxing null.
        if (appSoft != null && appSoft.appVersion != null && appSoft.appVersion > currentVersionCode) {
            appVersionName.setText("NEW " + appSoft.versionDisplay);
            appVersionName.setTextColor(getResources().getColor(R.color.version_color));
            hasAppUpdate = true;
        } else {
            String versionName = "1.5.2";
            appVersionName.setText("V" + versionName);
        }

        // The first connected device in map order decides the firmware row; a device that is not
        // connected hides it only until one that is connected comes. With no devices, the
        // layout's own visibility is kept.
        for (BleDevice device : MyApplication.instance().getBleManagement().getDevices().values()) {
            if (MyApplication.instance().getBleManagement().isConnected(device.getMac())) {
                checkFirmwareVersionLayout.setVisibility(View.VISIBLE);
                String currentFirmWareVersion = device.getFirmwareVersion();
                AppSoft firmwareSoft = AppPrefs.loadAppSoft(MyApplication.instance().getAppConfig().
                        getSleepProductName());
                // Firmware counts as newer only when a stored record exists and compareVersions
                // returns a positive result for its display string against the device's reported
                // version.
                if (firmwareSoft != null && firmwareSoft.appVersion != null && VersionUtils.compareVersions
                        (firmwareSoft.versionDisplay, currentFirmWareVersion) > 0)
                {
                    firmwareVersionName.setText("New " + firmwareSoft.versionDisplay);
                    firmwareVersionName.setTextColor(getResources().getColor(R.color.version_color));
                    hasFirmwareUpdate = true;
                } else {
                    firmwareVersionName.setText(currentFirmWareVersion);
                }
                break;
            } else {
                checkFirmwareVersionLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1 is the request code passed in doGrayBtn; other codes are left to the superclass call
        // above.
        if (requestCode == 1) {
            // An empty result array, as from a cancelled request, is treated like a denial and
            // only logged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent phoneIntent = new Intent();
                phoneIntent.setAction(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + companyPhone));
                // ACTION_DIAL opens the dialer with the number filled in; the user still places
                // the call.
                startActivity(phoneIntent);
            } else {
                Log.e(TAG, "未授权呼叫电话.");
            }
        }

    }

    private void showCallSupportDialog() {
        final PromptDialog promptDialog = new PromptDialog(this, getString(R.string
                .remind_content), getString(R.string.confirm), getString(R.string.cancel));
        promptDialog.show();
        promptDialog.setClickCallback(new PromptDialog.ClickCallback() {
            @Override
            public void doBlueBtn() {
                promptDialog.dismiss();
            }

            @Override
            public void doGrayBtn() {
                companyPhone = getString(R.string.company_phone_number);
                // Below Android 6.0 the permission is granted at install, so the dial intent
                // starts at once. From 6.0 on, the permission is requested first when it is
                // missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(AboutUsActivity.this, android.Manifest
                            .permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AboutUsActivity.this, new String[]
                                {android.Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        Intent phoneIntent = new Intent();
                        phoneIntent.setAction(Intent.ACTION_DIAL);
                        phoneIntent.setData(Uri.parse("tel:" + companyPhone));
                        startActivity(phoneIntent);
                    }
                } else {
                    Intent phoneIntent = new Intent();
                    phoneIntent.setAction(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse("tel:" + companyPhone));
                    startActivity(phoneIntent);
                }
                // The dialog closes as soon as the request or the dial starts, without waiting for
                // the permission answer.
                promptDialog.dismiss();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.support_phone_layout:
                showCallSupportDialog();
                break;
            case R.id.check_app_version_layout:
                //app内部更新
                if (hasAppUpdate) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //8.0及以上直接检查是否有安装未知来源应用的权限
                        if (!getPackageManager().canRequestPackageInstalls()) {
                            //没有权限去设置允许安装
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            startActivityForResult(intent, 3);
                            return;
                        }
                    }
                    // The record is reloaded here rather than kept from initViews; if it is gone
                    // by now, no dialog is shown.
                    AppSoft appSoft = AppPrefs.loadAppSoft(MyApplication.instance().getAppConfig().
                            getProductName());
                    if (appSoft != null) {
                        Dialog appUpgrade = new AppUpgrade(AboutUsActivity.this, MyApplication
                                .instance().getAppConfig().getDataName(), appSoft);
                        appUpgrade.show();
                        // Made non-cancelable so that Back and outside taps cannot close the
                        // upgrade dialog.
                        appUpgrade.setCancelable(false);
                    }
                }
                break;
            case R.id.check_firmware_version_layout:
                // Unlike the app row, this row checks no install permission before the firmware
                // dialog.
                if (hasFirmwareUpdate) {
                    AppSoft appSoft = AppPrefs.loadAppSoft(MyApplication.instance().getAppConfig()
                            .getSleepProductName());
                    if (appSoft != null) {
                        Dialog sleepUpgrade = new FirmwareUpgradeDialog(AboutUsActivity.this,
                                MyApplication.instance().getAppConfig().getDataName(), appSoft);
                        sleepUpgrade.show();
                        sleepUpgrade.setCancelable(false);
                    }
                }
                break;
            case R.id.about_cancel_btn:
                finish();
                break;
            case R.id.iv_icon:
                clickCount += 1;
                if (clickCount >= 5) {
                    clickCount = 0;
                }
                break;
        }
    }

}
