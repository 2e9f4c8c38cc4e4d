/*
 * Builds the JavaFX panel for one device, showing its Modbus readings in four titled sections
 * (input, output, battery, auxiliary) and turning values red when the device reports a fault.
 * loadFields registers named fields with the inherited mFieldsReader. getCenterPane builds the
 * label/value panes and binds them to those fields. fillMessages registers more fields, each
 * paired with a localized title and text. Every refresh event from the reader runs refresh and
 * three extra observers, so the fields from loadFields and the panes from getCenterPane must both
 * exist before the first event.
 */
package com.garvolin.powercmc.view.devices.dcw20;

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

import javafx.scene.control.ScrollPane;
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
 * Device view that shows and colours the DC readings, reading every value through the shared
 * mFieldsReader set up by MbPaneDevice.
 */
public class MbPaneDcw20 extends MbPaneDevice {

	/**
	 * Section headers whose background refresh switches between COLOR_ALARM and COLOR_OK.
	 */
	private FxTitledPane mTitledPaneIn;
	private FxTitledPane mTitledPaneOut;
	private FxTitledPane mTitledPaneBat;
	private FxTitledPane mTitledPaneAux;
	/**
	 * Header icon of the battery section, created in getCenterPane and kept as a field, unlike the
	 * other section icons.
	 */
	private FontIcon mIconBat;
	// in
	private MbField mFieldInU;
	private MbField mFieldInI;
	/**
	 * Flag fields; refresh reads them with getCacheAsBool to decide the value colours.
	 */
	private MbField mFieldInUnderU;
	private MbField mFieldInOverU;
	private MbField mFieldInOverI;
	// out
	private MbField mFieldOutUnderU;
	private MbField mFieldOutOverU;
	private MbField mFieldOutOverI;
	// bat
	private MbField mFieldBatDisconnected;
	private MbField mFieldBatDischargeOverI;
	private MbField mFieldBatSoc25;
	private MbField mFieldBatOverT;
	private MbField mFieldBatUnderT;
	/**
	 * Value fields that getCenterPane binds to their label/value panes.
	 */
	private MbField mFieldOutU;
	private MbField mFieldOutI;
	private MbField mFieldBatU;
	private MbField mFieldBatI;
	private MbField mFieldBatR;

	/**
	 * Temperature field whose isDataValid result decides in refresh whether the temperature tile
	 * is shown at all.
	 */
	private MbField mFieldExtT;
	private MbField mFieldBatInstDate;
	private MbField mFieldBatChargeCycles;
	private MbField mFieldBatNextAutoCycle;
	/**
	 * Capacity and charge percent are not bound to a pane; a refresh observer joins their cached
	 * strings into one text.
	 */
	private MbField mFieldBatC;
	private MbField mFieldBatOpTime;
	private MbField mFieldBatCycleHour;
	private MbField mFieldBatCycleMinute;
	private MbField mFieldBatCycleEnabled;
	private MbField mFieldBatCycleInProgress;
	private MbField mFieldBatChargePercent;
	private MbField mFieldBatCharging;
	private MbField mFieldBatFloating;
	private MbField mFieldBatDischarging;

	// aux
	private MbField mFieldAuxU;
	private MbField mFieldAuxI;
	private MbField mFieldAuxOverI;

	/**
	 * Label/value panes, each created in getCenterPane; refresh recolours their values.
	 */
	private MbLabelAndValuePane mLblAndValueInU;
	private MbLabelAndValuePane mLblAndValueInI;

	private MbLabelAndValuePane mLblAndValueOutU;
	private MbLabelAndValuePane mLblAndValueOutI;

	private MbLabelAndValuePane mLblAndValueBatU;
	private MbLabelAndValuePane mLblAndValueBatI;
	private MbLabelAndValuePane mLblAndValueBatR;
	private MbLabelAndValuePane mLblAndValueBatC;
	private MbLabelAndValuePane mLblAndValueBatT;

	private MbLabelAndValuePane mLblAndValueBatChargeCycles;
	private MbLabelAndValuePane mLblAndValueBatOpTime;

	private MbLabelAndValuePane mLblAndValueAuxU;
	private MbLabelAndValuePane mLblAndValueAuxI;

