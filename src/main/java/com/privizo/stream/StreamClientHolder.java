/*
 * Hands out clients from SocketClient.create: getShared keeps the first one in a static field,
 * while getClient makes a new one on every call.
 */
package com.privizo.stream;

public final class StreamClientHolder {

    private static StreamClientApi sharedClient;

    public static StreamClientApi getShared() {
        if (sharedClient == null) {
            sharedClient = SocketClient.create();
        }
        return sharedClient;
    }

    public static StreamClientApi getClient() {
        return SocketClient.create();
    }

}
