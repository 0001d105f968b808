package com.privizo.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.privizo.util.TimeUtils;
import com.privizo.util.WaveDataParser;

import java.util.Date;

/**
 * CN: 负责绘制 ECG 波形、网格与辅助文字信息。
 * EN: Draws ECG waveform, grid, and auxiliary text.
 */
public class ECGWaveView extends WaveView {

    private boolean gridEnabled = true;
    private String textRight = "增益X1.0 走速25.0mm/s";

    /**
     * CN: 使用给定日期初始化 ECG 波形视图。
     * EN: Initializes the ECG wave view with the given date.
     */
    public ECGWaveView(Context context, Date date, AttributeSet attrs) {
        super(context, attrs, date);
        // Every constructor sets 125, so all creation paths start from the same value.
        setFs(125);
    }

    /**
     * CN: 绘制标准心电定标脉冲。
     * EN: Draws the standard ECG calibration pulse.
     */
    private void drawCalibrationPulse(Canvas canvas) {
        // The pulse runs flat from 5 to 6 spacings, rises to row (boxes-2)*5, crosses to 7, drops
        // and runs flat to 8. With 4 boxes the base is at 20 spacings and the top at 10, a
        // 10-spacing step.
        canvas.drawLine((float) (gridSpacing * 5), (float) gridSpacing * getTotalBoxes() * 5, (float) (gridSpacing * 6), (float) gridSpacing * getTotalBoxes() * 5, axisPaint);
        canvas.drawLine((float) (gridSpacing * 7), (float) gridSpacing * getTotalBoxes() * 5, (float) (gridSpacing * 8), (float) gridSpacing * getTotalBoxes() * 5, axisPaint);

        canvas.drawLine((float) (gridSpacing * 6), (float) gridSpacing * getTotalBoxes() * 5, (float) (gridSpacing * 6), (float) gridSpacing * (getTotalBoxes() - 2) * 5, axisPaint);
        canvas.drawLine((float) (gridSpacing * 7), (float) gridSpacing * getTotalBoxes() * 5, (float) (gridSpacing * 7), (float) gridSpacing * (getTotalBoxes() - 2) * 5, axisPaint);
        canvas.drawLine((float) (gridSpacing * 6), (float) gridSpacing * (getTotalBoxes() - 2) * 5, (float) (gridSpacing * 7), (float) gridSpacing * (getTotalBoxes() - 2) * 5, axisPaint);
    }

    /**
     * CN: 绘制网格线并根据格间距分组大网格。
     * EN: Draws grid lines and groups big grid by spacing.
     */
    private void drawGrid(Canvas canvas) {
        int i = 0, j = 0;
        // Every fifth line, starting with the one at 0, uses bigGridPaint, and the counter resets
        // there. The far edge is included when it lands on a multiple of gridSpacing.
        for (float y = 0; y <= viewHeight; y += gridSpacing) {
            if (i % 5 == 0) {
                canvas.drawLine(0, y, viewWidth, y, bigGridPaint);
                i = 0;
            } else {
                canvas.drawLine(0, y, viewWidth, y, gridPaint);
            }
            i++;
        }

        for (float x = 0; x <= viewWidth; x += gridSpacing) {
            if (j % 5 == 0) {
                canvas.drawLine(x, 0, x, viewHeight, bigGridPaint);
                j = 0;
            } else {
                canvas.drawLine(x, 0, x, viewHeight, gridPaint);
            }
            j++;
        }
    }

