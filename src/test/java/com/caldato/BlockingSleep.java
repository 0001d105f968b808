/*
 * Replaces SystemClock.sleep under Robolectric: each call releases one permit on SLEEPS and then
 * blocks the calling thread for the requested milliseconds, so a test can acquire permits to learn
 * that a sleep has started.
 */
package com.caldato;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.concurrent.Semaphore;

/**
 * SystemClock.sleep blocks as on a device (Robolectric's returns at once, so DataCache's upload
 * loop would spin) and is counted.
 */
@Implements(SystemClock.class)
public class BlockingSleep extends ShadowPausedSystemClock {
    public static final Semaphore SLEEPS = new Semaphore(0);

    @Implementation
    protected static void sleep(long millis) {
        // The permit is released before blocking, so a waiter wakes while the sleeper is still
        // asleep; permits add up one per call.
        SLEEPS.release();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
