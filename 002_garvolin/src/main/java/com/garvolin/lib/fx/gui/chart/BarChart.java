/*
 * Draws the first trace group as vertical bars and shows a value tooltip for the bar under the
 * mouse. drawTraces converts values to canvas pixels using each axis's traces min or max and step.
 * It fills one rectangle per visible point and records it, with the raw value, in mBars.
 * drawTraceAreaOverlay later hit-tests the stored pointer position against those records. The
 * mouse filters update that position and redraw the overlay, so the tooltip follows the pointer
 * and is hidden once the pointer leaves. The x axis gets one label per data x value instead of
 * grid lines.
 */
package com.garvolin.lib.fx.gui.chart;

import com.garvolin.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class BarChart extends Chart {
    static final Logger LOG = Logger.getLogger(BarChart.class);

    /**
     * These are rebuilt for each visible trace, so after a redraw they describe the last visible
     * trace drawn.
     */
    private List<Bar> mBars = new ArrayList<>();
    /**
     * A value of -1 means the pointer is outside the overlay, and no tooltip is drawn.
     */
    private double mTooltipX = -1;
    private double mTooltipY = -1;

    /**
     * A drawn bar rectangle in canvas pixels, with the raw y value and its axis kept for the
     * tooltip text.
     */
    class Bar {
        int mX = 0;
        int mY = 0;
        int mWidth = 0;
        int mHeight = 0;
        double mValue = 0;
        Axis mAxis;

        public Bar(final int x, final int y, final int width, final int height, final double value, final Axis axis) {
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
            mValue = value;
            mAxis = axis;
        }

        /**
         * All four edges count as inside.
         */
        public boolean isInside(final int x, final int y) {
            if (x < mX) {
                return false;
            }
            if (x > mX + mWidth) {
                return false;
            }
            if (y < mY) {
                return false;
            }
            if (y > mY + mHeight) {
                return false;
            }
            return true;
        }
    }

    public BarChart() {
        // The shadow set here is applied to every bar fill in drawTraces.
        mLineEffect = new DropShadow(2, 2, 2, Color.rgb(0, 0, 0, 0.8));
    }

    @Override
    protected void drawGridX() {

    }

    @Override
    protected void drawAxisLabelsX() {

        final GraphicsContext gc = mCanvasBotLegend.getGraphicsContext2D();
        gc.setFont(mAxisLabelFont);
        gc.setFill(mAxisX.getColor());
        gc.save();
        gc.clearRect(0, 0, mCanvasBotLegend.getWidth(), mCanvasBotLegend.getHeight());

        // draw axis x labels
        final Axis axis = mAxisX;
        gc.setFill(axis.getColor());

        // The loop runs only for index 0, so only the first trace group is labeled.
        for (int i = 0; i < 1; i++) {
            final TraceGroup group = mTraceGroups.get(i);
            for (double x : group.getValuesX().getArrayCopy()) {
                // X values outside the visible range get no label.
                if ((x < mAxisX.getTracesMin()) || x > mAxisX.getTracesMax()) {
                    continue;
                }
                final String text = DECIMAL_FORMAT.format(x);
                final double textWidth = mAxisLabelFontMetrics.computeStringWidth(text);
                // The label is centered under its x position by shifting it left by half its text
                // width.
                final double posX = Math.round(mChartLeftX + getPositionX(axis, x) - textWidth / 2);
                gc.fillText(text, posX, mAxisLabelFontMetrics.getAscent() + 1);
            }
        }
        gc.restore();
    }

    @Override
    protected void computeAndSetAxisMinMaxX() {
        super.computeAndSetAxisMinMaxX();
        // Widening the range by one unit on each side keeps the bars at the first and last x
        // values away from the area border.
        mAxisX.setTracesMin(mAxisX.getTracesMin() - 1);
        mAxisX.setTracesMax(mAxisX.getTracesMax() + 1);
    }

    @Override
    protected void drawTraces() {
        final GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();

        gc.save();
        // find first and last visible points in traces
        for (int i = 0; i < 1; i++) {
            final TraceGroup group = mTraceGroups.get(i);
            if ((mCanvasTracesArea.getWidth() <= 0) || (mCanvasTracesArea.getHeight() <= 0)) {
                continue;
            }
            int nPoints = group.getValuesX().size();
            // Each x becomes (x - min) * step pixels, clamped to between minus one and two canvas
            // widths so that far off-screen points stay bounded.
            double[] pointsX = group.getValuesX().getLimitedOffsetAndMultArrayCopy(-mAxisX.getTracesMin(), mAxisX.getTracesStep(),
                    -mCanvasTracesArea.getWidth(), 2 * mCanvasTracesArea.getWidth());
            for (TraceData trace : group.getTraceData()) {
                if (!trace.isVisible()) {
                    continue;
                }
                // For y, the inverse form computes (max - y) * step, so larger values land higher
                // on the canvas. The result is clamped to between minus one and two canvas
                // heights.
                double[] pointsY = trace.getValuesY().getLimitedOffsetAndMultArrayCopyInv(
                        trace.getAxisY().getTracesMax(), trace.getAxisY().getTracesStep(),
                        -mCanvasTracesArea.getHeight(), 2 * mCanvasTracesArea.getHeight());
                int firstVisiblePoint = -1;
                int lastVisiblePoint = 0;
                for (int j = 0; j < nPoints; j++) {
                    final double x = group.getValuesX().get(j);
                    if (!(x >= mAxisX.getTracesMin()) || !(x <= mAxisX.getTracesMax())) {
                        continue;
                    }
                    if (firstVisiblePoint < 0) {
                        firstVisiblePoint = j;
                    }
                    lastVisiblePoint = j;
                }
                // The slice is widened by one point before the first visible point and one after
                // the last. If indices 3 to 6 are visible out of 10, it copies indices 2 to 7.
                // With nothing visible, it copies indices 0 to 1, or fewer if there are fewer
                // points.
                firstVisiblePoint--;
                if (firstVisiblePoint < 0) {
                    firstVisiblePoint = 0;
                }
                lastVisiblePoint += 2;
                if (lastVisiblePoint > nPoints) {
                    lastVisiblePoint = nPoints;
                }
                final int nPointsVisible = lastVisiblePoint - firstVisiblePoint;
                final double[] pointsXVisible = new double[nPointsVisible];
                final double[] pointsYVisible = new double[nPointsVisible];
                System.arraycopy(pointsX, firstVisiblePoint, pointsXVisible, 0, nPointsVisible);
                System.arraycopy(pointsY, firstVisiblePoint, pointsYVisible, 0, nPointsVisible);
                nPoints = nPointsVisible;
                pointsX = pointsXVisible;
                pointsY = pointsYVisible;
                gc.setStroke(trace.getColor());
                gc.setFill(trace.getColor());
                gc.setEffect(mLineEffect);

                // draw trace bars
                final double posY0 = getPositionY(trace.getAxisY(), 0);
                // Each bar takes 60 percent of an equal slot, but never more than 40 percent of
                // the canvas. On a 600 px canvas, 6 points give 60 px, while a single point would
                // give 360 px, capped to 240.
                double width = (mCanvasTracesArea.getWidth() / pointsX.length) * 0.6;
                if (width > mCanvasTracesArea.getWidth() * 0.4) {
                    width = mCanvasTracesArea.getWidth() * 0.4;
                }
                mBars.clear();
                for (int j = 0; j < pointsX.length; j++) {
                    final double x = pointsX[j];
                    final double y = pointsY[j];
                    Bar bar = null;
                    // Canvas y grows downward, so a value drawn above the baseline spans from y
                    // down to the baseline. Otherwise the bar spans from the baseline down to y,
                    // keeping the height positive.
                    if (posY0 > y) {
                        // The tooltip value is read from the unconverted list, offset by the start
                        // of the slice.
                        bar = new Bar((int) (x - width / 2), (int) y, (int) width, (int) (posY0 - y), trace.getValuesY().get(firstVisiblePoint + j),
                                trace.getAxisY());
                    } else {
                        bar = new Bar((int) (x - width / 2), (int) posY0, (int) width, (int) (y - posY0), trace.getValuesY().get(firstVisiblePoint + j),
                                trace.getAxisY());
                    }
                    mBars.add(bar);
                    gc.fillRect(bar.mX, bar.mY, bar.mWidth, bar.mHeight);
                }
            }
        }
        gc.setStroke(mColorTracesAreaBorder);
        gc.setEffect(null);
        gc.strokeRect(0, 0, mCanvasTracesArea.getWidth(), mCanvasTracesArea.getHeight());
        gc.restore();
    }

    @Override
    protected void drawTraceAreaOverlay() {
        final GraphicsContext gc = mCanvasTracesAreaOverlay.getGraphicsContext2D();
        gc.clearRect(0, 0, mCanvasTracesAreaOverlay.getWidth(), mCanvasTracesAreaOverlay.getHeight());
        gc.save();

        // Only the first bar containing the pointer gets a tooltip.
        if (mTooltipX > 0) {
            for (Bar bar : mBars) {
                if (bar.isInside((int) mTooltipX, (int) mTooltipY)) {
                    // draw tooltip
                    gc.setStroke(Color.BLACK);
                    gc.setFill(CURSOR_BACKGROUND_COLOR);
                    gc.setFont(CURSOR_LABEL_FONT);
                    gc.setEffect(null);

                    final String text = bar.mAxis.getCursorLabel(bar.mValue);
                    final double textWidth = CURSOR_LABEL_FONT_METRICS.computeStringWidth(text);
                    final double textHeight = CURSOR_LABEL_FONT_METRICS.getLineHeight();
                    final int rectWidth = (int) (textWidth + 10);
                    final int rectHeigth = (int) (textHeight + 4);
                    int posX = (int) mTooltipX;
                    // The box sits above the pointer. If that would cross the top edge, it moves
                    // down by its own height and 16 px right. With an 18 px box and the pointer at
                    // y 10, posY goes from -8 to 10.
                    int posY = (int) mTooltipY - rectHeigth;
                    if (posY < 0) {
                        posY += rectHeigth;
                        posX += 16;
                    }
                    // If the box plus an 8 px margin would overrun the right edge, it flips to the
                    // left of the pointer.
                    if (posX + rectWidth + 8 > mCanvasTracesAreaOverlay.getWidth()) {
                        posX -= rectWidth;
                    }
                    gc.fillRect(posX, posY, rectWidth, rectHeigth);
                    gc.strokeRect(posX, posY, rectWidth, rectHeigth);
                    gc.setFill(Color.BLACK);
                    gc.fillText(text, posX + 2, posY - 2 + textHeight);
                    break;
                }
            }
        }
        gc.restore();
    }

    @Override
    protected void setMouseEventHandlers() {
        // The entered and moved filters store the position and redraw. The exited filter resets
        // the position to -1, which hides the tooltip.
        mCanvasTracesAreaOverlay.addEventFilter(MouseEvent.MOUSE_ENTERED, event -> {
            mTooltipX = event.getX();
            mTooltipY = event.getY();
            drawTraceAreaOverlay();
        });

        mCanvasTracesAreaOverlay.addEventFilter(MouseEvent.MOUSE_MOVED, event -> {
            mTooltipX = event.getX();
            mTooltipY = event.getY();
            drawTraceAreaOverlay();
        });

        mCanvasTracesAreaOverlay.addEventFilter(MouseEvent.MOUSE_EXITED, event -> {
            mTooltipX = -1;
            mTooltipY = -1;
            drawTraceAreaOverlay();
        });
    }
}