    /**
     * CN: 将新数据绘制到缓冲画布并提交到 SurfaceView。
     * EN: Draws new data onto the buffer canvas and posts to SurfaceView.
     */
    @Override
    public void drawing(Object[] list) {
        if (list == null) return;
        if (surfaceHolder == null) return;
        bufferCanvas = surfaceHolder.lockCanvas();
        if (bufferCanvas == null) return;

        // Any throwable from drawing is printed and swallowed, so the canvas locked above is
        // always posted below. A failure only propagates if printing itself throws, and then only
        // after posting.
        try {
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (isEnableGridLine()) {
                drawGrid(bufferCanvas);
            }

            // Draw calibration pulse
            drawCalibrationPulse(bufferCanvas);

            // Segment i joins sample i-1 to sample i, from x = sampleWidth*(i-1) to sampleWidth*i.
            // A null entry ends the pass.
            for (int i = 1; i < list.length; i++) {
                WaveDataParser.WaveSample oriPreSample = (WaveDataParser.WaveSample) list[i - 1];
                WaveDataParser.WaveSample oriCurSample = (WaveDataParser.WaveSample) list[i];
                if (oriPreSample == null || oriCurSample == null) break;

                // Convert sample amplitude to pixels
                double x = oriPreSample.values[0] * (float) 4.8828 / 1000;
                double y = gridSpacing * x * 10;
                double yv = (float) y * getGain();
                float preY = centerY + (float) yv;

                x = oriCurSample.values[0] * (float) 4.8828 / 1000;
                y = gridSpacing * x * 10;
                yv = (float) y * getGain();
                float curY = centerY + (float) yv;

                // Flagged samples are drawn at centerY, and any segment touching one uses
                // secondaryWavePaint.
                if (oriPreSample.flags[0] == 1) preY = centerY;
                if (oriCurSample.flags[0] == 1) curY = centerY;

                // Leave a gap right after the write position
                if (i > writeIndex && i < writeIndex + 8) continue;

                // Draw wave
                if (oriPreSample.flags[0] == 1 || oriCurSample.flags[0] == 1) {
                    // Reaching this point means i lies outside writeIndex+1 through writeIndex+7,
                    // the seven skipped segments.
                    bufferCanvas.drawLine((float) sampleWidth * (i - 1), preY, (float) sampleWidth * i, curY, secondaryWavePaint);
                } else {
                    bufferCanvas.drawLine((float) sampleWidth * (i - 1), preY, (float) sampleWidth * i, curY, wavePaint);
                }

                // Draw mark
                if (oriCurSample.flags[0] != 1 && oriCurSample.mark) {
                    // The marker is one pixel wide, spans y 40 to 80, and sits at the current
                    // sample's x. Flagged samples get no marker.
                    Rect rect = new Rect();
                    rect.top = 40;
                    rect.bottom = 80;
                    rect.left = (int) ((double) i * sampleWidth);
                    rect.right = (int) ((double) i * sampleWidth + 1);
                    bufferCanvas.drawRect(rect, markerPaint);
                }
            }

            //Draw TextTime/TextRight
            String strTime;
            // Without startTime the label shows the current clock. Otherwise it shows startTime
            // plus getCostTime() milliseconds.
            if (startTime == null) {
                strTime = TimeUtils.format(new Date());
            } else {
                strTime = TimeUtils.format(new Date(startTime.getTime() + getCostTime()));
            }
            textPaint.getTextBounds(strTime, 0, strTime.length(), textBounds);
            bufferCanvas.drawText(strTime, 5, 25, textPaint);
            textPaint.getTextBounds(textRight, 0, textRight.length(), textBounds);
            // The right text starts 250 px plus its character count from the right edge. Its
            // measured width is not used for placement.
            bufferCanvas.drawText(textRight, viewWidth - textRight.length() - 250, 25, textPaint);

        } catch (Throwable throwable) {
            try {
                throwable.printStackTrace();
            } catch (Throwable throwable2) {
                surfaceHolder.unlockCanvasAndPost(bufferCanvas);
                throw throwable2;
            }
        }

        // This is reached both on normal completion and after a swallowed throwable.
        surfaceHolder.unlockCanvasAndPost(bufferCanvas);
    }

    /**
     * CN: 返回右侧辅助文字内容。
     * EN: Returns the right-side auxiliary text.
     */
    public String getTextRight() {
        return textRight;
    }

    /**
     * CN: 指示是否绘制网格线。
     * EN: Indicates whether grid lines are drawn.
     */
    public boolean isEnableGridLine() {
        return gridEnabled;
    }

    /**
     * CN: 设置是否绘制网格线。
     * EN: Sets whether grid lines are drawn.
     */
    public void setEnableGridLine(boolean enable) {
        // The change takes effect on the next drawing call.
        this.gridEnabled = enable;
    }

    /**
     * CN: 配置右侧辅助文本内容。
     * EN: Configures the right-side helper text.
     */
    public void setTextRight(String textRight) {
        this.textRight = textRight;
    }

    /**
     * CN: 覆盖父类配置逻辑，ECG 使用自定义格式。
     * EN: Overrides parent configuration since ECG uses custom layout.
     */
    @Override
    void configureBoxes() {
        // ECG has no additional offsets
    }

    /**
     * CN: 返回 ECG 应绘制的格子数量。
     * EN: Returns total grid boxes for ECG drawing.
     */
    @Override
    public int getTotalBoxes() {
        // The calibration pulse position and ECGReportView's height both scale with this count of
        // 4.
        return 4;
    }

    /**
     * CN: 保留父类的默认构造器，便于无参创建。
     * EN: Keeps the parent default constructor for no-arg creation.
     */
    public ECGWaveView(Context context) {
        super(context, null, new Date());
        setFs(125);
    }

    /**
     * CN: 保留父类的 AttributeSet 构造器。
     * EN: Keeps the parent AttributeSet constructor.
     */
    public ECGWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, new Date());
        setFs(125);
    }

    /**
     * CN: 保留父类的 AttributeSet+defStyle 构造器。
     * EN: Keeps the parent AttributeSet+defStyle constructor.
     */
    public ECGWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, new Date());
        setFs(125);
    }
}
