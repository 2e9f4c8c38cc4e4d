/*
 * Builds the monitoring view for one device of this type. loadFields gets named Modbus fields from
 * mFieldsReader. getCenterPane lays out three titled sections (input, output, states) whose value
 * panes are bound to those fields. fillMessages pairs two fields with localized message titles and
 * texts. The constructor subscribes refresh() to the reader's refresh event, so each refresh
 * repaints the input and output title backgrounds; the fields must be loaded before getCenterPane
 * binds them, and the titled panes must exist before refresh runs.
 */
package com.garvolin.powercmc.view.devices.ddsm;

import com.garvolin.lib.devices.Device;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.FxTitledPane;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.powercmc.view.View;
import com.garvolin.powercmc.view.devices.MbLabelAndValuePane;
import com.garvolin.powercmc.view.devices.MbMessage;
import com.garvolin.powercmc.view.devices.MbPaneDevice;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Skin;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;

public class MbPaneDdsm extends MbPaneDevice {

    /**
     * Size passed to FontIcon.of for each section header icon.
     */
    private static final int MAIN_ICON_SIZE = 35;

    /**
     * Section containers are kept as fields so that refresh() can set the title backgrounds of the
     * input and output ones after the layout is built.
     */
    private FxTitledPane mTitledPaneIn;
    private FxTitledPane mTitledPaneOut;
    private FxTitledPane mTitledPaneState;

    /**
     * Set once in loadFields and read by getCenterPane when it binds the value panes.
     */
    private MbField mFieldInU;
    private MbField mFieldOutU;
    private MbField mFieldOutI;
    private MbField mFieldOutP;
    private MbField mFieldDcOk;
    private MbField mFieldOutputDisabled;
    private MbField mFieldOutputShortCircuit;
    private MbField mFieldUsbPowered;
    private MbField mFieldWarningOverT;
    private MbField mFieldErrorOverT;
    private MbField mFieldOutputOverload;
    private MbField mFieldOutputOverU;

    /**
     * Created in getCenterPane; each pane shows a localized label, a value slot and a tooltip.
     */
    private MbLabelAndValuePane mLblAndValueInU;
    private MbLabelAndValuePane mLblAndValueOutP;
    private MbLabelAndValuePane mLblAndValueOutU;
    private MbLabelAndValuePane mLblAndValueOutI;
    private MbLabelAndValuePane mLblAndValueDcOk;
    private MbLabelAndValuePane mLblAndValueOutEnable;
    private MbLabelAndValuePane mLblAndValueOutShort;
    private MbLabelAndValuePane mLblAndValueUsbPwr;
    private MbLabelAndValuePane mLblAndValueWarningOverT;
    private MbLabelAndValuePane mLblAndValueErrorOverT;
    private MbLabelAndValuePane mLblAndValueOutputOverload;
    private MbLabelAndValuePane mLblAndValueOutputOverU;

    public MbPaneDdsm(MbFunctions mbFunctions, Device device) {
        super(mbFunctions, device);

        // refresh() dereferences mTitledPaneIn and mTitledPaneOut, so getCenterPane must have
        // built them before the first refresh event reaches this observer.
        mFieldsReader.getEventRefresh().addObserverGui(observable -> {
            refresh();
        });
    }


    @Override
    protected void loadFields() {

        // Each name string is handed to mFieldsReader and the returned MbField is kept.
        // getCenterPane passes several of these to bindWithField, so this method must run before
        // the layout is built, or the bindings would receive null.
        mFieldInU = mFieldsReader.addField("Input voltage");
        mFieldOutU = mFieldsReader.addField("Output voltage");
        mFieldOutI = mFieldsReader.addField("Output current");
        mFieldOutP = mFieldsReader.addField("Output power");
        mFieldDcOk = mFieldsReader.addField("DC OK");
        mFieldOutputDisabled = mFieldsReader.addField("Output disabled");
        mFieldOutputShortCircuit = mFieldsReader.addField("Output short circuit");
        mFieldUsbPowered = mFieldsReader.addField("USB powered");

        mFieldWarningOverT = mFieldsReader.addField("Over temperature warning");
        mFieldErrorOverT = mFieldsReader.addField("Over temperature error");
        mFieldOutputOverload = mFieldsReader.addField("Output overload");
        mFieldOutputOverU = mFieldsReader.addField("Output over voltage error");
    }

