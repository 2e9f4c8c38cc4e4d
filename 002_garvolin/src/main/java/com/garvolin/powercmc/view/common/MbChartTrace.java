/*
 * Pairs one Modbus field with a chart trace and a legend row made of a colour swatch, the name and
 * the latest value. The constructor creates the TraceData hidden, with the next default colour, a
 * cap of maxPoints Y values and a cursor format built from the field. addPoint appends a value and
 * refreshes the value label. Clicking the swatch opens a colour picker, and the chosen colour
 * updates the trace, the swatch and the observers of getEventColorChanged. setColor updates the
 * trace and swatch without notifying.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.fx.gui.chart.Axis;
import com.garvolin.lib.fx.gui.chart.TraceData;
import com.garvolin.lib.fx.gui.dlg.DlgColorPicker;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.table.MbFormat;
import com.garvolin.lib.observe.Observable;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class MbChartTrace {

	// GUI Elements
	private final MbField mMbField;
	private final TraceData mTraceData;
	private Rectangle mRectColor;
	private Label mLabelName;
	private Label mLabelValue;
	private BorderPane mPane;
	private Observable<Color> mEventColorChanged = new Observable<>();

	/** Constructor */
	public MbChartTrace(MbField mbField, Axis axisY, int maxPoints) {
		mMbField = mbField;
		mTraceData = new TraceData(mbField.getLocaleName(), TraceData.getNextDefaultColor(), axisY);
		mTraceData.setUnit(mbField.getUnit());
		mTraceData.getValuesY().setMaxSize(maxPoints);
		// Traces start hidden; making them visible is left to the code that uses this object.
		mTraceData.setVisible(false);
		mTraceData.setCursorFormat(new MbFormat(mMbField));
		initComponents();
	}

	/** Create UI and initialize data for component */
	private void initComponents() {
		// Left part - color box
		mRectColor = new Rectangle(24, 16, mTraceData.getColor());
		mRectColor.setArcHeight(10);
		mRectColor.setArcWidth(10);
		mRectColor.setOnMouseClicked(event -> {
			new DlgColorPicker().show(mRectColor.getScene(), (color) -> {
				mTraceData.setColor(color);
				mRectColor.setFill(color);
				// Only colours picked by the user notify observers, so an observer that calls
				// setColor does not cause another notification.
				mEventColorChanged.notifyObservers(color);
			});
		});

		// Central part - name
		mLabelName = new Label(" " + mMbField.getLocaleName() + ": ");
		mLabelName.setMaxWidth(Double.MAX_VALUE);
		mLabelName.setAlignment(Pos.CENTER_LEFT);

		// Right part - value
		mLabelValue = new Label(" ... ");

		// Left + Central - in one pane
		mPane = new BorderPane();
		mPane.setLeft(mRectColor);
		mPane.setCenter(mLabelName);
		mPane.setRight(mLabelValue);
	}

	/** Add new point to trace and update trace value label */
	public void addPoint(double y) {
		mTraceData.getValuesY().add(y);
		// The label shows the field's cached text, not y, so its formatting and value come from
		// the field's cache.
		mLabelValue.setText(mMbField.getCacheAsSting());
	}

	// GETTERS AND SETTERS --------------------------------------------------------------------------------------------------

	public MbField getMbField() {
		return mMbField;
	}

	public TraceData getTraceData() {
		return mTraceData;
	}

	public BorderPane getPane() {
		return mPane;
	}

	public Observable<Color> getEventColorChanged() {
		return mEventColorChanged;
	}

	/**
	 * Same update as a picker choice, but silent: getEventColorChanged observers are not told.
	 */
	public void setColor(Color color) {
		mTraceData.setColor(color);
		mRectColor.setFill(color);
	}

	// PUBLIC METHODS -------------------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return "Trace: " + mMbField.getName() + " " + mTraceData.getValuesY().size() + "points";
	}
}
