/*
 * On first creation, puts the music list fragment into main_content and starts two release checks
 * whose results are stored for later; each tap on an entry opens another screen. The report and
 * profile entries read the stored login user through loggedIn() to choose between login, the
 * report and the profile mode.
 */
package com.caldato.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.caldato.R;
import com.caldato.musiclist.MusicListFragment;
import com.caldato.ui.MyApplication;
import com.caldato.ui.mine.UserInfoActivity;
import com.privizo.AppConfig;
import com.privizo.model.AppSoft;
import com.privizo.net.ResultCallback;
import com.privizo.service.ApiPaths;
import com.privizo.service.AppApi;
import com.privizo.ui.activity.ScanDeviceActivity;
import com.privizo.ui.activity.ScanQRStepActivity;
import com.privizo.ui.activity.SetWifiActivity;
import com.privizo.ui.activity.WebViewActivity;
import com.privizo.ui.control.BaseActivity;
import com.privizo.util.AppPrefs;
import com.privizo.util.JsonUtil;

/**
 * The app's main screen: the music list, and an entry to each of the app's screens.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_qr).setOnClickListener(this);
        findViewById(R.id.main_report).setOnClickListener(this);
        findViewById(R.id.main_mine).setOnClickListener(this);
        findViewById(R.id.main_devices).setOnClickListener(this);
        findViewById(R.id.main_set_wifi).setOnClickListener(this);
        findViewById(R.id.main_about).setOnClickListener(this);
        // Runs only on first creation. After a recreation the fragment manager restores the music
        // list itself, so adding it again would stack a second copy, and the release checks would
        // repeat.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_content, new MusicListFragment()).commit();
            checkReleases();
        }
    }

    /**
     * Asks the back end once at start for the newest releases of the app (current version code 21)
     * and of the sleep firmware (whose version is the device's, unknown here), and stores them for
     * AboutUsActivity.
     */
    private void checkReleases() {
        // The same config supplies both product names, so changing a name there changes which
        // release is asked for.
        AppConfig config = MyApplication.instance().getAppConfig();
        checkRelease(config.getProductName(), 21);
        checkRelease(config.getSleepProductName(), 0);
    }

    /**
     * productName is final because the callback uses it to key the stored result, so each
     * product's release is stored separately.
     */
    private void checkRelease(final String productName, int version) {
        AppApi.fetchAppsoft(productName, version, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // Each success replaces the stored release for that product name.
                AppPrefs.saveAppSoft(productName, JsonUtil.fromJson(data, AppSoft.class));
            }

            // A failed check is ignored: nothing is saved and nothing is shown.
            @Override
            public void onFailure(int code, String message, Throwable throwable) {
            }
        });
    }

    /** Whether a user has logged in: the stored login user has a user key. */
    private static boolean loggedIn() {
        // Relies on loadLoginUser never giving null: before any login it must return a user whose
        // uKey is null.
        return AppPrefs.loadLoginUser().uKey != null;
    }

    @Override
    public void onClick(View v) {
        // An id with no case does nothing.
        switch (v.getId()) {
            case R.id.main_qr:
                startActivity(new Intent(this, ScanQRStepActivity.class));
                break;
            case R.id.main_report:
                // Before any login the report has no user: log in first.
                if (!loggedIn()) {
                    // After login, LoginActivity opens a new main screen and finishes, so the
                    // report needs another tap.
                    startActivity(new Intent(this, LoginActivity.class));
                    break;
                }
                // The report URL is the server URL, then ApiPaths.reportUrl, then the user key,
                // e.g. a key "u1" ends the URL in "u1"; the login check above guarantees that key
                // is non-null.
                startActivity(new Intent(this, WebViewActivity.class)
                        .putExtra("title", getString(R.string.main_report))
                        .putExtra("URL", MyApplication.instance().getAppConfig().getServerUrl()
                                + ApiPaths.reportUrl + AppPrefs.loadLoginUser().uKey));
                break;
            case R.id.main_mine:
                // "2": the profile still to be completed, whose failed save leads to login.
                startActivity(new Intent(this, UserInfoActivity.class)
                        .putExtra("userFlag", loggedIn() ? "1" : "2"));
                break;
            case R.id.main_devices:
                // An empty prefix lists the devices of every family.
                startActivity(new Intent(this, ScanDeviceActivity.class)
                        .putExtra(ScanDeviceActivity.KEY_BLE_PREFIX, ""));
                break;
            case R.id.main_set_wifi:
                startActivity(new Intent(this, SetWifiActivity.class));
                break;
            case R.id.main_about:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
        }
    }
}
