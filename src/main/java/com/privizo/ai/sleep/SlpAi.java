/*
 * Wraps a native analyser from next-lib behind a handle that is created when each instance is
 * built. feed passes hue samples in, the getters read results out, and release terminates the
 * native state, keeps its two position lists, then destroys it. Every native call is guarded by a
 * nonzero handle, so after release or an Init that returns 0 the getters give zero or an empty
 * array. The private notify methods call each registered listener in turn and shield the others
 * from any one listener's exception.
 */
package com.privizo.ai.sleep;

import java.util.ArrayList;
import java.util.List;

public final class SlpAi {

    static {
        try {
            System.loadLibrary("next-lib");
        } catch (Throwable e) {
            System.out.println(System.getProperty("java.library.path"));
            e.printStackTrace();
        }
    }

    public interface SleepListener {
        void onHeartRate(int heartRate);

        void onEvent(SleepEvent event);

        void onStatus(int status);

        void onSummary(SleepEvent event);
    }

    private long elapsedMs = 0;
    /**
     * Native Init runs as part of construction; a result of 0 turns every guarded method into a
     * no-op.
     */
    private long handle = Init();

    public static class SleepEvent {
        public byte status;
        public long startTime;
        public long endTime;
        public int heartRate;
    }

    public int feed(int hue) {
        var n = 0;
        if (handle != 0) {
            n = Add(handle, hue);
        }
        // Adds 5 ms per call whether or not the handle is live, so 200 feeds count as 1000 ms.
        elapsedMs += 5;
        return n;
    }

    public byte getBr() {
        if (handle != 0) {
            return GetBR(handle);
        }
        return 0;
    }

    public byte getEventStatus() {
        if (handle != 0) {
            return GetEventStatus(handle);
        }
        return 0;
    }

    public short getHr() {
        if (handle != 0) {
            return GetHR(handle);
        }
        return 0;
    }

    public long getElapsed() {
        return elapsedMs;
    }

    public int[] getRPosList() {
        if (handle != 0) {
            return GetRPosList(handle);
        }
        return new int[0];
    }

    /**
     * Frees the native state if the caller never released it; repeating release is harmless
     * because release zeroes the handle.
     */
    @Override
    public void finalize() throws Throwable {
        release();
        super.finalize();
    }

    public void release() {
        if (handle != 0) {
            Term(handle);
            // The lists are read between Term and Destroy while the handle is still valid, and
            // they stay in fields after the handle is zeroed.
            rPosList = getRPosList();
            bPosList = getBPosList();
            Destroy(handle);
            handle = 0;
        }
    }

    private void notifyHeartRate(int heartRate) {
        // A listener's exception is printed and the loop moves on to the next listener.
        for (SleepListener rn : listeners) {
            try {
                rn.onHeartRate(heartRate);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyEventCode(int code) {
        for (SleepListener rn : listeners) {
            try {
                rn.onStatus(code);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通知一个事件;
     * @param ev
     */
    private void notifyEvent(SleepEvent ev) {
        for (SleepListener rn : listeners) {
            try {
                rn.onEvent(ev);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通知汇总;
     * @param ev
     */
    private void notifySummary(SleepEvent ev) {
        for (SleepListener rn : listeners) {
            try {
                rn.onSummary(ev);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private final List<SleepListener> listeners = new ArrayList<>();

    public void addListener(SleepListener listener) {
        // Duplicate registrations are ignored, by equality through contains.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public int[] getBPosList() {
        if (handle != 0) {
            return GetBPosList(handle);
        }
        return new int[0];
    }

    private int[] rPosList;
    private int[] bPosList;

    private native long Init();

    private native int Add(long ssh, int iHue);

    private native byte GetBR(long ssh);

    private native byte GetEventStatus(long ssh);

    private native short GetHR(long ssh);

    private native int[] GetRPosList(long ssh);

    private native int[] GetBPosList(long ssh);

    private native int Term(long ssh);

    private native void Destroy(long ssh);
}
