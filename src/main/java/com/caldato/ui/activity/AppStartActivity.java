/*
 * Splash screen that starts the background service, checks the display size, prepares storage
 * folders and sets the request root code. After two seconds it makes sure a token exists and opens
 * MainActivity. A launch into an existing task finishes at once, and an incoming data URI is only
 * logged.
 */
package com.caldato.ui.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.caldato.R;
import com.caldato.ui.dialog.TipInfoDialog;
import com.caldato.utils.LogUtil;
import com.privizo.BgService;
import com.privizo.net.OkHttpRequestService;
import com.privizo.util.AppPrefs;
import com.privizo.util.DeviceUtils;
import com.privizo.ui.control.BaseActivity;

import java.io.File;

public class AppStartActivity extends BaseActivity {

    private final String TAG = "AppStartActivity";

    /** Runs the delayed start of MainActivity; dropped when this screen is destroyed first. */
    private final Handler handler = new Handler();

    private void createDataFolders() {
        // mkdir creates one level only, so test is made only if LifeData exists or was just
        // created; both results are ignored.
        String filePath = Environment.getExternalStorageDirectory().getPath() + File.separator +
                "LifeData";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdir();
        }
        File testDir = new File(file, "test");
        if (!testDir.exists()) {
            testDir.mkdir();
        }
    }

    private void checkScreenResolution() {
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bar areas, so the full panel is measured.
        this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Either side below its limit fails the check: 480 by 854 shows the dialog, while 540 by
        // 960 passes.
        if (width < 540 || height < 960) {
            TipInfoDialog tipDialog = new TipInfoDialog(this, getString(R.string.remind),
                    getString(R.string.low_resolution), getString(R.string.I_know));
            tipDialog.show();
            tipDialog.setClickListener(new TipInfoDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    // Ends the whole process with status 1. Until then, the delayed start below
                    // still opens MainActivity after two seconds, even while this dialog is
                    // showing.
                    System.exit(1);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the task already holds activities below this one, as when the launcher resumes an
        // existing task, the splash closes instead of starting the app again.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_appstart);
        Intent intent = new Intent(AppStartActivity.this, BgService
                .class);
        startService(intent);
        checkScreenResolution();
        createDataFolders();
        OkHttpRequestService.getInstance().setRootCode("100002");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String token = AppPrefs.getToken();
                // An empty or missing token is replaced with the device id, so a token is stored
                // before MainActivity opens.
                if (TextUtils.isEmpty(token)) {
                    String androidID = DeviceUtils.getDeviceId(AppStartActivity.this);
                    AppPrefs.saveToken(androidID);
                }
                Intent mainIntent = new Intent(AppStartActivity.this,
                        MainActivity.class);
                AppStartActivity.this.startActivity(mainIntent);
                AppStartActivity.this.finish();
            }

        }, 2000);

        //处理第三方app 调用
        Uri intentData = getIntent().getData();
        if (intentData != null) {
            String scheme = intentData.getScheme();
            String host = intentData.getHost();
            String para = intentData.getQueryParameter("src");
            // A URI without src yields a null para, which is concatenated as the text null.
            String data = scheme + "://" + host + "/src=" + para;
            LogUtil.log(AppStartActivity.class, null, "ThirdPartyAppCall", "para=" + para);
            Log.w(TAG, "ThirdPartyAppCall:" + data);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left within the delay (Back): MainActivity is not opened after all.
        handler.removeCallbacksAndMessages(null);
    }


}
