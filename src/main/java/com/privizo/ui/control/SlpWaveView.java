/*
 * Renders a scrolling single-channel trace at 50 samples per second, with three boxes above and
 * three below a centre baseline. The base class's drawing thread calls drawing with its ring
 * buffer on each frame. drawing clears the surface and draws the grid and the calibration ruler.
 * It then joins consecutive samples, leaves a gap just past the write position, and writes the
 * elapsed clock and a right-hand caption. configureBoxes fixes the box count and recomputes the
 * baseline offset start, which depends on gridSpacing and so must follow every layout change.
 */
package com.privizo.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.privizo.util.TimeUtils;
import com.privizo.util.WaveData;

import java.util.Date;

/**
 * 波形图控件
 */
public class SlpWaveView extends WaveView {

    /**
     * Every constructor sets 50 samples per second after the base constructor has started the
     * frame loop. The loop, bufferSize and costTime read the rate later and use 50.
     */
    public SlpWaveView(Context context, Date startTime) {
        super(context, null, startTime);
        setFs(50);
    }

    public SlpWaveView(Context context) {
        super(context, null, new Date());
        setFs(50);
    }

    public SlpWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, new Date());
        setFs(50);
    }

    public SlpWaveView(Context context, AttributeSet attrs, Date startTime) {
        super(context, attrs, startTime);
        setFs(50);
    }

    /**
     * Y pixel of the zero-value baseline, which configureBoxes sets to gridSpacing*5*3. Since
     * updateLayout splits the height into 30 small squares, this is the vertical middle: a 600 px
     * high view gets gridSpacing 20 and start 300.
     */
    private float start;

    /**
     * Draws horizontal lines from the top and then vertical lines from the left, one every
     * gridSpacing pixels. The counter i resets at each multiple of 5, so every fifth line,
     * starting with the first, uses the heavier bigGridPaint.
     */
    private void drawGrid(Canvas canvas) {
        float startX = 0;
        //纵向网格
        float y = 0;
        for (int i = 0; y < viewHeight; y += gridSpacing, i++) {
            if (i % 5 == 0) {
                canvas.drawLine(startX, y, viewWidth, y, bigGridPaint);
                i = 0;
            } else
                canvas.drawLine(startX, y, viewWidth, y, gridPaint);
        }
        //横向网格
        float x = 0;
        for (int i = 0; x < viewWidth; x += gridSpacing, i++) {
            if (i % 5 == 0) {
                canvas.drawLine(x, 0, x, viewHeight, bigGridPaint);
                i = 0;
            } else
                canvas.drawLine(x, 0, x, viewHeight, gridPaint);
        }
        //绘制标尺图形
        canvas.drawLine((float) (gridSpacing * 5.0), (float) gridSpacing * getTotalBoxes() * 5.0f, (float) (gridSpacing * 6.0), (float) gridSpacing * getTotalBoxes() * 5.0f, axisPaint);
        // The ruler stands on y = gridSpacing*totalBoxes*5, which equals start. It has flat leads
        // over squares 5 to 6 and 7 to 8, and a pulse over 6 to 7 that rises 10 small squares, the
        // offset drawing gives a computed voltage of 1.0 at gain 1.
        canvas.drawLine((float) (gridSpacing * 7.0), (float) gridSpacing * getTotalBoxes() * 5.0f, (float) (gridSpacing * 8.0), (float) gridSpacing * getTotalBoxes() * 5.0f, axisPaint);
        canvas.drawLine((float) (gridSpacing * 6.0), (float) gridSpacing * getTotalBoxes() * 5.0f, (float) (gridSpacing * 6.0), (float) gridSpacing * (getTotalBoxes() - 2) * 5.0f, axisPaint);
        canvas.drawLine((float) (gridSpacing * 7.0), (float) gridSpacing * getTotalBoxes() * 5.0f, (float) (gridSpacing * 7.0), (float) gridSpacing * (getTotalBoxes() - 2) * 5.0f, axisPaint);
        canvas.drawLine((float) (gridSpacing * 6.0), (float) gridSpacing * (getTotalBoxes() - 2) * 5.0f, (float) (gridSpacing * 7.0), (float) gridSpacing * (getTotalBoxes() - 2) * 5.0f, axisPaint);

    }

    @Override
    public void drawing(Object[] datas) {
        // Segment i joins sample i-1 to sample i at x = sampleWidth*(i-1) and sampleWidth*i.
        // Buffer slots therefore map to fixed columns, and new data overwrites old data in place.
        if (datas == null) {
            return;
        }
        if (surfaceHolder == null) {
            return;
        }
        //获取canvas
        bufferCanvas = surfaceHolder.lockCanvas();
        // lockCanvas yields null while the surface is unavailable, so the frame is skipped without
        // posting.
        if (bufferCanvas == null) {
            return;
        }

        //清屏
        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //画网格
        drawGrid(bufferCanvas);
        //屏幕上一个点的数据
        WaveData.Sample lastData = null;
        //屏幕下一个点的数据
        WaveData.Sample nextData;
        float lastY = 0, nextY = 0;
        double lastVoltage = 0, nextVoltage = 0;
        for (int i = 1; i < datas.length; i++) {
            lastData = (WaveData.Sample) (datas[i - 1]);
            nextData = (WaveData.Sample) (datas[i]);
            // 计算两点数据对应的Y坐标
            if (lastData == null || nextData == null) {
                // On its first pass the buffer fills from slot 0, so the first empty slot ends the
                // trace before the casts and field reads below.
                break;
            }
            // Each y is the scaled value times 10 grid squares per unit, times gain, plus start. A
            // value of 0 lands on the baseline, and larger values plot further down because canvas
            // y grows downward.
            lastVoltage = 4.8828 * lastData.values[0] / 1000;
            lastY = (float) (gridSpacing * lastVoltage * 10);
            lastY = lastY * getGain();
            lastY = lastY + start;
            nextVoltage = 4.8828 * nextData.values[0] / 1000;
            nextY = (float) (gridSpacing * nextVoltage * 10);
            nextY = nextY * getGain();
            nextY = nextY + start;

            // 标志位为1时回到基线
            if (nextData.flags[0] == 1) {
                nextY = start;
            }
            // Skips the segments ending at writeIndex+1 through writeIndex+7, which leaves a gap
            // ahead of the newest sample that moves with the write position. With writeIndex 100,
            // the segments ending at 101 to 107 stay blank. The skip also drops the markers for
            // those samples.
            if (i > writeIndex && i < (writeIndex + 8)) {
                continue;
            }
            //绘制波形
            if (lastData.flags[0] == 1 || nextData.flags[0] == 1) {
                // Any segment that touches a flagged sample uses secondaryWavePaint.
                bufferCanvas.drawLine((float) sampleWidth * (i - 1), lastY, (float) sampleWidth * i, nextY,
                        secondaryWavePaint);
            } else {
                bufferCanvas.drawLine((float) sampleWidth * (i - 1), lastY, (float) sampleWidth * i, nextY, wavePaint);
            }
            //绘制标志
            if (nextData.flags[0] != 1 && nextData.marked) {
                // Draws a 1 px wide bar from y 40 to 80 in the sample's column, only for unflagged
                // samples that have marked set.
                Rect rect = new Rect();
                rect.top = 40;
                rect.bottom = 80;
                rect.left = (int) (sampleWidth * i);
                rect.right = (int) (sampleWidth * i + 1);
                bufferCanvas.drawRect(rect, markerPaint);
            }

        }


        //绘制信息文字
        String text;
        if (startTime == null) {
            text = TimeUtils.format(new Date());
        } else {
            // The clock shows startTime plus costTime. The frame loop advances costTime once per
            // frame, so the clock counts frames drawn rather than wall time.
            text = TimeUtils.format(new Date(startTime.getTime() + getCostTime()));
        }
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        bufferCanvas.drawText(text, 5, 25, textPaint);
        textPaint.getTextBounds(textRight, 0, textRight.length(), textBounds);
        // The caption starts 250 px plus its character count to the left of the right edge.
        bufferCanvas.drawText(textRight, viewWidth - textRight.length() - 250, 25, textPaint);

        //提交绘制
        surfaceHolder.unlockCanvasAndPost(bufferCanvas);
    }


    public String getTextRight() {
        return textRight;
    }

    public void setTextRight(String textRight) {
        this.textRight = textRight;
    }

    /**
     * Fixed text: setGain and setSpeed leave it unchanged.
     */
    private String textRight = "增益X1.0 走速25.0mm/s";

    /**
     * Y轴方向格数 上下口径
     */
    @Override
    void configureBoxes() {
        // Runs once from the base constructor, while gridSpacing is still 0 and start becomes 0.
        // It runs again from each updateLayout, where start takes its real value.
        setTotalBoxes(3);
        start = (float) gridSpacing * 5.0f * getTotalBoxes();
    }
}
