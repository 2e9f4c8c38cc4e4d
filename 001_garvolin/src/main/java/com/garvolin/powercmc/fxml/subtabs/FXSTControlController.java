/*
 * Holds the control sub-tab nodes that FXMLLoader injects into these public fields by matching
 * each fx:id.
 */
package com.garvolin.powercmc.fxml.subtabs;

import javafx.fxml.FXML;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

/**
 * Control over devices.
 * Parent: FXMainController: TAB_CONTROL.
 */
public class FXSTControlController {

    @FXML
    public VBox SUBTAB_CONTROL_CONTAINER;
    @FXML
    public TitledPane CONTROL_SYSTEM;
}
