/*
 * Shows a device's Modbus event log in a table, with buttons to read it once, toggle automatic
 * reading, export it as CSV and clear it. An MbEvents reader does the reading, and an observer on
 * its event list mirrors each record into mTableRows. That observer uses mMapEvents so each record
 * gets one Row and rows for dropped records go away. Each Row looks up its record's identifier in
 * the MbTable to get a name and value formatting. Button enablement comes from observers on port
 * connection, auto refresh and refresh in progress.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Device;
import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.fx.gui.TlnFxUtils;
import com.garvolin.lib.fx.gui.dlg.DlgNotification;
import com.garvolin.lib.fx.service.BaseFxService;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.event.MbEventRecord;
import com.garvolin.lib.modbus.event.MbEvents;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.table.MbFieldGroup;
import com.garvolin.lib.modbus.table.MbFieldType;
import com.garvolin.lib.modbus.table.MbFormat;
import com.garvolin.lib.modbus.table.MbTable;
import com.garvolin.lib.modbus.table.MbUserType;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.service.ServicePlatform;
import com.garvolin.powercmc.data.DiagnosticsData;
import com.garvolin.powercmc.view.View;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.Animation;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignR;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

public class MbPaneEvents extends BorderPane implements TabCustom.ISelection
{
   static final Logger LOG = Logger.getLogger(MbPaneEvents.class);

   private static final int ICON_SIZE = 35;
   private static final int BUTTON_SIZE = 50;
   /**
    * Only the starting icon color: each button's icon color is then bound to mDummyLabel's text
    * fill, which replaces it.
    */
   private static final Color ICON_COLOR = Color.rgb(0, 70, 173);

   private final MbFunctions mMbFunctions;
   private MbTable mMbTable;
   /**
    * Read once at construction; it is the key for this pane's rows in DEVICE_ROWS and is compared
    * by identity with the connected device.
    */
   private final Device mDevice = BrandOptions.getDeviceModel();

   // event log register base address
   private final MbEvents mMbEvents = new MbEvents(57344);

   private TableView<Row> mTableView;

   /**
    * One Row per record, matched through MbEventRecord's equals and hashCode. A ConcurrentHashMap
    * lets the removal loop in the events observer remove entries while iterating the entry set
    * without a ConcurrentModificationException.
    */
   private final Map<MbEventRecord,Row> mMapEvents = new ConcurrentHashMap<>();

   /**
    * The rows this pane shows. Each device's pane (the model selected when View builds it) is
    * entered in the static DEVICE_ROWS, so the static getRowsAsString exports the selected
    * device's rows without an instance.
    */
   private final ObservableList<Row> mTableRows = FXCollections.observableArrayList();
   /**
    * A later pane built for the same model replaces the earlier entry, so the export reads the
    * newest pane's rows.
    */
   private static final Map<Device, ObservableList<Row>> DEVICE_ROWS = new HashMap<>();

   private Button mBtnRefresh;
   private Button mBtnClearTable;
   private Button mBtnRefreshOnce;
   private Animation mRefreshAnimation;

   /**
    * Never shown; its text fill, as styled through the "baseValues" class, is bound into every
    * command button's icon color.
    */
   private Label mDummyLabel;

   /**
    * Set to the row count after each events update, and to 0 when the event list is empty.
    */
   private SimpleIntegerProperty mEventCountProperty = new SimpleIntegerProperty(0);

   /**
    * Fallback for records whose identifier matches no field in the table, so every Row has a field
    * and a format.
    */
   private static final MbField MB_FIELD_UNDEFINED = new MbFieldGroup(MbFieldType.GROUP,0, MbUserType.UNDEFINED,null,"",0,0,0,"","",null,null);

   public MbPaneEvents(MbFunctions mbFunctions, MbTable mbTable)
   {
      mMbFunctions = mbFunctions;
      mMbTable = mbTable;
      // Registered before initComponents, which binds this same list to the table.
      DEVICE_ROWS.put(mDevice, mTableRows);
      initComponents();


      // Each time this pane's own device is identified on the port (and once for a pane built while
      // it is) the event reader is reset and read once. The three command buttons are usable only
      // while the port is connected.
      View.sObsConnectedDevice.addObserverGui((obs,ov,nv) -> {
         // Identity comparison: only the exact device object this pane was built for triggers the
         // reset and read.
         if (nv == mDevice) {
            mMbEvents.reset();
            mMbEvents.refresh(mMbFunctions);
         }
      });
      // This observer and the auto refresh and refresh-in-progress observers each set the buttons'
      // disable state, so whichever fired last decides it.
      mMbFunctions.getObsSerialPortConnected().addObserverGui((obs,ov,nv) -> {
         mBtnRefresh.setDisable(!nv);
         mBtnRefreshOnce.setDisable(!nv);
         mBtnClearTable.setDisable(!nv);

      });
   }

   private void initComponents()
   {
      mDummyLabel = new Label("");
      mDummyLabel.getStyleClass().add("baseValues");
      mDummyLabel.setVisible(false);
      HBox dummy = new HBox();
      dummy.getChildren().add(mDummyLabel);
      // Placed in the left region so the hidden label is in the scene graph, where CSS gives it a
      // text fill.
      setLeft(dummy);

      setTop(initTopPane());

      setCenter(initCenterPane());
   }

   private Node initTopPane()
   {
      VBox headerContainer = new VBox();
      HBox headerPane = new HBox();
      Label devicesLabel = new Label("Events");
      devicesLabel.getStyleClass().add("titleLabel");

      headerPane.getStyleClass().add("titlebar");
      headerPane.getChildren().add(devicesLabel);
      headerContainer.getChildren().add(headerPane);

      HBox pane = new HBox(4);
      pane.setPadding(new Insets(8));

      //region Refresh once
      mBtnRefreshOnce = Controls.getBtn(FontIcon.of(MaterialDesignR.REPEAT_ONCE, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
      mBtnRefreshOnce.getStyleClass().add("commandButton");

      ((FontIcon) mBtnRefreshOnce.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
      // Stays disabled until the port connection observer in the constructor reports a connected
      // port.
      mBtnRefreshOnce.setDisable(true);
      Tooltip mBtnRefreshOnceTp = new Tooltip(Bundle.getString("powercmc.common.event.tab.refresh.once.btn.tooltip"));
      mBtnRefreshOnceTp.setShowDuration(Duration.minutes(1));
      mBtnRefreshOnce.setTooltip(mBtnRefreshOnceTp);
      pane.getChildren().add(mBtnRefreshOnce);
      mBtnRefreshOnce.setOnAction(event ->
      {
         // A single read; the rows change only when the reader's event list notifies the observer
         // set up in initCenterPane.
         mMbEvents.refresh(mMbFunctions);
      });

      //endregion

      //region Refresh auto
      mBtnRefresh = Controls.getBtn(FontIcon.of(MaterialDesignC.CACHED, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
      mBtnRefresh.getStyleClass().add("commandButton");

      ((FontIcon)mBtnRefresh.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
      // The returned animation is started and stopped by the auto refresh and refresh-in-progress
      // observers.
      mRefreshAnimation = FxEffects.addContinousRotateAnimation(mBtnRefresh.getGraphic());
      mBtnRefresh.setDisable(true);
      Tooltip mBtnRefreshTp = new Tooltip(Bundle.getString("powercmc.common.event.tab.refresh.btn.tooltip"));
      mBtnRefreshTp.setShowDuration(Duration.minutes(1));
      mBtnRefresh.setTooltip(mBtnRefreshTp);
      pane.getChildren().add(mBtnRefresh);

      // Starts with the icon still and auto refresh off. The first read comes with the connection
      // (constructor): one queued here would run before that reset and take its refresh's place.
      mRefreshAnimation.stop();
      mMbEvents.disableAutoRefresh();
      // While auto refresh runs, the icon spins and single refresh is blocked; turning it off
      // stops the spin and enables single refresh again.
      mMbEvents.getIsAutoRefresh().addObserverGui((obs,ov,nv) -> {
         if (nv) {
            mRefreshAnimation.play();
            mBtnRefreshOnce.setDisable(true);
         } else {
            mRefreshAnimation.stop();
            mBtnRefreshOnce.setDisable(false);
         }
      });

       mBtnRefresh.setOnAction(event ->
       {
          // Toggles: when auto refresh is off it is turned on with the functions used for reading,
          // otherwise it is turned off.
          if (mMbEvents.getIsAutoRefresh().getValue() == false) {
             mMbEvents.enableAutoRefresh(mMbFunctions);
          } else {
             mMbEvents.disableAutoRefresh();
          }
       });
      //endregion

      //region export
      Button btnExportToFile = Controls.getBtn(FontIcon.of(MaterialDesignT.TABLE_ARROW_LEFT, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
      ((FontIcon) btnExportToFile.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
      btnExportToFile.getStyleClass().add("commandButton");
      Tooltip btnExportToFileTp = new Tooltip("Export to file");
      btnExportToFileTp.setShowDuration(Duration.minutes(1));
      btnExportToFile.setTooltip(btnExportToFileTp);
      pane.getChildren().add(btnExportToFile);
      btnExportToFile.setOnAction(event ->
      {
         // Built when the button is pressed, before the chooser opens, so the file holds the rows
         // as they were at the click.
         String rowsString = getRowsAsString();

         BaseFxService.get().showFileChooser(getScene(), false, new String[]{Bundle.getString("general.csv.file.description")},
               new String[]{Bundle.getString("general.csv.file.ext")}, file ->
               {
                  // No file chosen, so nothing is written.
                  if (file == null) return;

                  try
                  {
                     FileOutputStream fos = new FileOutputStream(file);
                     // getBytes without a charset encodes with the platform default charset.
                     fos.write(rowsString.getBytes());
                     fos.close();
                  } catch (Exception e)
                  {
                     // A failure to open or write the file is logged and shown as an error
                     // notification carrying the exception's message.
                     LOG.warning(e);
                     DlgNotification.showNotification(getScene(), DlgNotification.Type.ERROR,
                           Bundle.getString("com.garvolin.lib.fx.error"), e.getLocalizedMessage());
                  }
               });
      });
      //endregion

      //region clear
      mBtnClearTable = Controls.getBtn(FontIcon.of(MaterialDesignT.TRASH_CAN_OUTLINE, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
      ((FontIcon) mBtnClearTable.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
      mBtnClearTable.getStyleClass().add("commandButton");
      mBtnClearTable.setDisable(true);
      Tooltip mBtnClearTableTp = new Tooltip(Bundle.getString("powercmc.common.event.tab.clear.btn.tooltip"));
      mBtnClearTableTp.setShowDuration(Duration.minutes(1));
      mBtnClearTable.setTooltip(mBtnClearTableTp);
      pane.getChildren().add(mBtnClearTable);
      mBtnClearTable.setOnAction(event ->
      {
            // No rows are removed here; rows go only when the events observer receives an empty or
            // shorter list.
            mMbEvents.clear();
      });
      //endregion

      mMbEvents.getRefresInProgress().addObserverGui((obs,ov,nv) -> {
         // During a read, all three buttons are locked and the icon spins. When the read ends,
         // they are enabled and the spin stops, even with auto refresh still on, until the next
         // read starts it again.
         mBtnRefresh.setDisable(nv);
         mBtnRefreshOnce.setDisable(nv);
         mBtnClearTable.setDisable(nv);
         if (nv) {
            mRefreshAnimation.play();
         } else {
            mRefreshAnimation.stop();
         }
      });

      headerContainer.getChildren().add(pane);

      return headerContainer;
   }

   /**
    * Builds CSV text: one header line from the bundle, then one comma-separated line per row in
    * table order. A name or value that holds a comma, a quote or a line break is quoted. The "#"
    * column is left out. It also stores the same text in
    * DiagnosticsData.sEventLogs as a side effect.
    */
   public static String getRowsAsString()
   {
      StringBuilder str = new StringBuilder();
      String separator = ",";
      str.append(Bundle.getString("powercmc.common.event.table.col.timestamp"));   str.append(separator);
      str.append(Bundle.getString("powercmc.common.event.table.col.address"));     str.append(separator);
      str.append(Bundle.getString("powercmc.common.event.table.col.name"));        str.append(separator);
      str.append(Bundle.getString("powercmc.common.event.table.col.value1"));      str.append(separator);
      str.append(Bundle.getString("powercmc.common.event.table.col.value2"));      str.append("\n");

      // A model with no registered pane yields an empty list, so the text is the header line only.
      for (Row row : DEVICE_ROWS.getOrDefault(BrandOptions.getDeviceModel(), FXCollections.emptyObservableList()))
      {
         // Timestamp and address are not quoted; the address format, such as 0x1234, holds no
         // comma.
         str.append(row.getTimestampLog()); str.append(separator);
         str.append(row.getAddress());      str.append(separator);
         str.append(csvValue(row.getName()));   str.append(separator);
         str.append(csvValue(row.getValue1())); str.append(separator);
         str.append(csvValue(row.getValue2())); str.append("\n");
      }

      DiagnosticsData.sEventLogs = str.toString();

      return str.toString();
   }

   private static String csvValue(String value)
   {
      // (?s) lets .* span line breaks, so a break anywhere in the value is found. Example: 1,5
      // becomes "1,5", and a"b becomes a""b wrapped in quotes. A null value throws
      // NullPointerException from matches.
      return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
   }

   /**
    * Tab selection changes nothing here; reading is driven by the connection and the buttons.
    */
   @Override public void onSelectionStateChanged(boolean state)
   {
   }

   private Node initCenterPane()
   {
      mTableView = new TableView();
      mTableView.setEditable(false);
      // Columns keep their own widths; autoFitTable refits them whenever the table's width changes
      // and after each events update.
      mTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

      mTableView.widthProperty().addListener((obs,ov,nv) -> TlnFxUtils.autoFitTable(mTableView));

      TableColumn<Row, String> colNumber = new TableColumn();
      Label numberLbl = new Label("#");
      numberLbl.getStyleClass().add("event-header-label");
      colNumber.setGraphic(numberLbl);
      // PropertyValueFactory finds the public getter getNumber on Row by reflection, and likewise
      // for each name below, which is why Row and its getters are public. With no property
      // methods, each value is wrapped read-only and later changes are not tracked.
      colNumber.setCellValueFactory(new PropertyValueFactory<Row, String>("number"));

      TableColumn<Row, String> colTimestamp = new TableColumn();
      Label timeStampLbl = new Label(Bundle.getString("powercmc.common.event.table.col.timestamp"));
      timeStampLbl.getStyleClass().add("event-header-label");
      colTimestamp.setGraphic(timeStampLbl);
      colTimestamp.setCellValueFactory(new PropertyValueFactory<Row, String>("timestamp"));

      TableColumn<Row, String> colAddress = new TableColumn();
      Label addressLbl = new Label(Bundle.getString("powercmc.common.event.table.col.address"));
      addressLbl.getStyleClass().add("event-header-label");
      colAddress.setGraphic(addressLbl);
      colAddress.setCellValueFactory(new PropertyValueFactory<Row, String>("address"));

      TableColumn<Row, String> colName = new TableColumn();
      Label nameLbl = new Label(Bundle.getString("powercmc.common.event.table.col.name"));
      nameLbl.getStyleClass().add("event-header-label");
      colName.setGraphic(nameLbl);
      colName.setCellValueFactory(new PropertyValueFactory<Row, String>("name"));

      TableColumn<Row, String> colValue1 = new TableColumn<>();
      Label value1Lbl = new Label(Bundle.getString("powercmc.common.event.table.col.value1"));
      value1Lbl.getStyleClass().add("event-header-label");
      colValue1.setGraphic(value1Lbl);
      colValue1.setCellValueFactory(new PropertyValueFactory<Row, String>("value1"));

      TableColumn<Row, String> colValue2 = new TableColumn();
      Label value2Lbl = new Label(Bundle.getString("powercmc.common.event.table.col.value2"));
      value2Lbl.getStyleClass().add("event-header-label");
      colValue2.setGraphic(value2Lbl);
      colValue2.setCellValueFactory(new PropertyValueFactory<Row, String>("value2"));

      mTableView.getColumns().addAll(colNumber,colTimestamp,colAddress, colName, colValue1, colValue2);

      for (TableColumn<Row, ?> col : mTableView.getColumns())
      {
         // The same width bounds and preferred width apply to all six columns before auto fitting.
         col.setMinWidth(10);
         col.setPrefWidth(75);
         col.setMaxWidth(5000);
      }

      mTableView.setItems(mTableRows);

      mMbEvents.getObservableEvents().addObserverGui((obs,value) -> {
         // For an empty list i is -1, and the branch below clears the map, the rows and the count
         // instead.
         int i = value.size()-1;
         if (value.size() <=0) {
            mMapEvents.clear();
            mTableRows.clear();
            mEventCountProperty.setValue(0);
            return;
         }
         // Walking from last to first and inserting at index 0 puts new records on top in list
         // order. Example: rows [C] and list [A, B, C]: C exists, B goes on top giving [B, C],
         // then A giving [A, B, C]. A new record listed after known ones still lands on top.
         for (; i >= 0 ; i-- ) {
            MbEventRecord event = value.get(i);
            if (mMapEvents.containsKey(event) == false) {
               Row row = new Row(event);
               mTableRows.add(0,row);
               mMapEvents.put(event, row);
            }
         }
         // remove rows that are no longer in list
         for (Map.Entry<MbEventRecord, Row> entry : mMapEvents.entrySet()) {
            if (value.contains(entry.getKey())==false) {
               mMapEvents.remove(entry.getKey());
               mTableRows.remove(entry.getValue());
            }
         }
         mEventCountProperty.setValue(mTableRows.size());

         TlnFxUtils.autoFitTable(mTableView);
      });

      return mTableView;
   }

   public SimpleIntegerProperty getEventCountProperty() {
      return mEventCountProperty;
   }

   /**
    * Non-static so it can read the enclosing pane's mMbTable; the field and its format are looked
    * up once at construction.
    */
   public class Row
   {
      private final MbEventRecord mEvent;
      private final MbField mMbField;
      private final MbFormat mMbFormat;

      private Row(MbEventRecord event)
      {
         mEvent = event;
         MbField field = mMbTable.getFieldFromAddress(mEvent.getIdentifier());
         if (field == null) {
            field = MB_FIELD_UNDEFINED;
         }
         mMbField = field;
         mMbFormat = new MbFormat(mMbField);
      }

      public String getNumber()
      {
         return "" + mEvent.getIdx();
      }

      public String getTimestamp()
      {
         // On Android the timestamp uses toString2L; elsewhere it uses toString, the same text
         // getTimestampLog returns.
         if (BaseService.get().getPlatform() == ServicePlatform.ANDROID) {
            return mEvent.getDateAndTime().toString2L();
         } else {
            return mEvent.getDateAndTime().toString();
         }
      }

      public String getTimestampLog()
      {
         // Always the toString form, so exported CSV timestamps do not depend on the platform.
         return mEvent.getDateAndTime().toString();
      }

      public String getAddress()
      {
         // The identifier as uppercase hex padded to at least four digits: 4660 gives 0x1234, 10
         // gives 0x000A, 65536 gives 0x10000.
         return String.format("0x%04X",mEvent.getIdentifier());
      }

      public String getName()
      {
         return mMbField.getLocaleName();
      }

      public String getValue1()
      {
         try
         {
            // Any formatting exception falls back to the raw value1 number, after the stack trace
            // is printed.
            return mMbFormat.formatLogValue1(mEvent.getValue1());
         } catch (Exception e)
         {
            e.printStackTrace();
            return "" + mEvent.getValue1();
         }
      }

      public String getValue2()
      {
         // Formatted from both values; unlike getValue1 there is no fallback, so an exception from
         // the formatter reaches the caller.
         return mMbFormat.formatLogValue2(mEvent.getValue1(),mEvent.getValue2());
      }
   }
}
