/*
 * Shows a torch-lit camera preview and reduces each frame to averaged HSV values. A fixed-rate
 * timer feeds those values into the shared Light native engine, collects about 30 seconds of
 * readings and reports them as a JSON string. start creates the timer and the Camera2 background
 * thread, then sets up a 640x480 YUV ImageReader whose frames ImageConverter.analyzeHsv reduces on
 * the main thread, and opens camera 0. Once the camera opens, startPreviewSession sends frames to
 * both the reader and this view's surface. The image callback writes the hue fields that
 * sampleFrame reads on the timer thread, and stop ends sampling, closes the camera and quits the
 * background thread.
 */
package com.privizo.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.privizo.ai.light.ImageConverter;
import com.privizo.ai.light.Light;
import com.privizo.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class CameraPreviewView extends SurfaceView {
    private static final String TAG = "CameraPreview";
    /**
     * Minimum Light.getS1 reading that, together with a stable signal, starts collection; it is
     * static, so it applies to every view.
     */
    public static int collectThreshold = 40;

    public interface SampleListener {
        void onReady(int hue, int err);

        void complete(String result);
    }

    /**
     * Set 500 ms after start and cleared by stop; the timer task skips sampleFrame while it is
     * false.
     */
    public boolean running = false;
    public SampleListener listener;
    private boolean collecting = false;
    private long lastReportTime = 0;
    /**
     * Synchronized because sampleFrame fills it on the timer thread while stop may clear it from
     * another thread.
     */
    private final List<Integer> hrSamples = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts consecutive timer ticks whose avgHue lies outside 150..3450; any tick inside that
     * range sets it back to zero.
     */
    private int stableFrames = 0;
    private long lastUpdate = 0;

    private String cameraId;
    private ImageReader imageReader;
    private CameraDevice cameraDevice;
    private CameraManager cameraManager;
    private CameraCaptureSession captureSession;
    private Handler mainHandler, backgroundHandler;
    private ImageConverter converter = new ImageConverter();
    /**
     * These six fields are written by the image callback on the main thread from the native result
     * array and read by sampleFrame on the timer thread.
     */
    private int avgHue;
    private int avgSaturation;
    private int avgValue;
    private int hueSample;
    private int saturationSample;
    private int valueSample;


    public CameraPreviewView(Context context) {
        super(context);
        setupSurfaceCallback();
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupSurfaceCallback();
    }

    private void setupSurfaceCallback() {
        // Keeps the screen on while this surface is shown.
        getHolder().setKeepScreenOn(true);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Closing the device also ends the capture session that targets this surface.
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
            }
        });
    }

    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The session can only be built once the device exists, so preview setup starts from
            // this callback.
            cameraDevice = camera;
            startPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Toast.makeText(getContext(), "摄像头开启失败", Toast.LENGTH_SHORT).show();
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startPreviewSession() {
        try {
            // The request targets both surfaces, and the list given to createCaptureSession names
            // the same two, as Camera2 requires of every request target.
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(imageReader.getSurface());
            builder.addTarget(getHolder().getSurface());

            List<Surface> surfaces = Arrays.asList(imageReader.getSurface(), getHolder().getSurface());
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed while configuration was running; the new
                    // session is then left unused.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;

                    try {
                        // Torch mode keeps the flash lit on every repeating frame, and the fixed
                        // 30..30 range asks auto-exposure for a constant 30 fps.
                        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

                        Range<Integer> fpsRange = Range.create(30, 30);
                        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);

                        CaptureRequest captureRequest = builder.build();
                        // Repeats until the session or device is closed, with no capture-result
                        // callback.
                        captureSession.setRepeatingRequest(captureRequest, null, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Toast.makeText(getContext(), "配置失败", Toast.LENGTH_SHORT).show();
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public int getHR() {
        return Light.getInstance().getS1();
    }

    public int getTimeCost() {
        // 剩余秒数, 约每秒30个样本
        return 30 - (hrSamples.size() / 30);
    }

    private void sampleFrame() {

        // After a completed report, ticks are skipped for 3000 ms; lastReportTime starts at 0, so
        // the first ticks always pass.
        if (System.currentTimeMillis() - lastReportTime < 3000) {
            return;
        }

        // The per-frame hue sample is what reaches the engine; avgHue only decides stability.
        int hue = hueSample;
        int err;

        if (avgHue>=150&&avgHue<=3450){
            stableFrames=0;
        }else {
            stableFrames++;
        }

        // err becomes 0 only once more than 10 consecutive ticks fall outside the range, so the
        // 11th such tick is the first with err 0. Any tick inside the range brings err 1 back at
        // once.
        if (stableFrames > 10) {
            err = 0;
        } else {
            err = 1;
        }

        // The sample is fed even with err 1, and that same tick's err 1 then resets the engine
        // below.
        int hr = Light.getInstance().accumulate(hue, err);
        // Collection starts only on a stable tick once S1 exceeds collectThreshold. It stays on
        // until an unstable tick, a completed report or stop.
        if (Light.getInstance().getS1() > collectThreshold && err == 0) {
            collecting = true;
        }

        synchronized (hrSamples) {
            // An unstable tick discards everything collected and resets the engine, so the 900
            // samples must come from one unbroken stable run.
            if (err == 1) {
                Light.getInstance().reset();
                hrSamples.clear();
                collecting = false;
            }
            if (collecting) {
                hrSamples.add(hr);
            }
        }

        if (listener != null) {
            // Runs on the UI thread through post, with this tick's hr and err captured as values.
            post(() -> listener.onReady(hr, err));

            // 900 samples at one per tick of about 33 ms is about 30 seconds, which matches the
            // dur of 30 in the JSON.
            if (collecting && hrSamples.size() >= 900) {
                collecting = false;
                lastReportTime = System.currentTimeMillis();
                List<Integer> data = new ArrayList<>();
                // The snapshot is taken before the shared list is cleared, so the replay below
                // works on a copy.
                data.addAll(hrSamples);

                hrSamples.clear();

                List<Integer> hrs = new ArrayList<>();
                // Replays the whole run into a freshly reset engine and reads S1 after samples 0,
                // 10, 20 and so on, so 900 samples give 90 readings.
                Light.getInstance().reset();
                for (int i = 0; i < data.size(); i++) {

                    Light.getInstance().addValue(data.get(i), 0);
                    if (i % 10 == 0) {
                        int hr1 = Light.getInstance().getS1();
                        hrs.add(hr1);
                    }
                }

                // term closes the replayed run before S2 is read as the stress value.
                Light.getInstance().term(0);

                float stress = (float) Light.getInstance().getS2();

                // Sorting ascending lets leading non-positive readings be skipped and the five
                // largest be left out of the average.
                Collections.sort(hrs);

                int beginIndex = 0;

                // Finds the first positive reading; if none is positive, beginIndex reaches the
                // list size and is sent back to 0 below.
                while (beginIndex < hrs.size()) {
                    int it = hrs.get(beginIndex);
                    if (it > 0) {
                        break;
                    }
                    beginIndex++;
                }
                // 没有正值时从头开始
                if (beginIndex >= hrs.size()) {
                    beginIndex = 0;
                }

                int maxHr = hrs.get(hrs.size() - 1);
                int avg = 0;
                // Averages from the first positive reading up to, but not including, the five
                // largest. With 90 readings and beginIndex 4, indices 4..84 give 81 values,
                // divided by 90 - 5 - 4 = 81.
                for (int i = beginIndex; i < hrs.size() - 5; i++) {
                    avg += hrs.get(i);
                }

                // With five or fewer values left to sum, avg stays 0.
                avg /= Math.max(1, hrs.size() - 5 - beginIndex);

                // The start time is stamped 30 seconds before now, the nominal length of the run,
                // and formatted by TimeUtils.
                String name = TimeUtils.format(new Date(System.currentTimeMillis() - 30 * 1000));
                StringBuilder content = new StringBuilder();
                // The JSON is built by hand from numbers and the formatted time only; status and
                // dur are fixed at 2 and 30.
                content.append("{ \"start\":\"").append(name).append("\",");
                content.append("\"HR\":").append(avg).append(",");
                content.append("\"stress\":").append(stress).append(",");
                content.append("\"status\":").append(2).append(",");
                content.append("\"dur\":").append(30).append(" ,");
                content.append("\"data\":[");
                // Every collected sample goes into data, in order and comma-separated.
                for (int i = 0; i < data.size(); i++) {
                    if (i > 0) {
                        content.append(",");
                    }
                    content.append(data.get(i));
                }
                content.append("]}");

                data.clear();
                hrs.clear();
                // Resetting here lets the next run start from empty engine state, matching the
                // cleared sample list.
                Light.getInstance().reset();

                // complete is delivered on the UI thread with the finished JSON string.
                post(() -> listener.complete(content.toString()));
            }
        }
    }

    private Timer sampleTimer;

    private void startSampling() {
        // Each start makes a new Timer, and stop cancels it.
        sampleTimer = new Timer();
        sampleTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Catching everything keeps one failing tick from killing the Timer thread and
                // with it all later ticks.
                try {
                    if (!running) {
                        return;
                    }
                    sampleFrame();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, 600, 1000 / 30L);
    }

    public boolean isCollecting() {
        return collecting;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void start() {
        startSampling();
        // running turns true on the UI thread 500 ms after start, before the timer's first run at
        // 600 ms.
        postDelayed(() -> {
            running = true;
        }, 500);
        // A fresh handler thread for each start carries the session callbacks and the repeating
        // request.
        HandlerThread backgroundHandlerThread = new HandlerThread("Camera2");
        backgroundHandlerThread.start();
        backgroundHandler = new Handler(backgroundHandlerThread.getLooper());
        mainHandler =  new Handler(Looper.getMainLooper());

        cameraId = "0";
        // YUV_420_888 at 640x480 with room for one image; each image is closed in the listener so
        // the next one can be acquired.
        imageReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 1);

        // Frames are delivered on the main thread, so the HSV work runs there.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {

                Image image = null;
                try {
                    image = imageReader.acquireNextImage();
                    if (null == image) {
                        return;
                    }
                    // analyzeHsv returns null only for a null image; the native result has seven
                    // entries, and the first six are used.
                    var hsv = converter.analyzeHsv(image);
                    if (hsv == null) {
                        System.out.println("NO");
                        return;
                    }
                    // Each value keeps only its low 24 bits.
                    avgHue = hsv[0] & 0xFFFFFF;
                    avgSaturation = hsv[1] & 0xFFFFFF;
                    avgValue = hsv[2] & 0xFFFFFF;
                    hueSample = hsv[3] & 0xFFFFFF;
                    saturationSample = hsv[4] & 0xFFFFFF;
                    valueSample = hsv[5] & 0xFFFFFF;

                } finally {
                    // Closing in finally frees the reader's single slot even when analysis returns
                    // early or throws.
                    if (image != null) {
                        image.close();
                    }
                }
            }
        }, mainHandler);

        cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);

        try {
            // Without camera permission start returns here; the timer keeps running, but no frames
            // arrive.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The state callback runs on the main thread, and its onOpened starts the preview
            // session.
            cameraManager.openCamera(cameraId, cameraStateCallback, mainHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // With running cleared, later timer ticks return without sampling.
        collecting = false;
        running = false;
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        // The camera thread that start made ends with the camera.
        if (backgroundHandler != null) {
            // quitSafely lets messages already due finish before the looper stops.
            backgroundHandler.getLooper().quitSafely();
        }
        hrSamples.clear();
        if (sampleTimer != null) {
            sampleTimer.cancel();
            // purge drops cancelled tasks, and nulling the field lets a later start create a new
            // timer.
            sampleTimer.purge();
            sampleTimer = null;
        }
    }
}
