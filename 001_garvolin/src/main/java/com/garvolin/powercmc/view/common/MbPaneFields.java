/*
 * Builds the device settings view: a title bar over a tab pane with one tab per group field of the
 * MbTable, each tab holding an MbPaneGroup for that group. A group gets a tab only if it has
 * children, lacks HIDEN and, when it carries IS_MANUFACTURER, only if showMfr was passed as true.
 * Each tab's icon comes from a fixed map keyed by the group's locale name. Its color is bound to
 * the text fill of a hidden styled label.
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
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignG;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignO;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

public class MbPaneFields extends BorderPane
{
   private static final int ICON_SIZE = 35;

   private final MbFunctions mMbFunctions;
   private final MbTable mMbTable;

   private boolean mIsShowMfr=true;
   private Map<Tab, MbPaneGroup> mTabMap = new HashMap<>();
   /**
    * Keyed by English names, so a group's icon is found only when its locale name equals one of
    * these keys exactly.
    */
   private Map<String, FontIcon> mTabsSymbols = new HashMap<>();
   private Label mDummyLabel;


   public MbPaneFields(MbFunctions mbFunctions, MbTable mbTable, boolean showMfr)
   {
      mMbFunctions = mbFunctions;
      mMbTable = mbTable;
      mIsShowMfr = showMfr;
      // Must run before initComponents, which reads this map while building the tabs.
      initTabSymbols();
      initComponents();
   }

   private void initTabSymbols()
   {
      mTabsSymbols.put("Settings"          , FontIcon.of(MaterialDesignC.COG_OUTLINE, ICON_SIZE, View.BUTTONS_COLOR));
      mTabsSymbols.put("Battery details"   , FontIcon.of(MaterialDesignB.BATTERY_POSITIVE, ICON_SIZE, View.BUTTONS_COLOR));
      mTabsSymbols.put("Metering"          , FontIcon.of(MaterialDesignG.GAUGE, ICON_SIZE, View.BUTTONS_COLOR));
      mTabsSymbols.put("Control"           , FontIcon.of(MaterialDesignT.TOGGLE_SWITCH_OUTLINE, ICON_SIZE, View.BUTTONS_COLOR));
      mTabsSymbols.put("State"             , FontIcon.of(MaterialDesignO.ORDER_BOOL_ASCENDING, ICON_SIZE, View.BUTTONS_COLOR));
      mTabsSymbols.put("Mfr settings"      , FontIcon.of(MaterialDesignF.FACTORY, ICON_SIZE, View.BUTTONS_COLOR));
      mTabsSymbols.put("Mfr metering"      , FontIcon.of(MaterialDesignT.THERMOMETER_LINES, ICON_SIZE, View.BUTTONS_COLOR));
      mTabsSymbols.put("Mfr test"          , FontIcon.of(MaterialDesignF.FENCING, ICON_SIZE, View.BUTTONS_COLOR));
      mTabsSymbols.put("Mfr state"         , FontIcon.of(MaterialDesignL.LIST_STATUS, ICON_SIZE, View.BUTTONS_COLOR));
   }

   private void initComponents()
   {
      mDummyLabel = new Label("");
      mDummyLabel.getStyleClass().add("baseValues");
      mDummyLabel.setVisible(false);
      HBox dummy = new HBox();
      dummy.getChildren().add(mDummyLabel);
      // The hidden label sits in the scene graph so CSS gives it the text fill the tab icons are
      // bound to.
      setLeft(dummy);

      TabPane tabPane = new TabPane();
      tabPane.setTabMinHeight(75);
      // Tabs are added in the order getGroupedFields returns the groups.
      for (MbField groupField : mMbTable.getGroupedFields())
      {
         // Example: with showMfr false, a non-hidden group that has children but is marked
         // IS_MANUFACTURER gets no tab; with showMfr true it gets one.
         if (groupField.getChildren().isEmpty() == false &&
             groupField.getAttributes().contains(MbAttribute.HIDEN)==false &&
             (groupField.getAttributes().contains(MbAttribute.IS_MANUFACTURER) == false || mIsShowMfr == true))
         {
            MbPaneGroup mbPaneGroup = new MbPaneGroup(mMbFunctions, groupField);
            Tab tab = new TabCustom(groupField.getLocaleName(), mbPaneGroup);

            Tooltip tp = new Tooltip(groupField.getLocaleName());
            tp.setShowDuration(Duration.minutes(1));
            tab.setTooltip(tp);

            // The group's locale name must be a key of mTabsSymbols; otherwise the graphic is null
            // and the cast on the next line throws NullPointerException.
            tab.setGraphic(mTabsSymbols.get(groupField.getLocaleName()));
            ((FontIcon)tab.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

            // Records which group pane each tab shows.
            mTabMap.put(tab, mbPaneGroup);
            tab.setClosable(false);
            tabPane.getTabs().add(tab);
         }
      }

      setTop(initTopPane());
      setCenter(tabPane);
   }

   private HBox initTopPane()
   {
      HBox topPane = new HBox();
      topPane.getStyleClass().add("hbox");
      Label devicesLabel = new Label("Device settings");
      devicesLabel.getStyleClass().add("titleLabel");

      topPane.getStyleClass().add("titlebar");
      topPane.getChildren().add(devicesLabel);

      return topPane;
   }
}
