/*
 * Exposes the settings sub-tab's FXML nodes as public fields: an actions row of four buttons, a
 * ScrollPane, a VBox and six titled setting sections, each injected by FXMLLoader by fx:id.
 */
package com.garvolin.powercmc.fxml.subtabs;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Working with device settings.
 * Parent: FXMainController: TAB_SETTINGS.
 */
public class FXSTSettingsController {

    @FXML
    public VBox SUBTAB_SETTINGS_CONTAINER;
    @FXML
    public HBox SUBTAB_SETTINGS_ACTIONS;
    /**
     * Shares its name with a metering field, which causes no clash because each controller gets
     * its own FXML load and names only need to match fx:id within that file.
     */
    @FXML
    public Button READ_FROM_DEVICE_BUTTON;
    @FXML
    public Button WRITE_TO_DEVICE_BUTTON;
    @FXML
    public Button IMPORT_SETTINGS_BUTTON;
    @FXML
    public Button EXPORT_SETTINGS_BUTTON;

    @FXML
    public ScrollPane SETTINGS_SCROLL_SECTION;
    @FXML
    public VBox SUBTAB_SETTINGS_OPTIONS;
    @FXML
    public TitledPane SETTINGS_MODBUS;
    @FXML
    public TitledPane SETTINGS_BATTERY;
    @FXML
    public TitledPane SETTINGS_SYSTEM;
    @FXML
    public TitledPane SETTINGS_PC_SHUTDOWN;
    @FXML
    public TitledPane SETTINGS_XTENDED_FUNCTIONS;
    @FXML
    public TitledPane SETTINGS_BAT_CYCLES;
}
