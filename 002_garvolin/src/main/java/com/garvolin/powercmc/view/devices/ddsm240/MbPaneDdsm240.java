/*
 * Builds the monitoring pane for one Modbus device. loadFields registers named fields on the
 * inherited mFieldsReader. getCenterPane lays out input, output and state sections whose
 * label-and-value panes are bound to those fields, and fillMessages adds two alarm messages. The
 * constructor hooks refresh to the reader's refresh event so that each refresh recolours the
 * section titles. getCenterPane needs loadFields to have run first, and refresh needs
 * getCenterPane to have run first.
 */
package com.garvolin.powercmc.view.devices.ddsm240;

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

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;

public class MbPaneDdsm240 extends MbPaneDevice {

    /**
     * Pixel size passed to FontIcon.of for the icon in every section title.
     */
    private static final int MAIN_ICON_SIZE = 35;

    /**
     * Section headers are kept as fields so that refresh can set their title backgrounds after the
     * layout has been built.
     */
    private FxTitledPane mTitledPaneIn;
    private FxTitledPane mTitledPaneOut;
    private FxTitledPane mTitledPaneState;
    /**
     * Handles returned by mFieldsReader.addField in loadFields; getCenterPane reads them when
     * binding the display panes, so they must be set before the layout is built.
     */
    private MbField  mFieldInU;
    private MbField  mFieldOutU;
    private MbField  mFieldOutI;
    private MbField  mFieldOutP;
    private MbField  mFieldDcOk;
    private MbField  mFieldOutputDisabled;
    private MbField  mFieldOutputShortCircuit;
    private MbField  mFieldUsbPowered;
    private MbField  mFieldWarningOverT;
    private MbField  mFieldErrorOverT;
    private MbField  mFieldOutputOverload;
    private MbField  mFieldOutputOverU;

    /**
     * Label-and-value panes created in getCenterPane, each pairing a localized label with one
     * field's value.
     */
    private MbLabelAndValuePane  mLblAndValueInU;
    private MbLabelAndValuePane  mLblAndValueOutP;
    private MbLabelAndValuePane  mLblAndValueOutU;
    private MbLabelAndValuePane  mLblAndValueOutI;
    private MbLabelAndValuePane  mLblAndValueDcOk;
    private MbLabelAndValuePane  mLblAndValueOutEnable;
    private MbLabelAndValuePane  mLblAndValueOutShort;
    private MbLabelAndValuePane  mLblAndValueUsbPwr;
    private MbLabelAndValuePane  mLblAndValueWarningOverT;
    private MbLabelAndValuePane  mLblAndValueErrorOverT;
    private MbLabelAndValuePane  mLblAndValueOutputOverload;
    private MbLabelAndValuePane  mLblAndValueOutputOverU;

    /**
     * The observer is added only after super returns. refresh dereferences mTitledPaneIn and
     * mTitledPaneOut, which exist only once getCenterPane has run, so a refresh event fired
     * earlier would throw a NullPointerException.
     */
    public MbPaneDdsm240(MbFunctions mbFunctions, Device device) {
        super(mbFunctions, device);
        mFieldsReader.getEventRefresh().addObserverGui(observable -> refresh());
    }

