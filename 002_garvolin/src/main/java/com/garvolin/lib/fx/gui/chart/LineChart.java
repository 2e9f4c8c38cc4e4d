package com.garvolin.lib.fx.gui.chart;

import com.garvolin.lib.fx.gui.TlnFxUtils;
import com.garvolin.lib.fx.service.BaseFxService;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.effect.BoxBlur;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Draws each visible trace as a polyline. When a trace has more visible points than 4 per pixel of
 * its span, it is reduced to at most 4 points per pixel column.
 */
public class LineChart extends Chart {

	final static Logger LOG = Logger.getLogger(LineChart.class);

	protected boolean mIsDrawTraceShadows = false;
	/**
	 * Chart-wide switch. It is OR'd with each trace's own isShowPoints flag, so either one turns
	 * the dots on.
	 */
	protected boolean mDrawPoints = false;
	protected Color mShadowColor = Color.rgb(0, 0, 0, 0.5);

	protected BoxBlur mShadowEffect = new BoxBlur(3.0, 3.0, 1);

	/**
	 * creates new line chart with its context menu attached to the traces area.
	 */
	public LineChart() {
		TlnFxUtils.setNodeContextMenu(mCanvasTracesAreaOverlay, getContextMenu());
	}

	public boolean isDrawPoints() {
		return mDrawPoints;
	}

	/**
	 * set to draw points as well as lines
	 * 
	 * @param drawPoints
	 */
	public void setDrawPoints(boolean drawPoints) {
		mDrawPoints = drawPoints;
		// Redraws right away so the change shows without new data.
		update();
	}

