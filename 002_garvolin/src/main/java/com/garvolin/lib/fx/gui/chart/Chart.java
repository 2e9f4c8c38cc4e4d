/*
 * Draws a line chart with one shared X axis and one or more Y axes on four stacked canvases inside
 * a Pane, and turns mouse drags, touch zoom gestures and scrolls on the top canvas into changes of
 * the axis ranges. Every redraw runs through layoutChildren: it rebuilds the Y axis list from
 * visible trace data, sizes the canvases, recomputes ranges in AUTO_ZOOM mode, derives
 * pixels-per-unit steps and label positions, then repaints grid, labels, traces and overlay in
 * that order. Event handlers change mode or ranges and call update, which asks for a new layout on
 * the FX thread. The step values must be set before getPositionX/Y or getValueX/Y give meaningful
 * pixels.
 */
package com.garvolin.lib.fx.gui.chart;

import com.garvolin.lib.fx.gui.FontMetrics;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.log.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.Effect;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;

/**
 * Holds the layout rectangle, axes, mode and cursor state that the event handlers write and the
 * layout pass reads; drawTraces is an empty protected hook, so this class on its own paints grid,
 * labels and overlay but no trace lines.
 */
public class Chart extends Pane {
    /**
     * Used for the gesture zoom trace messages and for NaN warnings from the position helpers.
     */
    static final Logger LOG = Logger.getLogger(Chart.class);

    /**
     * Bounds of the traces area in this Pane's coordinates, rewritten by computeAreas on every
     * layout pass; width and height are derived from them.
     */
    protected double mChartLeftX = 0;
    protected double mChartRightX = 0;
    protected double mChartTopY = 0;
    protected double mChartBotY = 0;
    protected double mChartWidth = 0;
    protected double mChartHeight = 0;
    /**
     * Last mouse position in overlay-canvas coordinates during a pan, so each drag event moves the
     * axes by the distance since the previous event rather than since the press.
     */
    protected double mChartPanPreviousX = 0;
    protected double mChartPanPreviousY = 0;

    /**
     * Groups registered through addTraceGroup; the same group is never added twice, and group
     * order decides which visible group places the cursor.
     */
    protected List<TraceGroup> mTraceGroups = new ArrayList<>();
    protected Axis mAxisX = new Axis();
    /**
     * Rebuilt by updateAxisY in first-seen order, so the first axis gets the legend column next to
     * the traces and supplies the horizontal grid lines.
     */
    protected List<Axis> mAxisY = new ArrayList<>();
    protected int mVisibleCountAxisY = 0;
    /**
     * Width in pixels of one Y label column; the left legend is this times the number of Y axes.
     */
    protected double mLegendSpacing = 48;
    /**
     * Upper bound on the Y labels per axis, applied after the height-based count in
     * computeLabelPositionY.
     */
    protected int mMaxLabelsCountY = 100;


    protected double mTracePanInitialRangeX = 0;
    protected double mTracePanInitialRangeY = 0;
    /**
     * Gesture zoom anchor: the X value under the gesture start and its distances to the left and
     * right edges of the range at that moment.
     */
    protected double mZoomStartCenter = 0;
    protected double mZoomStartLeft = 0;
    protected double mZoomStartRight = 0;

    /**
     * mIsEnableCursor is the user setting; mIsShowCursor is set from it on mouse enter and move
     * and cleared on exit, and only mIsShowCursor is read when drawing.
     */
    protected boolean mIsEnableCursor = false;
    protected boolean mIsShowCursor = false;
    /**
     * Sample index under the mouse in the first visible group, set by
     * computedAdjustedCursorPosition; it may equal the sample count when the mouse is past the
     * last sample.
     */
    protected int mCursorIndex = 0;

    /**
     * Added to the children in this order, so the overlay is on top and is the node that receives
     * the mouse, zoom and scroll filters.
     */
    protected Canvas mCanvasLeftLegend = new Canvas();
    protected Canvas mCanvasBotLegend = new Canvas();
    protected Canvas mCanvasTracesArea = new Canvas();
    protected Canvas mCanvasTracesAreaOverlay = new Canvas();

    protected Effect mLineEffect = null;

    protected Color mColorRectZoomFill = new Color(0.9, 0.9, 0.9, 0.2);
    /**
     * Never added to the scene graph; only its position, size and visible flag are used, as the
     * zoom region painted by drawTraceAreaOverlay.
     */
    protected Rectangle mRectZoom = new Rectangle(0, 0, 0, 0);

    protected Font mAxisLabelFont = new Font("Consolas", 10);
    /**
     * Must be rebuilt whenever mAxisLabelFont changes, since widths and ascents used for label
     * placement come from it.
     */
    protected FontMetrics mAxisLabelFontMetrics = new FontMetrics(mAxisLabelFont);
    protected Color mColorGrid = Color.rgb(128, 128, 128);
    protected Color mColorTracesAreaBorder = Color.BLACK;

    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.#");

    public static final Font CURSOR_LABEL_FONT = Font.font("Consolas", FontPosture.REGULAR, 12);
    public static final Font CURSOR_LABEL_FONT_ITALIC = Font.font("Consolas", FontPosture.ITALIC, 12);
    public static final FontMetrics CURSOR_LABEL_FONT_METRICS = new FontMetrics(Chart.CURSOR_LABEL_FONT);
    public static final Color CURSOR_BACKGROUND_COLOR = new Color(0.9, 0.9, 1.0, 0.9);
    /**
     * Blank rows above the traces area; computeAreas places the area top at TOP_GAP + 1.
     */
    public static final double TOP_GAP = 2;

    public Font getAxisLabelFont() {
        return mAxisLabelFont;
    }

