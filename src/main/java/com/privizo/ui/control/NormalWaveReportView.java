package com.privizo.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

/**
 * This report view draws a whole sample set at once. The grid goes on the view canvas in onDraw
 * and the trace on the surface canvas.
 */
public final class NormalWaveReportView extends SurfaceView implements SurfaceHolder.Callback
{
    SurfaceHolder holder;
    int viewWidth = 0; // in pixels
    int viewHeight = 0; // in pixels
    final Paint dotPaint = new Paint();
    final Paint dotOutlinePaint = new Paint();
    Paint borderPaint;
    Paint gridPaint;
    Paint majorGridPaint;
    Paint axisPaint;
    Paint tracePaint;
    final Paint labelPaint = new Paint();
    private static final int SAMPLE_COUNT = 900;
    private final ArrayList<Integer> samples = new ArrayList<>();

    private int measureDimension(int measureSpec){
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        // Without a parent constraint the height defaults to 200 px. Otherwise the given size is
        // used as is.
        return mode == View.MeasureSpec.UNSPECIFIED ? 200 : size;
    }

    private void initView(){
        setBackgroundColor(Color.parseColor("#00000000"));
        holder = getHolder();
        // The surface sits above the window and is cleared to transparent, so the grid drawn on
        // the view stays visible under the trace.
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
        initPaints();
    }

    public NormalWaveReportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NormalWaveReportView(Context context) {
        super(context);
        initView();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    private void drawWave() {
        int maxVal = Integer.MIN_VALUE;
        int minVal = Integer.MAX_VALUE;
        for (int v : samples) {
            if (v > maxVal) maxVal = v;
            if (v < minVal) minVal = v;
        }
        // With no samples the extremes keep their sentinel values and the loop below runs zero
        // times, so only a cleared canvas is posted. A flat set counts as a range of 1.
        float range = maxVal > minVal ? maxVal - minVal : 1;
        // Vertical scale factor
        float scale = viewHeight / range;
        scale *= 0.8;
        // 6000/900 spaces the samples 6.67 px apart, so the whole set fits the width.
        float stepX = (float) viewWidth / SAMPLE_COUNT;
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int i = 0; i < samples.size() - 1; i++) {
            double sample = samples.get(i);
            double nextSample = samples.get(i + 1);
            // With min 100, max 200 and height 200, the scale is 1.6. Sample 100 maps to 20 and
            // sample 200 to 180, a tenth of the height inside each edge, so larger values sit lower.
            float y = (float) (sample - minVal) * scale + viewHeight * 0.1f;
            float nextY = (float) (nextSample - minVal) * scale + viewHeight * 0.1f;
            float x = i * stepX;
            float nextX = (i + 1) * stepX;
            canvas.drawLine(x, y, nextX, nextY, tracePaint);
        }
        holder.unlockCanvasAndPost(canvas);
    }

    public void addData(int[] x) {
        if(x != null){
            // A null array keeps the previous samples, and a redraw is requested either way. The
            // values are copied, so later changes to the array are not drawn.
            samples.clear();
                for(int i = 0; i < x.length;i++){
                samples.add(x[i]);
            }
        }
        // postInvalidate may be called from any thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        // Every redraw replots all samples onto the surface.
        drawWave();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is always 6000 px, whatever widthMeasureSpec says.
        viewWidth = 6000;
        viewHeight = measureDimension(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
    private void initPaints() {
        // Border: black, 2px
        borderPaint = new Paint();
        // Trace: red, 2px
        tracePaint = new Paint();
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1.0f);
        gridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(0xB0B0B0FF);
        majorGridPaint = new Paint();
        majorGridPaint.setStyle(Paint.Style.STROKE);
        majorGridPaint.setStrokeWidth(3.0f);
        majorGridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        majorGridPaint.setColor(0x55FF0000);

        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(4.0f);
        axisPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(Color.BLACK);
        dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dotPaint.setStrokeWidth(5f);
        dotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.WHITE);
        dotOutlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dotOutlinePaint.setStrokeWidth(3f);
        dotOutlinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dotOutlinePaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2.0f);
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.BLACK);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeWidth(2.0f);
        tracePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        tracePaint.setColor(Color.RED);
        labelPaint.setTextSize(24.0f);
        labelPaint.setStrokeWidth(1.0f);
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextAlign(Paint.Align.LEFT);
    }
    private void drawGrid(Canvas canvas) {
        // This is integer division: a 200 px height gives a 33 px gap, and at least 1 px. The
        // vertical lines reuse the same gap, so the cells are square.
        float gridLineGap = Math.max(1, viewHeight / 6);

        float gridX = 0;

        // Draw horizontal grid lines (top to bottom)
        for (float gridY = 0; gridY <= viewHeight; gridY += gridLineGap) {
            canvas.drawLine(0, gridY, viewWidth, gridY, gridPaint);
        }

        // Draw vertical grid lines (left to right)
        for (; gridX <= viewWidth; gridX += gridLineGap) {
            canvas.drawLine(gridX, 0, gridX, viewHeight, gridPaint);
        }

    }
}
