/*
 * Abstract base for a device dashboard tab, stacked top to bottom: a fixed-height title bar, then
 * a border layout whose center comes from the subclass and whose right side is a scrollable list
 * of messages the subclass supplies. The constructor builds a FieldsReader over the device's
 * Modbus table, then calls loadFields, then builds the layout, which calls getCenterPane and then
 * fillMessages. A daemon thread polls the reader every 200 ms, but only while the selection state
 * reported through onSelectionStateChanged is true and the serial port is reported connected.
 */
package com.garvolin.powercmc.view.devices;

import com.garvolin.lib.devices.BrandOptions;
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
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;

public abstract class MbPaneDevice extends VBox implements TabCustom.ISelection {

    public static final Color COLOR_ALARM = Color.web("0x7B3ED2FF");
    public static final Color COLOR_OK = Color.web("0x00FF00FF");

    protected final Device mDevice;
    protected final MbFunctions mMbFunctions;
    protected final FieldsReader mFieldsReader;
    /**
     * Written by the selection callback and read by the refresh thread; volatile makes each change
     * visible to that thread on its next 200 ms cycle.
     */
    protected volatile boolean mIsPaneVisible = false;

    protected Label mDummyLabel;

    public MbPaneDevice(MbFunctions mbFunctions, Device device) {
        mDevice = device;
        mMbFunctions = mbFunctions;
        mFieldsReader = new FieldsReader(device.getMbTable(), mbFunctions);
        // loadFields runs after mFieldsReader exists but before the subclass constructor body, so
        // subclass field initializers have not yet been applied when it, getCenterPane and
        // fillMessages execute.
        loadFields();
        initComponents();
    }

