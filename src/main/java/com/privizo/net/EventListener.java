/*
 * Callback interface for connection open, progress against a total, text messages and errors.
 */
package com.privizo.net;

public interface EventListener {

    void onOpen();

    void onProgress(int progress, long total);

    void onMessage(String message);

    void onError(String message);
}