    /**
     * Recomputes metrics and measures a sample label; spacing is replaced only when that sample is
     * wider than 48 px, otherwise the current spacing stays. The change shows on the next layout
     * pass, as no update is requested here.
     */
    public void setAxisLabelFont(Font labelFont) {
        mAxisLabelFont = labelFont;
        mAxisLabelFontMetrics = new FontMetrics(mAxisLabelFont);
        float width = mAxisLabelFontMetrics.computeStringWidth("1234.12AB");
        if (48 < width) {
            mLegendSpacing = width;
        }
    }

    public double getLegendSpacing() {
        return mLegendSpacing;
    }

    /**
     * No update is requested; the new column width applies at the next layout pass.
     */
    public void setLegendSpacing(double legendSpacing) {
        mLegendSpacing = legendSpacing;
    }

    /**
     * In AUTO_ZOOM each layout pass recomputes axis ranges from the data; in the other modes the
     * ranges set by pan or zoom are kept.
     */
    protected PanZoomMode mPanZoomMode = PanZoomMode.AUTO_ZOOM;
    protected boolean mIsAutoZoomRoundMinMax = true;

    /**
     * Children order fixes the stacking, and the handlers are installed only on the overlay
     * canvas, the topmost one.
     */
    public Chart() {

        this.getChildren().add(mCanvasLeftLegend);
        this.getChildren().add(mCanvasBotLegend);
        this.getChildren().add(mCanvasTracesArea);
        this.getChildren().add(mCanvasTracesAreaOverlay);

        setMouseEventHandlers();
        setZoomEventHandlers();
        setScrollEventHandlers();
    }

    protected void setMouseEventHandlers() {
        // MANUAL_ZOOM starts a zero-sized zoom rectangle at the press point. PAN_WAIT switches to
        // PAN and then falls through, so the first press after a gesture zoom already starts a
        // pan.
        mCanvasTracesAreaOverlay.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {

            switch (mPanZoomMode) {
                case MANUAL_ZOOM:
                    mRectZoom.setX(event.getX());
                    mRectZoom.setY(event.getY());
                    mRectZoom.setWidth(0);
                    mRectZoom.setHeight(0);
                    mRectZoom.setVisible(true);

                    drawTraceAreaOverlay();
                    break;
                case PAN_WAIT:
                    mPanZoomMode = PanZoomMode.PAN;
                case PAN:
                    mChartPanPreviousX = event.getX();
                    mChartPanPreviousY = event.getY();
                    // Each axis stores its current span so the drag can keep that span fixed while
                    // moving the window.
                    mAxisX.storeInitialPanRange();
                    for (Axis axis : mAxisY) {
                        axis.storeInitialPanRange();
                    }
                    break;
                default:
            }

        });