	/**
	 * draw traces for all axis
	 */
	@Override
	protected void drawTraces() {
		System.currentTimeMillis();
		GraphicsContext gc = mCanvasTracesArea.getGraphicsContext2D();
		gc.save(); // save initial state from Chart.prepareTracesArea

		// draw traces for X axis
		for (TraceGroup traceG : mTraceGroups) {
			if ((mCanvasTracesArea.getWidth() <= 0) || (mCanvasTracesArea.getHeight() <= 0)) {
				continue; // canvas is not ready
			}

			// get number of points
			int nPoints = traceG.getValuesX().size();
			if (nPoints <= 0) {
				continue;
			}
			// get values for X
			double pointsX[] = traceG.getValuesX().getLimitedOffsetAndMultArrayCopy(-mAxisX.getTracesMin(), mAxisX.getTracesStep(),
					-mCanvasTracesArea.getWidth(), 2 * mCanvasTracesArea.getWidth());

			// search for visible points
			int firstVisiblePoint = -1, lastVisiblePoint = 0;
			// Scans raw X values in axis units, not pixels. If no point lies inside the axis
			// range, firstVisiblePoint stays -1.
			for (int i = 0; i < nPoints; i++) {
				double x = traceG.getValuesX().get(i);
				if (x < mAxisX.getTracesMin()) {
					continue;
				} else if (x > mAxisX.getTracesMax()) {
					continue;
				}
				if (firstVisiblePoint < 0) {
					firstVisiblePoint = i;
				}
				lastVisiblePoint = i;
			}
			// extend with 1 value before
			if (--firstVisiblePoint < 0) {
				// Index 0 is reached when the first visible point was index 0, or when none was
				// visible (-1 becomes -2).
				firstVisiblePoint = 0;
			}
			lastVisiblePoint += 2; // extend past the last visible point
			// Clamp to the last index. Example: last visible index 10 with 12 points gives 12,
			// which becomes 11.
			if (lastVisiblePoint >= nPoints) {
				lastVisiblePoint = nPoints - 1;
			}
			int nPointsVisible = lastVisiblePoint - firstVisiblePoint + 1;
			if (nPointsVisible < 0) {
				continue; // no points to draw
			}

			// draw traces for Y axis
			for (TraceData traceD : traceG.getTraceData()) {
				if (!traceD.isVisible()) {
					continue;
				}
				// calculate pixels for Y coordinate
				double[] pointsY = traceD.getValuesY().getLimitedOffsetAndMultArrayCopyInv(traceD.getAxisY().getTracesMax(), traceD.getAxisY().getTracesStep(),
						-mCanvasTracesArea.getHeight(), 2 * mCanvasTracesArea.getHeight());
				// calculate visible values for current trace axis
				double[] pointsXVisible = null;
				double[] pointsYVisible = null;
				// do trace decimation
				double minPixelX = pointsX[firstVisiblePoint];
				double maxPixelX = pointsX[lastVisiblePoint];
				double pixelWidth = maxPixelX - minPixelX;

				// do decimation - draw only 4 points from pixel: start,min,max,
				// end
				int maxPointPerPixel = 4;
				// Draw everything when there are at most 4 points per pixel of span. Example: a
				// 300 px span allows 1200 points, so 1000 are drawn as they are and 5000 get
				// decimated.
				if (nPointsVisible <= (maxPointPerPixel * pixelWidth)) {

					// count of displayed points is lesser than pixels on
					// screen-> draw everything
					nPoints = nPointsVisible;
					pointsXVisible = new double[nPoints];
					pointsYVisible = new double[nPoints];
					System.arraycopy(pointsX, firstVisiblePoint, pointsXVisible, 0, nPoints);
					System.arraycopy(pointsY, firstVisiblePoint, pointsYVisible, 0, nPoints);
				} else {
					// reduction needed
					// build points for graph - N points from each pixel
					nPoints = ((int) pixelWidth) * maxPointPerPixel;
					pointsXVisible = new double[nPoints];
					pointsYVisible = new double[nPoints];

					int dstIdx = 0;
					double pixelStartY = 0;
					double pixelEndY = 0;
					double pixelMinY = 0;
					double pixelMaxY = 0;
					for (int i = 0, pointsUsed = 0, srcIdx = firstVisiblePoint; i < ((int) pixelWidth); i++) {
						// Columns are counted from minPixelX. Column i takes every unconsumed
						// point with x < minPixelX + i + 1.
						double pixelCurrentX = minPixelX + i;
						double pixelMaxX = minPixelX + i + 1;
						// The inner loop relies on X pixels ascending. It breaks at the first
						// point at or past the column's right edge.
						for (pointsUsed = 0; srcIdx < lastVisiblePoint; srcIdx++) {
							if (pointsX[srcIdx] >= pixelMaxX) {
								// we are out from current pixel -> continue to
								// next pixel
								break;
							}
							// check min and max for y
							double tmpY = pointsY[srcIdx];
							// The first point in a column seeds start, min, max and end. Later
							// points only widen min/max and move end.
							if (pointsUsed == 0) {
								pixelMaxY = pixelMinY = pixelStartY = tmpY;
								pixelEndY = tmpY;
							} else {
								if (pixelMinY > tmpY) {
									pixelMinY = tmpY;
								}
								if (pixelMaxY < tmpY) {
									pixelMaxY = tmpY;
								}
								pixelEndY = tmpY;
							}
							pointsUsed++;
						}
						// Columns with no points emit nothing, so dstIdx can end below the width.
						// nPoints is recomputed from dstIdx below.
						if (pointsUsed > 0) {
							// place 4 points to arrays
							pointsXVisible[dstIdx * 4] = pointsXVisible[dstIdx * 4 + 1] = pointsXVisible[dstIdx * 4 + 2] = pointsXVisible[dstIdx * 4 + 3] = pixelCurrentX;
							pointsYVisible[dstIdx * 4] = pixelStartY;
							pointsYVisible[dstIdx * 4 + 1] = pixelMinY;
							pointsYVisible[dstIdx * 4 + 2] = pixelMaxY;
							pointsYVisible[dstIdx * 4 + 3] = pixelEndY;
							dstIdx++;
						}
						pixelStartY = pixelEndY;
					}
					// count real points
					nPoints = dstIdx * 4;
				}

				gc.setStroke(traceD.getColor());
				gc.setFill(traceD.getColor());
				// Restored right after the polyline so the line width does not carry over to the
				// next trace. The effect stays set for the dots.
				double oldLineWidth = gc.getLineWidth();
				gc.setLineWidth(traceD.getTraceWidth());
				gc.setEffect(mLineEffect);
				// draw trace line
				gc.strokePolyline(pointsXVisible, pointsYVisible, nPoints);
				// restore
				gc.setLineWidth(oldLineWidth);
				// draw points
				if (mDrawPoints || traceD.isShowPoints()) {
					// Dots use the drawn, possibly decimated, arrays. In decimated columns up to 4
					// dots stack on the same x.
					for (int i = 0; i < nPoints; i++) {
						// draw filled oval with the trace point size
						gc.fillOval(pointsXVisible[i] - (traceD.getTracePointSize() / 2), pointsYVisible[i] - (traceD.getTracePointSize() / 2), traceD.getTracePointSize(),
								traceD.getTracePointSize());
					}
				}
			}
		}
		// border
		gc.setStroke(mColorTracesAreaBorder);
		// Clears the line effect so the border is drawn plain.
		gc.setEffect(null);
		gc.strokeRect(0, 0, mCanvasTracesArea.getWidth(), mCanvasTracesArea.getHeight());
		gc.restore(); // return to initial state from Chart.prepareTracesArea
	}

