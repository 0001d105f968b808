/*
 * Robolectric tests of the wave views, each of which draws on its own thread into a SurfaceHolder;
 * here the holder is a bitmap, and every posted frame is copied for pixel checks. A test lays a
 * view out, feeds it samples, waits until a chosen pixel shows the wave and a few more frames are
 * posted, then parks the drawing thread so that its sleeps stop. The colour helpers allow for
 * anti-aliasing. Expected positions are worked out from each view's grid spacing, sample width and
 * centre line.
 */
package com.privizo.ui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View.MeasureSpec;

import com.caldato.AppTest;
import com.privizo.util.WaveData;
import com.privizo.util.WaveDataParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntFunction;
import java.util.function.Predicate;

public class WaveViewsTest extends AppTest {

    /** The surface: the view draws into a bitmap, and each post keeps a copy of it. */
    static final class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * 720 x 600 covers the 700 x 300 layout used by the tests, so every checked point lies
         * inside the bitmap.
         */
        final Bitmap bitmap = Bitmap.createBitmap(720, 600, Bitmap.Config.ARGB_8888);
        /**
         * These fields are volatile because the drawing thread writes them while the test thread
         * polls them in await.
         */
        volatile Bitmap shown;
        volatile int posts;

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The copy is needed because the next lockCanvas draws into the same bitmap; checks
            // read the copy, so they never see a half-drawn frame.
            shown = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            posts++;
        }
    }

    /**
     * Parks the view's drawing thread for good on a surface that never gives a canvas: its sleeps
     * would move the clock of the tests after this one.
     */
    private static void park(WaveView view) {
        // The new holder takes effect at the thread's next lockCanvas, which then never returns;
        // LockSupport.park may return without cause, hence the loop.
        view.surfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                while (true) {
                    LockSupport.park();
                }
            }
        };
    }

    private static final Context CONTEXT = RuntimeEnvironment.getApplication();

    private static boolean black(Surface surface, int x, int y) {
        int c = surface.shown.getPixel(x, y);
        // Mostly opaque: an anti-aliased line of 2 px covers a row it crosses off centre in part.
        return Color.alpha(c) > 160 && Color.red(c) < 64 && Color.green(c) < 64 && Color.blue(c) < 64;
    }

    private static boolean white(Surface surface, int x, int y) {
        int c = surface.shown.getPixel(x, y);
        return Color.alpha(c) == 255 && Color.red(c) > 192 && Color.green(c) > 192 && Color.blue(c) > 192;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /** Gives the view a bitmap surface and lays it out at 700 x 300 unless it is in a window. */
    private static Surface laidOut(WaveView view) {
        Surface surface = new Surface();
        view.surfaceHolder = surface;
        // A view in a window is measured by its layout pass, so only a detached view is measured
        // here.
        if (view.getParent() == null) {
            view.measure(exactly(700), exactly(300));
        }
        return surface;
    }

    /**
     * Lays the view out at 700 x 300 (unless it is in a window) on a bitmap surface and feeds it a
     * second's worth of samples plus 70, as a screen would. The drawing thread takes seven per
     * frame while more than a second's worth is queued, so it draws the first 70. Waits until the
     * wave shows.
     */
    private static Surface feed(WaveView view, IntFunction<Object> sample, Predicate<Surface> shows)
            throws Exception {
        Surface surface = laidOut(view);
        for (int i = 0; i < view.getFs() + 70; i++) {
            view.addData(sample.apply(i));
        }
        try {
            await(() -> surface.shown != null && shows.test(surface));
            // Three more posts are awaited after the match, so the later assertions read a frame
            // drawn after the one that first matched.
            int posts = surface.posts;
            await(() -> surface.posts > posts + 2);
            return surface;
        } finally {
            // The finally block parks the thread even when a wait fails, so its sleeps cannot
            // reach later tests.
            park(view);
        }
    }

    /**
     * Builds one single-channel sample; mark asks the view to draw a mark for that sample.
     */
    private static WaveDataParser.WaveSample ecg(int value, boolean mark) {
        WaveDataParser.WaveSample sample = new WaveDataParser.WaveSample();
        sample.values = new int[]{value};
        sample.flags = new int[]{0};
        sample.mark = mark;
        return sample;
    }

    @Test
    public void ecgWaveDrawsTheTakenSamplesAndTheirMarks() throws Exception {
        ECGWaveView view = new ECGWaveView(CONTEXT);
        // 125 samples a second; spacing 300/40 = 7.5 px, 466 samples across, 1.5 px each. Value
        // 100 lies 100 * 4.8828 / 1000 * 75 = 36.6 px below the centre line 150.
        Surface surface = feed(view, i -> ecg(100, i == 50), s -> black(s, 50, 186));
        // The 70 drawn samples span 70 * 1.5 = 105 px, so at x 130 the line at y 186 has already
        // ended.
        assertFalse(black(surface, 130, 186));
        // Sample 50 is marked, so at 50 * 1.5 = 75 px there is black high up at y 60; at sample
        // 40, which has no mark, there is none.
        assertTrue(black(surface, (int) (50 * view.sampleWidth), 60));
        assertFalse(black(surface, (int) (40 * view.sampleWidth), 60));
    }

    @Test
    public void dataWaveDrawsAroundItsBaseline() throws Exception {
        DataWaveView view = new DataWaveView(CONTEXT, null);
        // Baseline 4 boxes of 5 spacings = 150 px; the wave in white.
        Surface surface = feed(view, i -> ecg(100, false), s -> white(s, 50, 186));
        // Past the drawn samples the bitmap stays fully transparent, so this view paints no
        // background there.
        assertEquals(0, Color.alpha(surface.shown.getPixel(130, 186)));
    }

    @Test
    public void slpWaveDrawsAroundItsBaseline() throws Exception {
        SlpWaveView view = new SlpWaveView(CONTEXT);
        // 50 samples a second over 3 boxes: spacing 10, baseline 150, 5 px per sample. Value 100
        // lies 48.8 px below the baseline.
        Surface surface = feed(view, i -> {
            WaveData.Sample sample = new WaveData.Sample();
            sample.values = new int[]{100};
            sample.flags = new int[]{0};
            return sample;
        }, s -> black(s, 105, 198));
        // 70 samples at 5 px each end at 350 px, so x 400 is past the wave; y 198 is the baseline
        // 150 plus 48.8, rounded down.
        assertFalse(black(surface, 400, 198));
    }

    @Test
    public void ecgReportDrawsASineAtItsScaleInsideTheView() throws Exception {
        // The report view is placed in an activity window, so its size comes from the layout pass
        // and the test display rather than from a measure call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ECGReportView report = new ECGReportView(activity);
        activity.setContentView(report);
        shadowOf(Looper.getMainLooper()).idle();
        // The test display has 320 dpi: a spacing is about 1 mm, 12.6 px; 4 boxes of 10 mm high.
        assertEquals(320 / 25.4, report.gridSpacing, 0.05);
        // 4 boxes of 10 spacings at about 12.6 px give about 503.9 px, which is truncated to 503.
        assertEquals(503, report.viewHeight);
        // A sine of amplitude 100 over 60 samples: 100 * 4.8828 / 1000 * 10 spacings = 61 px.
        Surface surface = feed(report, i -> ecg((int) (100 * Math.sin(2 * Math.PI * i / 60)), false),
                s -> black(s, (int) (45 * report.sampleWidth), (int) (report.centerY - 61)));
        // Positive values are drawn below the centre: sample 15, at +100, is black 61 px below the
        // centre and clear 61 px above it, while sample 45, at -100, showed above the centre.
        assertTrue(black(surface, (int) (15 * report.sampleWidth), (int) (report.centerY + 61)));
        assertFalse(black(surface, (int) (15 * report.sampleWidth), (int) (report.centerY - 61)));
        // The lower peak lies inside the view's height, so the wave is not clipped.
        assertTrue(report.centerY + 61 < report.getHeight());
    }

    @Test
    public void slpWaveClockKeepsPaceAndItsThreadEndsWithTheSurface() throws Exception {
        SlpWaveView view = new SlpWaveView(CONTEXT);
        Surface surface = laidOut(view);
        // At 50 Hz each frame advances the view's clock 140 ms and sleeps about as long.
        long uptime = SystemClock.uptimeMillis();
        // At 50 Hz, seven samples take 140 ms, so 1400 ms on the view's clock is ten frames; if
        // that clock ran more than 1.5 times ahead of real uptime, the thread would not be
        // sleeping between frames.
        long cost = view.getCostTime();
        await(() -> view.getCostTime() - cost >= 1400);
        assertTrue(view.getCostTime() - cost < (SystemClock.uptimeMillis() - uptime) * 1.5);

        // Destroying the surface has to end the drawing executor, and creating it again has to
        // start the clock moving again.
        view.surfaceDestroyed(surface);
        await(view.executor::isTerminated);
        view.surfaceCreated(surface);
        long resumed = view.getCostTime();
        await(() -> view.getCostTime() > resumed);
        park(view);
    }

    @Test
    public void ecgWaveWritesOnAfterANarrowerMeasure() throws Exception {
        ECGWaveView view = new ECGWaveView(CONTEXT);
        laidOut(view);
        for (int i = 0; i < view.getFs() + 70; i++) {
            view.addData(ecg(100, false));
        }
        // writeIndex reaching 70 means the samples queued beyond a second's worth have been
        // written, as in feed.
        await(() -> view.writeIndex == 70);
        // 50 px hold 33 samples: writing starts again at the buffer's start.
        view.measure(exactly(50), exactly(300));
        // These 14 samples are two frames of seven; they are written from index 0, so writeIndex
        // reads 14, not 84.
        for (int i = 0; i < 14; i++) {
            view.addData(ecg(100, false));
        }
        await(() -> view.writeIndex == 14);
        park(view);
    }

    private static boolean red(Surface surface, int x, int y) {
        int c = surface.shown.getPixel(x, y);
        return Color.alpha(c) > 160 && Color.red(c) > 192 && Color.green(c) < 64 && Color.blue(c) < 64;
    }

    @Test
    public void normalReportDrawsTheAddedData() throws Exception {
        // This view is drawn by a direct draw call, not by a thread: the wave goes to its holder's
        // bitmap and the grid to the canvas passed to draw, as the checks on grid show.
        NormalWaveReportView report = new NormalWaveReportView(CONTEXT);
        Surface surface = new Surface();
        report.holder = surface;
        report.measure(exactly(700), exactly(200));
        // The view is laid out 6000 px wide although it was measured at 700, because 6000 px is
        // the width a full set of 900 samples spans.
        report.layout(0, 0, 6000, 200);
        int[] data = new int[60];
        // Sample 0 stays 0 and the others are 100, so the minimum lies at 200 / 10 = 20 px and the
        // maximum at 20 + 0.8 * 200 = 180 px.
        Arrays.fill(data, 1, 60, 100);
        report.addData(data);
        Bitmap grid = Bitmap.createBitmap(6000, 200, Bitmap.Config.ARGB_8888);
        report.draw(new Canvas(grid));
        // The smallest lies a tenth of 200 px below the top, the largest 0.8 * 200 px further
        // down, in red.
        assertEquals(Color.RED, surface.shown.getPixel(100, 180));
        // 60 samples at 6000 / 900 = 6.7 px each end near 400 px, so nothing is drawn at x 500.
        assertEquals(0, Color.alpha(surface.shown.getPixel(500, 180)));
        assertNotEquals(0, Color.alpha(grid.getPixel(10, 33)));

        // A positive minimum, and a flat set, lie on the same top line.
        Arrays.fill(data, 0, 59, 900);
        data[59] = 1000;
        report.addData(data);
        report.draw(new Canvas(grid));
        // At x 100, sample 15 is still 900, the minimum of this set, so it lies on the top line at
        // 20 px.
        assertTrue(red(surface, 100, 20));
        Arrays.fill(data, 50);
        report.addData(data);
        report.draw(new Canvas(grid));
        // With every value equal, the line still lies on the top line at 20 px.
        assertTrue(red(surface, 100, 20));

        // A full set spans the 6000 px: sample 90 of 900 lies at 600 px.
        data = new int[900];
        data[90] = 100;
        report.addData(data);
        report.draw(new Canvas(grid));
        // Sample 90 lies at 90 * 6000 / 900 = 600 px; the steep spike from 0 up to 100 and back
        // down passes through x 600 just above its lowest point at 180 px.
        assertTrue(red(surface, 600, 177));

        // Under 6 px high the grid still ends.
        report.measure(exactly(700), exactly(5));
        // The draw runs on a daemon thread joined for at most 5 s, so a grid loop that never ends
        // fails the test instead of hanging it, and the JVM can still exit.
        Thread draw = new Thread(() -> report.draw(new Canvas(grid)));
        draw.setDaemon(true);
        draw.start();
        draw.join(5000);
        assertFalse(draw.isAlive());
    }
}
