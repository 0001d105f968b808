/*
 * Turns a picked Uri into a file path: directly for file Uris, and through a content query
 * otherwise.
 */
package com.caldato.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File helpers for picked content.
 */
public class FileUtils {

    /**
     * The file path behind a picked image: a file Uri's own path, or the data column the content
     * provider gives; null when it gives none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Asks for the data column only. A null cursor, or one with no rows, leaves path null; the
        // cursor is closed after the read.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
