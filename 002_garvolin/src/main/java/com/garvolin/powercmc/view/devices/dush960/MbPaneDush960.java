/*
 * Builds a JavaFX status view for one device whose values come from Modbus fields, and recolours
 * it as those fields change. The class names its fields in loadFields, builds input, output,
 * battery and auxiliary panels in getCenterPane, and lists alarm messages in fillMessages.
 * getCenterPane binds most value labels directly to their fields. It also registers refresh-event
 * observers that fill three labels from combined or decoded data. Each refresh event also runs
 * refresh(), which turns values red and sets each panel header to an alarm or normal background
 * from the cached flag fields.
 */
package com.garvolin.powercmc.view.devices.dush960;

import com.garvolin.lib.devices.Device;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.FxTitledPane;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.types.MbDateAndTime;
import com.garvolin.powercmc.view.View;
import com.garvolin.powercmc.view.devices.MbLabelAndValuePane;
import com.garvolin.powercmc.view.devices.MbMessage;
import com.garvolin.powercmc.view.devices.MbPaneDevice;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignE;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;

/**
 * Only the device-specific parts are filled in here: field names, layout, the message list and
 * alarm colouring. The reader (mFieldsReader), mDummyLabel and COLOR_ALARM / COLOR_OK are used
 * here but not declared in this class.
 */
public class MbPaneDush960 extends MbPaneDevice {
    /**
     * Header panels whose title background refresh() switches between COLOR_ALARM and COLOR_OK,
     * one per group of values.
     */
    private FxTitledPane mTitledPaneIn;
    private FxTitledPane mTitledPaneOut;
    private FxTitledPane mTitledPaneBat;
    private FxTitledPane mTitledPaneAux;
    private FontIcon mIconBat;

    // Read from device
    // Inputs
    private MbField mFieldInU, mFieldInI, mFieldInUnderU, mFieldInOverU, mFieldInOverI;
    // Outputs
    private MbField mFieldOutUnderU, mFieldOutOverU, mFieldOutOverI;
    // Battery
    private MbField mFieldBatDisconnected, mFieldBatDischargeOverI;
    /**
     * Only read in refresh() to colour the capacity label. Unlike the other battery flags, it does
     * not contribute to the battery header alarm.
     */
    private MbField mFieldBatSoc25;
    private MbField mFieldBatOverT, mFieldBatUnderT;
    /**
     * Measurement fields. Most are bound straight to a label; the capacity and the two date fields
     * are instead formatted by refresh observers in getCenterPane.
     */
    private MbField mFieldOutU, mFieldOutI, mFieldBatU, mFieldBatI, mFieldBatR, mFieldExtT;
    private MbField mFieldBatInstDate, mFieldBatChargeCycles, mFieldBatNextAutoCycle;
    private MbField mFieldBatC, mFieldBatOpTime, mFieldBatCycleHour, mFieldBatCycleMinute;
    private MbField mFieldBatCycleEnabled, mFieldBatCycleInProgress;
    private MbField mFieldBatChargePercent;
    private MbField mFieldBatCharging, mFieldBatFloating, mFieldBatDischarging;
    private MbField mFieldAuxU, mFieldAuxI;
    private MbField mFieldAuxOverI;

    // Attached pane
    private MbLabelAndValuePane mLblAndValueInU;
    /**
     * Label/value panes are created in getCenterPane and recoloured in refresh(), so they are null
     * until the layout has been built.
     */
    private MbLabelAndValuePane mLblAndValueInI;
    private MbLabelAndValuePane mLblAndValueOutU, mLblAndValueOutI;
    private MbLabelAndValuePane mLblAndValueBatU, mLblAndValueBatI, mLblAndValueBatR;
    private MbLabelAndValuePane mLblAndValueBatC, mLblAndValueBatT;
    private MbLabelAndValuePane mLblAndValueBatChargeCycles, mLblAndValueBatOpTime;
    private MbLabelAndValuePane mLblAndValueAuxU, mLblAndValueAuxI;
    private MbLabelAndValuePane mLblAndValueInstDate,  mLblAndValueNextAutoCycle;

