/*
 * Sets up a full-screen activity base that keeps the screen on, hides the title bar, draws content
 * under transparent system bars and asks for a fixed set of runtime permissions as soon as it is
 * created. onCreate finishes the window setup before it asks for permissions. Callers can also use
 * requestPermission, which stores its request code in a shared field. onRequestPermissionsResult
 * checks incoming results against that field and passes them to the overridable permissionSuccess
 * or permissionFail hooks. On any denial it also shows a dialog that opens this app's settings
 * page.
 */
package com.privizo.ui.control;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.privizo.R;
import com.privizo.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {
    private final String TAG = "BaseActivity";

    /**
     * Request code that onRequestPermissionsResult answers to. requestPermission overwrites it, so
     * only the results of the latest call reach the success and failure hooks.
     */
    private int requestCode = 0x99;

    /**
     * Code used by requestLocationPermission and requestAllPermissions. Results under it reach the
     * hooks only when requestCode was last set to the same value, 127.
     */
    private final int locationRequestCode = 127;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         *常亮不锁屏，在代码中动态设置屏幕常亮
         */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The platform accepts requestWindowFeature only before content is added to the window, so
        // this call has to come before any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏系统标题栏(页面上方文字栏)
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        applyImmersiveWindow();
        // Runs on every creation, but requestAllPermissions lists only permissions not yet
        // granted, so an app that already holds them all sees no prompt.
        requestAllPermissions();
    }

    /**
     * 使用沉浸式窗口 更加像APP 风格
     */
    private void applyImmersiveWindow() {
        final Window window = this.getWindow();

        // Versions above 21 draw content behind transparent bars. Version 21 and older take the
        // else branch, which uses translucent bars and an added status bar view.
        if (Build.VERSION.SDK_INT > 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // LAYOUT_STABLE together with LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION lets the
            // layout extend under the status and navigation bars while both stay visible.
            int systemUIFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            systemUIFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            systemUIFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(systemUIFlags);

            // The colors set by setStatusBarColor and setNavigationBarColor take effect only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent flags, cleared above,
            // unset.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            // Because content is laid out under the bars, fitsSystemWindows pads it back out of
            // them. The first child gets the flag when a layout is already set. When none has been
            // set yet, the content frame itself takes it.
            ViewGroup contentView = findViewById(Window.ID_ANDROID_CONTENT);
            View childView = contentView.getChildAt(0);
            if (childView != null) {
                childView.setFitsSystemWindows(true);
            } else {
                contentView.setFitsSystemWindows(true);
            }

        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            ViewGroup contentView = findViewById(Window.ID_ANDROID_CONTENT);
            // A plain view as tall as the status bar, with the title_bg drawable as background, is
            // appended to the content frame so that the translucent bar area shows that
            // background.
            View statusBarView = new View(this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.getStatusBarHeight(this));
            statusBarView.setLayoutParams(lp);
            statusBarView.setBackgroundResource(R.drawable.title_bg);
            contentView.addView(statusBarView);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "===onDestroy===");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for the code last stored in requestCode are handled. Any other code,
        // including 127, goes to the superclass alone.
        if (requestCode == this.requestCode) {
            // An empty grantResults array, which the system delivers when the request is
            // interrupted, passes allGranted and is reported as success.
            if (allGranted(grantResults)) {
                permissionSuccess(this.requestCode);
            } else {
                // The failure hook runs first, and the settings dialog is shown after it whether
                // or not a subclass overrides the hook.
                permissionFail(this.requestCode);
                showPermissionDialog();
            }
        }
    }


    /**
     * 没有获取到权限的回调
     *
     * @param requestCode
     */
    public void permissionFail(int requestCode) {
        Log.d(TAG, "获取权限失败:" + requestCode);
    }

    /**
     * 获取到权限的回调
     *
     * @param requestCode
     */
    public void permissionSuccess(int requestCode) {
        Log.d(TAG, "获取权限成功:" + requestCode);
    }


    /**
     * 申请定位权限
     */
    public void requestLocationPermission() {
        // 判断Android版本是否大于等于23
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // Collects only the location permissions not yet granted, so when both are held no
            // request is made.
            ArrayList<String> array = new ArrayList<String>();
            if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (array.size() > 0) {
                String[] strRequestPermissions = new String[array.size()];
                array.toArray(strRequestPermissions);
                requestPermissions(strRequestPermissions, locationRequestCode);
            }
        }
    }


    /**
     * Stores requestCode first so the later result callback can match it. When every permission is
     * already held, the success hook runs at once with no system prompt. Otherwise only the
     * permissions from getDeniedPermissions are requested.
     */
    public void requestPermission(String[] permissions, int requestCode) {
        this.requestCode = requestCode;
        if (hasPermissions(permissions)) {
            permissionSuccess(this.requestCode);
        } else {
            List<String> deniedPerms = getDeniedPermissions(permissions);
            ActivityCompat.requestPermissions(this, deniedPerms.toArray(new String[deniedPerms.size()]), this.requestCode);
        }
    }

    /**
     * Below API 23 this reports true, so requestPermission goes straight to the success hook. An
     * empty array also yields true.
     */
    private boolean hasPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for an empty array, because the loop finds no denial.
     */
    private boolean allGranted(int[] permissions) {
        for (int grantResult : permissions) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(23)
    private void requestAllPermissions() {

        // Checks each permission in a fixed order and asks for all the missing ones in one prompt
        // under locationRequestCode. Nothing is requested below API 23 or when every permission is
        // held.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> array = new ArrayList<String>();
            if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (this.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.BLUETOOTH);
            }
            if (this.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
            if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (this.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.CALL_PHONE);
            }

            if (this.checkSelfPermission(Manifest.permission.READ_LOGS) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.READ_LOGS);
            }
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (this.checkSelfPermission(Manifest.permission.SET_DEBUG_APP) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.SET_DEBUG_APP);
            }
            if (this.checkSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
            }
            if (this.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.GET_ACCOUNTS);
            }
            if (this.checkSelfPermission(Manifest.permission.WRITE_APN_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.WRITE_APN_SETTINGS);
            }
            if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.CAMERA);
            }

            if (array.size() > 0) {
                String[] strRequestPermissions = new String[array.size()];
                array.toArray(strRequestPermissions);
                requestPermissions(strRequestPermissions, locationRequestCode);
            }
        }
    }


    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> perms = new ArrayList<String>();
        for (String permission : permissions) {
            // A permission is kept when it is not granted or when the system advises showing a
            // rationale for it. The input order is preserved.
            if ((ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                perms.add(permission);
            }
        }
        return perms;
    }


    /**
     * Returns true when the permission is held or a rationale should be shown. It appends the
     * permission to the list and returns false only when the permission is missing and no
     * rationale is pending.
     */
    @TargetApi(23)
    private boolean collectPermission(ArrayList<String> permissions, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // 判断用户是否曾经拒绝过，如果是返回true，否则返回false
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissions.add(permission);
                return false;
            }
        } else {
            return true;
        }
    }


    private void showPermissionDialog() {
        AlertDialog permissionDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.tile_remind))
                .setMessage(getResources().getString(R.string.info_need_permission))
                .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(getResources().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button's listener is empty, so that button only dismisses
                        // the dialog. This positive button opens the system page where denied
                        // permissions can be granted by hand.
                        openAppSettings();
                    }
                }).show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI tells the application details screen which app to show, here this one.
        Uri uri = Uri.parse("package:" + getPackageName()); //拿到包名
        intent.setData(uri);
        startActivity(intent);
    }
}
