/*
 * Draws a vertical bar gauge on five canvases: the value on top, the name below, axis labels on
 * the left, segment labels on the right and the bar in the centre. Setters that change the value,
 * minimum range or segments call update, which asks for a layout on the JavaFX thread. Each layout
 * pass then runs computeAreas, adjustAxisMinMax and computeLabelPositionY in that order, because
 * each fills fields the next one and the draw methods read: mBarHeight, the axis bounds and
 * pixels-per-unit, and the label values. getPixelPosition turns a value into a y pixel in the
 * centre canvas and is shared by all drawing that places something at a value.
 */
package com.garvolin.lib.fx.gui.gauge;

import com.garvolin.lib.fx.gui.FontMetrics;

import java.text.DecimalFormat;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

public class LinearGauge extends BorderPane {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger("global");

    // canvas
    protected double mBarHeight = 0;
    /**
     * Five canvases that computeAreas positions and sizes on each layout pass; each draw method
     * clears and repaints only its own canvas.
     */
    protected Canvas mCanvasTop = new Canvas();
    protected Canvas mCanvasLeft = new Canvas();
    protected Canvas mCanvasRight = new Canvas();
    protected Canvas mCanvasBot = new Canvas();
    protected Canvas mCanvasCenter = new Canvas();

    // decimal format
    protected DecimalFormat mDecimalFormatValue = new DecimalFormat("#.##");
    /**
     * The axis pattern keeps one decimal and the value pattern keeps two; both are returned by
     * getters, so callers can reconfigure the live instances.
     */
    protected DecimalFormat mDecimalFormatAxis = new DecimalFormat("#.#");

    // fonts
    public static final Font NAME_FONT = Font.font("Open Sans", FontWeight.NORMAL, FontPosture.ITALIC, 12);
    /**
     * Metrics are taken once per font and used to right-align, centre and vertically place text
     * without measuring a node.
     */
    public static final FontMetrics NAME_FONT_METRICS = new FontMetrics(NAME_FONT);
    public static final Font VALUE_FONT = Font.font("Inconsolata", FontWeight.BOLD, FontPosture.REGULAR, 12);
    public static final FontMetrics VALUE_FONT_METRICS = new FontMetrics(VALUE_FONT);
    public static final Font AXIS_LABEL_FONT = Font.font("Inconsolata", 10);
    public static final FontMetrics AXIS_LABEL_FONT_METRICS = new FontMetrics(AXIS_LABEL_FONT);

    public static final Color LABEL_COLOR = Color.BLACK;
    public static final Color COLOR_GRID = Color.rgb(255, 255, 255, 0.9);
    public static final Color COLOR_BAR = Color.rgb(0,128,0,1.0);
    
