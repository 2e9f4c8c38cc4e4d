/*
 * Builds a device-settings view that turns each top-level grouped field of a Modbus table into a
 * non-closable tab holding an MbPaneGroup, under a fixed title bar. Groups with no children,
 * groups marked HIDEN, and groups marked IS_MANUFACTURER while manufacturer display is off get no
 * tab. Each tab's icon is looked up by the group's locale name, and its colour follows the text
 * fill of a hidden styled label, so a stylesheet can recolour the icons. The constructor fills the
 * icon map before it builds the tabs, because building the tabs reads that map.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbAttribute;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.table.MbTable;
import com.garvolin.powercmc.view.View;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignG;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignO;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

public class MbPaneFields extends BorderPane {

	private final static int ICON_SIZE = 35;

	private final MbFunctions mMbFunctions;
	private final MbTable mMbTable;
	/**
	 * Decides whether groups marked IS_MANUFACTURER become tabs; the constructor always overwrites
	 * the initial value.
	 */
	private boolean mIsShowMfr = true;

	/**
	 * Pairs each tab that is created with the pane group it shows.
	 */
	private Map<Tab, MbPaneGroup> mTabMap = new HashMap<>();
	/**
	 * Keys must equal a group's locale name exactly, because tabs are matched by that text.
	 */
	private Map<String, FontIcon> mTabsSymbols = new HashMap<>();

	private Label mDummyLabel;

	public MbPaneFields(MbFunctions functions, MbTable table, boolean is_show_mfr) {
		this.mMbFunctions = functions;
		this.mMbTable = table;
		this.mIsShowMfr = is_show_mfr;
		initTabSymbols();
		initComponents();
	}

	private void initTabSymbols() {
		mTabsSymbols.put("Settings",
				FontIcon.of(MaterialDesignC.COG_OUTLINE, ICON_SIZE, View.BUTTONS_COLOR));
		mTabsSymbols.put("Battery details",
				FontIcon.of(MaterialDesignB.BATTERY_POSITIVE, ICON_SIZE, View.BUTTONS_COLOR));
		mTabsSymbols.put("Metering",
				FontIcon.of(MaterialDesignG.GAUGE, ICON_SIZE, View.BUTTONS_COLOR));
		mTabsSymbols.put("Control",
				FontIcon.of(MaterialDesignT.TOGGLE_SWITCH_OUTLINE, ICON_SIZE, View.BUTTONS_COLOR));
		mTabsSymbols.put("State",
				FontIcon.of(MaterialDesignO.ORDER_BOOL_ASCENDING, ICON_SIZE, View.BUTTONS_COLOR));

		mTabsSymbols.put("Mfr settings",
				FontIcon.of(MaterialDesignF.FACTORY, ICON_SIZE, View.BUTTONS_COLOR));
		mTabsSymbols.put("Mfr Metering",
				FontIcon.of(MaterialDesignT.THERMOMETER_LINES, ICON_SIZE, View.BUTTONS_COLOR));
		mTabsSymbols.put("Mfr test",
				FontIcon.of(MaterialDesignF.FENCING, ICON_SIZE, View.BUTTONS_COLOR));
		mTabsSymbols.put("Mfr state",
				FontIcon.of(MaterialDesignL.LIST_STATUS, ICON_SIZE, View.BUTTONS_COLOR));
	}

	private void initComponents() {

		// Invisible label with the "baseValues" style class; its text fill is the colour source
		// that every tab icon binds to.
		mDummyLabel = new Label("");
		mDummyLabel.getStyleClass().add("baseValues");
		mDummyLabel.setVisible(false);
		HBox dummy = new HBox();
		dummy.getChildren().add(mDummyLabel);
		setLeft(dummy);

		TabPane tabPane = new TabPane();
		// The 75 px minimum height leaves room for the 35 px icons.
		tabPane.setTabMinHeight(75.0d);

		for (MbField root : mMbTable.getGrouppedFields()) {

			// A tab is made only if the group has children, is not HIDEN, and is either not a
			// manufacturer group or manufacturer display is on.
			if (root.getChildrens().size() > 0 && // if any fields
					!root.getAttributes().contains(MbAttribute.HIDEN) && (// if visible
			!root.getAttributes().contains(MbAttribute.IS_MANUFACTURER) || mIsShowMfr)) {

				// The three-argument constructor leaves the group's manufacturer flag false, so
				// manufacturer fields inside the group stay hidden whatever mIsShowMfr is.
				MbPaneGroup mbPaneGroup = new MbPaneGroup(mMbTable.getDeviceName(), mMbFunctions, root);
				Tab tab = new TabCustom(root.getLocaleName(), mbPaneGroup);

				tab.setTooltip(new Tooltip(root.getLocaleName()));
				// The icon is fetched by the same locale name used as the tab title.
				tab.setGraphic(mTabsSymbols.get(root.getLocaleName()));
				((FontIcon) tab.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

				mTabMap.put(tab, mbPaneGroup);
				tab.setClosable(false);
				tabPane.getTabs().add(tab);
			}
		}
		// The title bar goes on top and the tab pane fills the centre.
		setTop(initTopPane());
		setCenter(tabPane);
	}

	private HBox initTopPane() {
		HBox topPane = new HBox();
		topPane.getStyleClass().add("hbox");

		Label devicesLabel = new Label("Device settings");
		devicesLabel.getStyleClass().add("titleLabel");
		topPane.getStyleClass().add("titlebar");
		topPane.getChildren().add(devicesLabel);
		return topPane;
	}

}
