/*
 * Base dashboard pane for one device. Subclasses register fields, supply the message list and
 * build the centre content. The base lays out a title bar, a hidden left placeholder, that centre
 * and a scrollable message column on the right. All three abstract hooks are called from this
 * constructor, so they run before the subclass's own field initialisers. A daemon thread wakes
 * every second. It reads the registered fields only while the pane is selected and the serial port
 * reports connected.
 */
package com.garvolin.powercmc.view.devices;

import com.garvolin.lib.devices.Device;
import com.garvolin.lib.fx.gui.SvgIcons;
import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.modbus.MbFunctions;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;

public abstract class MbPaneDevice extends BorderPane implements TabCustom.ISelection
{
	public static final Color COLOR_ALARM = Color.web("0x7B3ED2FF");
	public static final Color COLOR_WARNING = Color.web("0x9C72D2FF");
	public static final Color COLOR_OK = Color.web("0x00FF00FF");
	public static final Color COLOR_HIGHLIGHT = Color.web("0xC8E7FFFF");
	
	protected final Device mDevice;
	protected final MbFunctions mMbFunctions;
	protected final FieldsReader mFieldsReader;
	
	/**
	 * Written by the selection callback and read by the refresh thread; volatile makes each write
	 * visible to that thread.
	 */
	protected volatile boolean mIsPaneVisible = false;
	
	/**
	 * An invisible label carrying the baseValues style class. Being invisible but still managed,
	 * it keeps its layout space on the left.
	 */
	protected Label mDummyLabel;
	
	public MbPaneDevice(MbFunctions mbFunctions, Device device)
	{
		mDevice = device;
		mMbFunctions = mbFunctions;
		mFieldsReader = new FieldsReader(device.getMbTable(), mbFunctions);
		// Fields registered here are already in the reader when initComponents starts the refresh
		// thread.
		loadFields();
		initComponents();
	}
	
	private void initComponents()
	{
		mDummyLabel = new Label("");
		mDummyLabel.getStyleClass().add("baseValues");
		mDummyLabel.setVisible(false);
		HBox dummy = new HBox();
		dummy.getChildren().add(mDummyLabel);
		setLeft(dummy);

		setTop(initTopPane());
		setCenter(getCenterPane());
		
		Region rightPane = getRightPane();
		setRight(rightPane);

		//refresh
		Thread refreshThread = new Thread(() ->
		{
			while (true)
			{
				// Any exception is swallowed and the loop carries on after the next sleep. This
				// includes an interrupt during sleep, a failing refresh, or a null or non-Boolean
				// connection value hitting the cast.
				try
				{
					Thread.sleep(1000);
					if (mIsPaneVisible && (Boolean) mMbFunctions.getObsSerialPortConnected().getValue())
					{
						mFieldsReader.refresh();
					}
				}
				catch (Exception e)
				{
				}
			}
		}, "Pane " + mDevice.toString() + " dashboard refresh");
		// As a daemon, this endless loop does not keep the JVM alive.
		refreshThread.setDaemon(true);
		refreshThread.start();
		
		// Keeps the message column between a fifth and a third of the pane width. For example, at
		// 900 px wide its min is 180 px and its max is 300 px.
		widthProperty().addListener((obs, ov, nv) -> 
		{
			rightPane.setMaxWidth(nv.doubleValue() / 3d);
			rightPane.setMinWidth(nv.doubleValue() / 5d);
		});
	}
	
	private HBox initTopPane()
	{
		HBox topPane = new HBox();
		Label devicesLabel = new Label("Dashboard");
		devicesLabel.getStyleClass().add("titleLabel");
		topPane.getStyleClass().add("titlebar");
		topPane.getChildren().add(devicesLabel);
		return topPane;
	}
	
