/*
 * Builds the JavaFX panel for one named channel and keeps it in step with Modbus values. The
 * constructor first registers the channel's fields with the shared FieldsReader, using names built
 * from the channel name, and then lays out three bordered areas: control buttons and value labels,
 * four rating LEDs, and status LEDs. Labels and the `refresh` method run on the reader's refresh
 * event, while each status LED runs on its own field's read event. The button handlers write
 * fields through MbFunctions, and a serial-port connection observer enables or disables both
 * buttons.
 */
package com.garvolin.powercmc.view.devices.dflm;

import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.SvgIcons;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.powercmc.view.devices.FieldsReader;
import com.garvolin.powercmc.view.devices.MbLabelAndValuePane;
import com.garvolin.powercmc.view.devices.MbLed;
import com.garvolin.powercmc.view.devices.MbLed.State;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class MbPaneDflmChannel extends BorderPane {
    
    /**
     * Spliced into every per-channel field name, for example "Overload CH " + name, so it must
     * match the naming used in the reader's field table.
     */
    private final String mChName;
    private final MbFunctions mMbFunctions;
    private final FieldsReader mFieldsReader;
    
    /**
     * The rating LEDs are driven only by `refresh`, which picks at most one of them to light from
     * the current rating code.
     */
    private MbLed mLed2a;
    private MbLed mLed4a;
    private MbLed mLed6a;
    private MbLed mLed10a;
    /**
     * Field handles from `loadMbFields`; `refresh` and the listeners read their cached values
     * rather than querying the device.
     */
    private MbField mSetCurrentRating;
    private MbField mSetOutputEnable;
    private MbField mStateTripped;
    private MbField mStateOvertemperature;
    private MbField mStateFailure;
    private MbField mStateUndervoltage;
    private MbField mStateOverload;
    private MbField mStateCurrentOver90Percent;
    private MbField mStateInhibit;
    private MbField mStateRearming;
    private MbField mCtrlRearmChannel;
    private Button mBtnEnable;
    private Button mBtnRearm;
    
    public MbPaneDflmChannel(String chName, MbFunctions mbFunctions, FieldsReader fieldsReader) {
        mChName = chName;
        mMbFunctions = mbFunctions;
        mFieldsReader = fieldsReader;
        
        // Fields must be loaded before `initComponents`, because the button handlers and LED
        // observers set up there dereference these members.
        loadMbFields();
        initComponents();
        
        // This observer is registered after `initComponents`, so the button and LEDs that
        // `refresh` touches already exist when it first fires.
        mFieldsReader.getEventRefresh().addObserverGui(obs -> refresh());
    }
    
    private void loadMbFields() {
        mSetCurrentRating = mFieldsReader.addField("Current rating CH " + mChName);
        mSetOutputEnable = mFieldsReader.addField("Output state CH " + mChName + " enable");
        mStateTripped = mFieldsReader.addField("Fuse CH " + mChName + " trip");
        mStateOvertemperature = mFieldsReader.addField("Overtemperature CH " + mChName);
        mStateFailure = mFieldsReader.addField("Failure CH " + mChName);
        mStateUndervoltage = mFieldsReader.addField("Undervoltage lockout CH " + mChName);
        mStateOverload = mFieldsReader.addField("Overload CH " + mChName);
        mStateCurrentOver90Percent = mFieldsReader.addField("Current CH " + mChName + " > 90%");
        // This name has no channel part, so every channel pane requests the same field name and
        // shares one inhibit state.
        mStateInhibit = mFieldsReader.addField("Inhibit");
        mStateRearming = mFieldsReader.addField("Rearming CH " + mChName);
        mCtrlRearmChannel = mFieldsReader.addField("Rearm CH " + mChName);
    }
    
    private void initComponents() {
        final VBox mainPane = new VBox();
        mainPane.setSpacing(2.0);
        mainPane.setPadding(new Insets(2.0));
        setCenter(mainPane);
        
        final FlowPane controlPane = new FlowPane(10.0, 2.0);
        controlPane.setPadding(new Insets(2.0));
        controlPane.setBorder(FxEffects.LIGHT_BORDER);
        mainPane.getChildren().add(controlPane);
        
        // button: enable output
        mBtnEnable = Controls.getBtn(new SvgIcons.OnOff());
        mBtnEnable.setMaxHeight(Double.MAX_VALUE);
        controlPane.getChildren().add(mBtnEnable);
        mBtnEnable.setOnAction(action -> {
            // Toggles from the cached value, not from a fresh device read. For example, a cached
            // true writes 0.0 and a cached false writes 1.0.
            if (mSetOutputEnable.getCacheAsBool()) {
                mSetOutputEnable.setCacheFromDouble(0.0);
            } else {
                mSetOutputEnable.setCacheFromDouble(1.0);
            }
            mMbFunctions.writeField(mSetOutputEnable);
            // Asks the reader to re-read its fields so that `refresh` recolours the button from
            // the value now on the device.
            mFieldsReader.refresh();
        });
        
        // button: rearm
        mBtnRearm = Controls.getBtn(new SvgIcons.Refresh());
        mBtnRearm.setOnAction(action -> {
            // Writes 1.0 on every press and triggers no refresh, so the rearming LED changes only
            // on the field's next read event.
            mCtrlRearmChannel.setCacheFromDouble(1.0);
            mMbFunctions.writeField(mCtrlRearmChannel);
        });
        controlPane.getChildren().add(mBtnRearm);
        
        // label: output voltage
        final MbField voltageField = mFieldsReader.addField("Output voltage CH " + mChName);
        final MbLabelAndValuePane lblVoltage = new MbLabelAndValuePane(Bundle.getString("powercmc.dflm.output.voltage"), "...");
        controlPane.getChildren().add(lblVoltage);
        mFieldsReader.getEventRefresh().addObserverGui((observale) -> lblVoltage.getValue().setText(voltageField.getCacheAsString()));
        
        // label: output current
        final MbField currentField = mFieldsReader.addField("Output current CH " + mChName);
        final MbLabelAndValuePane lblCurrent = new MbLabelAndValuePane(Bundle.getString("powercmc.dflm.output.current"), "...");
        controlPane.getChildren().add(lblCurrent);
        mFieldsReader.getEventRefresh().addObserverGui((observable) -> lblCurrent.getValue().setText(currentField.getCacheAsString()));
        
        // label: output activated
        final MbField activatedField = mFieldsReader.addField("Activated CH " + mChName);
        final MbLabelAndValuePane lblOutput = new MbLabelAndValuePane(Bundle.getString("powercmc.dflm.output"), "...");
        controlPane.getChildren().add(lblOutput);
        mFieldsReader.getEventRefresh().addObserverGui((observable) -> {
            // The boolean cache is shown as the fixed texts ON or OFF, not as a localized string.
            lblOutput.getValue().setText(activatedField.getCacheAsBool() ? "ON" : "OFF");
        });
        
        // led rating
        final TilePane ledPane = new TilePane(2.0, 2.0);
        ledPane.setPadding(new Insets(2.0));
        ledPane.setBorder(FxEffects.LIGHT_BORDER);
        mainPane.getChildren().add(ledPane);
        
        mLed2a = new MbLed("2A", Color.web("00BB00FF"));
        ledPane.getChildren().add(mLed2a);
        
        mLed4a = new MbLed("4A", Color.web("00BB00FF"));
        ledPane.getChildren().add(mLed4a);
        
        mLed6a = new MbLed("6A", Color.web("00BB00FF"));
        ledPane.getChildren().add(mLed6a);
        
        mLed10a = new MbLed("10A", Color.web("00BB00FF"));
        ledPane.getChildren().add(mLed10a);
        
        // led states
        final TilePane statePane = new TilePane(2.0, 2.0);
        statePane.setPadding(new Insets(2.0));
        statePane.setBorder(FxEffects.LIGHT_BORDER);
        mainPane.getChildren().add(statePane);
        
        final MbLed ledInhibit = new MbLed(Bundle.getString("powercmc.dflm.led.inhibit"), Color.web("0000BBFF"));
        // Status LEDs follow their own field's read event. Inhibit and rearming are blue, with
        // inhibit shown steady ON and rearming blinking slowly; the red fault LEDs below also
        // blink slowly.
        mStateInhibit.getEventRead().addObserverGui((obs) -> ledInhibit.setState(mStateInhibit.getCacheAsBool() ? State.ON : State.OFF));
        statePane.getChildren().add(ledInhibit);
        
        final MbLed ledRearming = new MbLed(Bundle.getString("powercmc.dflm.led.rearming"), Color.web("0000BBFF"));
        mStateRearming.getEventRead().addObserverGui((obs) -> ledRearming.setState(mStateRearming.getCacheAsBool() ? State.SLOW_BLINK : State.OFF));
        statePane.getChildren().add(ledRearming);
        
        final MbLed ledTripped = new MbLed(Bundle.getString("powercmc.dflm.led.tripped"), Color.web("BB0000FF"));
        mStateTripped.getEventRead().addObserverGui((obs) -> ledTripped.setState(mStateTripped.getCacheAsBool() ? State.SLOW_BLINK : State.OFF));
        statePane.getChildren().add(ledTripped);
        
        final MbLed ledFailure = new MbLed(Bundle.getString("powercmc.dflm.led.failure"), Color.web("BB0000FF"));
        mStateFailure.getEventRead().addObserverGui((obs) -> ledFailure.setState(mStateFailure.getCacheAsBool() ? State.SLOW_BLINK : State.OFF));
        statePane.getChildren().add(ledFailure);
        
        final MbLed ledOverload = new MbLed(Bundle.getString("powercmc.dflm.led.overload"), Color.web("BB0000FF"));
        mStateOverload.getEventRead().addObserverGui((obs) -> ledOverload.setState(mStateOverload.getCacheAsBool() ? State.SLOW_BLINK : State.OFF));
        statePane.getChildren().add(ledOverload);
        
        final MbLed ledUndervoltage = new MbLed(Bundle.getString("powercmc.dflm.led.undervoltage"), Color.web("BB0000FF"));
        mStateUndervoltage.getEventRead().addObserverGui((obs) -> ledUndervoltage.setState(mStateUndervoltage.getCacheAsBool() ? State.SLOW_BLINK : State.OFF));
        statePane.getChildren().add(ledUndervoltage);
        
        final MbLed ledOvertemperature = new MbLed(Bundle.getString("powercmc.dflm.led.overtemperature"), Color.web("BB0000FF"));
        mStateOvertemperature.getEventRead().addObserverGui((obs) -> ledOvertemperature.setState(mStateOvertemperature.getCacheAsBool() ? State.SLOW_BLINK : State.OFF));
        statePane.getChildren().add(ledOvertemperature);
        
        // connected
        mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) -> {
            mBtnEnable.setDisable(!nv);
            mBtnRearm.setDisable(!nv);
        });
    }
    
    public void refresh() {
        // The button base colour reflects the cached enable state: green when enabled, red
        // otherwise.
        if (mSetOutputEnable.getCacheAsBool()) {
            mBtnEnable.setStyle("-fx-base: #00AA00;");
        } else {
            mBtnEnable.setStyle("-fx-base: #AA0000;");
        }
        
        // Trip or failure takes priority over every other state, making all four rating LEDs blink
        // slowly regardless of enable or rating.
        if (mStateTripped.getCacheAsBool() || mStateFailure.getCacheAsBool()) {
            mLed2a.setState(State.SLOW_BLINK);
            mLed4a.setState(State.SLOW_BLINK);
            mLed6a.setState(State.SLOW_BLINK);
            mLed10a.setState(State.SLOW_BLINK);
            
        } else if (mSetOutputEnable.getCacheAsBool() && !mStateInhibit.getCacheAsBool()) {
            // Rating codes 1 to 4 select the 2A, 4A, 6A and 10A LEDs. For example, code 3 with the
            // over-90% flag set puts 6A in FAST_BLINK and the others OFF. Any other code matches
            // no case, so all four LEDs keep their previous states.
            switch (mSetCurrentRating.getCacheAsInteger()) {
                case 1:
                    mLed2a.setState(mStateCurrentOver90Percent.getCacheAsBool() ? State.FAST_BLINK : State.ON);
                    mLed4a.setState(State.OFF);
                    mLed6a.setState(State.OFF);
                    mLed10a.setState(State.OFF);
                    break;
                case 2:
                    mLed2a.setState(State.OFF);
                    mLed4a.setState(mStateCurrentOver90Percent.getCacheAsBool() ? State.FAST_BLINK : State.ON);
                    mLed6a.setState(State.OFF);
                    mLed10a.setState(State.OFF);
                    break;
                case 3:
                    mLed2a.setState(State.OFF);
                    mLed4a.setState(State.OFF);
                    mLed6a.setState(mStateCurrentOver90Percent.getCacheAsBool() ? State.FAST_BLINK : State.ON);
                    mLed10a.setState(State.OFF);
                    break;
                case 4:
                    mLed2a.setState(State.OFF);
                    mLed4a.setState(State.OFF);
                    mLed6a.setState(State.OFF);
                    mLed10a.setState(mStateCurrentOver90Percent.getCacheAsBool() ? State.FAST_BLINK : State.ON);
                    break;
            }
        } else {
            // When the output is disabled or inhibited and there is no fault, all rating LEDs are
            // switched off.
            mLed2a.setState(State.OFF);
            mLed4a.setState(State.OFF);
            mLed6a.setState(State.OFF);
            mLed10a.setState(State.OFF);
        }
    }
    
}
