/*
 * Holds the data tab's container, title ribbon and tab pane with its five sub-tabs. FXMLLoader
 * injects each node by fx:id into the public fields, and no behavior is declared here.
 */
package com.garvolin.powercmc.fxml.maintabs;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class FXDataController {

    @FXML
    public VBox TAB_DATA_CONTAINER;

    @FXML
    public Pane DATA_TITLE_RIBBON;

    @FXML
    public Label DATA_TRIBBON_TEXT;

    @FXML
    public TabPane DATA_TABPANE;

    @FXML
    public Tab SUBTAB_SETTINGS;

    @FXML
    public Tab SUBTAB_BATTERY;

    @FXML
    public Tab SUBTAB_METERING;

    @FXML
    public Tab SUBTAB_CONTROL;

    @FXML
    public Tab SUBTAB_STATE;
}