    @Override
    protected Region getCenterPane() {
        FlowPane pane;
        TilePane pane2;

        // Stacks the three sections with 2 px between them; fill width stretches each section to
        // the full width of the stack.
        VBox controlsPane = new VBox(2);
        controlsPane.setFillWidth(true);
        {
            {
                // FlowPane with a 10 px horizontal and a 2 px vertical gap, so value panes wrap
                // onto new rows when the section is narrow.
                pane = new FlowPane(10, 2);
                mTitledPaneIn = new FxTitledPane();
                mTitledPaneIn.setText(Bundle.getString("ddsm.common.input"));
                mTitledPaneIn.setContent(pane);
                // The next line binds the icon color to mDummyLabel's text fill, so the icon
                // follows whatever fill that label receives instead of keeping View.BUTTONS_COLOR.
                mTitledPaneIn.setGraphic(FontIcon.of(MaterialDesignL.LOGIN, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
                ((FontIcon) mTitledPaneIn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
                controlsPane.getChildren().add(mTitledPaneIn);

                // The title node exists only once the skin is created, so the tooltip is installed then
                mTitledPaneIn.skinProperty().addListener((ObservableValue<? extends Skin<?>> obs, Skin<?> oldSkin, Skin<?> newSkin) -> {
                    if(newSkin != null) {
                        // lookup matches this pane or a descendant with the style class title. If
                        // the new skin has produced no such node, no tooltip is installed and
                        // nothing retries.
                        Node headerRegion = mTitledPaneIn.lookup(".title");
                        if(headerRegion != null) {
                            Tooltip tp = new Tooltip(Bundle.getString("ddsm.common.input.tooltip"));
                            // Keeps the tooltip visible for one minute instead of the default show
                            // duration.
                            tp.setShowDuration(Duration.minutes(1.0));
                            Tooltip.install(headerRegion, tp);
                        }
                    }
                });
                {
                    // The arguments are the label, the initial value text "..." and the tooltip;
                    // the label and tooltip come from the bundle.
                    mLblAndValueInU = new MbLabelAndValuePane(Bundle.getString("ddsm.common.input.voltage"), "...", Bundle.getString("ddsm.common.input.voltage.tooltip"));
                    mLblAndValueInU.bindWithField(mFieldInU);
                    pane.getChildren().add(mLblAndValueInU);
                }
            }

            {
                // A TilePane with the same gaps. Unlike FlowPane, it gives every tile the same
                // size, so the output values line up in columns.
                pane2 = new TilePane(10, 2);
                mTitledPaneOut = new FxTitledPane();
                mTitledPaneOut.setText(Bundle.getString("ddsm.common.output"));
                mTitledPaneOut.setContent(pane2);
                mTitledPaneOut.setGraphic(FontIcon.of(MaterialDesignL.LOGOUT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
                ((FontIcon) mTitledPaneOut.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
                controlsPane.getChildren().add(mTitledPaneOut);

                mTitledPaneOut.skinProperty().addListener((ObservableValue<? extends Skin<?>> obs, Skin<?> oldSkin, Skin<?> newSkin) -> {
                    if(newSkin != null) {
                        Node headerRegion = mTitledPaneOut.lookup(".title");
                        if(headerRegion != null) {
                            Tooltip tp = new Tooltip(Bundle.getString("ddsm.common.output.tooltip"));
                            tp.setShowDuration(Duration.minutes(1.0));
                            Tooltip.install(headerRegion, tp);
                        }
                    }
                });

                {
                    mLblAndValueOutU = new MbLabelAndValuePane(Bundle.getString("ddsm.common.output.voltage"), "...", Bundle.getString("ddsm.common.output.voltage.tooltip"));
                    mLblAndValueOutU.bindWithField(mFieldOutU);
                    pane2.getChildren().add(mLblAndValueOutU);

                    mLblAndValueOutI = new MbLabelAndValuePane(Bundle.getString("ddsm.common.output.current"), "...", Bundle.getString("ddsm.common.output.current.tooltip"));
                    mLblAndValueOutI.bindWithField(mFieldOutI);
                    pane2.getChildren().add(mLblAndValueOutI);

                    mLblAndValueOutP = new MbLabelAndValuePane(Bundle.getString("ddsm.common.output.power"), "...", Bundle.getString("ddsm.common.output.power.tooltip"));
                    mLblAndValueOutP.bindWithField(mFieldOutP);
                    pane2.getChildren().add(mLblAndValueOutP);
                }
            }

            {
                // pane2 is reassigned here. The output section still holds its own TilePane
                // through setContent, so the two sections keep separate containers.
                pane2 = new TilePane(10, 2);
                mTitledPaneState = new FxTitledPane();
                mTitledPaneState.setText(Bundle.getString("ddsm.common.states"));
                mTitledPaneState.setContent(pane2);
                mTitledPaneState.setGraphic(FontIcon.of(MaterialDesignL.LOGOUT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
                ((FontIcon) mTitledPaneState.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
                controlsPane.getChildren().add(mTitledPaneState);

                mTitledPaneState.skinProperty().addListener((ObservableValue<? extends Skin<?>> obs, Skin<?> oldSkin, Skin<?> newSkin) -> {
                    if(newSkin != null) {
                        Node headerRegion = mTitledPaneState.lookup(".title");
                        if(headerRegion != null) {
                            Tooltip tp = new Tooltip(Bundle.getString("ddsm.common.states.tooltip"));
                            tp.setShowDuration(Duration.minutes(1.0));
                            Tooltip.install(headerRegion, tp);
                        }
                    }
                });

                {
                    // Each status row is created, bound to its field and added in turn, so the
                    // tile order follows the order of this code.
                    mLblAndValueDcOk = new MbLabelAndValuePane(Bundle.getString("ddsm.common.dc.ok"), "...", Bundle.getString("ddsm.common.dc.ok.tooltip"));
                    mLblAndValueDcOk.bindWithField(mFieldDcOk);
                    pane2.getChildren().add(mLblAndValueDcOk);
                    mLblAndValueOutEnable = new MbLabelAndValuePane(Bundle.getString("ddsm.common.output.enable"), "...", Bundle.getString("ddsm.common.output.enable.tooltip"));
                    mLblAndValueOutEnable.bindWithField(mFieldOutputDisabled);
                    pane2.getChildren().add(mLblAndValueOutEnable);
                    mLblAndValueOutShort = new MbLabelAndValuePane(Bundle.getString("ddsm.common.output.short"), "...", Bundle.getString("ddsm.common.output.short.tooltip"));
                    mLblAndValueOutShort.bindWithField(mFieldOutputShortCircuit);
                    pane2.getChildren().add(mLblAndValueOutShort);
                    mLblAndValueUsbPwr = new MbLabelAndValuePane(Bundle.getString("ddsm.common.usb.powered"), "...", Bundle.getString("ddsm.common.usb.powered.tooltip"));
                    mLblAndValueUsbPwr.bindWithField(mFieldUsbPowered);
                    pane2.getChildren().add(mLblAndValueUsbPwr);
                }
            }
        }

        // Fit to width keeps the stack at the viewport width, so the flow and tile panes wrap
        // their content; vertical overflow scrolls.
        ScrollPane scroll = new ScrollPane(controlsPane);
        scroll.setFitToWidth(true);
        scroll.setBorder(FxEffects.SOLID_BORDER);
        scroll.getStyleClass().add("paneBase");
        return scroll;
    }

    @Override
    protected void fillMessages(List<MbMessage> messages) {
        // Keys are built as root plus suffix, for example ddsm.common.msg.title.usb.powered and
        // ddsm.common.msg.text.usb.powered. Each MbMessage pairs the MbField returned for a name
        // with that title and text.
        String titleLocaleRoot = "ddsm.common.msg.title";
        String textLocaleRoot = "ddsm.common.msg.text";
        messages.add(new MbMessage(mFieldsReader.addField("USB powered"),
                Bundle.getString(titleLocaleRoot + ".usb.powered"),
                Bundle.getString(textLocaleRoot + ".usb.powered")
        ));

        messages.add(new MbMessage(mFieldsReader.addField("Output disabled"),
                Bundle.getString(titleLocaleRoot + ".out.disabled"),
                Bundle.getString(textLocaleRoot + ".out.disabled")
        ));
    }

    /**
     * Called from the refresh observer. It chooses COLOR_ALARM or COLOR_OK for the input and
     * output title bars from isAlarm; with isAlarm false, both get COLOR_OK. The states section's
     * title is not touched here.
     */
    public void refresh() {
        boolean isAlarm = false;
        mTitledPaneIn.setTitleBackground(isAlarm ? COLOR_ALARM : COLOR_OK);
        isAlarm = false;
        mTitledPaneOut.setTitleBackground(isAlarm ? COLOR_ALARM : COLOR_OK);
    }

}
