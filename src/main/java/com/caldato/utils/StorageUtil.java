/*
 * Helpers for external storage that create the LifeData/head folder when storage is mounted, check
 * the mount state, load a Bitmap from a path, and encode a Bitmap as PNG bytes.
 */
package com.caldato.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class StorageUtil {


    public static void ensureDataDir() {
        boolean sdcardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        String path = null;
        File rootDir = null;
        if (sdcardExist) {
            path = Environment.getExternalStorageDirectory().getPath() + "/LifeData/head";//文件存储路径
            rootDir = new File(path);
            if (!rootDir.exists()) {
                // mkdirs also creates any missing parent folders.
                rootDir.mkdirs();//若文件夹不存在则创建文件夹
            }

        }
    }

    public static boolean isMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    public static Bitmap loadBitmap(String path) {
        Bitmap bmp = null;
        try {
            File file = new File(path);
            // Returns null when the file does not exist or decoding throws; decodeFile itself also
            // returns null for data it cannot decode.
            if (file.exists())
                bmp = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
        }
        return bmp;
    }


    public static byte[] toPngBytes(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        // Recycling happens only after compress has written the bytes. When recycle is true, the
        // caller must not use bmp afterwards.
        if (recycle) {
            bmp.recycle();
        }
        byte[] data = bos.toByteArray();
        try {
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

}
