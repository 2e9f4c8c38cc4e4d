/*
 * Builds a scrollable Modbus connection panel with these parts: port choice (serial or TCP), line
 * settings, slave id, a connect/disconnect button, a device picker with a product image, manual,
 * firmware update and clock sync buttons, and a live table of diagnostic counters. Port and line
 * settings are preloaded from stored settings under one key prefix and written back by
 * storeCurrentSettings. The connected observable of the shared MbFunctions enables or disables the
 * setting controls, device toggles and command buttons, and a background thread polls diagnostic
 * counters only while it is true. Device toggles publish the chosen device through
 * getObsSelectedDevice. onDeviceSelected sets the device used by the manual and update buttons,
 * and onDeviceConnected reselects the matching toggle, reads the product code that gates firmware
 * updates and saves the settings.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.DeviceBrand;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.devices.firmware.FwAttribute;
import com.garvolin.lib.devices.firmware.FwEncrypted;
import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxTitledPane;
import com.garvolin.lib.fx.gui.TlnFxUtils;
import com.garvolin.lib.fx.gui.dlg.DlgNotification;
import com.garvolin.lib.fx.gui.dlg.DlgProgress;
import com.garvolin.lib.fx.service.BaseFxService;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.spec.MbDiagnosticCode;
import com.garvolin.lib.modbus.spec.MbIdentification;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.table.MbFieldHoldReg;
import com.garvolin.lib.modbus.table.MbFieldType;
import com.garvolin.lib.modbus.table.MbUserType;
import com.garvolin.lib.modbus.types.MbDateAndTime;
import com.garvolin.lib.observe.Observable;
import com.garvolin.lib.serial_port.ASerialPort;
import com.garvolin.lib.serial_port.ASerialPortParser;
import com.garvolin.lib.serial_port.Baudrate;
import com.garvolin.lib.serial_port.DataBits;
import com.garvolin.lib.serial_port.Parity;
import com.garvolin.lib.serial_port.StopBits;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;
import com.garvolin.powercmc.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;

public class MbPaneConnection extends ScrollPane {

     /**
      * Prefix for the five stored keys: .serialport, .baudrate, .stopbits, .parity and .slaveid.
      * They are read while building the controls and written by storeCurrentSettings.
      */
     private final String SETTINGS_KEY_ROOT = "powercmc.common.panes.MbPaneConnection";

     /**
      * Shared Modbus access object. It supplies the connected observable and the active port, and
      * carries out the reads, writes and firmware update this panel triggers.
      */
     private final MbFunctions mMbFunctions;

     /**
      * Device whose manual URL and main firmware the manual and update buttons use; it stays at
      * this fixed default until onDeviceSelected replaces it.
      */
     private Device mDevice = Devices.DUSH960_0M;

     private ComboBox<ASerialPort> mComboSerialPort;

     // Modbus Settings
     private ComboBox<Baudrate> mComboBaudrate;
     private ComboBox<StopBits> mComboStopBits;
     private ComboBox<Parity> mComboParity;
     private Spinner<Integer> mSpinnerSlaveId;
     /**
      * Product code read from the connected device by updateDeviceDataFields; onUpdate only starts
      * flashing when the firmware's product code equals it exactly.
      */
     String mDeviceProductCode = "";
     private Button mBtnLan;
     /**
      * Dialog holding TCP connections; its ports are merged into the port combo, and its change
      * events trigger a rebuild of that list.
      */
     private final DlgMbTcpConnections mDlgMbTcpConnections = new DlgMbTcpConnections();
     /**
      * Backing list of the port combo, refilled in place by updatePorts so the combo sees every
      * change without being recreated.
      */
     private final ObservableList<ASerialPort> mListPorts = FXCollections.observableArrayList();
     /**
      * Notified with the device of whichever toggle button becomes selected.
      */
     private final Observable<Device> mObsSelectedDevice = new Observable<>();
     /**
      * One toggle per device from Devices.getPowerCmcList, in that order; they are matched by text
      * in onDeviceConnected and disabled while connected.
      */
     private ArrayList<ToggleButton> mDevicesList = new ArrayList<>();
     private ToggleGroup mDeviceGroup = new ToggleGroup();
     private ImageView mImageContainer = new ImageView();

     /**
      * Eight counters, polled in this order by the diagnostics thread; each one also gets a label
      * row in initBottomSection.
      */
     private final MbDiagnosticCode[] mDiagnosticCodes = {MbDiagnosticCode.RETURN_BUS_MESSAGE_COUNT,
               MbDiagnosticCode.RETURN_BUS_COMMUNICATION_ERROR_COUNT, MbDiagnosticCode.RETURN_BUS_EXCEPTION_ERROR_COUNT,
               MbDiagnosticCode.RETURN_SERVER_MESSAGE_COUNT, MbDiagnosticCode.RETURN_SERVER_NO_RESPONSE_COUNT,
               MbDiagnosticCode.RETURN_SERVER_NAK_COUNT, MbDiagnosticCode.RETURN_SERVER_BUSY_COUNT,
               MbDiagnosticCode.RETURN_BUS_CHARACTER_OVERRUN_COUNT};

     /**
      * Maps each polled code to its value label, so the polling thread updates the matching row.
      */
     private final Map<MbDiagnosticCode, Label> mDiagnosticLabels = new HashMap<>();

     private Button mBtnManual;
     private Button mBtnUpdate;
     private Button mBtnClockSync;

     /**
      * Built once in initRightSide and reused on every clock sync; its cache is overwritten with
      * the current time before each write.
      */
     private MbField mMbFieldRtc;

     /**
      * Icon size and square button size shared by the manual, update and clock-sync buttons.
      */
     private final int ICON_SIZE = 35;
     private final int BUTTON_SIZE = 50;


     /**
      * Builds every control immediately, so mbFunctions must be non-null here; the diagnostics
      * polling thread is also started during construction.
      */
     public MbPaneConnection(final MbFunctions mbFunctions) {
          super();
          mMbFunctions = mbFunctions;
          initComponents();
     }

     private void initComponents() {

          final BorderPane mainPane = new BorderPane();

          mainPane.setTop(initTopPane());
          mainPane.setCenter(initCenterPane());
          mainPane.setBottom(initBottomSection());
          // Resizes the content to the viewport width instead of letting it scroll horizontally.
          setFitToWidth(true);
          setContent(mainPane);
     }

     private HBox initTopPane() {
          final HBox topPane = new HBox();
          final Label devicesLabel = new Label(Bundle.getString("powercmc.common.connection.tab.title"));

          devicesLabel.getStyleClass().add("titleLabel");

          topPane.getStyleClass().add("titlebar");
          topPane.getChildren().add(devicesLabel);

          return topPane;
     }

     @SuppressWarnings("unchecked")
     private GridPane initCenterPane() {
          final GridPane gridPane = new GridPane();

          gridPane.setPadding(new Insets(8));
          gridPane.setHgap(8);
          gridPane.setVgap(8);
          gridPane.getStyleClass().add("paneBase");

          final ColumnConstraints col0 = new ColumnConstraints();
          final ColumnConstraints col1 = new ColumnConstraints();
                // Port and setting controls sit in column 1, which grows with the window but never
                // beyond 325 pixels.
                col1.setMaxWidth(325);
                col1.setHgrow(Priority.ALWAYS);
          final ColumnConstraints col2 = new ColumnConstraints();
          final ColumnConstraints col3 = new ColumnConstraints();
          final ColumnConstraints col4 = new ColumnConstraints();
          final ColumnConstraints col5 = new ColumnConstraints();
                col3.setMinWidth(25);
                col3.setHalignment(HPos.LEFT);
                col4.setMinWidth(175);
                col4.setHalignment(HPos.CENTER);
                col5.setMinWidth(25);
                col5.setHalignment(HPos.LEFT);

          gridPane.getColumnConstraints().addAll(col0, col1, col2,col3,col4,col5);
          int row = 0;

          // Built first because it creates the manual, update and clock-sync buttons, which
          // applyThemeToElements dereferences synchronously at the end of this method and which
          // the connection observer also uses.
          gridPane.add(initRightSide(), 4, 1, 1, 7);
          gridPane.add(initDevicesPane(),6,1,1,7);

          final Label portLbl = new Label(Bundle.getString("powercmc.common.port"));
          portLbl.setTooltip(new Tooltip(Bundle.getString("powercmc.common.port.tooltip")));
          gridPane.add(portLbl, 0, row);
          mComboSerialPort = new ComboBox(mListPorts);
          // The port list may still be empty at this point; the updatePorts call below sets the
          // real selection.
          mComboSerialPort.getSelectionModel().select(0);
          mComboSerialPort.setMaxWidth(Double.MAX_VALUE);
          mComboSerialPort.setMaxHeight(Double.MAX_VALUE);
          mComboSerialPort.setMinHeight(32);
          mComboSerialPort.setTooltip(new Tooltip(Bundle.getString("powercmc.common.port.combobox.tooltip")));
          gridPane.add(mComboSerialPort, 1, row);
          // Auto refresh is switched on and one refresh is forced, so the port list is current
          // before the first fill.
          final ASerialPortParser serialPortParser = BaseService.get().getSerialPortParser();
          serialPortParser.setAutoRefresh(true);
          serialPortParser.refresh();
          // Port changes reported by the serial parser and by the TCP dialog both rebuild the
          // combo list through the same method.
          serialPortParser.getEventsPortsChanged().addObserverGui(obs -> {
               updatePorts(serialPortParser, mComboSerialPort);
          });
          mDlgMbTcpConnections.getEventsPortsChanged().addObserverGui(obs -> {
               updatePorts(serialPortParser, mComboSerialPort);
          });
          updatePorts(serialPortParser, mComboSerialPort);
          mBtnLan = Controls.getBtn(FontIcon.of(MaterialDesignL.LAN, 25, View.BUTTONS_COLOR));
          ((FontIcon) mBtnLan.getGraphic()).iconColorProperty().bind(mBtnLan.textFillProperty());
          mBtnLan.setOnAction(event -> {
               mDlgMbTcpConnections.show(getScene());
          });
          mBtnLan.setMaxWidth(64);
          mBtnLan.setMaxHeight(64);
          mBtnLan.setTooltip(new Tooltip(Bundle.getString("powercmc.common.port.btn.lan.tooltip")));
          gridPane.add(mBtnLan, 2, row);
          row++;

          final Label baudrateLbl = new Label(Bundle.getString("powercmc.common.baudrate"));
          baudrateLbl.setTooltip(new Tooltip(Bundle.getString("powercmc.common.baudrate.tooltip")));
          gridPane.add(baudrateLbl, 0, row);
          mComboBaudrate = new ComboBox(FXCollections.observableArrayList(Baudrate.values()));
          mComboBaudrate.setMaxWidth(Double.MAX_VALUE);
          mComboBaudrate.setMaxHeight(Double.MAX_VALUE);
          mComboBaudrate.setMinHeight(32);
          mComboBaudrate.setTooltip(new Tooltip(Bundle.getString("powercmc.common.baudrate.combobox")));
          gridPane.add(mComboBaudrate, 1, row,2,1);

          // Preload settings
          final String setting = BaseService.get().getSettings().getString(SETTINGS_KEY_ROOT + ".baudrate",
                    Baudrate.BAUDRATE_38400.name());

          // Selects the constant whose name equals the stored text, defaulting to BAUDRATE_38400
          // when nothing is stored; if the stored text matches no constant, the combo is left with
          // no selection.
          for (Baudrate item : mComboBaudrate.getItems()) {
               if (item.name().compareTo(setting) == 0) {
                    mComboBaudrate.getSelectionModel().select(item);
               }
          }

          row++;

          final Label stopBitsLbl = new Label(Bundle.getString("powercmc.common.stop.bits"));
          stopBitsLbl.setTooltip(new Tooltip(Bundle.getString("powercmc.common.stop.bits.tooltip")));
          gridPane.add(stopBitsLbl, 0, row);
          mComboStopBits = new ComboBox(FXCollections.observableArrayList(StopBits.values()));
          mComboStopBits.setMaxWidth(Double.MAX_VALUE);
          mComboStopBits.setMaxHeight(Double.MAX_VALUE);
          mComboStopBits.setMinHeight(32);
          mComboStopBits.setTooltip(new Tooltip(Bundle.getString("powercmc.common.stop.bits.combobox.tooltip")));
          gridPane.add(mComboStopBits, 1, row,2,1);

          // Preload settings
          final String setting1 = BaseService.get().getSettings()
                    .getString(SETTINGS_KEY_ROOT + ".stopbits", StopBits.STOPBITS_1.name());

          // Same name matching as for the baud rate, defaulting to one stop bit.
          for (StopBits item : mComboStopBits.getItems()) {
               if (item.name().compareTo(setting1) == 0) {
                    mComboStopBits.getSelectionModel().select(item);
               }
          }
          row++;

          final Label parityLbl = new Label(Bundle.getString("powercmc.common.parity"));
          parityLbl.setTooltip(new Tooltip(Bundle.getString("powercmc.common.parity.tooltip")));
          gridPane.add(parityLbl, 0, row);
          mComboParity = new ComboBox(FXCollections.observableArrayList(Parity.values()));
          mComboParity.setMaxWidth(Double.MAX_VALUE);
          mComboParity.setMaxHeight(Double.MAX_VALUE);
          mComboParity.setMinHeight(32);
          mComboParity.setTooltip(new Tooltip(Bundle.getString("powercmc.common.parity.combobox.tooltip")));
          gridPane.add(mComboParity, 1, row,2,1);

          final String setting2 = BaseService.get().getSettings()
                    .getString(SETTINGS_KEY_ROOT + ".parity", Parity.PARITY_EVEN.name());

          // Same name matching, defaulting to even parity.
          for (Parity item : mComboParity.getItems()) {
               if (item.name().compareTo(setting2) == 0) {
                    mComboParity.getSelectionModel().select(item);
               }
          }

          row++;

          final Label slaveIdLbl = new Label(Bundle.getString("powercmc.common.slave.id"));
          slaveIdLbl.setTooltip(new Tooltip(Bundle.getString("powercmc.common.slave.id.tooltip")));
          gridPane.add(slaveIdLbl, 0, row);
          // Slave ids run from 1 to 248, starting at 1 and stepping by 1; the spinner is editable,
          // so the value can also be typed.
          mSpinnerSlaveId = new Spinner<Integer>(1, 248, 1, 1);
          mSpinnerSlaveId.setMaxWidth(Double.MAX_VALUE);
          mSpinnerSlaveId.setMaxHeight(Double.MAX_VALUE);
          mSpinnerSlaveId.setMinHeight(32);
          mSpinnerSlaveId.setEditable(true);
          gridPane.add(mSpinnerSlaveId, 1, row,2,1);
          // The stored id, or 1 when none is saved, replaces the initial value.
          final int setting3 = BaseService.get().getSettings().getInt(SETTINGS_KEY_ROOT + ".slaveid", 1);
          mSpinnerSlaveId.getValueFactory().setValue(setting3);
          row++;

          final Label connectToDeviceLbl = new Label(Bundle.getString("powercmc.common.connect"));
          connectToDeviceLbl.setTooltip(new Tooltip(Bundle.getString("powercmc.common.connect.tooltip")));
          gridPane.add(connectToDeviceLbl, 0, row);

          final Button btn = Controls.getBtn(FontIcon.of(MaterialDesignC.CONNECTION, 30, View.BUTTONS_COLOR));

          ((FontIcon) btn.getGraphic()).iconColorProperty().bind(mBtnLan.textFillProperty());
          // This text is replaced by the localized connected or connect label whenever the
          // connection observer fires.
          btn.setText("Connect");
          btn.setStyle("-fx-font-weight: bold; -fx-font-size: 1.75em;");
          btn.setMaxWidth(Double.MAX_VALUE);
          ((FontIcon) btn.getGraphic()).iconColorProperty().bind(mBtnLan.textFillProperty());

          // While connected, the update and clock-sync buttons are enabled, and the port, LAN
          // button, line settings, slave id and device toggles are disabled so parameters cannot
          // change under an open port; disconnecting reverses all of this.
          mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) -> {
               mBtnUpdate.setDisable(!nv);
               mBtnClockSync.setDisable(!nv);
               if (nv) {
                    // A new icon is created on each state change, so its colour binding has to be
                    // set again.
                    btn.setGraphic(FontIcon.of(MaterialDesignC.CONNECTION, 30, View.BUTTONS_COLOR));
                    ((FontIcon) btn.getGraphic()).iconColorProperty().bind(mBtnLan.textFillProperty());
                    btn.setText(Bundle.getString("powercmc.common.connect.btn.status.connected"));
               } else {
                    btn.setGraphic(FontIcon.of(MaterialDesignC.CONNECTION, 30, View.BUTTONS_COLOR));
                    ((FontIcon) btn.getGraphic()).iconColorProperty().bind(mBtnLan.textFillProperty());
                    btn.setText(Bundle.getString("powercmc.common.connect.btn.status.connect"));

               }
               mComboSerialPort.setDisable(nv);
               mBtnLan.setDisable(nv);
               mComboBaudrate.setDisable(nv);
               mComboStopBits.setDisable(nv);
               mComboParity.setDisable(nv);
               mSpinnerSlaveId.setDisable(nv);
               for (ToggleButton currentButton : mDevicesList){
                    currentButton.setDisable(nv);
               }

          });

          btn.setMaxHeight(50);
          btn.setMinHeight(32);

          // One button both connects and disconnects: when not connected it opens the selected
          // port, otherwise it closes the port held by mMbFunctions.
          btn.setOnAction(event -> {
               if (!mMbFunctions.getObsSerialPortConnected().getValue()) {
                    final ASerialPort serialPort = mComboSerialPort.getSelectionModel().getSelectedItem();
                    // With no port in the list there is nothing to open, so the click is ignored.
                    if (serialPort == null) {
                         return;
                    }
                    // Data bits are fixed at 8; only baud rate, stop bits and parity come from the
                    // combos.
                    serialPort.setParams(mComboBaudrate.getSelectionModel().getSelectedItem(), DataBits.DATABITS_8,
                              mComboStopBits.getSelectionModel().getSelectedItem(),
                              mComboParity.getSelectionModel().getSelectedItem());
                    // Slave id and port are handed to mMbFunctions before open() is called, so
                    // both are set by the time the port opens.
                    mMbFunctions.setSlaveId(mSpinnerSlaveId.getValue());
                    mMbFunctions.setSerialPort(serialPort);
                    serialPort.open();
               } else {
                    // Closes the port recorded in mMbFunctions, not the combo's current selection,
                    // since a port-list rebuild could have changed that selection.
                    final ASerialPort serialPort = mMbFunctions.getSerialPort();
                    if (serialPort == null) {
                         return;
                    }
                    serialPort.close();
               }
          });

          gridPane.add(btn, 1, row, 2, 1);

          row += 2;

          // Needs initRightSide to have run first, because it binds the icons of the three command
          // buttons created there.
          applyThemeToElements();

          return gridPane;
     }

     private void applyThemeToElements() {
          ((FontIcon) mBtnManual.getGraphic()).iconColorProperty().bind(mBtnLan.textFillProperty());
          ((FontIcon) mBtnUpdate.getGraphic()).iconColorProperty().bind(mBtnLan.textFillProperty());
          ((FontIcon) mBtnClockSync.getGraphic()).iconColorProperty().bind(mBtnLan.textFillProperty());
     }

     private VBox initRightSide(){
          final VBox rightPane = new VBox();

          // Generic image shown until onDeviceSelected picks a device-specific one.
          final Image imageToShow = new Image("/com/garvolin/lib/devices/image/GenericImgUPS.png");
          mImageContainer.setImage(imageToShow);
          // Scaled to 400 pixels high with its aspect ratio kept.
          mImageContainer.setFitHeight(400);
          mImageContainer.setPreserveRatio(true);
          mImageContainer.setSmooth(true);

          final HBox btnPane = new HBox(20);
          mBtnManual = Controls.getBtn(FontIcon.of(MaterialDesignB.BOOK_OPEN_PAGE_VARIANT_OUTLINE, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE );
          mBtnManual.getStyleClass().add("commandButton");
          mBtnManual.setTooltip(new Tooltip(Bundle.getString("powercmc.common.user.manual")));
          // mDevice is read at click time, so the URL opened belongs to the device selected last,
          // not the default.
          mBtnManual.setOnAction(event -> {
               BaseFxService.get().showUrl(mDevice.getDocUrl());
          });
          btnPane.getChildren().add(mBtnManual);


          mBtnUpdate = Controls.getBtn(FontIcon.of(MaterialDesignC.CACHED, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
          mBtnUpdate.getStyleClass().add("commandButton");
          // Stays disabled until the connection observer enables it.
          mBtnUpdate.setDisable(true);
          mBtnUpdate.setTooltip(new Tooltip(Bundle.getString("powercmc.common.device.update")));
          mBtnUpdate.setOnAction(event -> {
               // Offers the main firmware of the currently selected device.
               onUpdate(mDevice.getFwMain());
          });
          btnPane.getChildren().add(mBtnUpdate);

          mBtnClockSync = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOCK_END, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE,BUTTON_SIZE);
          mBtnClockSync.getStyleClass().add("commandButton");
          mBtnClockSync.setDisable(true);
          mBtnClockSync.setTooltip(new Tooltip(Bundle.getString("powercmc.common.sync.clock")));
          // Holding-register field of type IEC_TIME, labelled RTC, used to carry the host clock to
          // the device.
          mMbFieldRtc = new MbFieldHoldReg(MbFieldType.FIELD, 16, MbUserType.IEC_TIME, null, "", 1.0, 0, 0, "RTC", "", null,
               null);
          mBtnClockSync.setOnAction(event -> {
               // Takes the host's current time at click, converts it to register words, fills the
               // field's cache from offset 0 and writes the field through mMbFunctions.
               final MbDateAndTime currentTime = new MbDateAndTime(new Date());
               mMbFieldRtc.setCacheFromRegs(currentTime.toRegs(), new Offset(0), true);
               mMbFunctions.writeField(mMbFieldRtc);
          });
          btnPane.getChildren().add(mBtnClockSync);

          btnPane.setPadding(new Insets(5,5,15,5));
          btnPane.setAlignment(Pos.CENTER);

          rightPane.getChildren().addAll(mImageContainer, btnPane);
          rightPane.setAlignment(Pos.CENTER);

          return rightPane;
     }

     private VBox initDevicesPane(){
          final VBox devicePane = new VBox();

          devicePane.setSpacing(25);
          devicePane.setPadding(new Insets(15,0,15,0));

          // One toggle per device; all share mDeviceGroup, so selecting one deselects the others.
          for (Device currentDevice : Devices.getPowerCmcList()){
               final ToggleButton button = new ToggleButton(currentDevice.toString());
               button.setToggleGroup(mDeviceGroup);
               button.getStyleClass().add("device_toggle_button");

               button.setMaxWidth(Double.MAX_VALUE);
               HBox.setHgrow(button, Priority.ALWAYS);

               // Only a selection (nv true) notifies observers; when the previous button is
               // deselected the listener fires too, but that event is ignored.
               button.selectedProperty().addListener((obs,ov,nv) -> {
                    if (nv) {
                         mObsSelectedDevice.notifyObservers(currentDevice);
                    }
               });

               mDevicesList.add(button);
          }

          final Group deviceGroup = new Group();

          for (ToggleButton currentButton : mDevicesList){
               deviceGroup.getChildren().add(currentButton);
          }

          for (Control currentButton : mDevicesList){
               devicePane.getChildren().add(currentButton);
          }

          return devicePane;
     }

     private FxTitledPane initBottomSection() {

          final HBox bottomPane = new HBox();
          bottomPane.setSpacing(10);
          int row = 0;

          final FxTitledPane deviceDiagnosticsPane = new FxTitledPane();
          deviceDiagnosticsPane.setText(Bundle.getString("powercmc.common.panes.info.comm.diagnostics"));
          deviceDiagnosticsPane.setMaxWidth(Double.MAX_VALUE);

          // Diagnostics
          final GridPane localPane = new GridPane();
          localPane.setHgap(20);
          localPane.setVgap(5);

          // One row per code. Text and tooltip come from bundle keys built from the code name,
          // e.g. RETURN_BUS_MESSAGE_COUNT reads
          // "powercmc.common.panes.info.RETURN_BUS_MESSAGE_COUNT" and the same key plus
          // ".tooltip".
          for (MbDiagnosticCode item : mDiagnosticCodes) {
               final String diagnosticInfoKey = "powercmc.common.panes.info." + item.name();

               final Label lbl = new Label(Bundle.getString(diagnosticInfoKey) + ":");
               lbl.setTooltip(new Tooltip(Bundle.getString(diagnosticInfoKey + ".tooltip")));
               localPane.add(lbl, 1, row);
               // Placeholder shown until the first successful read for this counter.
               final Label lblValue = new Label("...");
               localPane.add(lblValue, 2, row);
               mDiagnosticLabels.put(item, lblValue);
               row++;
          }

          // Refresh diagnostics
          new Thread(() -> {
               // Polls forever: each pass sleeps 10 ms before each of the eight reads and 1000 ms
               // at the end, so the sleeps alone make a pass of about 1.08 seconds. Reads are only
               // issued while the port is connected.
               while (true) {
                    // Any exception, including an interrupt during a sleep, is swallowed by the
                    // catch below and the loop starts another pass, so the thread keeps running.
                    try {
                         for (MbDiagnosticCode item : mDiagnosticCodes) {
                              Thread.sleep(10);

                              if (mMbFunctions.getObsSerialPortConnected().getValue()) {
                                   mMbFunctions.readDiagnosticCounter(item,
                                             (v, e) -> TlnFxUtils.runOnGuiThreadAndWait(() -> {
                                                  if (v != null) {
                                                       mDiagnosticLabels.get(item).setText(v.toString());
                                                  }
                                             }));
                              }
                         }
                         Thread.sleep(1000);
                    } catch (Exception ex) {
                         // nop
                    }
               }
          }, "Diagnostic  refresh").start();

          deviceDiagnosticsPane.setContent(localPane);
          return deviceDiagnosticsPane;
     }

     /**
      * Rebuilds the list as serial ports followed by TCP ports. The previous selection is kept if
      * it is still present; otherwise the first entry is chosen, or nothing when the list is
      * empty. The stored port name is applied last, so if that port exists it wins: with "COM3"
      * stored and present, a user choice of "COM4" switches back to COM3 on the next port change.
      */
     private void updatePorts(final ASerialPortParser serialPortParser, final ComboBox<ASerialPort> comboSerialPort) {
          // Captured before clear(), because clearing the backing list can drop the combo's
          // selection.
          final ASerialPort selected = comboSerialPort.getSelectionModel().getSelectedItem();

          mListPorts.clear();
          mListPorts.addAll(serialPortParser.getAvailablePorts());
          mListPorts.addAll(mDlgMbTcpConnections.getAvailablePorts());
          if (selected != null && comboSerialPort.getItems().contains(selected)) {
               comboSerialPort.getSelectionModel().select(selected);
          } else if (comboSerialPort.getItems().size() > 0) {
               comboSerialPort.getSelectionModel().select(0);
          } else {
               comboSerialPort.setValue(null);
          }

          // Load settings
          String setting = BaseService.get().getSettings().getString(SETTINGS_KEY_ROOT + ".serialport", "");
          for (ASerialPort item : comboSerialPort.getItems()) {
               if (item.getName().compareTo(setting) == 0) {
                    comboSerialPort.getSelectionModel().select(item);
               }
          }
     }

     /**
      * Observers receive each device whose toggle becomes selected, whether by a user click or
      * through onDeviceConnected.
      */
     public Observable<Device> getObsSelectedDevice(){
          return mObsSelectedDevice;
     }

     /**
      * Selects the toggle whose text equals device.toString() ignoring case and clears the rest. A
      * newly selected toggle notifies mObsSelectedDevice; a toggle that was already selected fires
      * nothing. Afterwards the product code is requested and the current connection settings are
      * saved.
      */
     public void onDeviceConnected(Device device) {
          for (ToggleButton currentButton: mDevicesList){
               if (currentButton.getText().equalsIgnoreCase(device.toString())){
                    currentButton.setSelected(true);
               } else{
                    currentButton.setSelected(false);
                    }
          }
          updateDeviceDataFields();
          storeCurrentSettings();
     }

     /**
      * Sets the device used by the manual and update buttons, then picks an image by comparing one
      * brand-specific name against three known model names. Any other name, including a missing
      * one, falls back to the generic image.
      */
     public void onDeviceSelected (Device device){
          mDevice = device;
          Image newImage;
          if ("DUSH960-1248-0M".equals(device.getNames().get(DeviceBrand.TDK))){
               newImage = new Image("/com/garvolin/lib/devices/image/DUSH960-1248-0M.png");
          } else if ("DUSH960-1248-1M".equals(device.getNames().get(DeviceBrand.TDK))){
               newImage = new Image("/com/garvolin/lib/devices/image/DUSH960-1248-1M.png");
          } else if ("DDSM240".equals(device.getNames().get(DeviceBrand.TDK))){
               newImage = new Image("/com/garvolin/lib/devices/image/DDSM240.png");
          } else{
               newImage = new Image("/com/garvolin/lib/devices/image/GenericImgUPS.png");
          }
          mImageContainer.setImage(newImage);
     }

     /**
      * The read is asynchronous, so mDeviceProductCode keeps its previous value until the callback
      * runs; a failed read resets it to empty so a code from an earlier device is not reused.
      */
     private void updateDeviceDataFields() {
          mMbFunctions.readIdentification(MbIdentification.PRODUCT_CODE, (v, e) -> {
               if (v != null) {
                    mDeviceProductCode = v;
               } else {
                    mDeviceProductCode = "";
               }
          });
     }

     /**
      * Shows a confirm dialog naming the firmware version and build time. Flashing only starts
      * after a YES answer and an exact product-code match; a mismatch returns without any message.
      */
     private void onUpdate(FwEncrypted fwMain) {
          String message = Bundle.getString("powercmc.common.panes.info.update.confirm.message");

          // $version$ becomes the VERSION attribute, and $builton$ becomes DATE and TIME joined by
          // "@".
          message = message.replace("$version$", fwMain.getAttribute(FwAttribute.VERSION));
          message = message.replace("$builton$",
                    fwMain.getAttribute(FwAttribute.DATE) + "@" + fwMain.getAttribute(FwAttribute.TIME));

          DlgNotification.showNotification(getScene(), DlgNotification.Type.CONFIRM,
                    Bundle.getString("powercmc.common.panes.info.update.confirm.title"), message,
                    action -> {
                         if (action != DlgNotification.Action.YES) {
                              return;
                         }
                         final String productCode = fwMain.getAttribute(FwAttribute.PRODUCT_CODE);
                         if (productCode.equals(mDeviceProductCode)) {
                              // Hex attributes with an optional "0x" prefix: "0x10" becomes "10"
                              // and parses as 16. A non-hex value throws NumberFormatException
                              // inside this dialog callback.
                              final long fwStartAddr = Long
                                        .parseLong(fwMain.getAttribute(FwAttribute.START_ADDRESS).replace("0x", ""), 16);
                              final long crc32 = Long.parseLong(fwMain.getAttribute(FwAttribute.CRC32_HEX).replace("0x", ""), 16);
                              // The firmware image is stored Base64-encoded in the attribute and
                              // decoded to raw bytes here.
                              final byte[] fwArray = Converter.fromBase64(fwMain.getAttribute(FwAttribute.FIRMWARE));
                              final DlgProgress dlgProgress = new DlgProgress();
                              dlgProgress.show(getScene());
                              mMbFunctions.updateDevice(
                                        new MbFunctions.MbEncryptedFirmware(productCode, fwStartAddr, crc32, fwArray),
                                        (status, e) -> {
                                             // Hides the progress dialog once finished; otherwise
                                             // position 512 of length 2048 shows "25.00%" and a
                                             // bar value of 0.25.
                                             if (status.isFinished()) {
                                                  dlgProgress.hide();
                                             } else {
                                                  dlgProgress.setText(String.format("%.2f%%",
                                                            100.0 * status.getActualPosition() / status.getTotalLen()));
                                                  dlgProgress.setProgressValue(
                                                            (double) status.getActualPosition() / status.getTotalLen());
                                             }
                                        });
                         }
                    });
     }

     /**
      * Saves port name, baud rate, stop bits and parity from the port held by mMbFunctions, so the
      * saved values are the ones applied rather than what the combos show, plus the spinner's
      * slave id. If no port is set, nothing is saved.
      */
     public void storeCurrentSettings(){
          final ASerialPort serialPort = mMbFunctions.getSerialPort();
          if (serialPort!=null) {
               BaseService.get().getSettings().putString(SETTINGS_KEY_ROOT + ".serialport", serialPort.getName());
               BaseService.get().getSettings().putString(SETTINGS_KEY_ROOT + ".baudrate", serialPort.getBaudrate().name());
               BaseService.get().getSettings().putString(SETTINGS_KEY_ROOT + ".stopbits", serialPort.getStopBits().name());
               BaseService.get().getSettings().putString(SETTINGS_KEY_ROOT + ".parity", serialPort.getParity().name());

               BaseService.get().getSettings().putInt(SETTINGS_KEY_ROOT + ".slaveid", mSpinnerSlaveId.getValue());
          }
     }
}
