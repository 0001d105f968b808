/*
 * Application object that sets up shared services when the process starts: the default
 * pull-to-refresh header and footer, ads, the image loader, a media player and the Light
 * component. It also exposes itself and an AppInfo config to the rest of the app. The refresh
 * defaults are registered in a static block, so they are in place before any SmartRefreshLayout is
 * built.
 */
package com.caldato.ui;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.caldato.AppInfo;
import com.caldato.GoogleAdsOpenAppManager;
import com.caldato.R;
import com.privizo.AppConfig;
import com.caldato.utils.LogUtil;
import com.privizo.BaseApplication;
import com.privizo.ai.light.Light;
import com.privizo.service.OssStore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * sInstance is set in onCreate, so instance() returns null until the application has been
 * created.
 */
public class MyApplication extends BaseApplication {

    private static MyApplication sInstance;
    /**
     * Returned by getAppConfig. It is created with the object, so it is available even before
     * onCreate runs.
     */
    private AppInfo appConfig = new AppInfo();

    private GoogleAdsOpenAppManager adsManager;

    static {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout refreshLayout) {
                // The header and footer creators give the layout the same primary colours, the
                // common background with black, and differ only in the arrow image.
                refreshLayout.setPrimaryColorsId(R.color.common_bg_color, android.R.color.black);
                ClassicsHeader header = new ClassicsHeader(context);
                header.setArrowResource(R.mipmap.pull_down);
                return header;
            }
        });
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout refreshLayout) {
                refreshLayout.setPrimaryColorsId(R.color.common_bg_color, android.R.color.black);
                ClassicsFooter footer = new ClassicsFooter(context);
                footer.setArrowResource(R.mipmap.pull_up);
                return footer;
            }
        });
    }

    /**
     * 非系统的API屏蔽调用警告
     */
    private void disableHiddenApiWarning() {
        // Any reflection failure, such as a missing class, method or field, is swallowed and
        // leaves the warning behaviour unchanged.
        try {
            Class<?> aClass = Class.forName("android.app.ActivityThread");
            Method declaredMethod = aClass.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown");
            if (mHiddenApiWarningShown != null) {
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * ImageLoader 图像加载
     */
    public static void initImageLoader(Context context) {
        // Three loader threads run at priority NORM_PRIORITY - 2, that is 3, and take the newest
        // request first (LIFO), so images for what was just shown load before older ones.
        // Downloads give up after 5 s to connect and 30 s to read.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2).tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000)).writeDebugLogs().build();
        ImageLoader.getInstance().init(config);
    }


    public static MyApplication instance() {
        return sInstance;
    }


    @Override
    public AppConfig getAppConfig() {
        return appConfig;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super, so the components set up below can already call instance().
        sInstance = this;
        Light.getInstance().init(this);
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        adsManager = new GoogleAdsOpenAppManager(this);

        // Static bucket name for OssStore, set once when the application is created.
        OssStore.BUCKET = "privizo";
        initImageLoader(getApplicationContext());
        disableHiddenApiWarning();
        com.kunminx.player.PlayerManager.getInstance().init(this, result -> {
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Logged under BaseApplication rather than under this class.
        LogUtil.log(BaseApplication.class, null, "LowMemory", null);
    }

}