        mCanvasTracesAreaOverlay.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {

            switch (mPanZoomMode) {
                // Only the right and bottom are clamped to the area; dragging left or up gives a
                // negative width or height, which the release handler rejects with its
                // less-than-10 test.
                case MANUAL_ZOOM: {
                    event.consume();
                    double x = event.getX();
                    double y = event.getY();
                    if (x > mChartWidth) x = mChartWidth;
                    if (y > mChartHeight) y = mChartHeight;
                    double width = (x - mRectZoom.getX());
                    double height = (y - mRectZoom.getY());
                    mRectZoom.setWidth(width);
                    mRectZoom.setHeight(height);
                    drawTraceAreaOverlay();
                }
                break;
                case PAN: {
                    // Pan moves the plot up to fit 90% of non-plotted data
                    // However zoom allows more/less

                    event.consume();
                    // Pixels convert to X units through the stored span; with a 30 px drag, a span
                    // of 100 and a 600 px wide area, shiftX is 5 and the window moves 5 units
                    // toward smaller values.
                    double diffX = (event.getX() - mChartPanPreviousX);
                    mChartPanPreviousX = event.getX();
                    // Shift the axis
                    double rangeX = mAxisX.getPanInitialRange();
                    double shiftX = (diffX * rangeX / mCanvasTracesArea.getWidth());
                    double minX = mAxisX.getTracesMin() - shiftX;
                    double maxX = minX + rangeX;
                    // Compute limits
                    mAxisX.computeMinMax(getValuesX());
                    // The window may slide at most 90% of its span past the data; for data from 0
                    // to 1000 and a span of 100, min stays at or above -90 and max at or below
                    // 1090, keeping the span unchanged either way.
                    double limitMinX = mAxisX.getComputedMin() - rangeX * 0.9;
                    double limitMaxX = mAxisX.getComputedMax() + rangeX * 0.9;
                    if (minX < limitMinX) {
                        minX = limitMinX;
                        maxX = minX + rangeX;
                    } else if (maxX > limitMaxX) {
                        maxX = limitMaxX;
                        minX = maxX - rangeX;
                    }

                    setMinMaxAxisX(minX, maxX);

                    // Subtracted the other way round because screen Y grows downward while values
                    // grow upward; dividing by the step turns pixels into units, and max is set
                    // from the new min so each Y span stays as stored on press.
                    double diffY = (mChartPanPreviousY - event.getY());
                    mChartPanPreviousY = event.getY();
                    // Shift the axis
                    for (Axis axis : mAxisY) {
                        axis.setTracesMin(axis.getTracesMin() - diffY / axis.getTracesStep());
                        axis.setTracesMax(axis.getTracesMin() + axis.getPanInitialRange());
                    }

                    // With false the loop inside does nothing, so no rounding is applied while
                    // dragging.
                    adjustAxisMinMax(false);
                    update();
                }
                break;
            }
        });

        mCanvasTracesAreaOverlay.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {

            switch (mPanZoomMode) {
                case MANUAL_ZOOM:
                    // Hidden before the size checks, so a drag smaller than 10 px in either
                    // direction, or toward the left or top, leaves the ranges unchanged.
                    mRectZoom.setVisible(false);
                    if (mRectZoom.getWidth() < 10) return;
                    if (mRectZoom.getHeight() < 10) return;

                    // Rectangle edges are in overlay pixels, the same origin as the traces canvas,
                    // so the inverse helpers map them straight to axis values.
                    double minX = getValueX(mAxisX, mRectZoom.getX());
                    double maxX = getValueX(mAxisX, mRectZoom.getX() + mRectZoom.getWidth());
                    setMinMaxAxisX(minX, maxX);

                    for (Axis axis : mAxisY) {
                        // Y pixels grow downward, so the bottom edge of the rectangle gives the
                        // new minimum and the top edge the maximum.
                        double minY = getValueY(axis, mRectZoom.getY() + mRectZoom.getHeight());        // Note: axis is flipped upside down
                        double maxY = getValueY(axis, mRectZoom.getY());
                        axis.setTracesMin(minY);
                        axis.setTracesMax(maxY);
                    }

                    // Rounds each Y axis range after a rectangle zoom.
                    adjustAxisMinMax(true);
                    update();
                    break;
                default:
            }
        });

        mCanvasTracesAreaOverlay.addEventFilter(MouseEvent.MOUSE_ENTERED, event -> {
            // Shows the cursor only when enabled, but redraws only when a visible group can place
            // it; with no visible group the overlay keeps its old drawing.
            mIsShowCursor = mIsEnableCursor;
            if (computedAdjustedCursorPosition(event.getX())) {
                drawTraceAreaOverlay();
            }
        });

        mCanvasTracesAreaOverlay.addEventFilter(MouseEvent.MOUSE_MOVED, event -> {
            mIsShowCursor = mIsEnableCursor;
            if (computedAdjustedCursorPosition(event.getX())) {
                drawTraceAreaOverlay();
            }
        });

        // Always redraws so the cursor line and popup disappear when the mouse leaves.
        mCanvasTracesAreaOverlay.addEventFilter(MouseEvent.MOUSE_EXITED, event -> {
            mIsShowCursor = false;
            drawTraceAreaOverlay();
        });

    }

    /**
     * Maps the mouse pixel to an X value as tracesMin + pixel * range / width, then takes the
     * first sample greater than it and steps back when the previous sample is closer. Only the
     * first visible group is examined; the method returns true after it and false when no group is
     * visible. The search finds the neighbours only if X values ascend, and when no sample is
     * greater the index ends at the sample count.
     */
    private boolean computedAdjustedCursorPosition(double mousePosition) {
        // Adjust cursor position to nearest points
        for (TraceGroup group : mTraceGroups) {
            double valueX = mAxisX.getTracesMin() + mousePosition * mAxisX.getTracesRange() / mCanvasTracesArea.getWidth();
            int index = 0;
            if (!group.isVisible()) continue;
            for (; index < group.getValuesX().size(); index++) {
                double tmp = group.getValuesX().get(index);
                if (tmp > valueX) {
                    if (index > 0) {
                        // Use the closest point
                        double diff = tmp - valueX;
                        double gap = tmp - group.getValuesX().get(index - 1);
                        // Steps back one point when the next point is farther than half the gap
                        // between the two points. With the previous point at 10, mouse at 12 and next
                        // point at 15, diff is 3 and half the gap is 2.5, so index moves back.
                        if (diff > gap / 2) {
                            index = index - 1;
                        }
                    }
                    break;
                }
            }
            mCursorIndex = index;
            return true;
        }
        return false;
    }

    /**
     * A touch zoom moves only the X range, around the X value under the gesture start; Y axes are
     * untouched.
     */
    private void setZoomEventHandlers() {

        mCanvasTracesAreaOverlay.addEventFilter(ZoomEvent.ZOOM_STARTED, event -> {
            mPanZoomMode = PanZoomMode.GESTURE_ZOOM;
            mZoomStartCenter = getValueX(mAxisX, event.getX());
            // Stored as distances rather than edges so the zoom factor can scale each side
            // separately.
            mZoomStartLeft = mZoomStartCenter - mAxisX.getTracesMin();
            mZoomStartRight = mAxisX.getTracesMax() - mZoomStartCenter;
            LOG.warning("Zoom started");
        });

        mCanvasTracesAreaOverlay.addEventFilter(ZoomEvent.ZOOM, event -> {
            // The total factor is relative to the gesture start; with center 50, left 40, right 60
            // and factor 2, the range becomes 30 to 80, then is clamped to the last computed data
            // extremes.
            double zoomFactor = event.getTotalZoomFactor();
            double left = mZoomStartLeft / zoomFactor;
            double right = mZoomStartRight / zoomFactor;
            double minX = mZoomStartCenter - left;
            double maxX = mZoomStartCenter + right;
            if (minX < mAxisX.getComputedMin()) minX = mAxisX.getComputedMin();
            if (maxX > mAxisX.getComputedMax()) maxX = mAxisX.getComputedMax();
            setMinMaxAxisX(minX, maxX);
            update();
            LOG.warning("Zoom " + event.getTotalZoomFactor());
        });

        mCanvasTracesAreaOverlay.addEventFilter(ZoomEvent.ZOOM_FINISHED, event -> {
            // PAN_WAIT makes the next mouse press begin a pan, via the fall-through in the press
            // handler.
            mPanZoomMode = PanZoomMode.PAN_WAIT;
            LOG.warning("Zoom finished" + event.getTotalZoomFactor());
        });
    }

    /**
     * Collects the X lists of visible groups, skipping a list already collected as judged by
     * contains, so groups sharing one X list are measured once.
     */
    private DoubleArrayList[] getValuesX() {
        List<DoubleArrayList> values = new ArrayList<>();
        for (TraceGroup group : mTraceGroups) {
            if (!group.isVisible()) continue;
            DoubleArrayList item = group.getValuesX();
            if (!values.contains(item)) {
                values.add(item);
            }
        }
        return values.toArray(new DoubleArrayList[values.size()]);
    }

    /**
     * Selects Y lists of traces bound to this exact axis instance, filtering on each trace's own
     * visibility and not on the group's.
     */
    private DoubleArrayList[] getAxisValuesY(Axis axis) {
        List<DoubleArrayList> values = new ArrayList<>();
        for (TraceGroup group : mTraceGroups) {
            for (TraceData data : group.getTraceData()) {
                if (!data.isVisible()) continue;
                if (data.getAxisY() != axis) continue;
                DoubleArrayList item = data.getValuesY();
                if (!values.contains(item)) {
                    values.add(item);
                }
            }
        }
        return values.toArray(new DoubleArrayList[values.size()]);
    }

    /**
     * An axis joins the list only through a visible trace that has at least one Y value, so an
     * axis whose traces are all empty or hidden gets no legend column and no range.
     */
    private void updateAxisY() {
        mAxisY.clear();
        for (TraceGroup group : mTraceGroups) {
            for (TraceData data : group.getTraceData()) {
                if (!data.isVisible()) continue;
                if (data.getValuesY().size() <= 0) continue;
                Axis axis = data.getAxisY();
                if (!mAxisY.contains(axis)) {
                    mAxisY.add(axis);
                }
            }
        }
    }

    /**
     * In MANUAL_ZOOM and PAN scroll events are consumed in the filter, so handlers further along
     * the dispatch chain do not scroll while the user drags; in other modes they pass through.
     */
    private void setScrollEventHandlers() {
        mCanvasTracesAreaOverlay.addEventFilter(ScrollEvent.SCROLL_STARTED, event -> {
            switch (mPanZoomMode) {
                case MANUAL_ZOOM:
                    event.consume();
                    break;
                case PAN:
                    event.consume();
                    break;
            }
        });

        mCanvasTracesAreaOverlay.addEventFilter(ScrollEvent.SCROLL, event -> {
            switch (mPanZoomMode) {
                case MANUAL_ZOOM:
                    event.consume();
                    break;
                case PAN:
                    event.consume();
                    break;
            }
        });

        mCanvasTracesAreaOverlay.addEventFilter(ScrollEvent.SCROLL_FINISHED, event -> {
            switch (mPanZoomMode) {
                case MANUAL_ZOOM:
                    event.consume();
                    break;
                case PAN:
                    event.consume();
                    break;
            }
        });
    }

    /**
     * Registers the chart with the group as well, so the group can refer back to it; adding a
     * group already present does nothing.
     */
    public void addTraceGroup(TraceGroup group) {
        if (!mTraceGroups.contains(group)) {
            mTraceGroups.add(group);
            group.addChart(this);
            update();
        }
    }

    /**
     * Runs removeChart and update even when the group was not in the list.
     */
    public void removeTraceGroup(TraceGroup group) {
        mTraceGroups.remove(group);
        group.removeChart(this);
        update();
    }

    /**
     * Each group is detached before the list is cleared, while the loop still iterates it.
     */
    public void removeAllTraceGroups() {
        for (TraceGroup group : mTraceGroups) {
            group.removeChart(this);
        }
        mTraceGroups.clear();
        update();
    }

    public void clearTracePoints() {
        for (TraceGroup group : mTraceGroups) {
            group.clearPoints();
        }
        update();
    }

    /**
     * Layout requests must come from the FX thread, so calls from other threads are posted with
     * runLater and run later in order.
     */
    public void update() {
        if (Platform.isFxApplicationThread()) {
            internalUpdate();
        } else {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    internalUpdate();
                }
            });
        }
    }

    private void internalUpdate() {
        // Always asked: layoutChildren moves the canvases, which marks the chart dirty again while
        // its parents are still laying out, so they are never told. Only a new request reaches them.
        requestLayout();
    }

    public PanZoomMode getPanZoomMode() {
        return mPanZoomMode;
    }

    public void setPanZoomMode(PanZoomMode zoomMode) {
        mPanZoomMode = zoomMode;
        update();
    }

    /**
     * Step order matters: the Y axis list sets the legend width, the area sizes set the steps, and
     * the steps are needed by every position helper used in drawing. Any exception is printed and
     * ends the pass, leaving whatever was drawn so far.
     */
    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();
            updateAxisY();
            computeAreas();

            if (mPanZoomMode == PanZoomMode.AUTO_ZOOM) {
                computeAndSetAxisMinMaxX();
                computeAndSetAxisMinMaxY();
                adjustAxisMinMax(mIsAutoZoomRoundMinMax);
            }
            if (mPanZoomMode == PanZoomMode.GESTURE_ZOOM) {
            }

            // Step is pixels per unit; a 600 px wide area showing a range of 50 gives 12 px per
            // unit.
            computeAxisSteps();

            // Label positions depend only on ranges and area size, and must be ready before grid
            // and label drawing read them.
            computeLabelPositionX();
            computeLabelPositionY();

            drawBackground();
            drawGridX();
            drawGridY();
            drawAxisLabelsX();
            drawAxisLabelsY();
            drawTraces();

            drawTraceAreaOverlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void computeAxisSteps() {
        // A zero range would make the step infinite, which is why the range setters raise max by 1
        // when it equals min.
        mAxisX.setTracesStep(mCanvasTracesArea.getWidth() / mAxisX.getTracesRange());
        for (Axis axis : mAxisY) {
            axis.setTracesStep(mCanvasTracesArea.getHeight() / axis.getTracesRange());
        }
    }

    /**
     * Returns the chart's own list, not a copy; changing it bypasses addTraceGroup and the update
     * it requests.
     */
    public List<TraceGroup> getTraceGroups() {
        return mTraceGroups;
    }


    public Effect getLineEffect() {
        return mLineEffect;
    }

    public void setLineEffect(Effect lineEffect) {
        mLineEffect = lineEffect;
    }

    public Axis getAxisX() {
        return mAxisX;
    }

    /**
     * The new axis is used from the next layout pass; no update is requested here.
     */
    public void setAxisX(Axis axis) {
        mAxisX = axis;
    }

    public boolean isEnableCursor() {
        return mIsEnableCursor;
    }

    /**
     * Read only when the mouse enters or moves, so turning it off hides the cursor at the next
     * such event or on exit.
     */
    public void setEnableCursor(boolean isEnableCursor) {
        mIsEnableCursor = isEnableCursor;
    }

    // Chart area consists of 4 canvas
    // - mCanvasLeftLegend and mCanvasBotLegend for axis labels
    // - mCanvasTracesArea for grid and traces
    // - mCanvasTracesAreaOverlay for cursor and zoom region
    protected void computeAreas() {
        // With two Y axes and 48 px spacing the traces start 96 px from the left; the bottom 20 px
        // hold X labels, and the top starts at TOP_GAP + 1, which is 3.
        mVisibleCountAxisY = mAxisY.size();
        mChartLeftX = mLegendSpacing * mVisibleCountAxisY;
        mChartRightX = getWidth();
        mChartTopY = TOP_GAP + 1;
        mChartBotY = getHeight() - 20;
        mChartWidth = mChartRightX - mChartLeftX;
        mChartHeight = mChartBotY - mChartTopY;
        mCanvasLeftLegend.setLayoutX(0);
        mCanvasLeftLegend.setLayoutY(0);
        mCanvasLeftLegend.setWidth(mChartLeftX);
        mCanvasLeftLegend.setHeight(getHeight());

        mCanvasBotLegend.setLayoutX(0);
        mCanvasBotLegend.setLayoutY(mChartBotY);
        mCanvasBotLegend.setWidth(getWidth());
        mCanvasBotLegend.setHeight(getHeight() - mChartBotY);

        mCanvasTracesArea.setLayoutX(mChartLeftX);
        mCanvasTracesArea.setLayoutY(mChartTopY);
        mCanvasTracesArea.setWidth(mChartWidth);
        mCanvasTracesArea.setHeight(mChartHeight);

        mCanvasTracesAreaOverlay.setLayoutX(mChartLeftX);
        mCanvasTracesAreaOverlay.setLayoutY(mChartTopY);
        mCanvasTracesAreaOverlay.setWidth(mChartWidth);
        mCanvasTracesAreaOverlay.setHeight(mChartHeight);
    }

    protected void computeAndSetAxisMinMaxX() {
        // Data extremes of all visible X lists become the displayed range, with the zero-range
        // guard in setMinMaxAxisX.
        mAxisX.computeMinMax(getValuesX());
        setMinMaxAxisX(mAxisX.getComputedMin(), mAxisX.getComputedMax());
    }

    protected void computeAndSetAxisMinMaxY() {
        for (Axis axis : mAxisY) {
            axis.computeMinMax(getAxisValuesY(axis));
            double computedMin = axis.getComputedMin();
            double computedMax = axis.getComputedMax();
            // Data that is all one value would give a zero range and an infinite step, so the max
            // is raised by 1.
            if (computedMin == computedMax) {
                computedMax = computedMin + 1;
            }
            axis.setTracesMin(computedMin);
            axis.setTracesMax(computedMax);
        }
    }

    private void setMinMaxAxisX(double computedMin, double computedMax) {
        // Zero-range guard, applied to every X range set here, including pan and zoom. One sample
        // (min == max, not only 0) would give an infinite step and NaN pixels as well.
        if (computedMin == computedMax) {
            computedMax = computedMin + 1;
        }
        mAxisX.setTracesMin(computedMin);
        mAxisX.setTracesMax(computedMax);
    }

    /**
     * Only Y axes are rounded; the X range stays as computed or as set by pan and zoom.
     */
    protected void adjustAxisMinMax(boolean roundMinMax) {
        for (Axis axis : mAxisY) {
            if (roundMinMax) {
                axis.adjustAxisMinMax();
            }
        }
    }

    /**
     * The width of the label at the minimum stands for every X label, and labels are spaced two
     * widths apart; a 600 px area with 30 px labels gives 10 labels at range/9 steps. At least 2
     * are kept so both ends are labelled, and the ends are set to exactly min and max.
     */
    protected void computeLabelPositionX() {
        String text = mAxisX.getLabel(mAxisX.getTracesMin());
        double textWidth = mAxisLabelFontMetrics.computeStringWidth(text);
        int labelCount = (int) ((mChartWidth) / (2 * textWidth));
        if (mAxisX.getTracesRange() == 0 | labelCount < 2) {
            labelCount = 2;
        }
        double labelStep = mAxisX.getTracesRange() / (labelCount - 1);
        double labelOffset = 0;
        mAxisX.setLabelPos(new double[labelCount]);
        mAxisX.getLabelPos()[0] = mAxisX.getTracesMin();
        for (int i = 1; i < labelCount - 1; i++) {
            mAxisX.getLabelPos()[i] = mAxisX.getTracesMin() + i * labelStep + labelOffset;
        }
        mAxisX.getLabelPos()[labelCount - 1] = mAxisX.getTracesMax();
    }

    protected void computeLabelPositionY(Axis axis) {
        // Height of one label line; labels are spaced two lines apart, so a 400 px area with 12 px
        // lines gives 16 labels, capped at mMaxLabelsCountY.
        double textHeight = mAxisLabelFontMetrics.getMaxAscent() + mAxisLabelFontMetrics.getMaxDescent();
        int labelCount = (int) ((mChartHeight) / (2 * textHeight));
        if (axis.getTracesRange() == 0 | labelCount < 2) {
            labelCount = 2;
        }
        if (labelCount > mMaxLabelsCountY) {
            labelCount = mMaxLabelsCountY;
        }
        double labelStep = axis.getTracesRange() / (labelCount - 1);
        double labelOffset = 0;
        axis.setLabelPos(new double[labelCount]);
        axis.getLabelPos()[0] = axis.getTracesMin();
        for (int i = 1; i < labelCount - 1; i++) {
            axis.getLabelPos()[i] = axis.getTracesMin() + i * labelStep + labelOffset;
        }
        axis.getLabelPos()[labelCount - 1] = axis.getTracesMax();
    }

    protected void computeLabelPositionY() {
        for (Axis axis : mAxisY) {
            computeLabelPositionY(axis);
        }
    }

    /**
     * Only the traces canvas is cleared here; the legend canvases are cleared by their own label
     * methods and the overlay by drawTraceAreaOverlay.
     */
    protected void drawBackground() {
        GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();
        gc.save();
        gc.clearRect(0, 0, mCanvasTracesArea.getWidth(), mCanvasTracesArea.getHeight());
        gc.restore();
    }

    protected void drawGridX() {
        GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();
        gc.save();

        // Keep away from left border
        // 0,5 for single pixel lines to be thin
        gc.setStroke(mColorGrid);
        gc.setLineWidth(1);
        gc.setLineDashes(1, 8);
        // The first and last positions are the borders, so only inner positions get a dotted line.
        for (int i = 1; i < mAxisX.getLabelPos().length - 1; i++) {
            long x = (long) getPositionX(mAxisX, mAxisX.getLabelPos()[i]);
            gc.strokeLine(x + 0.5, 0, x + 0.5, mChartHeight);
        }
        gc.restore();
    }

    /**
     * Horizontal grid lines come from the first Y axis only; other axes get labels but no lines.
     */
    protected void drawGridY() {
        GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();
        gc.save();

        gc.setStroke(mColorGrid);
        gc.setLineWidth(1);
        gc.setLineDashes(1, 8);

        // With no Y axis nothing is drawn, as mAxisY.get(0) would fail.
        if (mAxisY.size() > 0) {
            for (int i = 1; i < mAxisY.get(0).getLabelPos().length - 1; i++) {
                long y = (long) getPositionY(mAxisY.get(0), mAxisY.get(0).getLabelPos()[i]);
                gc.strokeLine(0, y - 0.5, mChartWidth, y - 0.5);
            }
        }
        // Resets the dash pattern before restore so later drawing on this context is solid.
        gc.setLineDashes();
        gc.restore();
    }

    protected void drawAxisLabelsX() {
        GraphicsContext gc = mCanvasBotLegend.getGraphicsContext2D();
        gc.setFont(mAxisLabelFont);
        gc.setFill(mAxisX.getColor());
        gc.save();

        // The whole bottom legend is cleared each pass, since every label is redrawn.
        gc.clearRect(0, 0, mCanvasBotLegend.getWidth(), mCanvasBotLegend.getHeight());

        // X axis labels
        {
            Axis axis = mAxisX;
            long posX = 0;

            gc.setFill(axis.getColor());

            String text = axis.getLabel(axis.getTracesMin());
            double textWidth = mAxisLabelFontMetrics.computeStringWidth(text);
            // The minimum label is left-aligned at the traces area's left edge and the maximum
            // right-aligned at its right edge, so neither is cut at the borders.
            gc.fillText(text, mChartLeftX, mAxisLabelFontMetrics.getAscent() + 1);

            for (int i = 1; i < axis.getLabelPos().length - 1; i++) {
                text = axis.getLabel(axis.getLabelPos()[i]);
                textWidth = mAxisLabelFontMetrics.computeStringWidth(text);
                // getPositionX is relative to the traces canvas, so mChartLeftX shifts it into the
                // legend canvas, which starts at x 0; the label is centred on that point and
                // rounded to whole pixels.
                posX = Math.round(mChartLeftX + getPositionX(axis, axis.getLabelPos()[i]) - textWidth / 2d);
                gc.fillText(text, posX, mAxisLabelFontMetrics.getAscent() + 1);
            }

            text = axis.getLabel(axis.getTracesMax());
            textWidth = mAxisLabelFontMetrics.computeStringWidth(text);
            gc.fillText(text, mChartRightX - textWidth, mAxisLabelFontMetrics.getAscent() + 1);
        }
        gc.restore();
    }

    protected void drawAxisLabelsY() {
        GraphicsContext gc = mCanvasLeftLegend.getGraphicsContext2D();
        gc.save();
        gc.setFont(mAxisLabelFont);
        // All Y axes share one canvas, so it is cleared once before any column is drawn.
        gc.clearRect(0, 0, mCanvasLeftLegend.getWidth(), mCanvasLeftLegend.getHeight());
        double offsetX = 0;


        // Y axis labels
        for (Axis axis : mAxisY) {
            long posY = 0;

            gc.setFill(axis.getColor());
            gc.setStroke(axis.getColor());

            // Draw labels
            {
                // Columns are right-aligned 3 px from their right edge; the maximum label sits at
                // the top and the minimum's baseline at the bottom of the traces area.
                String text = axis.getLabel(axis.getTracesMax());
                double textWidth = mAxisLabelFontMetrics.computeStringWidth(text);
                gc.fillText(text, mCanvasLeftLegend.getWidth() - textWidth - 3 - offsetX, mAxisLabelFontMetrics.getAscent() + mChartTopY);

                for (int i = 1; i < axis.getLabelPos().length - 1; i++) {
                    text = axis.getLabel(axis.getLabelPos()[i]);
                    textWidth = mAxisLabelFontMetrics.computeStringWidth(text);
                    // Adding half the ascent to the grid position centres the label text on its
                    // value.
                    posY = Math.round(getPositionY(axis, axis.getLabelPos()[i]) + mAxisLabelFontMetrics.getAscent() / 2);
                    gc.fillText(text, mCanvasLeftLegend.getWidth() - textWidth - 3 - offsetX, posY);
                }

                text = axis.getLabel(axis.getTracesMin());
                textWidth = mAxisLabelFontMetrics.computeStringWidth(text);
                gc.fillText(text, mCanvasLeftLegend.getWidth() - textWidth - 3 - offsetX, mChartBotY);
            }

            // Draw vertical line between each axis
            gc.fillRect(mCanvasLeftLegend.getWidth() - offsetX - 1, mChartTopY, 1, mChartHeight);

            // The next axis gets the column further left, so the first axis in mAxisY sits next to
            // the traces.
            offsetX += mLegendSpacing;
        }
        gc.restore();
    }

    /**
     * Called by layoutChildren after grid and labels, so lines drawn by an override appear above
     * the grid; here it draws nothing.
     */
    protected void drawTraces() {
    }

    protected void drawTraceAreaOverlay() {
        GraphicsContext gc = mCanvasTracesAreaOverlay.getGraphicsContext2D();

        // Cleared before the cursor and zoom region are drawn, so each call repaints the overlay
        // from scratch.
        gc.clearRect(0, 0, mCanvasTracesAreaOverlay.getWidth(), mCanvasTracesAreaOverlay.getHeight());
        gc.save();

        if (mIsShowCursor) {
            // Compute cursor size and position

            // Fill cursor data
            List<CursorDataGroup> groups = new ArrayList<>();
            // Stays -1 when no visible group has samples, placing the cursor line just outside the
            // left edge.
            double cursorPosition = -1;
            {
                double valueX = -1;
                for (TraceGroup group : mTraceGroups) {
                    if (!group.isVisible() || group.getValuesX().isEmpty()) continue;
                    // An index or axis left from before a clear can lie past the samples or the
                    // canvas: the newest sample and the canvas edge stand in (a shadowed line far
                    // off the canvas crashes the software renderer).
                    valueX = group.getValuesX().get(Math.min(mCursorIndex, group.getValuesX().size() - 1));
                    cursorPosition = Math.max(0, Math.min(mCanvasTracesAreaOverlay.getWidth(),
                            mCanvasTracesAreaOverlay.getWidth() * (valueX - mAxisX.getTracesMin()) / mAxisX.getTracesRange()));
                    break;
                }

                // Every visible group looks up its own sample nearest the shared X value, so
                // groups with different X sampling each report their own point.
                for (TraceGroup group : mTraceGroups) {
                    if (!group.isVisible() || group.getValuesX().isEmpty() || mAxisX.getTracesRange() <= 0) continue;

                    // Adjust cursor position to nearest points
                    int index = 0;
                    for (; index < group.getValuesX().size(); index++) {
                        double tmp = group.getValuesX().get(index);
                        if (tmp > valueX) {
                            if (index > 0) {
                                // Use the closest point
                                double diff = tmp - valueX;
                                double gap = tmp - group.getValuesX().get(index - 1);
                                if (diff > gap / 2) {
                                    index = index - 1;
                                }
                            }
                            break;
                        }
                    }
                    // Brings an index equal to the sample count back to the last sample when no X
                    // value exceeds the cursor value.
                    index = Math.min(index, group.getValuesX().size() - 1);
                    CursorDataGroup cursorDataGroup = new CursorDataGroup(group.getShortName(), mAxisX.getCursorLabel(valueX));
                    for (TraceData data : group.getTraceData()) {
                        if (!data.isVisible()) continue;
                        // X and Y are paired by position, so the Y value is read at the X sample's
                        // index.
                        double valueY = data.getValuesY().get(index);
                        cursorDataGroup.getPoints().add(new CursorDataGroup.Point(data.getName(), data.getCursorLabel(valueY), data.getColor()));
                    }
                    groups.add(cursorDataGroup);
                }
            }

            // Draw cursor x line
            {
                gc.setStroke(Color.BLACK);
                gc.setEffect(FxEffects.DROP_SHADOW);

                gc.strokeLine(cursorPosition, 0, cursorPosition, mCanvasTracesAreaOverlay.getHeight());
            }

            // Compute cursor popup size
            boolean mIsSpace = false;
            // Height starts at the font's max descent and adds one header line plus one line per
            // point for each group, and a third of a line between groups; two groups with 2 and 1
            // points and 15 px lines give descent + 45 + 30 + 5.
            double lineSpacing = CURSOR_LABEL_FONT_METRICS.getLineHeight();
            double rectX = 0, rectY = 1;
            double width = 0, height = CURSOR_LABEL_FONT_METRICS.getMaxDescent();
            for (CursorDataGroup group : groups) {
                height += lineSpacing * (group.getPoints().size() + 1);
                double labelWidth = CURSOR_LABEL_FONT_METRICS.computeStringWidth(group.getName());
                if (width < labelWidth) {
                    width = labelWidth;
                }
                labelWidth = CURSOR_LABEL_FONT_METRICS.computeStringWidth(group.getCursorLabel());
                if (width < labelWidth) {
                    width = labelWidth;
                }
                for (CursorDataGroup.Point point : group.getPoints()) {
                    String txt = group.getName() + " " + point.getName() + " = " + point.getValue();
                    labelWidth = CURSOR_LABEL_FONT_METRICS.computeStringWidth(txt);
                    if (width < labelWidth) {
                        width = labelWidth;
                    }
                }

                if (mIsSpace) {
                    height += lineSpacing / 3;
                } else {
                    mIsSpace = true;
                }
            }
            // 18 px of padding covers the colour swatch and margins around the widest text.
            width += 18;
            // The popup sits at the left edge unless the cursor line would run under it; with
            // width 120 and the cursor at 100, it moves to x 130.
            if (cursorPosition <= rectX + width + 5) {
                rectX = width + 10;
            }

            // Draw cursor data
            {
                // Draw background
                {
                    // The shadow is applied to the fill only; the outline is stroked without
                    // effect so its edge stays sharp.
                    gc.setEffect(null);
                    gc.setStroke(Color.BLACK);
                    gc.setFill(CURSOR_BACKGROUND_COLOR);
                    gc.setEffect(FxEffects.DROP_SHADOW);
                    gc.fillRect(rectX, rectY, width, height);
                    gc.setEffect(null);
                    gc.strokeRect(rectX, rectY, width, height);
                }


                {
                    gc.setFont(CURSOR_LABEL_FONT);
                    gc.setFill(Color.BLACK);
                    gc.setEffect(null);
                    double textX = rectX + 5;
                    double textY = lineSpacing;
                    mIsSpace = false;
                    for (CursorDataGroup group : groups) {
                        if (mIsSpace) {
                            textY += lineSpacing / 3;
                        } else {
                            mIsSpace = true;
                        }

                        // Draw group name
                        gc.setFill(Color.BLACK);
                        gc.setFont(CURSOR_LABEL_FONT_ITALIC);
                        // The italic header shows the cursor X label; the group name appears as
                        // the prefix of each point line instead.
                        gc.fillText(group.getCursorLabel(), textX, textY);
                        textY += lineSpacing;

                        // Draw points
                        gc.setFont(CURSOR_LABEL_FONT);

                        for (CursorDataGroup.Point point : group.getPoints()) {
                            gc.setFill(point.getColor());
                            // An 8 px swatch ending at the baseline, filled with the trace colour,
                            // precedes each point's text.
                            gc.fillRoundRect(textX, textY - 8, 8, 8, 2, 4);
                            gc.setFill(Color.BLACK);
                            gc.fillText(group.getName() + " " + point.getName() + " = " + point.getValue(), textX + 8, textY);
                            textY += lineSpacing;
                        }
                    }
                }
            }
        }

        // Draw zoom region
        if (mRectZoom.isVisible()) {
            gc.setStroke(Color.BLACK);
            gc.setFill(mColorRectZoomFill);
            gc.setEffect(null);
            gc.fillRect(mRectZoom.getX(), mRectZoom.getY(), mRectZoom.getWidth(), mRectZoom.getHeight());
            gc.strokeRect(mRectZoom.getX(), mRectZoom.getY(), mRectZoom.getWidth(), mRectZoom.getHeight());
        }

        gc.restore();
    }


    //----------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------

    protected double getPositionX(Axis axis, double x) {
        // Before the first layout the canvas has no width and every position is 0.
        if (mCanvasTracesArea.getWidth() <= 0) {
            return 0;
        }

        // Value to pixel from the left of the traces canvas; with min 10 and step 20, value 15
        // maps to 100 px. The result is clamped to between minus one and two canvas widths so
        // points far off screen still give bounded coordinates.
        x = (x - axis.getTracesMin()) * axis.getTracesStep();
        if (x < -mCanvasTracesArea.getWidth()) x = -mCanvasTracesArea.getWidth();
        if (x > 2 * mCanvasTracesArea.getWidth()) x = 2 * mCanvasTracesArea.getWidth();
        if (Double.isNaN(x)) {
            LOG.warning("x is Nan");
            return 0;
        }
        return x;
    }

    /**
     * Same as getPositionX but measured down from the maximum, because canvas Y grows downward.
     */
    protected double getPositionY(Axis axis, double y) {
        if (mCanvasTracesArea.getHeight() <= 0) {
            return 0;
        }
        // With max 100 and step 4, value 90 maps to 40 px from the top.
        y = (axis.getTracesMax() - y) * axis.getTracesStep();
        if (y < -mCanvasTracesArea.getHeight()) y = -mCanvasTracesArea.getHeight();
        if (y > 2 * mCanvasTracesArea.getHeight()) y = 2 * mCanvasTracesArea.getHeight();
        if (Double.isNaN(y)) {
            LOG.warning("y is Nan");
            return 0;
        }
        return y;
    }

    /**
     * Convert a (canvas) position to a plotted value
     *
     * @param x is from chart left corner
     */
    protected double getValueX(Axis axis, double x) {
        // Inverse of getPositionX without clamping; with min 10 and step 20, pixel 100 gives 15. A
        // zero step yields infinity, not an exception.
        try {
            x = (x / axis.getTracesStep()) + axis.getTracesMin();
        } catch (Exception e) {
            e.printStackTrace();
            x = 0;
        }

        return x;
    }


    /**
     * Inverse of getPositionY: pixel 0 gives the maximum; with max 100 and step 4, pixel 40 gives
     * 90.
     */
    protected double getValueY(Axis axis, double y) {
        try {
            y = axis.getTracesMax() - (y / axis.getTracesStep());
        } catch (Exception e) {
            e.printStackTrace();
            y = 0;
        }

        return y;
    }
}