	private MbLabelAndValuePane mLblAndValueInstDate;
	private MbLabelAndValuePane mLblAndValueNextAutoCycle;

	/**
	 * Size passed to FontIcon.of for each section header icon.
	 */
	private final int MAIN_ICON_SIZE = 35;

	/**
	 * The refresh observer is added after super returns, so it reads the fields and panes that
	 * exist by the time the reader fires its first refresh event.
	 */
	public MbPaneDcw20(MbFunctions mbFunctions, Device device) {
		super(mbFunctions, device);

		// addObserverGui is used because refresh changes JavaFX nodes (colours, visibility, title
		// backgrounds).
		mFieldsReader.getEventRefresh().addObserverGui((observable) -> {
			refresh();
		});
	}

	/**
	 * Each addField call registers a field by its exact name and returns the MbField that the rest
	 * of the class reads; the name strings are the only link to the device's register table.
	 */
	@Override
	protected void loadFields() {
		// fillMessages later calls addField again with some of these names, such as "Input under
		// voltage"; those results go to the messages, not to these fields.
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

	/**
	 * Stacks the four sections in a VBox with 2 px spacing and wraps it in a ScrollPane;
	 * getCenterPane reads the fields from loadFields, so it depends on loadFields having run
	 * first.
	 */
	@Override
	protected Region getCenterPane() {
		// setFillWidth lets each titled pane stretch to the VBox width instead of keeping its
		// preferred width.
		VBox pane = new VBox(2);
		pane.setFillWidth(true);

		// Section Input
		FlowPane inputPane = new FlowPane(10, 2);

		// Input uses a FlowPane (10 px horizontal, 2 px vertical gaps), while the other sections
		// use TilePanes with the same gaps, so their tiles share one cell size.
		mTitledPaneIn = new FxTitledPane();
		mTitledPaneIn.setText(Bundle.getString("powercmc.dcw20.input"));
		mTitledPaneIn.setContent(inputPane);
		mTitledPaneIn.setGraphic(FontIcon.of(MaterialDesignI.IMPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));

		pane.getChildren().add(mTitledPaneIn);

		// Arguments are the localized label, the "..." placeholder shown until a value arrives,
		// and a fixed English text; bindWithField then ties the value to the field.
		mLblAndValueInU = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.input.voltage"), "...",
				"Input voltage");
		mLblAndValueInU.bindWithField(mFieldInU);
		inputPane.getChildren().add(mLblAndValueInU);

		mLblAndValueInI = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.input.current"), "...",
				"Input current");
		mLblAndValueInI.bindWithField(mFieldInI);
		inputPane.getChildren().add(mLblAndValueInI);

		// Section Output
		TilePane outputPane = new TilePane(10, 2);

		mTitledPaneOut = new FxTitledPane();
		mTitledPaneOut.setText(Bundle.getString("powercmc.dcw20.output"));
		mTitledPaneOut.setContent(outputPane);
		mTitledPaneOut.setGraphic(FontIcon.of(MaterialDesignE.EXPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));

		pane.getChildren().add(mTitledPaneOut);

