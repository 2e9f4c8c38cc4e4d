/*
 * Pairs one Modbus field with a chart trace and a small legend row: a clickable colour swatch, the
 * field's localized name and its latest value. The constructor configures the TraceData first
 * (next default colour, the field's unit, a capped point count, hidden, cursor formatted by
 * MbFormat for the field). Only then does it build the legend, since the swatch takes the trace's
 * colour. addPoint feeds in samples, and colour changes come either through the swatch dialog or
 * through setColor.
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

    private final MbField mMbField;
    private final TraceData mTraceData;
    private Rectangle mRectColor;
    private Label mLabelName;
    private Label mLabelValue;
    private BorderPane mPane;
    private Observable<Color> mEventColorChanged = new Observable<>();


    public MbChartTrace(MbField mbField, Axis axisY, int maxPoints) {
        mMbField = mbField;

        mTraceData = new TraceData(mbField.getLocaleName(), TraceData.getNextDefaultColor(), axisY);
        mTraceData.setUnit(mbField.getUnit());
        mTraceData.getValuesY().setMaxSize(maxPoints);
        mTraceData.setVisible(false); //invisible at start
        mTraceData.setCursorFormat(new MbFormat(mMbField));

        initComponents();
    }

    private void initComponents() {
        mRectColor = new Rectangle(24, 16, mTraceData.getColor());
        mRectColor.setArcHeight(10);
        mRectColor.setArcWidth(10);
        mRectColor.setOnMouseClicked(event -> {
            DlgColorPicker dlg = new DlgColorPicker();
            // A colour picked in the dialog updates the trace and the swatch and is broadcast to
            // observers of getEventColorChanged.
            dlg.show(mRectColor.getScene(), color -> {
                mTraceData.setColor(color);
                mRectColor.setFill(color);
                mEventColorChanged.notifyObservers(color);
            });
        });

        mLabelName = new Label(" " + mMbField.getLocaleName() + ": ");
        mLabelName.setMaxWidth(Double.MAX_VALUE);
        mLabelName.setAlignment(Pos.CENTER_LEFT);

        mLabelValue = new Label(" ... ");

        mPane = new BorderPane();
        mPane.setLeft(mRectColor);
        mPane.setCenter(mLabelName);
        mPane.setRight(mLabelValue);
    }//



    public void addPoint(double y) {
        mTraceData.getValuesY().add(y);
        // The label shows the field's cached value as formatted text, not y itself, so it reads
        // whatever the field last cached.
        mLabelValue.setText(mMbField.getCacheAsString());
    }//


    //###########################################################
    //###########################################################

    public MbField getMbField() { return mMbField; }

    public TraceData getTraceData() { return mTraceData; }
    public BorderPane getPane() { return mPane; }

    public Observable<Color> getEventColorChanged() { return mEventColorChanged; }

    /**
     * Does the same as choosing in the picker but without firing mEventColorChanged, so other code
     * can sync a colour without triggering the event again.
     */
    public void setColor(Color color) {
        mTraceData.setColor(color);
        mRectColor.setFill(color);
    }


    @Override
    public String toString() {
        return "Trace: " + mMbField.getName() + " " + mTraceData.getValuesY().size() + "points";
    }

}//class
