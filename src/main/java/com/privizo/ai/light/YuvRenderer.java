/*
 * Converts a YUV byte array to an ARGB_8888 bitmap with the RenderScript YUV-to-RGB intrinsic, and
 * packs a bitmap's pixels into three-byte groups. The constructor creates the RenderScript context
 * and the script that convertToBitmap reuses. The input and output allocations are built on the
 * first conversion and kept for later ones.
 */
package com.privizo.ai.light;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import java.nio.ByteBuffer;

class YuvRenderer {
    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgb;
    private Type.Builder yuvBuilder;
    private Type.Builder rgbaBuilder;
    private Allocation yuvAllocation;
    private Allocation rgbaAllocation;

    YuvRenderer(Context context) {
        renderScript = RenderScript.create(context);
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(
                renderScript, Element.U8_4(renderScript));
    }

    private Bitmap convertToBitmap(byte[] yuvData, int width, int height) {
        // 创建一个Type.Builder并设置它的大小
        if (yuvBuilder == null) {
            // Sized once, from the first call's array length, width and height, and reused
            // unchanged afterwards.
            yuvBuilder = new Type.Builder(renderScript, Element.U8(renderScript))
                    .setX(yuvData.length);
            yuvAllocation = Allocation.createTyped(
                    renderScript, yuvBuilder.create(), Allocation.USAGE_SCRIPT);
            rgbaBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                    .setX(width).setY(height);
            rgbaAllocation = Allocation.createTyped(
                    renderScript, rgbaBuilder.create(), Allocation.USAGE_SCRIPT);
        }

        // 填充输入Allocation - 这个用来读取yuv数据
        yuvAllocation.copyFrom(yuvData);

        yuvToRgb.setInput(yuvAllocation);
        yuvToRgb.forEach(rgbaAllocation);

        Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        rgbaAllocation.copyTo(bmpout);

        return bmpout;
    }

    private byte[] rgbaToRgb(Bitmap bitmap) {
        ByteBuffer allocate = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(allocate);
        byte[] rgbas = allocate.array();
        // Four bytes per pixel come in and three go out. For example, a 640x480 bitmap gives
        // 1,228,800 bytes in and 921,600 out, with the fourth byte of each group dropped.
        byte[] rgbs = new byte[rgbas.length / 4 * 3];
        for (int i = 0; i < rgbas.length / 4; i++) {
            rgbs[i * 3] = rgbas[i * 4];
            rgbs[i * 3 + 1] = rgbas[i * 4 + 1];
            rgbs[i * 3 + 2] = rgbas[i * 4 + 2];
        }
        return rgbs;
    }
}