	/** obtain chart context menu */
	public ContextMenu getContextMenu() {
		// Each call builds a new menu. The points item's label reflects isDrawPoints at creation
		// and is then kept in step by its action.
		ContextMenu cm = new ContextMenu();
		cm.setAutoHide(true);
		// display/hide points
		MenuItem item = new MenuItem(Bundle.getString("com.garvolin.lib.fx.chart.show.points"));
		if (isDrawPoints()) {
			item.setText(Bundle.getString("com.garvolin.lib.fx.chart.hide.points"));
		}
		// Toggle first, then relabel from the new state so the text names the next action.
		item.setOnAction(e -> {
			setDrawPoints(!isDrawPoints());
			if (isDrawPoints()) {
				item.setText(Bundle.getString("com.garvolin.lib.fx.chart.hide.points"));
			} else {
				item.setText(Bundle.getString("com.garvolin.lib.fx.chart.show.points"));
			}
		});
		cm.getItems().add(item);
		// zooming
		MenuItem autoZoomItem = new MenuItem(Bundle.getString("com.garvolin.lib.fx.chart.zoom.auto"));

		autoZoomItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				setPanZoomMode(PanZoomMode.AUTO_ZOOM);
			}
		});
		cm.getItems().add(autoZoomItem);

		MenuItem panItem = new MenuItem(Bundle.getString("com.garvolin.lib.fx.chart.zoom.pan"));
		panItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				setPanZoomMode(PanZoomMode.PAN);
			}
		});
		cm.getItems().add(panItem);

		MenuItem manualZoomItem = new MenuItem(Bundle.getString("com.garvolin.lib.fx.chart.zoom.manual"));
		manualZoomItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				setPanZoomMode(PanZoomMode.MANUAL_ZOOM);
			}
		});
		cm.getItems().add(manualZoomItem);

		// export to PNG
		MenuItem saveImageItem = new MenuItem(Bundle.getString("com.garvolin.lib.fx.chart.save.as.image"));
		saveImageItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				BaseFxService.get().showFileChooser(getScene(), false, new String[] { Bundle.getString("general.png.file.description") },
						new String[] { Bundle.getString("general.png.file.ext") }, (file) -> {
							// Null means no file was chosen; nothing is exported.
							if (file == null) {
								return;
							}
							onExportToPng(file);
						});
			}
		});
		cm.getItems().add(saveImageItem);

		return cm;
	}

	/**
	 * exports chart to PNG file of size 1600 x 900
	 */
	public void onExportToPng(File file) {
		// Pins min, max and pref size to 1600x900 so layout cannot pick another size. Then it
		// snapshots and puts the three original sizes back.
		SnapshotParameters sp = new SnapshotParameters();

		double minWidth = getMinWidth();
		double minHeight = getMinHeight();
		double maxWidth = getMaxWidth();
		double maxHeight = getMaxHeight();
		double prefWidth = getPrefWidth();
		double prefHeight = getPrefHeight();
		setMinSize(1600, 900);
		setMaxSize(1600, 900);
		setPrefSize(1600, 900);
		// Passing null lets snapshot allocate a new image.
		WritableImage image = snapshot(sp, null);
		BaseFxService.get().saveImageToPngFile(file, image);
		setMinSize(minWidth, minHeight);
		setMaxSize(maxWidth, maxHeight);
		setPrefSize(prefWidth, prefHeight);

	}

}
