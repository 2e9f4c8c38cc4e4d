/*
 * Holds the battery sub-tab nodes that FXMLLoader injects by matching fx:id to these public field
 * names.
 */
package com.garvolin.powercmc.fxml.subtabs;

import javafx.fxml.FXML;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

/**
 * Battery health.
 * Parent: FXMainController: TAB_BATTERY.
 */
public class FXSTBatteryController {

    @FXML
    public VBox SUBTAB_BAT_CONTAINER;
    @FXML
    public TitledPane BAT_BATTERY_HEALTH;
}