    /**
     * Pixel size passed to FontIcon.of for each of the four panel header icons.
     */
    private final int MAIN_ICON_SIZE = 35;

    /**
     * After the base constructor returns, refresh() is registered as a refresh-event observer, so
     * colours and header backgrounds follow every reader update.
     */
    public MbPaneDush960(MbFunctions mbFunctions, Device device) {
        super(mbFunctions, device);
        // refresh() dereferences fields from loadFields and panes from getCenterPane, so refresh
        // events must not arrive before both have run.
        mFieldsReader.getEventRefresh().addObserverGui(event -> refresh());
    }

    @Override
    protected void loadFields() {
        // Each addField call looks a field up by its device-table name and keeps the returned
        // MbField for later reads; the strings must match the names the reader knows.
        mFieldInU = mFieldsReader.addField("Input voltage");
        mFieldInI = mFieldsReader.addField("Input current");
        mFieldInUnderU = mFieldsReader.addField("Input under voltage");
        mFieldInOverU = mFieldsReader.addField("Input over voltage");
        mFieldInOverI = mFieldsReader.addField("Input over current");

        mFieldOutU = mFieldsReader.addField("Output voltage");
        mFieldOutI = mFieldsReader.addField("Output current");
        mFieldOutUnderU = mFieldsReader.addField("Output under voltage");
        mFieldOutOverU = mFieldsReader.addField("Output over voltage");
        mFieldOutOverI = mFieldsReader.addField("Output overload");

        mFieldBatU = mFieldsReader.addField("Battery voltage");
        mFieldBatI = mFieldsReader.addField("Battery current");
        mFieldBatR = mFieldsReader.addField("Battery internal resistance");
        mFieldBatChargePercent = mFieldsReader.addField("Battery charge percent");
        mFieldBatC = mFieldsReader.addField("Battery charge capacity");

        mFieldExtT = mFieldsReader.addField("External temperature");
        mFieldBatInstDate = mFieldsReader.addField("Battery installation date");
        mFieldBatChargeCycles = mFieldsReader.addField("Battery charge cycles");
        mFieldBatNextAutoCycle = mFieldsReader.addField("Next battery cycle");

        // Status flags read as booleans in refresh() to decide colours and header alarms, not
        // shown as values themselves.
        mFieldBatDisconnected = mFieldsReader.addField("Battery disconnected");
        mFieldBatDischargeOverI = mFieldsReader.addField("Battery over discharge current");
        mFieldBatSoc25 = mFieldsReader.addField("Battery SoC < 25%");

        mFieldBatOverT = mFieldsReader.addField("Battery over temperature");
        mFieldBatUnderT = mFieldsReader.addField("Battery under temperature");

        mFieldBatCharging = mFieldsReader.addField("Battery charging");
        mFieldBatFloating = mFieldsReader.addField("Battery floating");
        mFieldBatDischarging = mFieldsReader.addField("Battery discharging");

        mFieldBatOpTime = mFieldsReader.addField("Battery operating time");
        mFieldBatCycleHour = mFieldsReader.addField("Battery cycle hour");
        mFieldBatCycleMinute = mFieldsReader.addField("Battery cycle minute");
        mFieldBatCycleEnabled = mFieldsReader.addField("Battery cycle");
        mFieldBatCycleInProgress = mFieldsReader.addField("Battery cycle in progress");

        mFieldAuxU = mFieldsReader.addField("Auxiliary voltage");
        mFieldAuxI = mFieldsReader.addField("Auxiliary current");
        mFieldAuxOverI = mFieldsReader.addField("Auxiliary output overload");
    }

