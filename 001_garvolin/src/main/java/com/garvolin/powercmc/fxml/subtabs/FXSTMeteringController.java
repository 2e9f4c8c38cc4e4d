/*
 * Exposes the metering sub-tab's FXML nodes as public fields so other code can wire the read
 * button and live toggle and fill the data panes; each stays null until FXMLLoader injects it by
 * fx:id.
 */
package com.garvolin.powercmc.fxml.subtabs;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Metering data subtab.
 * Parent TAB: FXMainController: TAB_METERING
 */
public class FXSTMeteringController {

    @FXML
    public VBox SUBTAB_METERING_CONTAINER;
    @FXML
    public HBox SUBTAB_METERING_ACTIONS;
    @FXML
    public Button READ_FROM_DEVICE_BUTTON;
    @FXML
    public ToggleButton SYNC_LIVE_DATA_TBUTTON;

    @FXML
    public VBox SUBTAB_METERING_DATA;
    @FXML
    public TitledPane DATA_MEASURES;
    @FXML
    public TitledPane DATA_COUNTERS;
}