		mLblAndValueOutU = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.output.voltage"), "...",
				"Output voltage");
		mLblAndValueOutU.bindWithField(mFieldOutU);
		outputPane.getChildren().add(mLblAndValueOutU);

		mLblAndValueOutI = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.output.current"), "...",
				"Output current");
		mLblAndValueOutI.bindWithField(mFieldOutI);
		outputPane.getChildren().add(mLblAndValueOutI);

		// Section Battery
		TilePane batteryPane = new TilePane(10, 2);

		// Battery section holds both bound values and values that observers fill in by hand.
		mTitledPaneBat = new FxTitledPane();
		mTitledPaneBat.setText(Bundle.getString("powercmc.dcw20.bat"));
		mTitledPaneBat.setContent(batteryPane);
		// The icon is kept in mIconBat rather than passed straight to setGraphic.
		mIconBat = FontIcon.of(MaterialDesignB.BATTERY_HIGH, MAIN_ICON_SIZE, View.BUTTONS_COLOR);
		mTitledPaneBat.setGraphic(mIconBat);

		pane.getChildren().add(mTitledPaneBat);

		mLblAndValueBatU = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.bat.voltage"), "...",
				"Battery voltage");
		mLblAndValueBatU.bindWithField(mFieldBatU);
		batteryPane.getChildren().add(mLblAndValueBatU);

		mLblAndValueBatI = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.bat.current"), "...",
				"Battery current");
		mLblAndValueBatI.bindWithField(mFieldBatI);
		batteryPane.getChildren().add(mLblAndValueBatI);

		// Internal resistance follows the same pattern: localized label, "..." placeholder, then
		// binding to mFieldBatR.
		mLblAndValueBatR = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.bat.ri"), "...",
				"Battery's internal resistance");
		mLblAndValueBatR.bindWithField(mFieldBatR);
		batteryPane.getChildren().add(mLblAndValueBatR);

		// The state-of-charge pane is never bound; its text comes only from the observer below.
		mLblAndValueBatC = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.bat.soc"), "...",
				"Battery state-of-charge");
		batteryPane.getChildren().add(mLblAndValueBatC);
		// On every refresh event the text becomes the capacity string followed by the percent
		// string in brackets, for example cached strings A and B give "A [B]".
		mFieldsReader.getEventRefresh().addObserverGui((obs) -> {
			mLblAndValueBatC.getValue()
					.setText(mFieldBatC.getCacheAsString() + " [" + mFieldBatChargePercent.getCacheAsString() + "]");
		});

		// The temperature tile is bound like the others, but refresh can hide it when the field's
		// data is not valid.
		mLblAndValueBatT = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.ext.temperature"), "...",
				"External temperature");
		mLblAndValueBatT.bindWithField(mFieldExtT);
		batteryPane.getChildren().add(mLblAndValueBatT);

		// The installation date needs decoding, so it is filled by an observer rather than by
		// bindWithField.
		mLblAndValueInstDate = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.bat.bat.inst.date"), "...",
				"Installation date");
		batteryPane.getChildren().add(mLblAndValueInstDate);
		// Builds an MbDateAndTime from the raw cached registers on each refresh and shows only its
		// date part.
		mFieldsReader.getEventRefresh().addObserverGui((obs) -> {
			mLblAndValueInstDate.getValue()
					.setText(new MbDateAndTime(mFieldBatInstDate.getRegsCache()).toStringDateOnly());
		});

		// Charge cycles and operating hours are plain numeric values, so bindWithField is enough
		// for them.
		mLblAndValueBatChargeCycles = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.bat.bat.charge.cycles"),
				"...", "Battery charge cycles");
		mLblAndValueBatChargeCycles.bindWithField(mFieldBatChargeCycles);
		batteryPane.getChildren().add(mLblAndValueBatChargeCycles);

		mLblAndValueBatOpTime = new MbLabelAndValuePane(
				Bundle.getString("powercmc.dcw20.bat.bat.operating.hours"),
				"...", "Operating hours");
		mLblAndValueBatOpTime.bindWithField(mFieldBatOpTime);
		batteryPane.getChildren().add(mLblAndValueBatOpTime);

		// The next automatic cycle is decoded the same way as the installation date: raw registers
		// turned into a date-only string.
		mLblAndValueNextAutoCycle = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.bat.next.bat.cycle"),
				"...", "Next auto cycle");
		batteryPane.getChildren().add(mLblAndValueNextAutoCycle);
		mFieldsReader.getEventRefresh().addObserverGui((obs) -> {
			mLblAndValueNextAutoCycle.getValue()
					.setText(new MbDateAndTime(mFieldBatNextAutoCycle.getRegsCache()).toStringDateOnly());
		});

		// Section Auxiliary
		TilePane auxPane = new TilePane(10, 2);

		// The auxiliary section gets the same EXPORT icon as the output section.
		mTitledPaneAux = new FxTitledPane();
		mTitledPaneAux.setText(Bundle.getString("powercmc.dcw20.aux"));
		mTitledPaneAux.setContent(auxPane);
		mTitledPaneAux.setGraphic(FontIcon.of(MaterialDesignE.EXPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));

		pane.getChildren().add(mTitledPaneAux);

		mLblAndValueAuxU = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.aux.voltage"), "...",
				"Auxiliary voltage");
		mLblAndValueAuxU.bindWithField(mFieldAuxU);
		auxPane.getChildren().add(mLblAndValueAuxU);

		mLblAndValueAuxI = new MbLabelAndValuePane(Bundle.getString("powercmc.dcw20.aux.current"), "...",
				"Auxiliary current");
		mLblAndValueAuxI.bindWithField(mFieldAuxI);
		auxPane.getChildren().add(mLblAndValueAuxI);

		// final scroll pane
		ScrollPane scroll = new ScrollPane(pane);
		// setFitToWidth sizes the content to the viewport width, so the panes wrap inside it
		// instead of scrolling sideways.
		scroll.setFitToWidth(true);
		// A solid border frames the scroll area.
		scroll.setBorder(FxEffects.SOLID_BORDER);

		return scroll;
	}

	/**
	 * Adds one MbMessage per device status bit. Each registers its field through addField and
	 * takes a localized title and text. The keys are built from the two roots plus a suffix, for
	 * example ROOT_TITLE + ".usb.powered" gives "powercmc.dcw20.msg.title.usb.powered". The order
	 * of the add calls sets the order of the list.
	 */
	@Override
	protected void fillMessages(List<MbMessage> messages) {
		String ROOT_TITLE = "powercmc.dcw20.msg.title";
		String ROOT_TEXT = "powercmc.dcw20.msg.text";

		// These fields are registered here and reach the rest of the view only through their
		// MbMessage, not through fields of this class.
		messages.add(new MbMessage(mFieldsReader.addField("USB powered"),
				Bundle.getString(ROOT_TITLE + ".usb.powered"), Bundle.getString(ROOT_TEXT + ".usb.powered")));
		messages.add(new MbMessage(mFieldsReader.addField("Cold start"), Bundle.getString(ROOT_TITLE + ".cold.start"),
				Bundle.getString(ROOT_TEXT + ".cold.start")));
		messages.add(new MbMessage(mFieldsReader.addField("Output disabled"),
				Bundle.getString(ROOT_TITLE + ".out.disabled"), Bundle.getString(ROOT_TEXT + ".out.disabled")));
		messages.add(new MbMessage(mFieldsReader.addField("Auxiliary output disabled"),
				Bundle.getString(ROOT_TITLE + ".aux.disabled"), Bundle.getString(ROOT_TEXT + ".aux.disabled")));
		messages.add(new MbMessage(mFieldsReader.addField("Backup"), Bundle.getString(ROOT_TITLE + ".backup"),
				Bundle.getString(ROOT_TEXT + ".backup")));

		messages.add(new MbMessage(mFieldsReader.addField("Input under voltage"),
				Bundle.getString(ROOT_TITLE + ".input.under.voltage"),
				Bundle.getString(ROOT_TEXT + ".input.under.voltage")));
		messages.add(new MbMessage(mFieldsReader.addField("Input over voltage"),
				Bundle.getString(ROOT_TITLE + ".input.over.voltage"),
				Bundle.getString(ROOT_TEXT + ".input.over.voltage")));
		messages.add(new MbMessage(mFieldsReader.addField("Output under voltage"),
				Bundle.getString(ROOT_TITLE + ".output.under.voltage"),
				Bundle.getString(ROOT_TEXT + ".output.under.voltage")));
		messages.add(new MbMessage(mFieldsReader.addField("Output over voltage"),
				Bundle.getString(ROOT_TITLE + ".output.over.voltage"),
				Bundle.getString(ROOT_TEXT + ".output.over.voltage")));
		messages.add(new MbMessage(mFieldsReader.addField("Output overload"),
				Bundle.getString(ROOT_TITLE + ".output.overload"),
				Bundle.getString(ROOT_TEXT + ".output.overload")));
		messages.add(new MbMessage(mFieldsReader.addField("Input over current"),
				Bundle.getString(ROOT_TITLE + ".input.over.current"),
				Bundle.getString(ROOT_TEXT + ".input.over.current")));
		messages.add(new MbMessage(mFieldsReader.addField("Auxiliary output overload"),
				Bundle.getString(ROOT_TITLE + ".aux.out.overload"),
				Bundle.getString(ROOT_TEXT + ".aux.out.overload")));
		messages.add(new MbMessage(mFieldsReader.addField("External temp. sensor error"),
				Bundle.getString(ROOT_TITLE + ".ext.tsense.error"),
				Bundle.getString(ROOT_TEXT + ".ext.tsense.error")));

		messages.add(new MbMessage(mFieldsReader.addField("Backup time left < 25%"),
				Bundle.getString(ROOT_TITLE + ".backup.left.25"),
				Bundle.getString(ROOT_TEXT + ".backup.left.25")));
		messages.add(new MbMessage(mFieldsReader.addField("Warning over temperature"),
				Bundle.getString(ROOT_TITLE + ".warning.over.temperature"),
				Bundle.getString(ROOT_TEXT + ".warning.over.temperature")));
		messages.add(new MbMessage(mFieldsReader.addField("Error over temperature"),
				Bundle.getString(ROOT_TITLE + ".error.over.temperature"),
				Bundle.getString(ROOT_TEXT + ".error.over.temperature")));
		messages.add(new MbMessage(mFieldsReader.addField("Output short circuit"),
				Bundle.getString(ROOT_TITLE + ".out.short.circuit"),
				Bundle.getString(ROOT_TEXT + ".out.short.circuit")));

		// The battery messages reuse names already registered in loadFields, such as "Battery
		// disconnected" and "Battery SoC < 25%".
		messages.add(new MbMessage(mFieldsReader.addField("Battery disconnected"),
				Bundle.getString(ROOT_TITLE + ".bat.disconnected"),
				Bundle.getString(ROOT_TEXT + ".bat.disconnected")));
		messages.add(new MbMessage(mFieldsReader.addField("Battery Ri too high"),
				Bundle.getString(ROOT_TITLE + ".bat.ri.too.high"),
				Bundle.getString(ROOT_TEXT + ".bat.ri.too.high")));
		messages.add(new MbMessage(mFieldsReader.addField("Battery under temperature"),
				Bundle.getString(ROOT_TITLE + ".bat.under.temperature"),
				Bundle.getString(ROOT_TEXT + ".bat.under.temperature")));
		messages.add(new MbMessage(mFieldsReader.addField("Battery over temperature"),
				Bundle.getString(ROOT_TITLE + ".bat.over.temperature"),
				Bundle.getString(ROOT_TEXT + ".bat.over.temperature")));
		messages.add(new MbMessage(mFieldsReader.addField("Battery lifetime elapsed"),
				Bundle.getString(ROOT_TITLE + ".bat.lifetime.elapsed"),
				Bundle.getString(ROOT_TEXT + ".bat.lifetime.elapsed")));
		messages.add(new MbMessage(mFieldsReader.addField("Battery charge failure"),
				Bundle.getString(ROOT_TITLE + ".bat.charge.failure"),
				Bundle.getString(ROOT_TEXT + ".bat.charge.failure")));
		messages.add(new MbMessage(mFieldsReader.addField("Battery SoC < 25%"),
				Bundle.getString(ROOT_TITLE + ".bat.soc.25"), Bundle.getString(ROOT_TEXT + ".bat.soc.25")));
		messages.add(new MbMessage(mFieldsReader.addField("Battery over discharge current"),
				Bundle.getString(ROOT_TITLE + ".bat.over.discharge"),
				Bundle.getString(ROOT_TEXT + ".bat.over.discharge")));
		messages.add(new MbMessage(mFieldsReader.addField("Battery low"),
				Bundle.getString(ROOT_TITLE + ".bat.low"), Bundle.getString(ROOT_TEXT + ".bat.low")));
		messages.add(new MbMessage(mFieldsReader.addField("Battery deep discharged"),
				Bundle.getString(ROOT_TITLE + ".bat.deep.discharge"),
				Bundle.getString(ROOT_TEXT + ".bat.deep.discharge")));
	}

	/**
	 * Runs on each refresh event. For each section it resets isAlarm, paints each value red when
	 * its flag is set or black otherwise, and sets the section title to COLOR_ALARM if any flag in
	 * that section was set. Example: input over voltage true and input over current false give a
	 * red input voltage, a black input current and an alarm title.
	 */
	public void refresh() {
		boolean isAlarm = false;

		// Either limit turns the same voltage value red, so the display does not tell
		// under-voltage from over-voltage.
		if (mFieldInUnderU.getCacheAsBool() || mFieldInOverU.getCacheAsBool()) {
			mLblAndValueInU.setValueColor(Color.RED);
			isAlarm = true;
		} else
			mLblAndValueInU.setValueColor(Color.BLACK);

		if (mFieldInOverI.getCacheAsBool() == true) {
			mLblAndValueInI.setValueColor(Color.RED);
			isAlarm = true;
		} else
			mLblAndValueInI.setValueColor(Color.BLACK);

		// Every branch above assigns a colour, so stale red values are cleared once the flags
		// drop.
		mTitledPaneIn.setTitleBackground(isAlarm ? COLOR_ALARM : COLOR_OK);

		// --- output
		isAlarm = false;

		// The output section repeats the input logic with its own flags and isAlarm reset.
		if (mFieldOutUnderU.getCacheAsBool() || mFieldOutOverU.getCacheAsBool()) {
			mLblAndValueOutU.setValueColor(Color.RED);
			isAlarm = true;
		} else
			mLblAndValueOutU.setValueColor(Color.BLACK);

		if (mFieldOutOverI.getCacheAsBool() == true) {
			mLblAndValueOutI.setValueColor(Color.RED);
			isAlarm = true;
		} else
			mLblAndValueOutI.setValueColor(Color.BLACK);

		mTitledPaneOut.setTitleBackground(isAlarm ? COLOR_ALARM : COLOR_OK);

		// --- battery
		isAlarm = false;

		// temperature if valid
		if (mFieldExtT.isDataValid()) {
			// Visible and managed are set together, so a hidden tile also gives up its slot in the
			// TilePane layout and leaves no gap.
			mLblAndValueBatT.setVisible(true);
			mLblAndValueBatT.setManaged(true);
		} else {
			mLblAndValueBatT.setVisible(false);
			mLblAndValueBatT.setManaged(false);
		}

		// A disconnected battery is shown by a red voltage value and raises the section alarm.
		if (mFieldBatDisconnected.getCacheAsBool()) {
			isAlarm = true;
			mLblAndValueBatU.setValueColor(Color.RED);
		} else
			mLblAndValueBatU.setValueColor(Color.BLACK);

		if (mFieldBatDischargeOverI.getCacheAsBool()) {
			isAlarm = true;
			mLblAndValueBatI.setValueColor(Color.RED);
		} else
			mLblAndValueBatI.setValueColor(Color.BLACK);

		// State of charge below 25 % only recolours the value; isAlarm is not set, so this alone
		// leaves the battery title at COLOR_OK.
		if (mFieldBatSoc25.getCacheAsBool()) {
			mLblAndValueBatC.setValueColor(Color.RED);
		} else
			mLblAndValueBatC.setValueColor(Color.BLACK);

		// Over or under temperature recolours the temperature tile even while it is hidden because
		// the data is invalid, and it still raises the section alarm.
		if (mFieldBatOverT.getCacheAsBool() || mFieldBatUnderT.getCacheAsBool()) {
			isAlarm = true;
			mLblAndValueBatT.setValueColor(Color.RED);
		} else
			mLblAndValueBatT.setValueColor(Color.BLACK);

		// The battery title reflects disconnection, over-discharge current and temperature flags
		// only.
		mTitledPaneBat.setTitleBackground(isAlarm ? COLOR_ALARM : COLOR_OK);

		// -- auxiliary
		isAlarm = false;

		// Only auxiliary current has a flag here; auxiliary voltage is never recoloured.
		if (mFieldAuxOverI.getCacheAsBool() == true) {
			mLblAndValueAuxI.setValueColor(Color.RED);
			isAlarm = true;
		} else
			mLblAndValueAuxI.setValueColor(Color.BLACK);

		// The auxiliary title goes to alarm only when the auxiliary overload flag is set.
		mTitledPaneAux.setTitleBackground(isAlarm ? COLOR_ALARM : COLOR_OK);
	}
}