	/**
	 * Builds a grid of fixed current and voltage texts for input, battery, output and aux. Each
	 * group is a label, a value, a connector, a value and a label, stacked down one column.
	 */
	private GridPane initBottomPane()
	{
		GridPane bottomPane = new GridPane();
		
		Label inputCurrentLabel = new Label("Current");
		inputCurrentLabel.getStyleClass().add("");
		Label inputCurrentValue = new Label("0.0A");
		inputCurrentValue.getStyleClass().add("");
		SvgIcons.Icon inputLine = new SvgIcons.StraightLine();
		Label inputVoltageLabel = new Label("Voltage");
		inputVoltageLabel.getStyleClass().add("");
		Label inputVoltageValue = new Label("0.0V");
		inputVoltageValue.getStyleClass().add("");
		
		Label outputCurrentLabel = new Label("Current");
		outputCurrentLabel.getStyleClass().add("");
		Label outputCurrentValue = new Label("0.0A");
		outputCurrentLabel.getStyleClass().add("");
		SvgIcons.Icon outputLine = new SvgIcons.StraightLine();
		Label outputVoltageLabel = new Label("Voltage");
		outputVoltageLabel.getStyleClass().add("");
		Label outputVoltageValue = new Label("0.0V");
		outputVoltageValue.getStyleClass().add("");
		
		Label batteryCurrentLabel = new Label("Current");
		batteryCurrentLabel.getStyleClass().add("");
		Label batteryCurrentValue = new Label("0.0A");
		batteryCurrentValue.getStyleClass().add("");
		SvgIcons.Icon batteryLine = new SvgIcons.OpenFile();
		Label batteryVoltageLabel = new Label("Voltage");
		batteryVoltageLabel.getStyleClass().add("");
		Label batteryVoltageValue = new Label("0.0V");
		batteryVoltageValue.getStyleClass().add("");
		
		Label auxCurrentLabel = new Label("Current");
		auxCurrentLabel.getStyleClass().add("");
		Label auxCurrentValue = new Label("0.0A");
		auxCurrentValue.getStyleClass().add("");
		SvgIcons.Icon auxLine = new SvgIcons.StraightLine();
		Label auxVoltageLabel = new Label("Voltage");
		auxVoltageLabel.getStyleClass().add("");
		Label auxVoltageValue = new Label("0.0V");
		auxVoltageValue.getStyleClass().add("");
		
		bottomPane.add(inputCurrentLabel, 0, 0);
		bottomPane.add(inputCurrentValue, 0, 1);
		bottomPane.add(inputLine, 0, 2);
		bottomPane.add(inputVoltageValue, 0, 3);
		bottomPane.add(inputVoltageLabel, 0, 4);
		
		// Row 5 is left empty, which separates the upper groups from the lower ones.
		bottomPane.add(batteryCurrentLabel, 0, 6);
		bottomPane.add(batteryCurrentValue, 0, 7);
		bottomPane.add(batteryLine, 0, 8);
		bottomPane.add(batteryVoltageValue, 0, 9);
		bottomPane.add(batteryVoltageLabel, 0, 10);
		
		bottomPane.add(outputCurrentLabel, 3, 0);
		bottomPane.add(outputCurrentValue, 3, 1);
		bottomPane.add(outputLine, 3, 2);
		bottomPane.add(outputVoltageValue, 3, 3);
		bottomPane.add(outputVoltageLabel, 3, 4);
		
		// An open, unfilled quarter arc of radius 25 fills the aux connector slot. It starts at
		// 270° and sweeps 90°.
		Arc arc = new Arc();
		arc.setCenterX(50);
		arc.setCenterY(50.0);
		arc.setRadiusX(25.0);
		arc.setRadiusY(25.0);
		arc.setStartAngle(270.0);
		arc.setLength(90.0);
		arc.setType(ArcType.OPEN);
		arc.setFill(Color.TRANSPARENT);
		arc.setStroke(Color.BLACK);
        
		bottomPane.add(auxCurrentLabel, 3, 6);
		bottomPane.add(auxCurrentValue, 3, 7);
		bottomPane.add(arc, 3, 8);
		bottomPane.add(auxVoltageValue, 3, 9);
		bottomPane.add(auxVoltageLabel, 3, 10);
		
		// Constraints apply to columns 0–2 only. Column 3, which holds the output and aux groups,
		// sizes to its content.
		ColumnConstraints col1 = new ColumnConstraints();
		col1.setMinWidth(200);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setMinWidth(200);
		ColumnConstraints col3 = new ColumnConstraints();
		col3.setMinWidth(200);
		
		bottomPane.getColumnConstraints().addAll(col1, col2, col3);
		
        return bottomPane;
	}
	
	/**
	 * Wraps the subclass's messages in a message column inside a scroll pane.
	 */
	private Region getRightPane()
	{
		List<MbMessage> messages = new ArrayList<>();
		fillMessages(messages);
		
		MbPaneMessages paneMsg = new MbPaneMessages(messages);
		
		ScrollPane scroll = new ScrollPane(paneMsg);
		scroll.setFitToWidth(true);
		scroll.setFitToHeight(true);
		// With fit-to-width and no horizontal bar, long text must wrap. The listener below also
		// caps the column's max width at the scroll pane's width.
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scroll.widthProperty().addListener((obs,ov,nv) -> paneMsg.setMaxWidth(nv.doubleValue()));
		scroll.getStyleClass().add("paneBase");
		return scroll;
	}
	
	protected abstract void loadFields();
	
	protected abstract void fillMessages(List<MbMessage> output);
	
	protected abstract Region getCenterPane();
	
	/**
	 * Selection gates polling: while the state is false, the refresh thread skips reading.
	 */
	@Override
	public void onSelectionStateChanged(boolean state)
	{
		mIsPaneVisible = state;
	}
}
