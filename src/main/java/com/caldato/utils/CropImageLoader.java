/*
 * Loads the image file at a fixed path on external storage fully into memory and decodes it into a
 * Bitmap. It returns null when the file is missing or reading it fails.
 */
package com.caldato.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CropImageLoader {
    /**
     * The path is built once, when the class loads, from the external storage root.
     */
    static final String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"lifeData/image/image_crop.jpg";

    public CropImageLoader() {
    }

    public Bitmap loadCroppedBitmap() {
        try (InputStream in = new FileInputStream(imagePath)) {
            byte[] st = readStream(in);
            // BitmapFactory returns null for bytes it cannot decode, so a corrupt file also gives
            // null.
            return BitmapFactory.decodeByteArray(st, 0, st.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    private byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        int len = 0;
        // The loop ends when read returns -1 at the end of the stream, copying at most 100 bytes
        // per pass.
        while ((len = inStream.read(buffer, 0, buffer.length)) > 0) {
            outStream.write(buffer, 0, len);
        }
        byte[] bytes = outStream.toByteArray();
        return bytes;
    }

}