    @Override
    protected Region getCenterPane() {
        // Vertical stack of the four panels with 2 px between them; fill width lets each panel
        // stretch to the stack's width.
        VBox pane = new VBox(2);
        pane.setFillWidth(true);

        //  - Input
        FlowPane inputPane = new FlowPane(10, 2);
        // Input panel uses a FlowPane, which wraps its two items at their natural widths. The
        // other panels use TilePane, which gives every item the same cell size.
        mTitledPaneIn = new FxTitledPane();
        mTitledPaneIn.setText(Bundle.getString("dush960.common.input"));
        mTitledPaneIn.setContent(inputPane);
        // The icon colour binding takes effect immediately, so the colour passed to FontIcon.of is
        // replaced by mDummyLabel's text fill. After that, all four header icons follow any style
        // change on that label.
        mTitledPaneIn.setGraphic(FontIcon.of(MaterialDesignI.IMPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
        ((FontIcon)mTitledPaneIn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        pane.getChildren().add(mTitledPaneIn);

        // The ".title" header node is created by the TitledPane skin, so looking it up before a
        // skin exists returns nothing. Waiting for a non-null new skin is what lets the tooltip
        // attach to the header rather than the whole pane.
        mTitledPaneIn.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                // The titledPane is now attached to the skin
                Node headerRegion = mTitledPaneIn.lookup(".title");
                // If the skin has no ".title" node, no tooltip is installed and nothing else
                // fails.
                if (headerRegion != null) {
                    Tooltip.install(headerRegion,
                            new Tooltip(Bundle.getString("dush960.common.input.tooltip")));
                }
            }
        });

        // Each pane starts with "..." as placeholder text. bindWithField then ties the value to
        // the field, so it updates without code in refresh().
        mLblAndValueInU = new MbLabelAndValuePane(Bundle.getString("dush960.common.input.voltage"), "...", Bundle.getString("dush960.common.input.voltage.tooltip"));
        mLblAndValueInU.bindWithField(mFieldInU);
        inputPane.getChildren().add(mLblAndValueInU);

        mLblAndValueInI = new MbLabelAndValuePane(Bundle.getString("dush960.common.input.current"), "...", Bundle.getString("dush960.common.input.current.tooltip"));
        mLblAndValueInI.bindWithField(mFieldInI);
        inputPane.getChildren().add(mLblAndValueInI);

        //  - Output
        TilePane outputPane = new TilePane(10, 2);
        // Output, battery and auxiliary panels repeat the input panel's pattern: titled pane,
        // localized title, header icon bound to mDummyLabel's colour, and a header tooltip
        // installed once the skin exists.
        mTitledPaneOut = new FxTitledPane();
        mTitledPaneOut.setText(Bundle.getString("dush960.common.output"));
        mTitledPaneOut.setContent(outputPane);
        mTitledPaneOut.setGraphic(FontIcon.of(MaterialDesignE.EXPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
        ((FontIcon)mTitledPaneOut.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        pane.getChildren().add(mTitledPaneOut);

        mTitledPaneOut.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                // The titledPane is now attached to the skin
                Node headerRegion = mTitledPaneOut.lookup(".title");
                if (headerRegion != null) {
                    Tooltip.install(headerRegion,
                            new Tooltip(Bundle.getString("dush960.common.output.tooltip")));
                }
            }
        });

        mLblAndValueOutU = new MbLabelAndValuePane(Bundle.getString("dush960.common.output.voltage"), "...", Bundle.getString("dush960.common.output.voltage.tooltip"));
        mLblAndValueOutU.bindWithField(mFieldOutU);
        outputPane.getChildren().add(mLblAndValueOutU);

        mLblAndValueOutI = new MbLabelAndValuePane(Bundle.getString("dush960.common.output.current"), "...", Bundle.getString("dush960.common.output.current.tooltip"));
        mLblAndValueOutI.bindWithField(mFieldOutI);
        outputPane.getChildren().add(mLblAndValueOutI);

        //  - Battery
        TilePane batteryPane = new TilePane(10, 2);
        mTitledPaneBat = new FxTitledPane();
        mTitledPaneBat.setText(Bundle.getString("dush960.common.bat"));
        mTitledPaneBat.setContent(batteryPane);
        mTitledPaneBat.setGraphic(FontIcon.of(MaterialDesignB.BATTERY_HIGH, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
        ((FontIcon)mTitledPaneBat.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        pane.getChildren().add(mTitledPaneBat);

        mTitledPaneBat.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                // Same skin-listener approach as the other panels. Without it, the battery header
                // would get no tooltip because the title node does not yet exist.
                Node headerRegion = mTitledPaneBat.lookup(".title");
                if (headerRegion != null) {
                    Tooltip.install(headerRegion,
                            new Tooltip(Bundle.getString("dush960.common.bat.tooltip")));
                }
            }
        });

        mLblAndValueBatU = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.voltage"), "...", Bundle.getString("dush960.common.bat.voltage.tooltip"));
        mLblAndValueBatU.bindWithField(mFieldBatU);
        batteryPane.getChildren().add(mLblAndValueBatU);

        mLblAndValueBatI = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.current"), "...", Bundle.getString("dush960.common.bat.current.tooltip"));
        mLblAndValueBatI.bindWithField(mFieldBatI);
        batteryPane.getChildren().add(mLblAndValueBatI);

        // Internal resistance is bound directly like voltage and current; its alarm is only raised
        // through the "Battery Ri too high" message, not coloured in refresh().
        mLblAndValueBatR = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.ri"), "...", Bundle.getString("dush960.common.bat.ri.tooltip"));
        mLblAndValueBatR.bindWithField(mFieldBatR);
        batteryPane.getChildren().add(mLblAndValueBatR);

        mLblAndValueBatC = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.soc"), "...", Bundle.getString("dush960.common.bat.soc.tooltip"));
        // This pane is not bound to a single field, because it combines two. Its text is rebuilt
        // on every refresh event from both cached strings. For example, capacity text "40" and
        // percent text "80" show as "40 [80]".
        batteryPane.getChildren().add(mLblAndValueBatC);
        // Shows capacity followed by charge percent
        mFieldsReader.getEventRefresh().addObserverGui(event -> mLblAndValueBatC.getValue().setText(
            mFieldBatC.getCacheAsSting() + " [" + mFieldBatChargePercent.getCacheAsSting() + "]"
        ));

        mLblAndValueBatT = new MbLabelAndValuePane(Bundle.getString("dush960.common.ext.temperature"), "...", Bundle.getString("dush960.common.ext.temperature.tooltip"));
        mLblAndValueBatT.bindWithField(mFieldExtT);
        batteryPane.getChildren().add(mLblAndValueBatT);

        // The installation date is rebuilt on every refresh event. An MbDateAndTime is made from
        // the field's raw cached registers and only its date part is shown, dropping any time of
        // day.
        mLblAndValueInstDate = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.bat.inst.date"), "...", Bundle.getString("dush960.common.bat.bat.inst.date.tooltip"));
        batteryPane.getChildren().add(mLblAndValueInstDate);
        // Installation date is shown as date only
        mFieldsReader.getEventRefresh().addObserverGui(event -> mLblAndValueInstDate.getValue().setText(
            new MbDateAndTime(mFieldBatInstDate.getRegsCache()).toStringDateOnly()
        ));

        mLblAndValueBatChargeCycles = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.bat.charge.cycles"), "...", Bundle.getString("dush960.common.bat.bat.charge.cycles.tooltip"));
        mLblAndValueBatChargeCycles.bindWithField(mFieldBatChargeCycles);
        batteryPane.getChildren().add(mLblAndValueBatChargeCycles);

        mLblAndValueBatOpTime = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.bat.operating.hours"), "...", Bundle.getString("dush960.common.bat.bat.operating.hours.tooltip"));
        mLblAndValueBatOpTime.bindWithField(mFieldBatOpTime);
        batteryPane.getChildren().add(mLblAndValueBatOpTime);

        // Like the installation date, the next automatic cycle is decoded from raw registers on
        // each refresh event and shown as date only.
        mLblAndValueNextAutoCycle = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.next.bat.cycle"), "...", Bundle.getString("dush960.common.bat.next.bat.cycle.tooltip"));
        batteryPane.getChildren().add(mLblAndValueNextAutoCycle);
        // Next auto cycle is shown as date only
        mFieldsReader.getEventRefresh().addObserverGui(event -> mLblAndValueNextAutoCycle.getValue().setText(
            new MbDateAndTime(mFieldBatNextAutoCycle.getRegsCache()).toStringDateOnly()
        ));

        //  - Auxiliary output
        TilePane auxPane = new TilePane(10, 2);
        // The auxiliary panel reuses the export icon used by the output panel.
        mTitledPaneAux = new FxTitledPane();
        mTitledPaneAux.setText(Bundle.getString("dush960.common.aux"));
        mTitledPaneAux.setContent(auxPane);
        mTitledPaneAux.setGraphic(FontIcon.of(MaterialDesignE.EXPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
        ((FontIcon)mTitledPaneAux.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        pane.getChildren().add(mTitledPaneAux);

        mTitledPaneAux.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                // The titledPane is now attached to the skin
                Node headerRegion = mTitledPaneAux.lookup(".title");
                if (headerRegion != null) {
                    Tooltip.install(headerRegion,
                            new Tooltip(Bundle.getString("dush960.common.aux.tooltip")));
                }
            }
        });

        mLblAndValueAuxU = new MbLabelAndValuePane(Bundle.getString("dush960.common.aux.voltage"), "...", Bundle.getString("dush960.common.aux.voltage.tooltip"));
        mLblAndValueAuxU.bindWithField(mFieldAuxU);
        auxPane.getChildren().add(mLblAndValueAuxU);

        mLblAndValueAuxI = new MbLabelAndValuePane(Bundle.getString("dush960.common.aux.current"), "...", Bundle.getString("dush960.common.aux.current.tooltip"));
        mLblAndValueAuxI.bindWithField(mFieldAuxI);
        auxPane.getChildren().add(mLblAndValueAuxI);

        // The whole stack sits in a scroll pane, so the panels scroll vertically when the window
        // is short.
        ScrollPane scroll = new ScrollPane(pane);
        // Fit-to-width keeps the content as wide as the viewport, so the flow and tile panes wrap
        // their items instead of creating a horizontal scroll bar.
        scroll.setFitToWidth(true);
        scroll.setBorder(FxEffects.SOLID_BORDER);
        return scroll;
    }

