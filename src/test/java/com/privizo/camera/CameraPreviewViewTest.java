/*
 * Tests ImageConverter on hand-built YUV data and camera-style frames, then runs CameraPreviewView
 * end to end. For the view, each step's frame is analysed by the view's own converter, and the
 * results are written into the view's private fields by reflection, in place of the camera
 * callback. The main looper and real time advance 10 ms together each step, until the view calls
 * complete with a JSON heart-rate result or 90 s pass.
 */
package com.privizo.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Looper;

import com.caldato.AppTest;
import com.privizo.ai.light.ImageConverter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

public class CameraPreviewViewTest extends AppTest {

    /**
     * A YUV_420_888 frame as a camera hands it over: rows padded to a stride, U and V interleaved
     * (pixel stride 2). rgbAt gives each pixel's colour; chroma comes from each 2x2 block's first.
     */
    static final class Frame extends Image {
        final int w, h, stride;
        final byte[] y, uv;

        Frame(int w, int h, IntBinaryOperator rgbAt) {
            this.w = w;
            this.h = h;
            // Rows carry four bytes of padding, so the row stride differs from the width and
            // readers must use getRowStride.
            stride = w + 4;
            y = new byte[stride * h];
            // The interleaved UV buffer holds h/2 padded rows; an 8x8 frame gives 12 * 8 / 2 = 48
            // bytes.
            uv = new byte[stride * h / 2];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int c = rgbAt.applyAsInt(col, row), r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                    // Integer BT.601 video-range conversion. For pure green, 129 * 255 + 128 =
                    // 33023, and >> 8 gives 128, so Y = 144.
                    y[row * stride + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    // Chroma is taken only from the top-left pixel of each 2x2 block, U at the
                    // even offset and V right after it.
                    if (row % 2 == 0 && col % 2 == 0) {
                        uv[row / 2 * stride + col] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        uv[row / 2 * stride + col + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
        }

        private Plane plane(byte[] data, int offset, int length, int pixelStride) {
            // slice gives a buffer whose position is 0 and whose remaining() equals length,
            // whatever the offset.
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, length).slice();
            return new Plane() {
                public int getRowStride() { return stride; }
                public int getPixelStride() { return pixelStride; }
                public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override
        public Plane[] getPlanes() {
            // Each plane ends at its last real pixel, not at a padded row end. For 8x8, Y is 12 *
            // 7 + 8 = 92 bytes and each chroma plane is 12 * 3 + 7 = 43.
            int chroma = stride * (h / 2 - 1) + w - 1;
            // U and V share the uv array, V starting one byte later, both with pixel stride 2.
            return new Plane[] {plane(y, 0, stride * (h - 1) + w, 1), plane(uv, 0, chroma, 2), plane(uv, 1, chroma, 2)};
        }

        public int getFormat() { return ImageFormat.YUV_420_888; }
        public int getWidth() { return w; }
        public int getHeight() { return h; }
        public long getTimestamp() { return 0; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        public void close() { }
    }

    private static final int ORANGE = Color.rgb(255, 128, 0), GREEN = Color.rgb(0, 255, 0);

    @Test
    public void converterGivesRgbaPixelsAndHsvOfFrames() {
        // 4x2 planar YUV 4:2:0, BT.601 video range: red on the left, blue on the right
        byte[] yuv = {81, 81, 41, 41, 81, 81, 41, 41, 90, (byte) 240, (byte) 240, 110};
        byte[] rgba = new byte[32];
        ImageConverter.yuv420ToRgb(yuv, 4, 2, rgba);
        for (int i = 0; i < 8; i++) {
            // Columns 0 and 1 must be red RGBA (FF 00 00 FF) and columns 2 and 3 blue (00 00 FF
            // FF); -1 is 0xFF.
            byte[] expected = i % 4 < 2 ? new byte[] {-1, 0, 0, -1} : new byte[] {0, 0, -1, -1};
            assertArrayEquals(expected, Arrays.copyOfRange(rgba, 4 * i, 4 * i + 4));
        }
        Bitmap bitmap = ImageConverter.yuvToBitmap(yuv, 4, 2);
        ByteBuffer pixels = ByteBuffer.allocate(32);
        bitmap.copyPixelsToBuffer(pixels);
        // The bitmap's pixel bytes must match what the array conversion produced.
        assertArrayEquals(rgba, pixels.array());
        int left = bitmap.getPixel(0, 0), right = bitmap.getPixel(3, 1);
        // nothing to turn: an immutable bitmap comes back as it was, not recycled
        Bitmap kept = ImageConverter.rotateAndFlip(bitmap.copy(Bitmap.Config.ARGB_8888, false), 0, false);
        assertFalse(kept.isRecycled());
        assertEquals(left, kept.getPixel(0, 0));
        // turned half round, then mirrored: red is back on the left
        Bitmap turned = ImageConverter.rotateAndFlip(bitmap, 180, true);
        // A 180 turn maps (x, y) to (3 - x, 1 - y), and the mirror then maps x to 3 - x, which
        // leaves (x, 1 - y). So (0,0) lands on (0,1) and (3,1) on (3,0).
        assertEquals(left, turned.getPixel(0, 1));
        assertEquals(right, turned.getPixel(3, 0));

        // orange with a green centre: hue, saturation and value of the mean colour (239, 136, 0),
        // then of the centre, then the centre's RGBA; from a converter that had a smaller frame
        Frame frame = new Frame(8, 8, (x, y) -> x / 2 == 2 && y / 2 == 2 ? GREEN : ORANGE);
        ImageConverter converter = new ImageConverter();
        converter.analyzeHsv(new Frame(4, 4, (x, y) -> ORANGE));
        int[] hsv = converter.analyzeHsv(frame);
        // Hue is in tenths of a degree. The mean (239, 136, 0) gives 60 * 136 / 239 ≈ 34.1, so
        // 341, and value 239 / 255 ≈ 94; pure green gives 1200.
        assertArrayEquals(new int[] {341, 100, 94, 1200, 100, 100, 0x00FE00FF}, hsv);

        // NV21 is the Y plane followed by interleaved V and U, so the length is 92 + 43 = 135 for
        // this frame.
        byte[] nv21 = new ImageConverter().toNv21(frame);
        assertEquals(frame.getPlanes()[0].getBuffer().remaining() + frame.getPlanes()[2].getBuffer().remaining(), nv21.length);
        // The first byte after Y must be V of the first block, which is uv[1].
        assertEquals(frame.uv[1], nv21[frame.getPlanes()[0].getBuffer().remaining()]);
    }

    /**
     * Writes a private CameraPreviewView field by name; a name the class lacks throws
     * NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = CameraPreviewView.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void cameraViewReportsHeartRateAfter900GoodTicks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraPreviewView view = new CameraPreviewView(activity);
        activity.setContentView(view);
        List<int[]> ticks = new ArrayList<>();
        String[] result = new String[1];
        boolean[] finger = new boolean[1];
        // Each tick records its err and whether a finger was being shown at that moment.
        view.listener = new CameraPreviewView.SampleListener() {
            public void onReady(int hue, int err) { ticks.add(new int[] {err, finger[0] ? 1 : 0}); }
            public void complete(String json) { result[0] = json; }
        };
        Field converterField = CameraPreviewView.class.getDeclaredField("converter");
        converterField.setAccessible(true);
        // The view's own converter is taken by reflection, so the frames fed here are analysed
        // with the view's converter state.
        ImageConverter converter = (ImageConverter) converterField.get(view);

        view.start();
        long start = System.currentTimeMillis();
        try {
            // Runs on wall-clock time until complete is called or 90 s pass.
            while (result[0] == null && System.currentTimeMillis() - start < 90_000) {
                // what the camera callback does with each frame: a blue first second, then a
                // fingertip whose centre pulses at 72 per minute
                double t = (System.currentTimeMillis() - start) / 1000.0;
                // Green swings between 20 and 50 at 1.2 Hz, 72 per minute, and that moves the
                // centre's hue.
                int g = (int) (35 + 15 * Math.sin(2 * Math.PI * 1.2 * t));
                int[] hsv = converter.analyzeHsv(new Frame(8, 8, (x, y) -> t < 1 ? Color.rgb(40, 60, 200)
                        : x / 2 == 2 && y / 2 == 2 ? Color.rgb(220, g, 10) : Color.rgb(200, 30, 20)));
                String[] fields = {"avgHue", "avgSaturation", "avgValue", "hueSample", "saturationSample", "valueSample"};
                // Only the six HSV entries go into the view, not the seventh RGBA one.
                for (int i = 0; i < fields.length; i++) {
                    set(view, fields[i], hsv[i] & 0xFFFFFF);
                }
                finger[0] = t >= 1;
                // The main looper and real time advance 10 ms together, so the view's ticks keep
                // pace with the frames' clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } finally {
            view.stop();
        }
        assertNotNull("no reading", result[0]);
        // ticks on frames that are not red are errors
        assertTrue(ticks.get(5)[1] == 0 && ticks.stream().allMatch(tick -> tick[1] == 1 || tick[0] == 1));
        // The last tick before the result must carry no error.
        assertEquals(0, ticks.get(ticks.size() - 1)[0]);

        JSONObject json = new JSONObject(result[0]);
        // HR must be within 4 of 72.
        assertEquals(72, json.getInt("HR"), 4);
        double stress = json.getDouble("stress");
        assertTrue("stress " + stress, stress >= 0 && stress <= 100);
        JSONArray data = json.getJSONArray("data");
        // The result carries 900 samples, one for each good tick.
        assertEquals(900, data.length());
        int min = Integer.MAX_VALUE, max = 0;
        for (int i = 0; i < data.length(); i++) {
            min = Math.min(min, data.getInt(i));
            max = Math.max(max, data.getInt(i));
        }
        // the centre's hue, 3 to 11 degrees in tenths
        assertTrue(min + ".." + max, min >= 20 && max <= 130 && max - min > 40);
    }
}
