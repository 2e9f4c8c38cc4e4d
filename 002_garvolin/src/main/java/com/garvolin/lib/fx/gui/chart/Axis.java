/*
 * Holds the settings for one chart axis: the visible range, the bounds of the data, and the color
 * and formats used for its text. computeMinMax scans a set of value lists to find the data bounds.
 * adjustAxisMinMax pads whatever traces min and max are currently set to rounded values with about
 * 20 percent headroom, snapping to zero where that is close. Charts read the traces min, max and
 * step when they turn values into canvas pixels, and getLabel and getCursorLabel turn values into
 * text.
 */
package com.garvolin.lib.fx.gui.chart;

import com.garvolin.lib.log.Logger;

import java.text.DecimalFormat;
import java.text.Format;

import javafx.scene.paint.Color;

public class Axis {
    static final Logger LOG = Logger.getLogger(Axis.class);

    /**
     * The shared default for both label and cursor text, with at most one fractional digit, so
     * 2.46 is shown as 2.5.
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.#"); //$NON-NLS-1$

    private Format mLabelFormat = DECIMAL_FORMAT;
    private Format mCursorFormat = DECIMAL_FORMAT;
    private Color mColor = Color.BLACK;

    // general axis settings
    protected double mTracesMin = 0;
    /**
     * The traces pair is the range actually shown; the computed pair below holds only the data
     * bounds found by computeMinMax.
     */
    protected double mTracesMax = 0;
    protected double mComputedMin = 0;
    protected double mComputedMax = 0;

    /**
     * A scale factor; BarChart multiplies offset values by it to get canvas pixels.
     */
    protected double mTracesStep = 0;

    /**
     * Set directly or by storeInitialPanRange; nothing in this class reads it back.
     */
    protected double mPanInitialRange;

    /**
     * Stored and returned as the same array, without copying; nothing in this class fills it.
     */
    protected double[] mLabelPos = new double[0];

    /**
     * The smallest range adjustAxisMinMax will pad to, even when the data span is narrower.
     */
    protected int mMinRange = 1;

    public int getMinRange() {
        return mMinRange;
    }

    public void setMinRange(final int value) {
        mMinRange = value;
    }

    public double getTracesMin() {
        return mTracesMin;
    }

    public void setTracesMin(final double value) {
        mTracesMin = value;
    }

    public double getTracesMax() {
        return mTracesMax;
    }

    public void setTracesMax(final double value) {
        mTracesMax = value;
    }

    /**
     * This is zero when min equals max, and negative if min was set above max.
     */
    public double getTracesRange() {
        return mTracesMax - mTracesMin;
    }

    public double getTracesStep() {
        return mTracesStep;
    }

    public void setTracesStep(final double value) {
        mTracesStep = value;
    }

    public double getComputedMin() {
        return mComputedMin;
    }

    public double getComputedMax() {
        return mComputedMax;
    }

    public double getPanInitialRange() {
        return mPanInitialRange;
    }

    public void setPanInitialRange(final double range) {
        mPanInitialRange = range;
    }

    public void storeInitialPanRange() {
        mPanInitialRange = getTracesRange();
    }

    public double[] getLabelPos() {
        return mLabelPos;
    }

    public void setLabelPos(final double[] value) {
        mLabelPos = value;
    }

    public String getCursorLabel(final double value) {
        return mCursorFormat.format(value);
    }

    public String getLabel(final double value) {
        return mLabelFormat.format(value);
    }

    public Color getColor() {
        return mColor;
    }

    public void setColor(final Color value) {
        mColor = value;
    }

    /**
     * Lists with no values are skipped. If every list is empty, both computed bounds become 0.
     */
    public void computeMinMax(final DoubleArrayList[] values) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (DoubleArrayList item : values) {
            final double traceMin = item.getMinValue();
            final double traceMax = item.getMaxValue();
            // The size check matters because an empty list reports 0 as both its min and max,
            // which would otherwise drag the bounds toward zero.
            if (min > traceMin && item.size() > 0) {
                min = traceMin;
            }
            if (max < traceMax && item.size() > 0) {
                max = traceMax;
            }
        }
        // The sentinels are still in place, so no list contributed a value.
        if (min == Double.MAX_VALUE) {
            min = 0;
        }
        if (max == -Double.MAX_VALUE) {
            max = 0;
        }
        mComputedMin = min;
        mComputedMax = max;
    }

    /**
     * The target range is the larger of mMinRange and 1.2 times the current range. Half the extra
     * goes on each side, rounded outward. With min 2, max 12 and mMinRange 1, the target is 12 and
     * the extra is 2, so the result is 1 to 13.
     */
    public void adjustAxisMinMax() {
        // check if can adjust to make something nice
        double min = getTracesMin();
        double max = getTracesMax();
        double rangeAdjusted = getMinRange();
        double tracesRange = getTracesRange();
        double tracesRangeAdjusted = getTracesRange() * 1.2;

        if (rangeAdjusted < tracesRangeAdjusted) {
            rangeAdjusted = tracesRangeAdjusted;
        }

        final double rangeDif = rangeAdjusted - tracesRange;

        if (rangeDif > 0) {
            // A range that starts just above zero is pinned to start at zero. With min 0.5 and max
            // 10.5, the extra is 2, and 0.5 is less than 1, so the result is 0 to 12. The next
            // branch does the same for ranges ending just below zero.
            if ((min >= 0) && (min < (rangeDif / 2))) {
                min = 0;
                max = Math.ceil(rangeAdjusted);
            } else if ((max <= 0) && (max > -(rangeDif / 2))) {
                min = Math.floor(-rangeAdjusted);
                max = 0;
            } else {
                min = Math.floor(min - (rangeDif / 2));
                max = Math.ceil(max + (rangeDif / 2));
            }
        }
        // This is reached only when no padding applied and the range is empty, for example when
        // mMinRange is 0. A value of 5 becomes 4 to 6, and 0 becomes -1 to 1.
        if (min == max) {
            if (min >= 1) {
                min -= 1;
            }
            if (min == max) {
                min -= 1;
            }

            max += 1;
        }
        setTracesMin(min);
        setTracesMax(max);
    }

    public void setLabelFormat(final Format labelFormat) {
        mLabelFormat = labelFormat;
    }

    public Format getCursorFormat() {
        return mCursorFormat;
    }

    public void setCursorFormat(final Format cursorFormat) {
        mCursorFormat = cursorFormat;
    }
}
