/*
 * Exposes the state sub-tab's FXML nodes: an actions row with a read button and a live-data
 * toggle, plus four titled panes for battery and system info and alarms.
 */
package com.garvolin.powercmc.fxml.subtabs;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Class holding reference to FXML layout for "STATE" tab.
 * Parent: FXMainController, TAB_STATE;
 */

public class FXSTStateController {

    /**
     * Injected by FXMLLoader when the fx:id matches the field name; null before loading.
     */
    @FXML
    public HBox SUBTAB_STATE_ACTIONS;
    @FXML
    public Button STATE_READ_FROM_DEVICE_BTN;
    @FXML
    public ToggleButton STATE_READ_LIVE_DATA_TBTN;

    @FXML
    public VBox SUBTAB_STATE_DATA;
    @FXML
    public TitledPane STATE_BATTERY_INFO;
    @FXML
    public TitledPane STATE_BATTERY_ALARMS;
    @FXML
    public TitledPane STATE_SYS_INFO;
    @FXML
    public TitledPane STATE_SYS_ALARMS;

}
