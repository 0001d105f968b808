/*
 * Exposes a lazily created single instance whose methods run in the nextlight-lib native library,
 * which is loaded when the class initializes. A failed load is only printed, so later native calls
 * then fail with a link error.
 */
package com.privizo.ai.light;

import android.content.Context;

public final class Light {
    private static Light instance = null;

    static {
        try {
            System.loadLibrary("nextlight-lib");
        } catch (Throwable e) {
            System.out.println(System.getProperty("java.library.path"));
            e.printStackTrace();
        }
    }

    private Light() {

    }

    public static Light getInstance() {
        if (instance == null) {
            instance = new Light();
        }
        return instance;
    }

    public native long init(Context mgr);

    public native int addValue(int hue, int err);

    public native short getS1();

    public native double getS2();

    public native String getSignCode();

    public native void reset();

    public native void term(long start);

    /**
     * Only calls made through this method share this lock; direct addValue, getS1 and reset calls
     * do not take it.
     */
    public synchronized int accumulate(int hue, int err) {
        return this.addValue(hue, err);
    }
}
