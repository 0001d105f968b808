package com.privizo.util;

import android.os.Environment;

import java.io.File;

/**
 * Housekeeping of folders under external storage.
 */
public class DirUtil {

    /**
     * Cleans a cache folder under external storage after an upload scan: drops the ".s" upload
     * markers whose data file is gone. Data files are kept.
     */
    public static void cleanDir(String dirName) {
        File dir = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + dirName);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(".s")
                    && !new File(dir, name.substring(0, name.length() - 2)).exists()) {
                f.delete();
            }
        }
    }
}
