/*
 * Builds and updates a JavaFX monitoring pane for one device whose values come from Modbus fields.
 * loadFields registers each reading and flag by name with mFieldsReader and keeps the returned
 * MbField. getCenterPane lays out three titled sections (input, output, battery) of label/value
 * panes bound to those fields, and it relies on loadFields having assigned them first.
 * fillMessages builds the device's message list in a fixed index order. Each refresh event from
 * mFieldsReader reaches observers registered through addObserverGui; refresh recolors values and
 * section headers from the cached flag fields, and three extra observers rewrite the labels that
 * need custom formatting.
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
 * Fills the three hooks of MbPaneDevice (field loading, center pane, message list) and adds its
 * own refresh that turns cached alarm flags into colors.
 */
public class MbPaneDush960_1M extends MbPaneDevice
{
	/**
	 * The titled panes are kept as fields because refresh changes their title backgrounds long
	 * after getCenterPane has built them.
	 */
	private FxTitledPane mTitledPaneIn;
	private FxTitledPane mTitledPaneOut;
	private FxTitledPane mTitledPaneBat;
	private FontIcon mIconBat;
	// input
	private MbField mFieldInU;
	/**
	 * These flags are only read as booleans in refresh, to color the input voltage and current
	 * values and the input header.
	 */
	private MbField mFieldInI;
	private MbField mFieldInUnderU;
	private MbField mFieldInOverU;
	private MbField mFieldInOverI;
	// output
	private MbField mFieldOutUnderU;
	private MbField mFieldOutOverU;
	private MbField mFieldOutOverI;
	// battery
	private MbField mFieldBatDisconnected;
	private MbField mFieldBatDischargeOverI;
	private MbField mFieldBatSoc25;
	private MbField mFieldBatOverT;
	private MbField mFieldBatUnderT;
	/**
	 * Output voltage and current readings, bound to the output labels in getCenterPane.
	 */
	private MbField mFieldOutU;
	private MbField mFieldOutI;
	private MbField mFieldBatU;
	private MbField mFieldBatI;
	private MbField mFieldBatR;
	private MbField mFieldExtT;
	/**
	 * Read as raw registers and formatted as a date by an observer, not bound through
	 * bindWithField.
	 */
	private MbField mFieldBatInstDate;
	private MbField mFieldBatChargeCycles;
	private MbField mFieldBatNextAutoCycle;
	/**
	 * Capacity and charge percent are shown together in one label by a dedicated observer.
	 */
	private MbField mFieldBatC;
	private MbField mFieldBatOpTime;
	private MbField mFieldBatChargePercent;
	private MbField mFieldBatCharging;
	private MbField mFieldBatFloating;
	private MbField mFieldBatDischarging;
	/**
	 * Most of these panes are bound to one field each; mLblAndValueBatC, mLblAndValueInstDate and
	 * mLblAndValueNextAutoCycle are filled by their own refresh observers instead.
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
	private MbLabelAndValuePane mLblAndValueInstDate;
	private MbLabelAndValuePane mLblAndValueNextAutoCycle;

	/**
	 * Icon size passed to FontIcon.of for each of the three section header icons.
	 */
	private final int MAIN_ICON_SIZE = 35;

	/**
	 * Passes both arguments to MbPaneDevice, then hooks refresh onto the reader's refresh event.
	 */
	public MbPaneDush960_1M(MbFunctions mbFunctions, Device device)
	{
		super(mbFunctions, device);
		// refresh dereferences the titled panes and label panes created in getCenterPane, so that
		// pane must exist before the first refresh event is delivered.
		mFieldsReader.getEventRefresh().addObserverGui(o -> refresh());

	}
	
	/**
	 * Each addField call registers a field by its name in the device table; the name strings must
	 * match that table exactly, and the returned MbField is what getCenterPane and refresh later
	 * read.
	 */
	@Override
	protected void loadFields()
	{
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
		
		// Charging, floating and discharging states plus operating time are registered here; of
		// these, only the operating time is shown, through a label in the battery section.
		mFieldBatCharging = mFieldsReader.addField("Battery charging");
		mFieldBatFloating = mFieldsReader.addField("Battery floating");
		mFieldBatDischarging = mFieldsReader.addField("Battery discharging");
		mFieldBatOpTime = mFieldsReader.addField("Battery operating time");
		
	}

