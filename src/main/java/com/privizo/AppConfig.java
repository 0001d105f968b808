/*
 * Abstract getters only. BaseApplication.getAppConfig hands out the subclass, BaseApplication
 * builds the web client from getServerUrl, and BgService passes getOssConfig, getDataFolder and
 * getDataName to the data upload loop.
 */
package com.privizo;

/**
 * The app's settings: product names, storage folders and the hosts it talks to. The values live in
 * the app module (com.caldato.AppInfo).
 */
public abstract class AppConfig {

    /** Base URL of the back end that getWebClient() calls. */
    public abstract String getServerUrl();

    /** Base URL that the object-store token path is appended to. */
    public abstract String getOssConfig();

    /** Endpoint of the object store. */
    public abstract String getOssEndpoint();

    /** Base URL that uploaded head images are read from (object key appended). */
    public abstract String getImageHost();

    /** Base URL of the music list host. */
    public abstract String getMusicHost();

    /** URL of the stream server. */
    public abstract String getStreamHost();

    public abstract String getHandshakeKey();

    /**
     * MainActivity asks the back end for this product's newest release, with version code 21.
     */
    public abstract String getProductName();

    /**
     * MainActivity asks for this product's newest release with version 0.
     */
    public abstract String getSleepProductName();

    /**
     * BgService passes it to DataCache together with getOssConfig and getDataFolder.
     */
    public abstract String getDataName();

    /** Folder under external storage for the app's own files (head images). */
    public abstract String getFolderName();

    /** Folder under external storage where recorded device data is written. */
    public abstract String getDataFolder();

    /** Folder under external storage for device logs. */
    public abstract String getStorageFolder();
}
