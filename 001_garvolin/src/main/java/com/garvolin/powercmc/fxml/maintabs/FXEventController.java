/*
 * Exposes the events tab's container, title ribbon, action bar and event table as public fields
 * that FXMLLoader fills by fx:id.
 */
package com.garvolin.powercmc.fxml.maintabs;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class FXEventController {

  @FXML
  public VBox tabEventsContainer;

  @FXML
  public Pane eventsTitleRibbon;

  @FXML
  public Label eventsTribbonText;

  @FXML
  public HBox subtabEventsActions;
  
  @FXML
  public TableView subtabEventsList;
}