	/**
	 * Stacks input, output and battery sections in a VBox and wraps it in a scroll pane. Each
	 * value pane starts with "..." as its value text until its field gets data.
	 */
	@Override
	protected Region getCenterPane()
	{
		// Spacing of 2 between sections; setFillWidth lets each titled pane take the full width.
		VBox pane = new VBox(2);
		pane.setFillWidth(true);

		// Input values flow left to right with 10 horizontal and 2 vertical gap; output and
		// battery use TilePane with the same gaps, giving equal-size tiles.
		FlowPane inputPane = new FlowPane(10, 2);
		mTitledPaneIn = new FxTitledPane();
		mTitledPaneIn.setText(Bundle.getString("dush960.common.input"));
		mTitledPaneIn.setContent(inputPane);
		// getGraphic returns a Node, so it is cast back to FontIcon to bind its color to
		// mDummyLabel's text fill, making the icon follow whatever color that label gets from
		// styling.
		mTitledPaneIn.setGraphic(FontIcon.of(MaterialDesignI.IMPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
		((FontIcon)mTitledPaneIn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
		pane.getChildren().add(mTitledPaneIn);
		// The ".title" header node only exists once the skin is created, so lookup before that
		// returns null; listening on skinProperty installs the tooltip as soon as a skin is set,
		// and the null checks skip a cleared skin or a missing header.
		mTitledPaneIn.skinProperty().addListener((a, oldValue, newValue) -> 
		{
			if (newValue != null) 
			{
				Node headerRegion = mTitledPaneIn.lookup(".title");
				if (headerRegion != null) 
				{
					Tooltip.install(headerRegion, new Tooltip(Bundle.getString("dush960.common.input.tooltip")));
				}
			}
		});

		// Arguments are label text, initial value text and tooltip, all except the placeholder
		// taken from the locale bundle.
		mLblAndValueInU = new MbLabelAndValuePane(Bundle.getString("dush960.common.input.voltage"), "...", Bundle.getString("dush960.common.input.voltage.tooltip"));
		mLblAndValueInU.bindWithField(mFieldInU);
		inputPane.getChildren().add(mLblAndValueInU);
		
		mLblAndValueInI = new MbLabelAndValuePane(Bundle.getString("dush960.common.input.current"), "...", Bundle.getString("dush960.common.input.current.tooltip"));
		mLblAndValueInI.bindWithField(mFieldInI);
		inputPane.getChildren().add(mLblAndValueInI);

		// Output
		TilePane outputPane = new TilePane(10, 2);
		mTitledPaneOut = new FxTitledPane();
		mTitledPaneOut.setText(Bundle.getString("dush960.common.output"));
		mTitledPaneOut.setContent(outputPane);
		mTitledPaneOut.setGraphic(FontIcon.of(MaterialDesignE.EXPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
		((FontIcon)mTitledPaneOut.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
		pane.getChildren().add(mTitledPaneOut);
		// Same deferred tooltip install as the input section, using the output tooltip key.
		mTitledPaneOut.skinProperty().addListener((a, oldValue, newValue) -> 
		{
			if (newValue != null) 
			{
				Node headerRegion = mTitledPaneOut.lookup(".title");
				if (headerRegion != null) 
				{
					Tooltip.install(headerRegion, new Tooltip(Bundle.getString("dush960.common.output.tooltip")));
				}
			}
		});

		// Output voltage and current are bound like the input values; refresh recolors them from
		// the output flags.
		mLblAndValueOutU = new MbLabelAndValuePane(Bundle.getString("dush960.common.output.voltage"), "...", Bundle.getString("dush960.common.output.voltage.tooltip"));
		mLblAndValueOutU.bindWithField(mFieldOutU);
		outputPane.getChildren().add(mLblAndValueOutU);
		mLblAndValueOutI = new MbLabelAndValuePane(Bundle.getString("dush960.common.output.current"), "...", Bundle.getString("dush960.common.output.current.tooltip"));
		mLblAndValueOutI .bindWithField(mFieldOutI);
		outputPane.getChildren().add(mLblAndValueOutI);

		// Battery
		TilePane batteryPane = new TilePane(10, 2);
		mTitledPaneBat = new FxTitledPane();
		mTitledPaneBat.setText(Bundle.getString("dush960.common.bat"));
		mTitledPaneBat.setContent(batteryPane);
		mTitledPaneBat.setGraphic(FontIcon.of(MaterialDesignB.BATTERY_HIGH, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
		((FontIcon)mTitledPaneBat.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
		pane.getChildren().add(mTitledPaneBat);
		// Same deferred tooltip install for the battery header.
		mTitledPaneBat.skinProperty().addListener((a, oldValue, newValue) -> 
		{
			if (newValue != null) 
			{
				Node headerRegion = mTitledPaneBat.lookup(".title");
				if (headerRegion != null) 
				{
					Tooltip.install(headerRegion, new Tooltip(Bundle.getString("dush960.common.bat.tooltip")));
				}
			}

		});

		// Battery voltage, current and internal resistance are plain bindings; voltage and current
		// are recolored in refresh from the disconnected and over-discharge flags.
		mLblAndValueBatU = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.voltage"), "...", Bundle.getString("dush960.common.bat.voltage.tooltip"));
		mLblAndValueBatU.bindWithField(mFieldBatU);
		batteryPane.getChildren().add(mLblAndValueBatU);
		
		mLblAndValueBatI = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.current"), "...", Bundle.getString("dush960.common.bat.current.tooltip"));
		mLblAndValueBatI.bindWithField(mFieldBatI);
		batteryPane.getChildren().add(mLblAndValueBatI);
		
		mLblAndValueBatR = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.ri"), "...", Bundle.getString("dush960.common.bat.ri.tooltip"));
		mLblAndValueBatR.bindWithField(mFieldBatR);
		batteryPane.getChildren().add(mLblAndValueBatR);

		// Not bound to a field: its text is composed from two fields by the observer below.
		mLblAndValueBatC = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.soc"), "...", Bundle.getString("dush960.common.bat.soc.tooltip"));
		batteryPane.getChildren().add(mLblAndValueBatC);
		// Special to display as "capacity [percent]"
		mFieldsReader.getEventRefresh().addObserverGui( o->
		{
			// Runs on every refresh event; e.g. cached strings "12" for capacity and "80" for
			// percent give the text "12 [80]".
			mLblAndValueBatC.getValue().setText(mFieldBatC.getCacheAsString() + 
												" [" + 
												mFieldBatChargePercent.getCacheAsString() + "]");
		});
	
		// External temperature is shown in the battery section; refresh hides this row when the
		// field has no valid data.
		mLblAndValueBatT = new MbLabelAndValuePane(Bundle.getString("dush960.common.ext.temperature"), "...", Bundle.getString("dush960.common.ext.temperature.tooltip"));
		mLblAndValueBatT.bindWithField(mFieldExtT);
		batteryPane.getChildren().add(mLblAndValueBatT);

		// The installation date is raw register data, so it is formatted by an observer rather
		// than bound.
		mLblAndValueInstDate = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.bat.inst.date"), "...", Bundle.getString("dush960.common.bat.bat.inst.date.tooltip"));
		batteryPane.getChildren().add(mLblAndValueInstDate);
		// Special because date
		mFieldsReader.getEventRefresh().addObserverGui( o->
		{
			// MbDateAndTime decodes the cached registers and only the date part is shown, dropping
			// any time of day.
			mLblAndValueInstDate.getValue().setText(new MbDateAndTime(mFieldBatInstDate.getRegsCache()).toStringDateOnly());
		});

		// Charge cycle count is a plain binding.
		mLblAndValueBatChargeCycles = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.bat.charge.cycles"), "...", Bundle.getString("dush960.common.bat.bat.charge.cycles.tooltip"));
		mLblAndValueBatChargeCycles.bindWithField(mFieldBatChargeCycles);
		batteryPane.getChildren().add(mLblAndValueBatChargeCycles);

		// Operating time is a plain binding.
		mLblAndValueBatOpTime = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.bat.operating.hours"), "...", Bundle.getString("dush960.common.bat.bat.operating.hours.tooltip"));
		mLblAndValueBatOpTime.bindWithField(mFieldBatOpTime);
		batteryPane.getChildren().add(mLblAndValueBatOpTime);

		mLblAndValueNextAutoCycle = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.next.bat.cycle"), "...", Bundle.getString("dush960.common.bat.next.bat.cycle.tooltip"));
		batteryPane.getChildren().add(mLblAndValueNextAutoCycle);
		// Special because date
		mFieldsReader.getEventRefresh().addObserverGui( o ->
		{
			// Same date formatting as the installation date, applied to the next automatic battery
			// cycle registers.
			mLblAndValueNextAutoCycle.getValue().setText(new MbDateAndTime(mFieldBatNextAutoCycle.getRegsCache()).toStringDateOnly());
		});

		// setFitToWidth makes the content follow the viewport width, so only vertical scrolling is
		// left when the sections do not fit.
		ScrollPane scroll = new ScrollPane(pane);
		scroll.setFitToWidth(true);
		scroll.setBorder(FxEffects.SOLID_BORDER);
		return scroll;
	}

	/**
	 * Appends one MbMessage per device flag, pairing the field with a localized title and text.
	 * The "Index" comments give each message's position in the list, so inserting or reordering
	 * entries shifts every later index.
	 */
	@Override
	protected void fillMessages(List<MbMessage> messages)
	{
		// @formatter:off
		final String titleLocaleRoot = "dush960.common.msg.title";
		// Keys are built as root plus suffix, e.g. "dush960.common.msg.title" + ".usb.powered" for
		// the title of message 0.
		final String textLocaleRoot = "dush960.common.msg.text";
		// Index 0
		messages.add(new MbMessage(mFieldsReader.addField("USB powered"), 
											Bundle.getString(titleLocaleRoot + ".usb.powered"), 
											Bundle.getString(textLocaleRoot + ".usb.powered")));
		// Index 1
		messages.add(new MbMessage(mFieldsReader.addField("Cold start"),
											Bundle.getString(titleLocaleRoot + ".cold.start"), 
											Bundle.getString(textLocaleRoot + ".cold.start")));
		// Index 2
		messages.add(new MbMessage(mFieldsReader.addField("Output disabled"), 
											Bundle.getString(titleLocaleRoot + ".out.disabled"), 
											Bundle.getString(textLocaleRoot + ".out.disabled")));
		// Index 3
		messages.add(new MbMessage(mFieldsReader.addField("Auxiliary output disabled"), 
											Bundle.getString(titleLocaleRoot + ".aux.disabled"), 
											Bundle.getString(textLocaleRoot + ".aux.disabled")));
		// Index 4
		messages.add(new MbMessage(mFieldsReader.addField("Backup"), 
											Bundle.getString(titleLocaleRoot + ".backup"), 
											Bundle.getString(textLocaleRoot + ".backup")));
		// Index 5
		messages.add(new MbMessage(mFieldsReader.addField("Input under voltage"), 
											Bundle.getString(titleLocaleRoot + ".input.under.voltage"), 
											Bundle.getString(textLocaleRoot + ".input.under.voltage")));
		// Index 6
		messages.add(new MbMessage(mFieldsReader.addField("Input over voltage"),
											Bundle.getString(titleLocaleRoot + ".input.over.voltage"),
											Bundle.getString(textLocaleRoot + ".input.over.voltage")));
		// Index 7
		messages.add(new MbMessage(mFieldsReader.addField("Output under voltage"),
											Bundle.getString(titleLocaleRoot + ".output.under.voltage"),
											Bundle.getString(textLocaleRoot + ".output.under.voltage")));
		// Index 8
		messages.add(new MbMessage(mFieldsReader.addField("Output over voltage"), 
											Bundle.getString(titleLocaleRoot + ".output.over.voltage"), 
											Bundle.getString(textLocaleRoot + ".output.over.voltage")));
		// Index 9
		messages.add(new MbMessage(mFieldsReader.addField("Output overload"), 
											Bundle.getString(titleLocaleRoot + ".output.overload"), 
											Bundle.getString(textLocaleRoot + ".output.overload")));
		// Index 10
		messages.add(new MbMessage(mFieldsReader.addField("Input over current"), 
											Bundle.getString(titleLocaleRoot + ".input.over.current"), 
											Bundle.getString(textLocaleRoot + ".input.over.current")));
		// Index 11
		messages.add(new MbMessage(mFieldsReader.addField("Auxiliary output overload"), 
											Bundle.getString(titleLocaleRoot + ".aux.out.overload"), 
											Bundle.getString(textLocaleRoot + ".aux.out.overload")));
		// Index 12
		messages.add(new MbMessage(mFieldsReader.addField("External temp. sensor error"), 
											Bundle.getString(titleLocaleRoot + ".ext.tsense.error"), 
											Bundle.getString(textLocaleRoot + ".ext.tsense.error")));
		// Index 13
		messages.add(new MbMessage(mFieldsReader.addField("Backup time left < 25%"), 
											Bundle.getString(titleLocaleRoot + ".backup.left.25"), 
											Bundle.getString(textLocaleRoot + ".backup.left.25")));
		// Index 14
		messages.add(new MbMessage(mFieldsReader.addField("Warning over temperature"), 
											Bundle.getString(titleLocaleRoot + ".warning.over.temperature"), 
											Bundle.getString(textLocaleRoot + ".warning.over.temperature")));
		// Index 15
		messages.add(new MbMessage(mFieldsReader.addField("Error over temperature"), 
											Bundle.getString(titleLocaleRoot + ".error.over.temperature"), 
											Bundle.getString(textLocaleRoot + ".error.over.temperature")));
		// Index 16
		messages.add(new MbMessage(mFieldsReader.addField("Output short circuit"), 
						                  Bundle.getString(titleLocaleRoot + ".out.short.circuit"), 
						                  Bundle.getString(textLocaleRoot + ".out.short.circuit")));
		// Index 17
		messages.add(new MbMessage(mFieldsReader.addField("Battery disconnected"), 
						                  Bundle.getString(titleLocaleRoot + ".bat.disconnected"), 
						                  Bundle.getString(textLocaleRoot + ".bat.disconnected")));
		// Index 18
		messages.add(new MbMessage(mFieldsReader.addField("Battery Ri too high"), 
						                  Bundle.getString(titleLocaleRoot + ".bat.ri.too.high"), 
						                  Bundle.getString(textLocaleRoot + ".bat.ri.too.high")));
		// Index 19
		messages.add(new MbMessage(mFieldsReader.addField("Battery under temperature"), 
						                  Bundle.getString(titleLocaleRoot + ".bat.under.temperature"), 
						                  Bundle.getString(textLocaleRoot + ".bat.under.temperature")));
		// Index 20
		messages.add(new MbMessage(mFieldsReader.addField("Battery over temperature"),
						                  Bundle.getString(titleLocaleRoot + ".bat.over.temperature"), 
						                  Bundle.getString(textLocaleRoot + ".bat.over.temperature")));
		// Index 21
		messages.add(new MbMessage(mFieldsReader.addField("Battery lifetime elapsed"), 
				                           Bundle.getString(titleLocaleRoot + ".bat.lifetime.elapsed"), 
				                           Bundle.getString(textLocaleRoot + ".bat.lifetime.elapsed")));
		// Index 22
		messages.add(new MbMessage(mFieldsReader.addField("Battery charge failure"),
				                           Bundle.getString(titleLocaleRoot + ".bat.charge.failure"), 
				                           Bundle.getString(textLocaleRoot + ".bat.charge.failure")));
		// Index 23
		messages.add(new MbMessage(mFieldsReader.addField("Battery SoC < 25%"), 
                                           Bundle.getString(titleLocaleRoot + ".bat.soc.25"), 
                                           Bundle.getString(textLocaleRoot + ".bat.soc.25")));
		// Index 24
		messages.add(new MbMessage(mFieldsReader.addField("Battery over discharge current"), 
                                           Bundle.getString(titleLocaleRoot + ".bat.over.discharge"), 
                                           Bundle.getString(textLocaleRoot + ".bat.over.discharge")));
		// Index 25
		messages.add(new MbMessage(mFieldsReader.addField("Battery low"), 
                                           Bundle.getString(titleLocaleRoot + ".bat.low"), 
                                           Bundle.getString(textLocaleRoot + ".bat.low")));
		// Index 26
		messages.add(new MbMessage(mFieldsReader.addField("Battery deep discharged"), 
                                           Bundle.getString(titleLocaleRoot + ".bat.deep.discharge"), 
                                           Bundle.getString(textLocaleRoot + ".bat.deep.discharge")));
		
		// @formatter:on
	}
	
	/**
	 * Recomputes colors for all three sections from cached flags. Every branch sets a color either
	 * way, so a value goes back to black and a header back to COLOR_OK as soon as its flags clear
	 * on a later refresh.
	 */
	public void refresh()
	{
		// **** Input 
		// Is any input voltage alarm?
		boolean isAlarm = false;
		// Under and over voltage share one value pane, so either flag turns the input voltage red.
		if (mFieldInUnderU.getCacheAsBool() || mFieldInOverU.getCacheAsBool())
		{
			mLblAndValueInU.setValueColor(Color.RED);
			isAlarm = true;
		}
		else
		{
			mLblAndValueInU.setValueColor(Color.BLACK);
		}
		
		// Input over current colors the current value and also counts toward the input header
		// alarm.
		if (mFieldInOverI.getCacheAsBool())
		{
			mLblAndValueInI.setValueColor(Color.RED);
			isAlarm = true;
		}
		else
		{
			mLblAndValueInI.setValueColor(Color.BLACK);
		}
		
		// Header is COLOR_ALARM if any input flag checked above is set, e.g. only over current set
		// still turns the header to alarm.
		mTitledPaneIn.setTitleBackground(isAlarm ? COLOR_ALARM : COLOR_OK);
		// **** Output 
		// Is any output voltage alarm?
		boolean isOutAlarm = false;
		// Output voltage follows the same rule as input: either the under or over flag turns the
		// value red.
		if (mFieldOutUnderU.getCacheAsBool() || mFieldOutOverU.getCacheAsBool())
		{
			mLblAndValueOutU.setValueColor(Color.RED);
			isOutAlarm = true;
		}
		else
		{
			mLblAndValueOutU.setValueColor(Color.BLACK);
		}
		
		// The field registered as "Output overload" drives the output current color.
		if (mFieldOutOverI.getCacheAsBool())
		{
			mLblAndValueOutI.setValueColor(Color.RED);
			isOutAlarm = true;
		}
		else
		{
			mLblAndValueOutI.setValueColor(Color.BLACK);
		}
		
		// Output header shows alarm if any of the three output flags is set.
		mTitledPaneOut.setTitleBackground(isOutAlarm ? COLOR_ALARM : COLOR_OK);
		// **** Battery
		// Show or hide T field
		boolean isBatAlarm = false;
		// setManaged(false) together with setVisible(false) removes the temperature tile from the
		// TilePane layout, so no empty gap is left when there is no valid temperature data.
		if (mFieldExtT.isDataValid())
		{
			mLblAndValueBatT.setVisible(true);
			mLblAndValueBatT.setManaged(true);
		}
		else
		{
			mLblAndValueBatT.setVisible(false);
			mLblAndValueBatT.setManaged(false);
		}

		// A disconnected battery shows up as a red battery voltage and an alarm header.
		if (mFieldBatDisconnected.getCacheAsBool())
		{
			isBatAlarm = true;
			mLblAndValueBatU.setValueColor(Color.RED);
		}
		else
		{
			mLblAndValueBatU.setValueColor(Color.BLACK);
		}

		// Over-discharge current colors the battery current value and raises the header alarm.
		if (mFieldBatDischargeOverI.getCacheAsBool())
		{
			isBatAlarm = true;
			mLblAndValueBatI.setValueColor(Color.RED);
		}
		else
		{
			mLblAndValueBatI.setValueColor(Color.BLACK);
		}

		// SoC < 25% only colors the charge value and leaves isBatAlarm untouched, so on its own it
		// never turns the battery header to alarm.
		if (mFieldBatSoc25.getCacheAsBool())
		{
			mLblAndValueBatC.setValueColor(Color.RED);
		}
		else
		{
			mLblAndValueBatC.setValueColor(Color.BLACK);
		}

		// The temperature color is set even while the row is hidden, so it is already correct when
		// valid data makes the row visible again.
		if (mFieldBatOverT.getCacheAsBool() || mFieldBatUnderT.getCacheAsBool())
		{
			isBatAlarm = true;
			mLblAndValueBatT.setValueColor(Color.RED);
		}
		else
		{
			mLblAndValueBatT.setValueColor(Color.BLACK);
		}
		
		// Battery header shows alarm when the battery is disconnected, over-discharging, or over
		// or under temperature.
		mTitledPaneBat.setTitleBackground(isBatAlarm ? COLOR_ALARM : COLOR_OK);
	}
}
