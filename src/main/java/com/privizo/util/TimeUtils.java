package com.privizo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils {

    /**
     * Milliseconds since the epoch.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * For file names: digits and an underscore, e.g. 20240131_235959.
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(time));
    }

    /**
     * Date and time, e.g. 2024-01-31 23:59:59.
     */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * The day, for file names: LogService writes one log file per day, e.g. 20240131.
     */
    public static String formatFileDate(long time) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time));
    }
}
