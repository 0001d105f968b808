package com.privizo.ai.light;

public final class ImageUtilNative {

    /**
     * 把yuv420p转rgba
     * @param yuv yuv
     * @param width width
     * @param height height
     * @param rgba 输出buffer
     */
    protected static native void yuv420p2Rgba(byte[] yuv, int width, int height,
                                            byte[] rgba);

    protected static int[] computeAvgHsv(byte[] yuv, int width, int height) {
        // The native call writes all seven slots of this array; the camera view reads indices 0
        // through 5.
        var ret = new int[7];
        yuv420p2AvgHsvRgba(yuv,  width, height, ret);
        return ret;
    }

    // 结果由本地代码写入第四个参数(长度7的数组)
    protected static native void yuv420p2AvgHsvRgba(byte[] yuv,  int width, int height, int[] h1_s3_rgba);

}
