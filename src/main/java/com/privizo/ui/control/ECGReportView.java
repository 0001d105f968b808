package com.privizo.ui.control;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import java.util.Date;

/**
 * CN: 负责绘制 ECG 报告界面中的心电波形并保持显示分辨率。
 * EN: Draws ECG report waveforms while keeping display resolution.
 */
public class ECGReportView extends ECGWaveView {

    /**
     * CN: 使用给定日期初始化报告视图。
     * EN: Initializes the report view with the given date.
     */
    public ECGReportView(Context context, Date date, AttributeSet attrs) {
        super(context, date, attrs);
    }

    /**
     * CN: 重新计算报告界面的尺寸与显示密度。
     * EN: Recalculates report view bounds and density.
     */
    @Override
    void updateLayout() {
        // Without a window manager, the previous gridSpacing and viewHeight stay in place.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        DisplayMetrics realMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(realMetrics);
        // Real metrics include the system bar areas.
        int realH = realMetrics.heightPixels;
        final Display display = wm.getDefaultDisplay();
        int physicalHeight;
        // Only API 24 and above read the mode's physical height. Older versions use the real
        // height, which makes the ratio 1.
        if (Build.VERSION.SDK_INT > 23) {
            physicalHeight = display.getMode().getPhysicalHeight();
        } else {
            physicalHeight = realH;
        }

        // Pixels per millimetre, corrected by the ratio of real to physical screen height
        float ratio = realH * 1.0f / physicalHeight;
        // With ydpi 400 and ratio 1, this gives 15.75 px per spacing. With 4 boxes the height is
        // 40 × 15.75 = 629 px.
        gridSpacing = dm.ydpi / 25.4 * ratio;
        viewHeight = (int) (getTotalBoxes() * 2 * 5 * gridSpacing);
        // The centre line and the data buffer follow from that height, as in every wave view.
        super.updateLayout();
    }

    /**
     * CN: 保留父类的默认构造器。
     * EN: Keeps the parent default constructor.
     */
    public ECGReportView(Context context) {
        super(context);
    }

    /**
     * CN: 保留父类的 AttributeSet 构造器。
     * EN: Keeps the parent AttributeSet constructor.
     */
    public ECGReportView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * CN: 保留父类的 AttributeSet+defStyle 构造器。
     * EN: Keeps the parent AttributeSet+defStyle constructor.
     */
    public ECGReportView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
