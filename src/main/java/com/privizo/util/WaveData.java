package com.privizo.util;

/**
 * Wave data as SlpWaveView draws it.
 */
public final class WaveData {

    public static class Sample {
        public int[] values;
        public int[] flags;
        public boolean marked;
    }
}
