/*
 * Abstract SurfaceView that moves queued samples into a ring buffer one screen wide, while a
 * subclass redraws the whole buffer from a background thread. Producers call addData. A
 * single-thread executor loops processFrame, which moves seven samples per frame from the shared
 * pendingData list into dataBuffer under that list's lock. processFrame then advances costTime,
 * calls drawing and sleeps for the rest of the frame period. onMeasure drives updateLayout, which
 * derives gridSpacing from the height, lets configureBoxes refresh subclass geometry and sizes
 * dataBuffer. Surface callbacks stop the drawing thread and start it again.
 */
package com.privizo.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 基于SurfaceView的波形绘制控件
 */
public abstract class WaveView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * 绘制线程
     */
    ExecutorService executor;

    private final String logTag = "WaveView";

    /**
     * 是否激活状态
     */
    private boolean active;

    /**
     * 待绘制数据队列
     */
    private final List<Object> pendingData = new ArrayList<>();

    /**
     * 绘制开始时间
     */
    Date startTime;

    /**
     * 是否激活
     */
    public boolean isActive() {
        return active;
    }

    /**
     * 释放资源
     */
    public void release() {

    }
    /**
     * 高亮画笔
     */
    final Paint highlightPaint = new Paint();

    /**
     * 标志画笔
     */
    final Paint markerPaint = new Paint();

    /**
     * 网格画笔
     */
    Paint gridPaint;
    /**
     * Heavier pen for every fifth grid line.
     */
    Paint bigGridPaint;

    /**
     * 坐标画笔
     */
    Paint axisPaint;

    /**
     * 波形画笔
     */
    Paint wavePaint;
    /**
     * Pen for segments that touch a flagged sample.
     */
    Paint secondaryWavePaint;

    /**
     * 文本画笔
     */
    final Paint textPaint = new Paint();

    /**
     * 文本边界
     */
    final Rect textBounds = new Rect();

    /**
     * 速度:走速比例，如果想显示2倍速的波形，就是2.f
     */
    private float speed = 1.0f;

    /**
     * 速度:每秒的点数
     */
    private int sampleRate = 125;

    /**
     * Y轴方向格数
     */
    private int totalBoxes = 4;
    /**
     * 可写入数据的下标
     */
    int writeIndex = 0;

    /**
     * 增益
     */
    private float gain = 1.0f;

    /**
     * 网格间距,单位像素
     */
    double gridSpacing;

    /**
     * 当前绘制数据的容器
     */
    private Object[] dataBuffer;

    /**
     * 单画布的数据容量
     */
    int bufferSize;

    /**
     * 缓冲数据的临时数据画布
     */
    Canvas bufferCanvas;

    /**
     * 画面中的纵向位置
     */
    float centerY;

    /**
     * 波形容器宽高度
     */
    int viewWidth = 0, viewHeight = 0;

    SurfaceHolder surfaceHolder;

    /**
     * 一个点数据的宽度
     */
    double sampleWidth;


    /**
     * configureBoxes runs here before a subclass's constructor body and field initializers.
     * Overrides therefore see only base state, and values they store must not be reset by
     * initializers.
     */
    public WaveView(Context context, AttributeSet attrs, Date startTime) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#00000000"));
        this.startTime = startTime;
        executor = Executors.newSingleThreadExecutor();
        //获取管理类对象,设置回调函数
        surfaceHolder = getHolder();

        // Placing the surface above the window with a transparent format lets each frame's CLEAR
        // fill show the window beneath it.
        this.setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        // Registers this view, so surfaceCreated and surfaceDestroyed control active and the
        // drawing thread.
        surfaceHolder.addCallback(this);

        // Paints must exist before the loop starts, because drawing reads them on the drawing
        // thread.
        initPaints();

        configureBoxes();

        // The single drawing thread loops until its executor is shut down (surfaceDestroyed), and
        // catching Throwable keeps one failed frame from ending it. surfaceCreated starts it again.
        executor.execute(drawLoop = new Runnable() {
            @Override
            public void run() {
                // The executor is read once per run. A loop whose executor has been shut down
                // therefore stops, even after surfaceCreated stores a new executor in the field.
                final ExecutorService own = executor;
                while (!own.isShutdown()) {
                    try {
                        // Frame period for 7 samples, at the rate the subclass has set by now.
                        // The int cast truncates before multiplying: 125 Hz gives 8*7 = 56 ms,
                        // and 50 Hz gives 20*7 = 140 ms.
                        processFrame((int) (1000f / (getFs() * getSpeed())) * 7);
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
            }
        });
    }

    /** The drawing thread's loop. */
    private final Runnable drawLoop;

    /**
     * 每次取出7个数据写入绘制缓冲并重绘，剩余时间休眠
     */
    private void processFrame(final int delay) {
        // Until updateLayout has allocated the buffer, each call returns at once without drawing
        // or sleeping.
        if (dataBuffer == null) {
            return;
        }
        long start = System.currentTimeMillis();

        int dataSize = getFs();
        // Samples are taken only while more than getFs() are queued, which keeps about one second
        // of backlog. The seven reads below need getFs() to be at least 6. With fewer samples
        // queued, the frame still redraws the existing buffer.
        if (pendingData.size() > dataSize) {
            synchronized (pendingData) {
                Object sample0 = pendingData.get(0);
                Object sample1 = pendingData.get(1);
                Object sample2 = pendingData.get(2);
                Object sample3 = pendingData.get(3);
                Object sample4 = pendingData.get(4);
                Object sample5 = pendingData.get(5);
                Object sample6 = pendingData.get(6);
                // With drawing disabled, the seven samples are still removed, so the queue keeps
                // draining while the trace stays frozen.
                if (!isDisableDrawing()) {
                    dataBuffer[writeIndex++] = sample0;
                    // Wrapping after each store keeps writeIndex in 0..bufferSize-1. dataBuffer
                    // thus acts as a ring, and each store overwrites the oldest sample.
                    if (writeIndex >= bufferSize) {
                        writeIndex = 0;
                    }
                    dataBuffer[writeIndex++] = sample1;
                    if (writeIndex >= bufferSize) {
                        writeIndex = 0;
                    }
                    dataBuffer[writeIndex++] = sample2;
                    if (writeIndex >= bufferSize) {
                        writeIndex = 0;
                    }
                    dataBuffer[writeIndex++] = sample3;
                    if (writeIndex >= bufferSize) {
                        writeIndex = 0;
                    }
                    dataBuffer[writeIndex++] = sample4;
                    if (writeIndex >= bufferSize) {
                        writeIndex = 0;
                    }
                    dataBuffer[writeIndex++] = sample5;
                    if (writeIndex >= bufferSize) {
                        writeIndex = 0;
                    }
                    dataBuffer[writeIndex++] = sample6;
                    if (writeIndex >= bufferSize) {
                        writeIndex = 0;
                    }
                }
                // Removing index 0 seven times drops the seven samples read above, in arrival
                // order.
                pendingData.remove(0);
                pendingData.remove(0);
                pendingData.remove(0);
                pendingData.remove(0);
                pendingData.remove(0);
                pendingData.remove(0);
                pendingData.remove(0);
            }
        }
        // Adds the nominal frame period without the speed factor, on every frame, including frames
        // that took no samples.
        costTime += 1000 / getFs() * 7;
        drawing(dataBuffer);
        long sleepTime = delay - (System.currentTimeMillis() - start);
        // Once the backlog reaches getFs()+10, the sleep is skipped so frames run back to back
        // until the backlog shrinks. At 50 Hz that happens at 60 queued samples.
        if (sleepTime > 0 && pendingData.size() < getFs() + 10) {
            SystemClock.sleep(sleepTime);
        }
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        wavePaint = new Paint();
        secondaryWavePaint = new Paint();
        //网格画笔
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);//设置非填充
        gridPaint.setStrokeWidth(1);//笔宽1像素
        gridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(872349696);//设置默认网格线颜色
        bigGridPaint = new Paint();
        bigGridPaint.setStyle(Paint.Style.STROKE);//设置非填充
        bigGridPaint.setStrokeWidth(3);//笔宽3像素
        bigGridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        bigGridPaint.setColor(1442775040);
        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);//设置非填充
        axisPaint.setStrokeWidth(4);//笔宽4像素
        axisPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(Color.BLACK);//设置默认轴颜色
        //高亮画笔
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);//设置填充
        highlightPaint.setStrokeWidth(5);//笔宽5像素
        highlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.WHITE);

        //标志画笔
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);//设置填充
        markerPaint.setStrokeWidth(3);//笔宽3像素
        markerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(Color.BLACK);

        //波形画笔
        wavePaint.setStyle(Paint.Style.STROKE);//设置非填充
        wavePaint.setStrokeWidth(2);//笔宽2像素
        wavePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setColor(Color.BLACK);//设置画笔颜色
        //波形画笔
        secondaryWavePaint.setStyle(Paint.Style.STROKE);//设置非填充
        secondaryWavePaint.setStrokeWidth(2);//笔宽2像素
        secondaryWavePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        secondaryWavePaint.setColor(0xff111111);//设置画笔颜色
        //配置字体大小
        textPaint.setTextSize(24);
        textPaint.setStrokeWidth(1);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }


    // 数据入列
    public void addData(Object data) {
        // Locks the same list processFrame consumes, so samples keep their call order across
        // threads.
        synchronized (pendingData) {
            pendingData.add(data);
        }
    }

    public long getCostTime() {
        return costTime;
    }

    // 总计耗费
    private long costTime = 0;

    /**
     * 速度:每秒的点数
     */
    public int getFs() {
        return sampleRate;
    }

    /**
     * 增益
     */
    public float getGain() {
        return gain;
    }

    /**
     * 速度:走速比例，如果想显示2倍速的波形，就是2.f
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * 获取绘制开始时间
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Y轴方向格数 上下口径
     */
    public int getTotalBoxes() {
        return totalBoxes;
    }

    //是否禁用绘图
    private boolean disableDrawing;

    public boolean isDisableDrawing() {
        return disableDrawing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * 重新计算画布视图的大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every measure pass recomputes the layout, so a size change resizes the buffer here.
        viewWidth = measureSize(widthMeasureSpec);
        viewHeight = measureSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
        //按新尺寸计算绘制数据
        updateLayout();
    }

    private int measureSize(int measureSpec) {
        int result = 200;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // UNSPECIFIED gives 200 px, and EXACTLY and AT_MOST both take the full spec size.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }
        return result;
    }

    /**
     * 设置网格线颜色
     */
    public void setBigGridColor(int color) {
        bigGridPaint.setColor(color);
    }

    /**
     * Checked per frame by processFrame.
     */
    public void setDisableDrawing(boolean disableDrawing) {
        this.disableDrawing = disableDrawing;
    }

    /**
     * 速度:每秒的点数
     */
    public void setFs(int fs) {
        // The frame loop reads this on every frame, but bufferSize only follows at the next
        // updateLayout.
        sampleRate = fs;
    }

    /**
     * 增益
     */
    public void setGain(float gain) {
        // A subclass's drawing reads this on every frame, so a change rescales the whole visible
        // trace.
        this.gain = gain;
    }

    /**
     * 设置网格线颜色
     */
    public void setGridColor(int color) {
        gridPaint.setColor(color);
    }

    /**
     * 速度:走速比例，如果想显示2倍速的波形，就是2.f
     */
    public void setSpeed(float speed) {
        // Changes the frame period at once, but bufferSize only at the next updateLayout.
        this.speed = speed;
    }

    /**
     * 设置绘制开始时间
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Y轴方向格数 上下口径
     */
    public void setTotalBoxes(int totalBoxes) {
        // gridSpacing and bufferSize follow only at the next updateLayout.
        this.totalBoxes = totalBoxes;
    }

    /**
     * 设置波线颜色
     */
    public void setWaveColor(int color) {
        wavePaint.setColor(color);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(logTag, "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(logTag, "surfaceCreated");
        // Set here on creation and cleared on destruction, so isActive reports whether a surface
        // exists.
        active = true;
        // A surface that comes back after surfaceDestroyed gets a new drawing thread.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
            executor.execute(drawLoop);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(logTag, "surfaceDestroyed");
        // The executor takes no new tasks after this, its drawing loop ends after the current
        // frame, and active goes false.
        executor.shutdown();
        active = false;
    }

    /**
     * 配置表格的数据
     */
    abstract void configureBoxes();

    /**
     * 绘图函数
     * @param data 绘图数据
     */
    public abstract void drawing(Object[] data);

    /**
     * 按视图尺寸重新计算布局
     */
    void updateLayout() {
        // Integer division, so an odd height rounds down.
        centerY = viewHeight / 2;
        // Ten small squares per box, counting the boxes above and below centre. totalBoxes 4 gives
        // 40 squares, so a 600 px high view gets 15 px spacing.
        int boxes = getTotalBoxes() * 2 * 5;
        gridSpacing = (float) viewHeight / boxes;
        // The baselines the subclasses keep follow the new spacing.
        configureBoxes();
        //计算数据量的大小=一个方格的宽度x小格=25个方格x速度x每秒的点数
        bufferSize = (int) ((viewWidth / gridSpacing / (25 * getSpeed())) * getFs());
        // For a SlpWaveView 1000 px wide and 600 px high, gridSpacing is 20, giving 50 squares
        // across. At 25 squares per second and speed 1 that is 2 s, so bufferSize is 2*50 = 100
        // and sampleWidth is 10 px.
        sampleWidth = viewWidth * 1f / bufferSize;
        // A new array drops every stored sample and writing starts again at its start. A
        // remeasure at the same size keeps the trace.
        if (dataBuffer == null || dataBuffer.length != bufferSize) {
            dataBuffer = new Object[bufferSize];
            writeIndex = 0;
        }
    }
}
