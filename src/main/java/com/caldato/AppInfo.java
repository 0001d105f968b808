/*
 * Supplies the concrete values behind AppConfig. Each getter returns a constant, so nothing here
 * reads state or changes at run time. The four endpoint constants feed several getters: the
 * object-store one serves as both getOssConfig and getOssEndpoint, and with a trailing slash it is
 * also the image host.
 */
package com.caldato;

import com.privizo.AppConfig;

/**
 * This app's settings. The hosts point at this machine's loopback, where the stand-in servers of
 * stubs/server listen.
 */
public class AppInfo extends AppConfig {

    public static final String SERVER_URL = "http://127.0.0.1:18080";
    public static final String MUSIC_HOST = "http://127.0.0.1:18081";
    public static final String OSS_ENDPOINT = "http://127.0.0.1:18082";
    public static final String STREAM_HOST = "ws://127.0.0.1:18083/stream";

    /**
     * Always false; it is static, so it can be read without an AppInfo instance.
     */
    public static boolean isDebugBuild() {
        return false;
    }

    @Override
    public String getServerUrl() {
        return SERVER_URL;
    }

    @Override
    public String getOssConfig() {
        return OSS_ENDPOINT;
    }

    @Override
    public String getOssEndpoint() {
        return OSS_ENDPOINT;
    }

    @Override
    public String getImageHost() {
        // The slash lets a caller append an object key directly, e.g. a key "a.jpg" gives the
        // endpoint followed by "/a.jpg".
        return OSS_ENDPOINT + "/";
    }

    @Override
    public String getMusicHost() {
        return MUSIC_HOST;
    }

    @Override
    public String getStreamHost() {
        return STREAM_HOST;
    }

    @Override
    public String getHandshakeKey() {
        return "caldato-stream";
    }

    @Override
    public String getProductName() {
        return "caldato";
    }

    @Override
    public String getSleepProductName() {
        return "caldato-slp";
    }

    @Override
    public String getDataName() {
        return "caldato";
    }

    @Override
    public String getFolderName() {
        return "LifeData";
    }

    @Override
    public String getDataFolder() {
        return "LifeData";
    }

    @Override
    public String getStorageFolder() {
        // A subfolder of the same "LifeData" folder that getFolderName and getDataFolder return,
        // so logs sit beside the app's other files.
        return "LifeData/test";
    }
}