    /**
     * Appends one MbMessage per device status flag to the caller's list, in the order written.
     * Each message pairs a reader field with a localized title and text.
     */
    @Override
    protected void fillMessages(List<MbMessage> messages) {
        // Keys are built by appending a suffix to these roots. For example, ".usb.powered" gives
        // "dush960.common.msg.title.usb.powered" and "dush960.common.msg.text.usb.powered", so
        // both keys must exist in the bundle.
        String titleLocaleRoot = "dush960.common.msg.title";
        String textLocaleRoot = "dush960.common.msg.text";

        // Fields for messages are obtained here through addField rather than kept in members,
        // because each MbMessage holds its own field reference.
        messages.add(new MbMessage(mFieldsReader.addField("USB powered"),
                Bundle.getString(titleLocaleRoot + ".usb.powered"),
                Bundle.getString(textLocaleRoot + ".usb.powered"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Cold start"),
                Bundle.getString(titleLocaleRoot + ".cold.start"),
                Bundle.getString(textLocaleRoot + ".cold.start"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Output disabled"),
                Bundle.getString(titleLocaleRoot + ".out.disabled"),
                Bundle.getString(textLocaleRoot + ".out.disabled"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Auxiliary output disabled"),
                Bundle.getString(titleLocaleRoot + ".aux.disabled"),
                Bundle.getString(textLocaleRoot + ".aux.disabled"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Backup"),
                Bundle.getString(titleLocaleRoot + ".backup"),
                Bundle.getString(textLocaleRoot + ".backup"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Input under voltage"),
                Bundle.getString(titleLocaleRoot + ".input.under.voltage"),
                Bundle.getString(textLocaleRoot + ".input.under.voltage"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Input over voltage"),
                Bundle.getString(titleLocaleRoot + ".input.over.voltage"),
                Bundle.getString(textLocaleRoot + ".input.over.voltage"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Output under voltage"),
                Bundle.getString(titleLocaleRoot + ".output.under.voltage"),
                Bundle.getString(textLocaleRoot + ".output.under.voltage"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Output over voltage"),
                Bundle.getString(titleLocaleRoot + ".output.over.voltage"),
                Bundle.getString(textLocaleRoot + ".output.over.voltage"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Output overload"),
                Bundle.getString(titleLocaleRoot + ".output.overload"),
                Bundle.getString(textLocaleRoot + ".output.overload"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Input over current"),
                Bundle.getString(titleLocaleRoot + ".input.over.current"),
                Bundle.getString(textLocaleRoot + ".input.over.current"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Auxiliary output overload"),
                Bundle.getString(titleLocaleRoot + ".aux.out.overload"),
                Bundle.getString(textLocaleRoot + ".aux.out.overload"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("External temp. sensor error"),
                Bundle.getString(titleLocaleRoot + ".ext.tsense.error"),
                Bundle.getString(textLocaleRoot + ".ext.tsense.error"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Backup time left < 25%"),
                Bundle.getString(titleLocaleRoot + ".backup.left.25"),
                Bundle.getString(textLocaleRoot + ".backup.left.25"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Warning over temperature"),
                Bundle.getString(titleLocaleRoot + ".warning.over.temperature"),
                Bundle.getString(textLocaleRoot + ".warning.over.temperature"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Error over temperature"),
                Bundle.getString(titleLocaleRoot + ".error.over.temperature"),
                Bundle.getString(textLocaleRoot + ".error.over.temperature"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Output short circuit"),
                Bundle.getString(titleLocaleRoot + ".out.short.circuit"),
                Bundle.getString(textLocaleRoot + ".out.short.circuit"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Battery disconnected"),
                Bundle.getString(titleLocaleRoot + ".bat.disconnected"),
                Bundle.getString(textLocaleRoot + ".bat.disconnected"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Battery Ri too high"),
                Bundle.getString(titleLocaleRoot + ".bat.ri.too.high"),
                Bundle.getString(textLocaleRoot + ".bat.ri.too.high"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Battery under temperature"),
                Bundle.getString(titleLocaleRoot + ".bat.under.temperature"),
                Bundle.getString(textLocaleRoot + ".bat.under.temperature"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Battery over temperature"),
                Bundle.getString(titleLocaleRoot + ".bat.over.temperature"),
                Bundle.getString(textLocaleRoot + ".bat.over.temperature"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Battery lifetime elapsed"),
                Bundle.getString(titleLocaleRoot + ".bat.lifetime.elapsed"),
                Bundle.getString(textLocaleRoot + ".bat.lifetime.elapsed"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Battery charge failure"),
                Bundle.getString(titleLocaleRoot + ".bat.charge.failure"),
                Bundle.getString(textLocaleRoot + ".bat.charge.failure"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Battery SoC < 25%"),
                Bundle.getString(titleLocaleRoot + ".bat.soc.25"),
                Bundle.getString(textLocaleRoot + ".bat.soc.25"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Battery over discharge current"),
                Bundle.getString(titleLocaleRoot + ".bat.over.discharge"),
                Bundle.getString(textLocaleRoot + ".bat.over.discharge"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Battery low"),
                Bundle.getString(titleLocaleRoot + ".bat.low"),
                Bundle.getString(textLocaleRoot + ".bat.low"))
        );
        messages.add(new MbMessage(mFieldsReader.addField("Battery deep discharged"),
                Bundle.getString(titleLocaleRoot + ".bat.deep.discharge"),
                Bundle.getString(textLocaleRoot + ".bat.deep.discharge"))
        );
    }

    /**
     * Recomputes colours and header backgrounds from the cached flag fields. Each group keeps its
     * own alarm flag, which starts false and is set by any red condition in that group. Every
     * branch sets black explicitly, so a label returns to normal once its flag clears on a later
     * refresh.
     */
    public void refresh() {
        //  - Input
        boolean isInAlarm = false;
        // Either input voltage limit marks the voltage value. For example, under-voltage true and
        // over-current false give a red voltage, a black current and a COLOR_ALARM input header.
        if (mFieldInUnderU.getCacheAsBool() || mFieldInOverU.getCacheAsBool()){
            mLblAndValueInU.setValueColor(Color.RED);
            isInAlarm = true;
        }
        else{
            mLblAndValueInU.setValueColor(Color.BLACK);
        }
        if(mFieldInOverI.getCacheAsBool()){
            mLblAndValueInI.setValueColor(Color.RED);
            isInAlarm = true;
        }
        else{
            mLblAndValueInI.setValueColor(Color.BLACK);
        }
        // The header shows alarm if any input flag tested above was set, and OK only when none
        // were.
        mTitledPaneIn.setTitleBackground(isInAlarm ? COLOR_ALARM : COLOR_OK);

        //  - Output
        boolean isOutAlarm = false;
        // Output follows the same rule as input: under- or over-voltage colours the voltage,
        // overload colours the current, and either one raises the output header alarm.
        if (mFieldOutUnderU.getCacheAsBool() || mFieldOutOverU.getCacheAsBool()){
            mLblAndValueOutU.setValueColor(Color.RED);
            isOutAlarm = true;
        }
        else{
            mLblAndValueOutU.setValueColor(Color.BLACK);
        }
        if(mFieldOutOverI.getCacheAsBool()){
            mLblAndValueOutI.setValueColor(Color.RED);
            isOutAlarm = true;
        }
        else{
            mLblAndValueOutI.setValueColor(Color.BLACK);
        }
        mTitledPaneOut.setTitleBackground(isOutAlarm ? COLOR_ALARM : COLOR_OK);

        //  - Battery
        boolean isBatAlarm = false;
        // Hide temperature when the external sensor value is not valid
        if (mFieldExtT.isDataValid()) {
            // setManaged(false) together with setVisible(false) removes the temperature tile from
            // TilePane layout, so no empty slot remains. Hiding alone would keep its space.
            mLblAndValueBatT.setVisible(true);
            mLblAndValueBatT.setManaged(true);
        }
        else {
            mLblAndValueBatT.setVisible(false);
            mLblAndValueBatT.setManaged(false);
        }

        // A disconnected battery is shown by colouring the battery voltage value, and it raises
        // the battery header alarm.
        if (mFieldBatDisconnected.getCacheAsBool()){
            isBatAlarm = true;
            mLblAndValueBatU.setValueColor(Color.RED);
        }
        else{
            mLblAndValueBatU.setValueColor(Color.BLACK);
        }
        if(mFieldBatDischargeOverI.getCacheAsBool()){
            isBatAlarm = true;
            mLblAndValueBatI.setValueColor(Color.RED);
        }
        else{
            mLblAndValueBatI.setValueColor(Color.BLACK);
        }
        // State of charge below 25% only colours the capacity text. It does not set isBatAlarm, so
        // with no other battery flag set the header stays COLOR_OK.
        if(mFieldBatSoc25.getCacheAsBool()){
            mLblAndValueBatC.setValueColor(Color.RED);
        }
        else{
            mLblAndValueBatC.setValueColor(Color.BLACK);
        }
        // Over- or under-temperature colours the temperature value and raises the battery alarm.
        // The colour is set even while the tile is hidden, so it is already correct when the
        // sensor becomes valid again.
        if (mFieldBatOverT.getCacheAsBool() || mFieldBatUnderT.getCacheAsBool()){
            isBatAlarm = true;
            mLblAndValueBatT.setValueColor(Color.RED);
        }
        else{
            mLblAndValueBatT.setValueColor(Color.BLACK);
        }
        // The battery header reflects disconnection, over-discharge current and temperature flags
        // only.
        mTitledPaneBat.setTitleBackground(isBatAlarm ? COLOR_ALARM : COLOR_OK);

        //  - Auxiliary
        boolean isAuxAlarm = false;
        // The auxiliary output has a single monitored condition, so its overload flag alone
        // decides both the current colour and the auxiliary header background.
        if(mFieldAuxOverI.getCacheAsBool()){
            mLblAndValueAuxI.setValueColor(Color.RED);
            isAuxAlarm = true;
        }
        else{
            mLblAndValueAuxI.setValueColor(Color.BLACK);
        }
        mTitledPaneAux.setTitleBackground(isAuxAlarm ? COLOR_ALARM : COLOR_OK);
    }
}
