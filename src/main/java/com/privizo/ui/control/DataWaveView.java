/*
 * Draws a white waveform on a surface, one line segment for each adjacent pair of samples, around
 * a baseline computed in configureBoxes. Each drawing call locks the canvas, clears it, plots
 * segments from left to right with a short gap after writeIndex, adds small mark bars and then
 * posts the canvas.
 */
package com.privizo.ui.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.privizo.util.WaveDataParser;

import java.util.Date;

/**
 * 显示波形类
 */

public class DataWaveView extends WaveView {
    /**
     * Vertical pixel position of zero amplitude. Its value also bounds the largest amplitude that
     * is drawn.
     */
    private float baseline;

    public DataWaveView(Context context, AttributeSet attrs) {
        super(context, attrs, new Date());

        wavePaint.setColor(Color.WHITE);
    }

    /**
     * For example, gridSpacing 10 and getTotalBoxes() returning 4 give a baseline at 200 px.
     */
    @Override
    void configureBoxes() {
        baseline = (float) gridSpacing * 5 * getTotalBoxes();
    }

    @Override
    public void drawing(Object[] list) {
        if (list == null) return;
        if (surfaceHolder == null) return;
        bufferCanvas = surfaceHolder.lockCanvas();
        if (bufferCanvas == null) return;
        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (int i = 1; i < list.length; i++) {
            WaveDataParser.WaveSample oriPreSample = ((WaveDataParser.WaveSample) list[i - 1]);
            WaveDataParser.WaveSample oriCurSample = ((WaveDataParser.WaveSample) list[i]);
            // A null sample ends the whole loop, so no later samples are drawn.
            if (oriPreSample == null || oriCurSample == null) break;

            // A value of 100 gives 0.48828, times gridSpacing 10 times 10 gives 48.828. At gain 1
            // that places the point about 48.8 px below the baseline, so positive values plot
            // downward.
            double x = oriPreSample.values[0] * 4.8828 / 1000;
            double y = gridSpacing * x * 10;
            double yv = (float) y * getGain();
            // Skip segments whose amplitude leaves the drawing area
            if (Math.abs(yv) > baseline) continue;
            float preY = baseline + (float) yv;

            x = oriCurSample.values[0] * 4.8828 / 1000;
            y = gridSpacing * x * 10;
            yv = (float) y * getGain();
            if (Math.abs(yv) > baseline) continue;
            float curY = baseline + (float) yv;

            // For a sample with flags[0] equal to 1, the segment ends on the baseline and the
            // sample gets no mark.
            if (oriCurSample.flags[0] == 1) {
                curY = baseline;
            }

            // Draw the wave, leaving a gap right after the write position
            if (i > writeIndex && i < writeIndex + 5) continue;
            // Segment i spans x from sampleWidth*(i-1) to sampleWidth*i. With writeIndex 10,
            // segments 11 through 14 are skipped.
            bufferCanvas.drawLine((float) sampleWidth * (i - 1), preY, (float) sampleWidth * i, curY, wavePaint);

            // Draw mark
            if (oriCurSample.flags[0] != 1 && oriCurSample.mark) {
                // The mark is a 1 px wide bar from y 40 to 80 at the segment's end x.
                Rect rect = new Rect();
                rect.top = 40;
                rect.bottom = 80;
                rect.left = (int) ((double) i * sampleWidth);
                rect.right = (int) ((double) i * sampleWidth + 1);
                bufferCanvas.drawRect(rect, markerPaint);
            }

        }
        // Posting releases the canvas locked above and shows the new frame.
        surfaceHolder.unlockCanvasAndPost(bufferCanvas);
    }
}
