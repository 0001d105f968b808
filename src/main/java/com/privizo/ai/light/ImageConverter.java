package com.privizo.ai.light;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 把android提供的Image转为YUV420P或者NV21;
 */
public final class ImageConverter {
    /**
     * Guards the reused output arrays. Both conversion methods take it, so one converter handles
     * one frame at a time.
     */
    private ReentrantLock lock = new ReentrantLock();
    private byte[] packedYuv;
    private byte[] nv21Bytes;

    static {
        try {
            System.loadLibrary("nextlight-lib");
        } catch (Throwable e) {
            System.out.println(System.getProperty("java.library.path"));
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null image. Otherwise it returns the seven values the native HSV pass
     * computes over the packed planar buffer.
     */
    public int[] analyzeHsv(Image image) {
        var yuv = packYuv420(image);
        if (yuv == null) {
            return null;
        }

        return ImageUtilNative.computeAvgHsv(yuv, image.getWidth(), image.getHeight());
    }

    /**
     * Image转nv21;
     * NV21 数据格式是一种 YUV（YCrCb） 格式，
     * 格式中 Y 代表亮度；UV 代表色彩
     * @param image
     * @return  返回nv21格式的字节数据
     */
    public byte[] toNv21(Image image) {
        if (null == image) {
            return null;
        }

        lock.lock();

        // Copies all remaining bytes of plane 0 and then of plane 2 back to back. Row stride is
        // not removed, so padded rows stay in the output.
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer vuBuffer = image.getPlanes()[2].getBuffer();

        // Y plane followed by the interleaved VU plane
        int ySize = yBuffer.remaining();
        int vuSize = vuBuffer.remaining();
        nv21Bytes = new byte[ySize + vuSize];
        yBuffer.get(nv21Bytes, 0, ySize);
        vuBuffer.get(nv21Bytes, ySize, vuSize);

        lock.unlock();

        return nv21Bytes;
    }

    /**
     * Image转yuv420;
     *
     * @param image
     * @return 返回 YUV 格式
     */
    public byte[] packYuv420(Image image) {

        if (null == image) {
            return null;
        }

        lock.lock();
        // Released in finally, so a frame that fails to pack does not block later conversions.
        try {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            // First get the YUV planes from the image
            Image.Plane[] planes = image.getPlanes();

            // Allocated from the first image's size and again when the size changes. 640x480 at
            // 12 bits per pixel gives 460,800 bytes.
            int packedSize = image.getWidth() * image.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;
            if (null == packedYuv || packedYuv.length != packedSize) {
                packedYuv = new byte[packedSize];
            }

            int offset = 0;
            // Scratch row sized by the Y plane's stride. Chroma rows copied into it must fit that
            // length.
            byte[] rowData = new byte[planes[0].getRowStride()];

            // then, pack the current plane.
            for (int i = 0; i < planes.length; ++i)
            {
                ByteBuffer buffer = planes[i].getBuffer();

                int rowStride = planes[i].getRowStride();
                // pixelStride is the number of bytes between adjacent samples of the plane.
                int pixelStride = planes[i].getPixelStride();

                // Chroma planes are half width and half height, so 640x480 gives 320x240 for U and V.
                int w = (i == 0) ? imageWidth : imageWidth / 2;
                int h = (i == 0) ? imageHeight : imageHeight / 2;

                for (int row = 0; row < h; ++row) {

                    // 12 / 8 is 1 in integer math, so the first branch handles tightly packed samples
                    // with pixel stride 1.
                    int bytesPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8;
                    if (pixelStride == bytesPerPixel)
                    {
                        // pixels width is consecutive in memory
                        int length = w * bytesPerPixel;
                        buffer.get(packedYuv, offset, length);

                        // Advance buffer the remainder of the row stride, unless on the last row.
                        // Otherwise, this will throw an IllegalArgumentException because the buffer
                        // doesn't include the last padding.
                        if (h - row != 1) {
                            buffer.position(buffer.position() + rowStride - length);
                        }
                        offset += length;
                    }
                    else
                    {
                        // on the last row of Y,U,V
                        if (h - row == 1)
                        {
                            // use tmp rowData instead, make sure enough after get
                            buffer.get(rowData, 0, image.getWidth() - pixelStride + 1);
                        }
                        else
                        {
                            // Reads the full stride so the buffer lands on the start of the next row.
                            buffer.get(rowData, 0, rowStride);
                        }

                        // remove the interleaved bytes
                        for (int col = 0; col < w; ++col)
                        {
                            // Keeps every pixelStride-th byte. With stride 2, bytes 0, 2 and 4 of the
                            // row become three packed samples.
                            packedYuv[offset++] = rowData[col * pixelStride];
                        }
                    }
                }
            }

            // Final buffer now is in planar YUV420 format
            // The same array is returned on every call, so the next frame overwrites what a
            // caller still holds.
            return packedYuv;
        } finally {
            lock.unlock();
        }
    }

    public static void yuv420ToRgb(byte[] yuv420p, int width, int height, byte[] rgba) {

        if (null == yuv420p || null == rgba) {
            return;
        }
        // Planar 4:2:0 size check: 640x480 needs 460,800 bytes. Any other length returns silently
        // and leaves rgba unchanged.
        if (yuv420p.length != width * height * 3 / 2) {
            return;
        }
        ImageUtilNative.yuv420p2Rgba(yuv420p, width, height, rgba);
    }

    /**
     * Expects width times height times 4 bytes. copyPixelsFromBuffer throws if the buffer holds
     * fewer.
     */
    public static Bitmap rawToBitmap(byte[] rawDecodedByteBuffer, int width, int height) {
        ByteBuffer wrap = ByteBuffer.wrap(rawDecodedByteBuffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer 从bytebuffer里面写入bitmap
        bitmap.copyPixelsFromBuffer(wrap);
        return bitmap;
    }

    /**
     * 旋转图片, 可选水平翻转;
     * @param bitmap
     * @param angle
     * @param flipX
     * @return
     */
    public static Bitmap rotateAndFlip(Bitmap bitmap, int angle, boolean flipX) {
        // The scale is posted after the rotation, so the flip mirrors the already rotated image.
        Matrix matrix = new Matrix();
        // Rotate the bitmap
        matrix.postRotate(angle);
        if (flipX) {
            matrix.postScale(-1,1);
        }

        // Create a new bitmap and draw the rotated and flipped img
        Bitmap rotatedBitmap = null;
        if (null != bitmap) {
            // Builds the transformed copy and then recycles the input, so callers must not use the
            // bitmap they passed in. With nothing to transform the platform may hand back the
            // input itself, which is then kept.
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, false);

            // Release original img memory
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
            }
        }
        return rotatedBitmap;
    }

    public static Bitmap yuvToBitmap(byte[] yuv, int width, int height) {
        if (yuv == null || width < 0 || height < 0) {
            return null;
        }
        // Four bytes per pixel, so 640x480 needs 1,228,800 bytes. If the size check in yuv420ToRgb
        // fails, the bitmap is built from these untouched zero bytes.
        byte[] bytes = new byte[width * height * 4];
        ImageConverter.yuv420ToRgb(yuv, width, height, bytes);
        return ImageConverter.rawToBitmap(bytes, width, height);
    }
}
