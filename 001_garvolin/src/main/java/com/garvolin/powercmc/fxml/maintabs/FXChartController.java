/*
 * Holds the chart tab's nodes, which FXMLLoader injects by fx:id into the public @FXML fields. The
 * class declares no methods or handlers of its own, so it only exposes these nodes to other code
 * that reads the fields.
 */
package com.garvolin.powercmc.fxml.maintabs;

import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class FXChartController {

    @FXML
    public BorderPane TAB_CHART_CONTAINER;

    @FXML
    public VBox TAB_TITLE_CONTAINER;

    @FXML
    public Pane CHART_TITLE_RIBBON;

    @FXML
    public Label CHART_TRIBBON_TEXT;

    @FXML
    public HBox SUBTAB_CHART_ACTIONS;

    @FXML
    public Button DATA_GATHER_TOGGLE_BTN;

    @FXML
    public Button TRACES_SELECT_BTN;

    @FXML
    public Button XPORT_CHART_BTN;

    @FXML
    public Button CLEAR_CHART_BTN;

    @FXML
    public ScrollPane CHART_TRACES_LIST;

    @FXML
    public LineChart LINE_CHART;
}
