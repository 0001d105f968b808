package com.privizo.util;

/**
 * ECG wave samples as ECGWaveView and DataWaveView draw them.
 */
public final class WaveDataParser {

    public static class WaveSample {
        public int[] values;
        public int[] flags;
        public boolean mark;
    }
}