    private void initComponents() {
        // A hidden, zero-sized label carrying the baseValues style class; it takes no space in the
        // column.
        mDummyLabel = new Label("");
        mDummyLabel.getStyleClass().add("baseValues");
        mDummyLabel.setVisible(false);
        mDummyLabel.setMinSize(0,0);
        mDummyLabel.setMaxSize(0,0);
        getChildren().add(mDummyLabel);

        //Add header bar to child list.
        getChildren().add(initTopPane());

        //Make layout stretch to available space.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        setFillWidth(true);

        //Create controls wrapper for the content.
        BorderPane controlsWrapper = new BorderPane();

        //Add center and right control panel
        controlsWrapper.setCenter(getCenterPane());

        // The message column is capped at 400 px wide and may shrink to zero; -1 is
        // Region.USE_COMPUTED_SIZE, so its preferred size comes from the scroll pane's content.
        Region rightPane = getRightPane();
        rightPane.setMaxSize(400, Double.MAX_VALUE);
        rightPane.setPrefSize(-1,-1);
        rightPane.setMinSize(0,-1);
        controlsWrapper.setRight(rightPane);
        HBox.setHgrow(controlsWrapper, Priority.ALWAYS);
        controlsWrapper.setMinSize(-1, -1);
        controlsWrapper.setPrefSize(-1, -1);
        controlsWrapper.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        //Add controls wrapper to child list.
        getChildren().add(controlsWrapper);
        setVgrow(controlsWrapper, Priority.ALWAYS);

        // Refresh fields periodically while the pane is visible and the serial port is connected.
        Thread refreshThread = new Thread(() -> {
            // The loop never exits, and the thread ends only with the process because it is a
            // daemon. Any exception from sleep or refresh, including interruption, is dropped and
            // the next cycle begins.
            while(true) {
                try {
                    Thread.sleep(200);
                    // Both conditions are checked each cycle, so hiding the tab or losing the port
                    // pauses reads without stopping the thread.
                    if (mIsPaneVisible && mMbFunctions.getObsSerialPortConnected().getValue()) {
                        mFieldsReader.refresh();
                    }
                } catch (Exception e) {}
            }
        }, "Pane " + mDevice.toString() + " dashboard refresh");
        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    private HBox initTopPane(){
        HBox topPane = new HBox();

        //Create titlebar with label.
        Label devicesLabel = new Label("Dashboard");
        devicesLabel.getStyleClass().add("titleLabel");

        //Configure titlebar and add label.
        topPane.setMinHeight(Double.NEGATIVE_INFINITY);
        topPane.setPrefHeight( 43 );
        topPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        topPane.getStyleClass().add("titlebar");
        topPane.getChildren().add(devicesLabel);

        return topPane;
    }

    /**
     * Builds a grid of current/voltage read-outs with fixed placeholder text: input above battery
     * in column 0 and output above auxiliary in column 3. Each block runs label, value, connector
     * icon, voltage value, voltage label, and row 5 is left empty as a gap.
     */
    private GridPane initBottomPane() {
        GridPane bottomPane = new GridPane();

        // Input
        Label inputCurrentLabel = new Label("Current");
        inputCurrentLabel.getStyleClass().add("");
        Label inputCurrentValue = new Label("0.0A");
        inputCurrentValue.getStyleClass().add("");

        SvgIcons.Icon inputLine = new SvgIcons.StraightLine();

        Label inputVoltageLabel = new Label("Voltage");
        inputVoltageLabel.getStyleClass().add("");
        Label inputVoltageValue = new Label("0.0V");
        inputVoltageValue.getStyleClass().add("");

        // Output
        Label outputCurrentLabel = new Label("Current");
        outputCurrentLabel.getStyleClass().add("");
        Label outputCurrentValue = new Label("0.0A");
        outputCurrentLabel.getStyleClass().add("");

        SvgIcons.Icon outputLine = new SvgIcons.StraightLine();


        Label outputVoltageLabel = new Label("Voltage");
        outputVoltageLabel.getStyleClass().add("");
        Label outputVoltageValue = new Label("0.0V");
        outputVoltageValue.getStyleClass().add("");


        // Battery
        Label batteryCurrentLabel = new Label("Current");
        batteryCurrentLabel.getStyleClass().add("");
        Label batteryCurrentValue = new Label("0.0A");
        batteryCurrentValue.getStyleClass().add("");

        SvgIcons.Icon batteryLine = new SvgIcons.OpenFile();

        Label batteryVoltageLabel = new Label("Voltage");
        batteryVoltageLabel.getStyleClass().add("");
        Label batteryVoltageValue = new Label("0.0V");
        batteryVoltageValue.getStyleClass().add("");

        // Auxiliary
        Label auxCurrentLabel = new Label("Current");
        auxCurrentLabel.getStyleClass().add("");
        Label auxCurrentValue = new Label("0.0A");
        auxCurrentValue.getStyleClass().add("");

        SvgIcons.Icon auxLine = new SvgIcons.StraightLine();

        Label auxVoltageLabel = new Label("Voltage");
        auxVoltageLabel.getStyleClass().add("");
        Label auxVoltageValue = new Label("0.0V");
        auxVoltageValue.getStyleClass().add("");

        // Add to layout
        // Column 0: input and battery
        bottomPane.add(inputCurrentLabel, 0, 0);
        bottomPane.add(inputCurrentValue, 0, 1);
        bottomPane.add(inputLine, 0, 2);
        bottomPane.add(inputVoltageValue, 0, 3);
        bottomPane.add(inputVoltageLabel, 0, 4);

        bottomPane.add(batteryCurrentLabel, 0, 6);
        bottomPane.add(batteryCurrentValue, 0, 7);
        bottomPane.add(batteryLine, 0, 8);
        bottomPane.add(batteryVoltageValue, 0, 9);
        bottomPane.add(batteryVoltageLabel, 0, 10);

        // Column 3: output
        bottomPane.add(outputCurrentLabel, 3, 0);
        bottomPane.add(outputCurrentValue, 3, 1);
        bottomPane.add(outputLine, 3, 2);
        bottomPane.add(outputVoltageValue, 3, 3);
        bottomPane.add(outputVoltageLabel, 3, 4);

        // Column 3: auxiliary
        Arc arc = new Arc();
        arc.setCenterX(50.0f);
        arc.setCenterY(50.0f);
        arc.setRadiusX(25.0f);
        arc.setRadiusY(25.0f);
        arc.setStartAngle(270.0f);
        arc.setLength(90.0f);
        arc.setType(ArcType.OPEN);
        arc.setFill(Color.TRANSPARENT);
        arc.setStroke(Color.BLACK);
        bottomPane.add(auxCurrentLabel, 3, 6);
        bottomPane.add(auxCurrentValue, 3, 7);
        bottomPane.add(arc, 3, 8);
        bottomPane.add(auxVoltageValue, 3, 9);
        bottomPane.add(auxVoltageLabel, 3, 10);

        // Constraints apply by index, so these three give columns 0, 1 and 2 a 200 px minimum
        // width; column 3 sizes from its content.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setMinWidth(200);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setMinWidth(200);
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setMinWidth(200);
        bottomPane.getColumnConstraints().addAll(col1, col2, col3);

        return bottomPane;
    }

    private Region getRightPane() {
        List<MbMessage> messages = new ArrayList<>();
        fillMessages(messages);


        MbPaneMessages paneMsg = new MbPaneMessages(messages);
        paneMsg.getStyleClass().add("paneBase");

        ScrollPane scroll = new ScrollPane(paneMsg);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // With the horizontal bar disabled, tying the message pane's max width to the viewport
        // width keeps it from growing wider than what is visible; for example, a 320 px wide
        // scroll pane caps the content at 320 px.
        scroll.widthProperty().addListener((obs, ov, nv) -> paneMsg.setMaxWidth(nv.doubleValue()));
        scroll.getStyleClass().add("paneBase");


        return scroll;
    }

    /**
     * Hooks called from the constructor in this order: loadFields, getCenterPane, fillMessages.
     */
    protected abstract void loadFields();
    protected abstract void fillMessages(List<MbMessage> messages);
    protected abstract Region getCenterPane();

    @Override
    public void onSelectionStateChanged(boolean state) {
        mIsPaneVisible = state;
    }
}