    public static final Stop[] STOPS_GRADIENT = { new Stop(0, Color.rgb(255, 255, 255, 0.1)), new Stop(0.45, Color.rgb(255, 255, 255, 0.6)),
            new Stop(0.5, Color.rgb(255, 255, 255, 0.6)), new Stop(1, Color.rgb(255, 255, 255, 0.2)) };
    /**
     * Proportional horizontal gradient of translucent white, brightest near the middle, painted
     * over the whole bar to give a shaded look.
     */
    public static final LinearGradient BAR_GRADIENT = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, STOPS_GRADIENT);

    // axis params
    protected double mAxisMin = 0;
    protected double mAxisMax = 0;
    /**
     * Pixels per axis unit; for example, a 200 px bar with a range of 10 gives 20.
     */
    protected double mAxisStepPixels = 0;
    protected double mAxisRange = 0;
    /**
     * Bounds for the number of axis labels; the minimum is applied last, so it wins if the two
     * ever conflict.
     */
    protected int mMaxAxisLabels = 100;
    protected int mMinAxisLabels = 5;
    /**
     * Axis values at which labels and major grid lines go, from mAxisMin at index 0 to mAxisMax at
     * the last index.
     */
    protected double[] mAxisLabelPos = new double[0];

    
    // data
    private String mName = "";
    private String mUnit = "";
    private double mValue = 0;
    /**
     * Smallest span the axis covers around the current value; adjustAxisMinMax centres or anchors
     * a window of this size.
     */
    private double mMinRange = 10;
    private boolean mIsForceDisplayZero = false;

    
    /**
     * Parallel arrays read as segment upper bounds and their colours, paired by index; bands stack
     * upward from the bottom when the values are ascending.
     */
    private double[] mSegmentValues = new double[0];
    private Color[] mSegmentColors = new Color[0];
    
    public LinearGauge() {
        getChildren().add(mCanvasTop);
        getChildren().add(mCanvasLeft);
        getChildren().add(mCanvasRight);
        getChildren().add(mCanvasBot);
        getChildren().add(mCanvasCenter);
    }

    // ------------------------------------------------------------------- //
    // getter/setters
    // ------------------------------------------------------------------- //
    public double getValue() {
        return mValue;
    }

    public void setValue(double value) {
        // Skips the redraw when the value is unchanged; a NaN never equals itself, so setting NaN
        // always triggers one.
        if (mValue != value) {
            mValue = value;
            update();
        }
    }

    public double getMinRange() {
        return mMinRange;
    }

    public void setMinRange(double minRange) {
        mMinRange = minRange;
        update();
    }

    public String getName() {
        return mName;
    }

    /**
     * Name, unit and the zero flag do not call update, so they appear on the next layout pass.
     */
    public void setName(String name) {
        this.mName = name;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        this.mUnit = unit;
    }
    
    public boolean isForceDisplayZero() {
        return mIsForceDisplayZero;
    }

    public void setForceDisplayZero(boolean isForceDisplayZero) {
        mIsForceDisplayZero = isForceDisplayZero;
    }

    /**
     * Keeps the caller's arrays rather than copying them; colors needs at least as many entries as
     * values, because drawBar indexes both with the same i.
     */
    public void setSegements(double[] values, Color[] colors) {
        mSegmentValues = values;
        mSegmentColors = colors;
        update();
    }

    public DecimalFormat getDecimalFormatValue() {
        return mDecimalFormatValue;
    }
    public DecimalFormat getDecimalFormatAxis() {
        return mDecimalFormatAxis;
    }
    
    // ------------------------------------------------------------------- //
    // presentation
    // ------------------------------------------------------------------- //

    protected void computeAreas() {
        // Top and bottom strips are a text line plus 8 px; the side strips each take 2/5 of the
        // width, leaving 1/5 for the bar, e.g. width 100 gives 40, 20 and 40.
        double topHeight = VALUE_FONT_METRICS.getLineHeight() + 8;
        double botHeight = NAME_FONT_METRICS.getLineHeight() + 8;
        double leftWidth = 2 * getWidth() / 5;
        double rigthWidth = 2 * getWidth() / 5;
        double centerHeight = getHeight() - topHeight - botHeight;
        double centerWidth = getWidth() - leftWidth - rigthWidth;

        // The bar spans the whole centre height; a gauge too short for both strips makes this zero
        // or negative, which getPixelPosition treats as no bar.
        mBarHeight = centerHeight;

        mCanvasTop.setLayoutX(0);
        mCanvasTop.setLayoutY(0);
        mCanvasTop.setWidth(getWidth());
        mCanvasTop.setHeight(topHeight);

        mCanvasLeft.setLayoutX(0);
        mCanvasLeft.setLayoutY(topHeight);
        mCanvasLeft.setWidth(leftWidth);
        mCanvasLeft.setHeight(centerHeight);

        mCanvasRight.setLayoutX(leftWidth + centerWidth);
        mCanvasRight.setLayoutY(topHeight);
        mCanvasRight.setWidth(rigthWidth);
        mCanvasRight.setHeight(centerHeight);

        mCanvasBot.setLayoutX(0);
        mCanvasBot.setLayoutY(topHeight + centerHeight);
        mCanvasBot.setWidth(getWidth());
        mCanvasBot.setHeight(botHeight);

        mCanvasCenter.setLayoutX(leftWidth);
        mCanvasCenter.setLayoutY(topHeight);
        mCanvasCenter.setWidth(centerWidth);
        mCanvasCenter.setHeight(centerHeight);
    }

    /**
     * Picks a window of at least mMinRange units around mValue. With range 10: value 3 gives
     * [0,10], value -2 gives [-10,0], and value 12.3 gives floor(7.8)=7 to ceil(16.8)=17.
     */
    protected void adjustAxisMinMax() {
        double min = mValue;
        double max = mValue;
        double range = getMinRange();

        if (min >= 0 && min < range / 2) {
            // eg [0,20]
            min = 0;
            max = Math.ceil(range);
        } else if (max <= 0 && max > -(range / 2)) {
            // eg [-20,0]
            min = Math.floor(-range);
            max = 0;
        } else {
            // eg [-10,10] & others cases
            min = Math.floor(min + 0.5 - range / 2);
            max = Math.ceil(max - 0.5 + range / 2);
        }
        // A zero range can make both ends equal; value 5 gives [4,6], and value 0 gives [-1,1]
        // because the second check still sees equal ends.
        if (min == max) {
            if (min >= 1)
                min--;
            if (min == max)
                min--;
            max++;
        }

        // Stretches the window to include zero on the value's side, e.g. [7,17] becomes [0,17].
        if(mIsForceDisplayZero) {
            if(mValue >= 0)
                min = 0;
            else
                max = 0;
        }
        
        mAxisMin = min;
        mAxisMax = max;
        mAxisRange = max - min;

        // Must run after computeAreas, since it divides the fresh mBarHeight by the range.
        mAxisStepPixels = mBarHeight / mAxisRange;
    }

    /**
     * Chooses how many labels fit, giving each label twice the text height, then spreads them
     * evenly from mAxisMin to mAxisMax.
     */
    protected void computeLabelPositionY() {
        double textHeight = AXIS_LABEL_FONT_METRICS.getMaxAscent() + AXIS_LABEL_FONT_METRICS.getMaxDescent();
        // For example, a 200 px bar with 12 px text gives 200/24 = 8 labels; with a range of 10
        // they are 10/7 apart.
        int labelCount = (int) (mBarHeight / (2*textHeight));
        
        if (mAxisRange == 0 | labelCount < 2)
            labelCount = 2;
        if (labelCount > mMaxAxisLabels)
            labelCount = mMaxAxisLabels;
        // This lower clamp runs last, so there are always at least mMinAxisLabels entries and
        // labelStep never divides by zero.
        if (labelCount < mMinAxisLabels)
            labelCount = mMinAxisLabels;

        double labelStep = mAxisRange / (labelCount - 1);
        double labelOffset = 0;

        mAxisLabelPos = new double[labelCount];
        // The ends are set directly rather than computed, so rounding in labelStep never shifts
        // the first or last label.
        mAxisLabelPos[0] = mAxisMin;

        for (int i = 1; i < labelCount - 1; i++) {
            mAxisLabelPos[i] = mAxisMin + i * labelStep + labelOffset;
        }
        mAxisLabelPos[labelCount - 1] = mAxisMax;
    }
    
    // ------------------------------------------------------------------- //
    // draw
    // ------------------------------------------------------------------- //

    public void update() {
        // Layout must be requested on the JavaFX thread, so calls from other threads are queued
        // with runLater.
        if (Platform.isFxApplicationThread())
            internalUpdate();
        else
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    internalUpdate();
                }
            });
    }

    private void internalUpdate() {
        // Requests layout only when none is pending, so several setters in a row lead to one
        // redraw.
        if (!isNeedsLayout())
            requestLayout();
    }

    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();

            computeAreas();
            adjustAxisMinMax();
            computeLabelPositionY();
            
            drawAxisLabels();
            drawSegmentLabels();
            drawName();
            drawValue();
            drawBar();            
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Right-aligns labels 3 px from the bar: the maximum sits on the top edge, the minimum on the
     * bottom edge, and inner labels are centred on their tick by adding half the ascent.
     */
    protected void drawAxisLabels() {
        Canvas canvas = mCanvasLeft;
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.save();
        gc.setFont(AXIS_LABEL_FONT);
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

        double offsetX = 0;

        gc.setFill(LABEL_COLOR);
        gc.setStroke(LABEL_COLOR);

        // all cases
        String text = getLabelAxisString(mAxisMax);
        double textWidth = AXIS_LABEL_FONT_METRICS.computeStringWidth(text);
        gc.fillText(text, canvas.getWidth() - textWidth - 3 - offsetX, AXIS_LABEL_FONT_METRICS.getAscent());

        for (int i = 1; i < mAxisLabelPos.length - 1; i++) {
            text = getLabelAxisString(mAxisLabelPos[i]);
            textWidth = AXIS_LABEL_FONT_METRICS.computeStringWidth(text);
            double posY = Math.round(getPixelPosition(mAxisLabelPos[i]) + AXIS_LABEL_FONT_METRICS.getAscent() / 2);
            gc.fillText(text, canvas.getWidth() - textWidth - 3 - offsetX, posY);
        }
        
        text = getLabelAxisString(mAxisMin);
        textWidth = AXIS_LABEL_FONT_METRICS.computeStringWidth(text);
        gc.fillText(text, canvas.getWidth() - textWidth - 3 - offsetX, canvas.getHeight());

        gc.restore();
    }
    
    protected void drawSegmentLabels() {
        Canvas canvas = mCanvasRight;
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.save();
        gc.setFont(AXIS_LABEL_FONT);
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

        double offsetX = 0;

        gc.setFill(LABEL_COLOR);
        gc.setStroke(LABEL_COLOR);

        // all cases
        for(int i=0;i<mSegmentValues.length;i++) {
            double value = mSegmentValues[i];
            String text = getLabelAxisString(value);
            double posY = Math.round(getPixelPosition(value) + AXIS_LABEL_FONT_METRICS.getAscent() / 2);
            // Skips a label whose baseline would clip at the top or bottom edge of the canvas.
            if (posY < AXIS_LABEL_FONT_METRICS.getAscent() || posY > canvas.getHeight() - AXIS_LABEL_FONT_METRICS.getDescent())
                continue;
            
            gc.fillText(text, 3 + offsetX, posY);
        }
        
        gc.restore();
    }
    

    protected void drawName() {
        Canvas canvas = mCanvasBot;
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.save();
        gc.setFont(NAME_FONT);
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        // Centred horizontally, with its baseline placed so the descent ends 3 px above the
        // bottom.
        gc.fillText(mName, canvas.getWidth() / 2 - NAME_FONT_METRICS.computeStringWidth(mName) / 2, canvas.getHeight() - NAME_FONT_METRICS.getDescent() - 3);
        gc.restore();
    }

    protected String getLabelAxisString(double value) {
        return mDecimalFormatAxis.format(value) + mUnit;
    }
    
    protected String getLabelValueString(double value) {
        return mDecimalFormatValue.format(value) + mUnit;
    }

    protected void drawValue() {
        Canvas canvas = mCanvasTop;
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.save();
        gc.setFont(VALUE_FONT);
        gc.clearRect(0, 0, canvas.getWidth(), mCanvasTop.getHeight());
        String strValue = getLabelValueString(mValue);
        // Centred horizontally, with its baseline 3 px below the ascent so the text clears the top
        // edge.
        gc.fillText(strValue, canvas.getWidth() / 2 - VALUE_FONT_METRICS.computeStringWidth(strValue) / 2, VALUE_FONT_METRICS.getAscent() + 3);
        gc.restore();
    }


    protected void drawBar() {
        Canvas canvas = mCanvasCenter;
        // The bar takes the left 5/6 of the centre width and the segment bands fill the rest; for
        // example, width 60 puts the split at 50.
        final double segmentsPosition = Math.floor((5d * canvas.getWidth()) / 6);

        GraphicsContext gc = canvas.getGraphicsContext2D();
        
        gc.save();
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

        // background;
        gc.setFill(Color.BLACK);
        gc.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        gc.setFill(getBatColor(mValue));
        double pos = getPixelPosition(mValue);
        // Non-negative values fill from their position down to the bottom; negative values fill
        // from the top down, matching an axis whose zero is at the top.
        if (mValue >= 0) {
            gc.fillRect(0, pos, segmentsPosition, canvas.getHeight() - pos);
        } else
            gc.fillRect(0, 0, segmentsPosition, pos);

        // segments
        double lastPosY = canvas.getHeight();
        for(int i=0;i<mSegmentValues.length;i++) {
            final double value = mSegmentValues[i];
            final Color color = mSegmentColors[i];
            
            // The fill is set before the skip test; segments wholly below the axis minimum are not
            // drawn.
            gc.setFill(color);

            if(value < mAxisMin)
                continue;
            
            double posY = getPixelPosition(value);
            if(posY < 0)
                posY = 0;
            
            // Each band runs from its own bound up to the previous band's bound, starting at the
            // bottom edge.
            gc.fillRect(segmentsPosition, posY, canvas.getWidth() - segmentsPosition, lastPosY - posY);
            
            if(posY > canvas.getHeight())
                break;
            
            lastPosY = posY;
        }

        // foreground
        gc.setFill(BAR_GRADIENT);
        gc.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        // all cases
        gc.setFill(COLOR_GRID);
        gc.setStroke(COLOR_GRID);

        // Half-pixel offsets centre 1 px lines on pixel rows so they render sharp.
        gc.strokeLine(0, 0.5, canvas.getWidth(), 0.5);
        gc.strokeLine(0, canvas.getHeight() - 0.5, canvas.getWidth(), canvas.getHeight() - 0.5);

        lastPosY = canvas.getHeight();
        for (int i = 1; i < mAxisLabelPos.length - 1; i++) {
            double posY = Math.round(getPixelPosition(mAxisLabelPos[i]));

            // Three minor ticks split each gap between major lines into four, drawn over the left
            // third of the bar only.
            double minorStep = (lastPosY - posY) / 4;
            for (int j = 1; j < 4; j++)
                gc.strokeLine(0, lastPosY - minorStep * j + 0.5, segmentsPosition / 3, lastPosY - minorStep * j + 0.5);
            lastPosY = posY;
            gc.strokeLine(0, posY + 0.5, canvas.getWidth(), posY + 0.5);
        }
        // Fills the last gap, from the top inner major line up to the top edge.
        double minorStep = lastPosY / 4;
        for (int j = 1; j < 4; j++)
            gc.strokeLine(0, lastPosY - minorStep * j + 0.5, segmentsPosition / 3, lastPosY - minorStep * j + 0.5);

        // vertical lines
        gc.strokeLine(0.5, 0, 0.5, canvas.getHeight());
        gc.strokeLine(segmentsPosition - 0.5, 0, segmentsPosition - 0.5, canvas.getHeight());
        gc.strokeLine(canvas.getWidth() - 0.5, 0, canvas.getWidth() - 0.5, canvas.getHeight());

        gc.restore();
    }

    /**
     * Picks the colour of the first segment whose bound exceeds the value, e.g. bounds {50,80}: 60
     * takes colors[1] and 90 falls back to COLOR_BAR.
     */
    private Paint getBatColor(double value) {
        for(int i=0;i<mSegmentValues.length;i++) {
            double segValue = mSegmentValues[i];
            if(segValue >  value)
                return mSegmentColors[i];
        }
        
        return COLOR_BAR;
    }
    
    /**
     * compute y position in the bar (screen pixels)
     */
    protected double getPixelPosition(double value) {
        if (mBarHeight <= 0)
            return 0;

        // mAxisMax maps to 0 and mAxisMin to mBarHeight; e.g. with max 10 and 20 px per unit,
        // value 7 lands at 60.
        double pos = (mAxisMax - value) * mAxisStepPixels;
        // Clamps values far outside the axis to between one bar height above and two below,
        // keeping drawing coordinates bounded.
        if (pos < -mBarHeight)
            pos = -mBarHeight;
        if (pos > 2 * mBarHeight)
            pos = 2 * mBarHeight;
        // A NaN result, such as from a NaN value, is drawn at the top instead of passing NaN to
        // the canvas.
        if (Double.isNaN(pos)) {
            LOGGER.fine("y is Nan");
            return 0;
        }
        return pos;
    }

}