    @Override
    protected void loadFields() {
        // Each call registers a field by name with the shared reader and returns the MbField
        // handle that the layout later binds to.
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
        // Sections stack vertically with 2 px spacing, and fillWidth stretches each titled pane to
        // the column width.
        final var pane = new VBox(2);
        pane.setFillWidth(true);
        // Input section
        final var inputPane = new FlowPane(10, 2);
        mTitledPaneIn = new FxTitledPane();
        mTitledPaneIn.setText(Bundle.getString("powercmc.ddsm.input"));
        mTitledPaneIn.setContent(inputPane);
        // The colour given here is overridden at once by the next line, which binds iconColor to
        // the inherited mDummyLabel's text fill so that the icon tracks that label's colour.
        mTitledPaneIn.setGraphic(FontIcon.of(MaterialDesignL.LOGIN, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
        ((FontIcon) mTitledPaneIn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        pane.getChildren().add(mTitledPaneIn);
        // "..." is the initial value text; bindWithField then ties the pane to mFieldInU, which
        // loadFields must already have set.
        mLblAndValueInU = new MbLabelAndValuePane(Bundle.getString("powercmc.ddsm.input.voltage"), "...");
        mLblAndValueInU.bindWithField(mFieldInU);
        inputPane.getChildren().add(mLblAndValueInU);
        // Output section
        final var outputPane = new TilePane(10, 2);
        mTitledPaneOut = new FxTitledPane();
        mTitledPaneOut.setText(Bundle.getString("powercmc.ddsm.output"));
        mTitledPaneOut.setContent(outputPane);
        mTitledPaneOut.setGraphic(FontIcon.of(MaterialDesignL.LOGOUT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
        ((FontIcon) mTitledPaneOut.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        pane.getChildren().add(mTitledPaneOut);
        mLblAndValueOutU = new MbLabelAndValuePane(Bundle.getString("powercmc.ddsm.output.voltage"), "...");
        mLblAndValueOutU.bindWithField(mFieldOutU);
        outputPane.getChildren().add(mLblAndValueOutU);
        mLblAndValueOutI = new MbLabelAndValuePane(Bundle.getString("powercmc.ddsm.output.current"), "...");
        mLblAndValueOutI.bindWithField(mFieldOutI);
        outputPane.getChildren().add(mLblAndValueOutI);
        mLblAndValueOutP = new MbLabelAndValuePane(Bundle.getString("powercmc.ddsm.output.power"), "...");
        mLblAndValueOutP.bindWithField(mFieldOutP);
        outputPane.getChildren().add(mLblAndValueOutP);
        // State section
        final var statesPane = new TilePane(10, 2);
        mTitledPaneState = new FxTitledPane();
        mTitledPaneState.setText(Bundle.getString("ddsm.common.states"));
        mTitledPaneState.setContent(statesPane);
        mTitledPaneState.setGraphic(FontIcon.of(MaterialDesignL.LOGOUT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
        ((FontIcon) mTitledPaneState.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        pane.getChildren().add(mTitledPaneState);
        mLblAndValueDcOk = new MbLabelAndValuePane(Bundle.getString("powercmc.ddsm.dc.ok"), "...");
        mLblAndValueDcOk.bindWithField(mFieldDcOk);
        statesPane.getChildren().add(mLblAndValueDcOk);
        mLblAndValueOutEnable = new MbLabelAndValuePane(Bundle.getString("powercmc.ddsm.output.enable"), "...");
        // The output-enable label is fed by the field registered as "Output disabled", so the
        // value shown is that field's reading.
        mLblAndValueOutEnable.bindWithField(mFieldOutputDisabled);
        statesPane.getChildren().add(mLblAndValueOutEnable);
        mLblAndValueOutShort = new MbLabelAndValuePane(Bundle.getString("powercmc.ddsm.output.short"), "...");
        mLblAndValueOutShort.bindWithField(mFieldOutputShortCircuit);
        statesPane.getChildren().add(mLblAndValueOutShort);
        mLblAndValueUsbPwr = new MbLabelAndValuePane(Bundle.getString("powercmc.ddsm.usb.powered"), "...");
        mLblAndValueUsbPwr.bindWithField(mFieldUsbPowered);
        statesPane.getChildren().add(mLblAndValueUsbPwr);
        // fitToWidth stretches the VBox to the viewport width, so the flow and tile panes wrap
        // instead of scrolling sideways. The scroll pane, not the VBox, is returned as the center
        // region.
        final var scroll = new ScrollPane(pane);
        scroll.setFitToWidth(true);
        scroll.setBorder(FxEffects.SOLID_BORDER);
        scroll.getStyleClass().add("paneBase");
        return scroll;
    }

    @Override
    protected void fillMessages(List<MbMessage> messages) {
        // Locale keys are formed by appending a suffix to these roots, for example titleLocaleRoot
        // + ".usb.powered". Each message pairs a field, fetched again by name through addField,
        // with a localized title and text.
        String titleLocaleRoot = "powercmc.dcw20.msg.title";
        String textLocaleRoot = "powercmc.dcw20.msg.text";
            messages.add(new MbMessage(mFieldsReader.addField("USB powered"),
                    Bundle.getString(titleLocaleRoot+".usb.powered"),
                    Bundle.getString(textLocaleRoot+".usb.powered")));
            messages.add(new MbMessage(mFieldsReader.addField("Output disabled"),
                    Bundle.getString(titleLocaleRoot+".out.disabled"),
                    Bundle.getString(textLocaleRoot+".out.disabled")));
    }

    /**
     * Runs on every reader refresh event through the constructor's observer. It picks COLOR_ALARM
     * or COLOR_OK for the input and output title backgrounds from the two flags and leaves the
     * state section's title untouched.
     */
    public void refresh() {
        boolean isAlarm = false;
        mTitledPaneIn.setTitleBackground(isAlarm ? COLOR_ALARM : COLOR_OK);
        boolean isAlarmOut = false;
        mTitledPaneOut.setTitleBackground(isAlarmOut ? COLOR_ALARM : COLOR_OK);
    }

}
