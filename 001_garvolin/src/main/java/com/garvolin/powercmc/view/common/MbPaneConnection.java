/*
 * Builds a scrollable connection pane: a port selector that mixes serial ports with TCP
 * connections from a dialog, serial framing combos, a Modbus slave id spinner, a connect toggle,
 * an auto-connect checkbox, a row of device toggle buttons with a product image and manual,
 * firmware update and clock sync buttons, and a panel of diagnostic counters. On connect,
 * connectSerial copies the combo and spinner values into the chosen ASerialPort and MbFunctions
 * and opens the port. The connected observable of MbFunctions then drives the button text and
 * which controls are enabled. Settings are restored from BaseService while the pane is built and
 * written back by storeCurrentSettings after a device connects. The right-side buttons must be
 * created before the connection combos so that enableDisableButtons and applyThemeToElements can
 * reach them. The static sInstance and sDevice are shared with callers through getInstance and the
 * device callbacks.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.firmware.FwAttribute;
import com.garvolin.lib.devices.firmware.FwEncrypted;
import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxTitledPane;
import com.garvolin.lib.fx.gui.TlnFxUtils;
import com.garvolin.lib.fx.gui.dlg.DlgNotification;
import com.garvolin.lib.fx.gui.dlg.DlgProgress;
import com.garvolin.lib.fx.service.BaseFxService;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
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
import com.garvolin.lib.serial_port.SerialPortJSerialComm;
import com.garvolin.lib.serial_port.SerialPortTcp;
import com.garvolin.lib.serial_port.StopBits;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.utils.Converter;
import com.garvolin.lib.utils.Offset;
import com.garvolin.powercmc.fxml.infobar.FXInfobar;
import com.garvolin.powercmc.model.SwObjects;
import com.garvolin.powercmc.view.View;
import com.garvolin.powercmc.view.devices.WebEngineScripts;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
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
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;

/**
 * This class implement connection control elements on GUI and logic for it. The
 * graphical elements are serial port, baudrate,stop bits, parity, slave id and
 * tcp/ip ports, connection status.
 */
public class MbPaneConnection extends ScrollPane {
	private static final Logger LOG = Logger.getLogger(SerialPortJSerialComm.class);
	// Access to the parser for modbus requests
	private final MbFunctions mMbFunctions;
	/**
	 * Device model that the manual and update buttons act on; their handlers read it when clicked,
	 * so they follow later changes from onDeviceConnected and onDeviceSelected.
	 */
	private static Device sDevice = null;
	// Comboboxes of serial port name, baudrate,stop bits, parity
	private ComboBox<ASerialPort> mComboSerialPort;
	private ComboBox<Baudrate> mComboBaudrate;
	private ComboBox<StopBits> mComboStopBits;
	private ComboBox<Parity> mComboParity;
	// Spinner of Slave ID
	private Spinner<Integer> mSpinnerSlaveId;
	// Product code read from the connected device
	String mDeviceProductCode = "";
	/**
	 * Opens the TCP connection dialog; it is disabled while connected, and its text fill is also
	 * the colour source that every icon in the pane binds to.
	 */
	private Button mBtnLan;
	/**
	 * Supplies the TCP entries in the port list; its ports-changed event triggers updatePorts just
	 * as the serial port parser's event does.
	 */
	private final DlgMbTcpConnections mDlgMbTcpConnections = new DlgMbTcpConnections();
	// ComboSerialPort object to store list of available serial ports
	private final ObservableList<ASerialPort> mListPorts = FXCollections.observableArrayList();
	// Observable which notify when user selects device on GUI
	private final Observable<Device> mObsSelectedDevice = new Observable<>();
	// Device toggle buttons
	private ArrayList<ToggleButton> mDevicesList = new ArrayList<>();
	// Device toggle group
	private ToggleGroup mDeviceGroup = new ToggleGroup();
	// Baudrates offered to the user
	private final ArrayList<Baudrate> mLegalBaudrates = new ArrayList<>( //
			List.of(Baudrate.BAUDRATE_9600,Baudrate.BAUDRATE_19200,Baudrate.BAUDRATE_38400,
					Baudrate.BAUDRATE_57600,Baudrate.BAUDRATE_115200));
	// Placeholder for product image
	private ImageView mImageContainer = new ImageView();
	// Diagnostic counters polled from the device
	private final MbDiagnosticCode[] mDiagnosticCodes = {
			MbDiagnosticCode.RETURN_BUS_MESSAGE_COUNT,
			MbDiagnosticCode.RETURN_BUS_COMMUNICATION_ERROR_COUNT,
			MbDiagnosticCode.RETURN_BUS_EXCEPTION_ERROR_COUNT,
			MbDiagnosticCode.RETURN_SERVER_MESSAGE_COUNT,
			MbDiagnosticCode.RETURN_SERVER_NO_RESPONSE_COUNT,
			MbDiagnosticCode.RETURN_SERVER_NAK_COUNT,
			MbDiagnosticCode.RETURN_SERVER_BUSY_COUNT,
			MbDiagnosticCode.RETURN_BUS_CHARACTER_OVERRUN_COUNT };
	// Auto connect cxb
	private CheckBox mCkxSetAutoConnect;
	// Serial port which is now connected with the device
	private static ASerialPort sSerialPort = null;
	/**
	 * Set by the constructor, so getInstance returns the most recently built pane, or null if none
	 * has been built yet.
	 */
	private static MbPaneConnection sInstance;
	/**
	 * Filled by initBottomSection with one value label per entry of mDiagnosticCodes; the poller
	 * thread looks labels up here by code.
	 */
	private final Map<MbDiagnosticCode, Label> mDiagnosticLabels =
			new HashMap<>();
	// Button Manual
	private Button mBtnManual;
	// Button Firmware update
	private Button mBtnUpdate;
	// Button Start date and time synchronization
	private Button mBtnClockSync;
	// Device clock
	private MbField mMbFieldRtc;
	// Icon size and Button size
	private static final int ICON_SIZE = 35;
	/**
	 * Width and height passed to Controls.getBtn for the three command buttons; ICON_SIZE is the
	 * size of their icons.
	 */
	private static final int BUTTON_SIZE = 50;

	/**
	 * Constructor
	 */
	public MbPaneConnection(MbFunctions mbFunctions) {
		// The instance and mMbFunctions are assigned before initComponents because building the
		// center pane registers observers on mMbFunctions and may open a port straight away.
		sInstance = this;
		mMbFunctions = mbFunctions;
		initComponents();
	}

	/**
	 * Get instance
	 */
	public static MbPaneConnection getInstance() {
		return sInstance;
	}

	/**
	 * Initialization of components
	 */
	private void initComponents() {
		BorderPane mainPane = new BorderPane();
		mainPane.setTop(initTopPane());
		mainPane.setCenter(initCenterPane());
		mainPane.setBottom(initBottomSection());
		// Read after the panes are built; the button handlers that use sDevice only read it later,
		// when clicked.
		sDevice = BrandOptions.getDeviceModel();
		setFitToWidth(true);
		setContent(mainPane);
	}

	/**
	 * Initialization of top pane
	 *
	 * @return HBox
	 */
	private HBox initTopPane() {
		HBox topPane = new HBox();
		Label devicesLabel =
				new Label(Bundle.getString("powercmc.common.connection.tab.title"));
		devicesLabel.getStyleClass().add("titleLabel");
		topPane.getStyleClass().add("titlebar");
		topPane.getChildren().add(devicesLabel);
		return topPane;
	}

	/**
	 * Initialization of center pane
	 *
	 * @return GridPane
	 */
	private GridPane initCenterPane() {
		GridPane gridPane = new GridPane();
		gridPane.setPadding(new Insets(8));
		gridPane.setHgap(8);
		gridPane.setVgap(8);
		gridPane.getStyleClass().add("paneBase");
		ColumnConstraints col0 = new ColumnConstraints();
		ColumnConstraints col1 = new ColumnConstraints();
		// Only the combo column grows, and it is capped at 325 px so the port controls don't
		// stretch across the whole window.
		col1.setMaxWidth(325);
		col1.setHgrow(Priority.ALWAYS);
		ColumnConstraints col2 = new ColumnConstraints();

		ColumnConstraints col3 = new ColumnConstraints();
		ColumnConstraints col4 = new ColumnConstraints();
		ColumnConstraints col5 = new ColumnConstraints();
		col3.setMinWidth(25);
		col3.setHalignment(HPos.LEFT);
		col4.setMinWidth(175);
		col4.setHalignment(HPos.CENTER);
		col5.setMinWidth(25);
		col5.setHalignment(HPos.LEFT);
		gridPane.getColumnConstraints().addAll(col0, col1, col2, col3, col4, col5);
		int row = 0;
		// The right side has to be built before anything else in this grid because it creates
		// mBtnUpdate, mBtnClockSync and mBtnManual, which enableDisableButtons and
		// applyThemeToElements use further down. It spans 7 rows beside the settings.
		gridPane.add(initRightSide(), 4, 1, 1, 7);
		// Column 6 has no ColumnConstraints of its own, since only columns 0 to 5 are configured
		// above.
		gridPane.add(initDevicesPane(), 6, 1, 1, 7);
		Label portLbl = new Label(Bundle.getString("powercmc.common.port"));
		Tooltip portTp =
				new Tooltip(Bundle.getString("powercmc.common.port.tooltip"));
		portTp.setShowDuration(Duration.minutes(1));
		portLbl.setTooltip(portTp);
		gridPane.add(portLbl, 0, row);
		// Initialize serial port combo box
		mComboSerialPort = new ComboBox<>(mListPorts);
		mComboSerialPort.getSelectionModel().select(0);
		mComboSerialPort.setMaxWidth(Double.MAX_VALUE);
		mComboSerialPort.setMaxHeight(Double.MAX_VALUE);
		mComboSerialPort.setMinHeight(32);
		Tooltip mComboSerialPortTp =
				new Tooltip(Bundle.getString("powercmc.common.port.combobox.tooltip"));
		mComboSerialPortTp.setShowDuration(Duration.minutes(1));
		mComboSerialPort.setTooltip(mComboSerialPortTp);
		gridPane.add(mComboSerialPort, 1, row);
		// Reacts only when the selection switches between port classes, for example from a serial
		// port to a SerialPortTcp. Choosing a TCP entry disables the baudrate, stop bits and
		// parity combos, and switching back re-enables them. A change from or to null is ignored.
		mComboSerialPort.valueProperty().addListener((obs, oldValue, newValue) -> {
			if (oldValue != null && newValue != null &&
					!oldValue.getClass().equals(newValue.getClass())) {
				boolean disable = newValue.getClass().equals(SerialPortTcp.class);
				disableButtonsTcp(disable);
			}
		});
		ASerialPortParser serialPortParser =
				BaseService.get().getSerialPortParser();
		// Auto refresh plus one immediate refresh fills the parser's list before the observers
		// below are attached.
		serialPortParser.setAutoRefresh(true);
		serialPortParser.refresh();
		serialPortParser.getEventsPortsChanged()
				.addObserverGui(obs -> updatePorts(serialPortParser, mComboSerialPort));
		mDlgMbTcpConnections.getEventsPortsChanged()
				.addObserverGui(obs -> updatePorts(serialPortParser, mComboSerialPort));
		// Fills the combo now rather than waiting for the first change event. mCkxSetAutoConnect
		// is still null at this point, so this call can restore the stored port but cannot
		// connect.
		updatePorts(serialPortParser, mComboSerialPort);
		// LAN button
		mBtnLan =
				Controls.getBtn(FontIcon.of(MaterialDesignL.LAN, 25, View.BUTTONS_COLOR));
		((FontIcon) mBtnLan.getGraphic()).iconColorProperty()
				.bind(mBtnLan.textFillProperty());
		// Only shows the dialog; ports added there come back through its ports-changed event and
		// updatePorts.
		mBtnLan.setOnAction(event -> mDlgMbTcpConnections.show(getScene()));
		mBtnLan.setMaxWidth(64);
		mBtnLan.setMaxHeight(64);
		Tooltip mBtnLanTp =
				new Tooltip(Bundle.getString("powercmc.common.port.btn.lan.tooltip"));
		mBtnLanTp.setShowDuration(Duration.minutes(1));
		mBtnLan.setTooltip(mBtnLanTp);
		gridPane.add(mBtnLan, 2, row);
		// Retrieve baudrate combo box
		row++;
		Label baudrateLbl = new Label(Bundle.getString("powercmc.common.baudrate"));
		Tooltip baudrateTp =
				new Tooltip(Bundle.getString("powercmc.common.baudrate.tooltip"));
		baudrateTp.setShowDuration(Duration.minutes(1));
		baudrateLbl.setTooltip(baudrateTp);
		// Walks Baudrate.values() rather than mLegalBaudrates, so the combo lists the allowed
		// rates in enum declaration order.
		ArrayList<Baudrate> allowed = new ArrayList<>();
		for (Baudrate value : Baudrate.values()) {
			if (mLegalBaudrates.contains(value)) {
				allowed.add(value);
			}
		}
		gridPane.add(baudrateLbl, 0, row);
		mComboBaudrate = new ComboBox<>(FXCollections.observableArrayList(allowed));
		mComboBaudrate.setMaxWidth(Double.MAX_VALUE);
		mComboBaudrate.setMaxHeight(Double.MAX_VALUE);
		mComboBaudrate.setMinHeight(32);
		Tooltip mComboBaudrateTp =
				new Tooltip(Bundle.getString("powercmc.common.baudrate.combobox"));
		mComboBaudrateTp.setShowDuration(Duration.minutes(1));
		mComboBaudrate.setTooltip(mComboBaudrateTp);
		gridPane.add(mComboBaudrate, 1, row, 2, 1);
		// The stored enum name is matched against each item's name(); the default is 38400. A
		// stored name that matches no offered item leaves the combo with nothing selected.
		String baudrateSetting = BaseService.get().getSettings().getString(
				"powercmc.common.panes.MbPaneConnection.baudrate",
				Baudrate.BAUDRATE_38400.name());
		for (Baudrate item : mComboBaudrate.getItems()) {
			if (item.name().compareTo(baudrateSetting) == 0) {
				mComboBaudrate.getSelectionModel().select(item);
			}
		}
		// Stop bits combo box
		row++;
		Label stopBitsLbl = new Label(Bundle.getString("powercmc.common.stop.bits"));
		Tooltip stopBitsTp =
				new Tooltip(Bundle.getString("powercmc.common.stop.bits.tooltip"));
		stopBitsTp.setShowDuration(Duration.minutes(1));
		stopBitsLbl.setTooltip(stopBitsTp);
		gridPane.add(stopBitsLbl, 0, row);
		mComboStopBits = new ComboBox<>(
				FXCollections.observableArrayList(StopBits.values()));
		mComboStopBits.setMaxWidth(Double.MAX_VALUE);
		mComboStopBits.setMaxHeight(Double.MAX_VALUE);
		mComboStopBits.setMinHeight(32);
		Tooltip mComboStopBitsTp =
				new Tooltip(Bundle.getString("powercmc.common.stop.bits.combobox.tooltip"));
		mComboStopBitsTp.setShowDuration(Duration.minutes(1));
		mComboStopBits.setTooltip(mComboStopBitsTp);
		gridPane.add(mComboStopBits, 1, row, 2, 1);
		String stopBitsSetting =
				BaseService.get().getSettings().getString("powercmc.common.panes.MbPaneConnection.stopbits",
						StopBits.STOPBITS_1.name());
		for (StopBits item : mComboStopBits.getItems()) {
			if (item.name().compareTo(stopBitsSetting) == 0) {
				mComboStopBits.getSelectionModel().select(item);
			}
		}
		// Retrieve parity combo box
		row++;
		Label parityLbl = new Label(Bundle.getString("powercmc.common.parity"));
		Tooltip parityTp = new Tooltip(Bundle.getString("powercmc.common.parity.tooltip"));
		parityTp.setShowDuration(Duration.minutes(1));
		parityLbl.setTooltip(parityTp);
		gridPane.add(parityLbl, 0, row);
		mComboParity = new ComboBox<>(FXCollections.observableArrayList(Parity.values()));
		mComboParity.setMaxWidth(Double.MAX_VALUE);
		mComboParity.setMaxHeight(Double.MAX_VALUE);
		mComboParity.setMinHeight(32);
		Tooltip mComboParityTp = new Tooltip(Bundle.getString("powercmc.common.parity.combobox.tooltip"));
		mComboParityTp.setShowDuration(Duration.minutes(1));
		mComboParity.setTooltip(mComboParityTp);
		gridPane.add(mComboParity, 1, row, 2, 1);
		String paritySetting =
				BaseService.get().getSettings().getString("powercmc.common.panes.MbPaneConnection.parity", Parity.PARITY_EVEN.name());
		for (Parity item : mComboParity.getItems()) {
			if (item.name().compareTo(paritySetting) == 0) {
				mComboParity.getSelectionModel().select(item);
			}
		}
		// Retrieve slave id spinner
		row++;
		Label slaveIdLbl = new Label(Bundle.getString("powercmc.common.slave.id"));
		Tooltip slaveIdTp =
				new Tooltip(Bundle.getString("powercmc.common.slave.id.tooltip"));
		slaveIdTp.setShowDuration(Duration.minutes(1));
		slaveIdLbl.setTooltip(slaveIdTp);
		gridPane.add(slaveIdLbl, 0, row);
		// The slave id range is 1 to 248, and the value factory set just below uses the same
		// bounds.
		mSpinnerSlaveId = new Spinner<>(1, 248, 1, 1);
		mSpinnerSlaveId.setMaxWidth(Double.MAX_VALUE);
		mSpinnerSlaveId.setMaxHeight(Double.MAX_VALUE);
		mSpinnerSlaveId.setMinHeight(32);
		mSpinnerSlaveId.setEditable(true);
		SpinnerValueFactory<Integer> valueFactory =
				new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 248, 1, 1);
		mSpinnerSlaveId.setValueFactory(valueFactory);
		// The regex accepts only digits or an empty text, so typing "12a" reverts the editor to
		// "12" while clearing the field is allowed.
		mSpinnerSlaveId.getEditor().textProperty()
				.addListener((obs, oldValue, newValue) -> {
					// Check if the new value is a valid number
					if (!newValue.matches("\\d*")) {
						// Revert to the old value if the new value is not valid
						mSpinnerSlaveId.getEditor().setText(oldValue);
					}
				});
		gridPane.add(mSpinnerSlaveId, 1, row, 2, 1);
		int slaveIdSetting =
				BaseService.get().getSettings().getInt("powercmc.common.panes.MbPaneConnection.slaveid", 1);
		// Restores the slave id saved by storeCurrentSettings, or 1 when none is stored.
		mSpinnerSlaveId.getValueFactory().setValue(slaveIdSetting);
		// Retrieve connect button
		row++;
		Label connectToDeviceLbl =
				new Label(Bundle.getString("powercmc.common.connect"));
		Tooltip connectToDeviceTp =
				new Tooltip(Bundle.getString("powercmc.common.connect.tooltip"));
		connectToDeviceTp.setShowDuration(Duration.minutes(1));
		connectToDeviceLbl.setTooltip(connectToDeviceTp);
		gridPane.add(connectToDeviceLbl, 0, row);
		Button btn = Controls.getBtn(
				FontIcon.of(MaterialDesignC.CONNECTION, 30, View.BUTTONS_COLOR));
		( (FontIcon) btn.getGraphic() ).iconColorProperty()
				.bind(mBtnLan.textFillProperty());
		btn.setText(Bundle.getString("powercmc.common.connection.tab.connect"));
		btn.setStyle("-fx-font-weight: bold; -fx-font-size: 1.75em;");
		btn.setMaxWidth(Double.MAX_VALUE);
		( (FontIcon) btn.getGraphic() ).iconColorProperty()
				.bind(mBtnLan.textFillProperty());
		// Each state change builds a new icon and rebinds its colour to the LAN button, keeps the
		// web view's port state in step, and then enables or disables the controls through
		// enableDisableButtons.
		mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, oldValue, newValue) -> {
			if (newValue) {
				btn.setGraphic(FontIcon.of(MaterialDesignC.CONNECTION, 30, View.BUTTONS_COLOR));
				( (FontIcon) btn.getGraphic() ).iconColorProperty()
						.bind(mBtnLan.textFillProperty());
				btn.setText(Bundle.getString("powercmc.common.connect.btn.status.connected"));
				WebEngineScripts.setPortEnabled();
			} else {
				btn.setGraphic(FontIcon.of(MaterialDesignC.CONNECTION, 30, View.BUTTONS_COLOR));
				( (FontIcon) btn.getGraphic() ).iconColorProperty()
						.bind(mBtnLan.textFillProperty());
				btn.setText(Bundle.getString("powercmc.common.connect.btn.status.connect"));
				WebEngineScripts.setPortDisabled();
			}
			enableDisableButtons(newValue);
		});
		btn.setMaxHeight(50);
		btn.setMinHeight(32);
		// Acts as a toggle: connectSerial opens the selected port when disconnected and closes the
		// current one when connected.
		btn.setOnAction(event -> {
			ASerialPort serialPort = mComboSerialPort.getSelectionModel().getSelectedItem();
			connectSerial(serialPort);
		});
		gridPane.add(btn, 1, row, 2, 1);
		// Retrieve auto connect checkbox
		row++;
		Label setAutoConnectLbl =
				new Label(Bundle.getString("powercmc.common.auto.connect"));
		Tooltip setAutoConnectTp =
				new Tooltip(Bundle.getString("powercmc.common.auto.connect.tooltip"));
		setAutoConnectTp.setShowDuration(Duration.minutes(1));
		setAutoConnectLbl.setTooltip(setAutoConnectTp);
		gridPane.add(setAutoConnectLbl, 0, row);
		mCkxSetAutoConnect = new CheckBox();
		mCkxSetAutoConnect.getStyleClass().add("auto-conn-ckx");
		mCkxSetAutoConnect.setSelected(
				BaseService.get().getSettings().getBool("powercmc.common.panes.MbPaneConnection.autoConnect", false));
		// Every change of the checkbox is saved at once, so the choice survives a restart.
		mCkxSetAutoConnect.selectedProperty()
				.addListener((obs, oldValue, newValue) -> BaseService.get().getSettings().putBool("powercmc.common.panes.MbPaneConnection.autoConnect", newValue));
		gridPane.add(mCkxSetAutoConnect, 1, row);
		// Startup auto-connect: it uses whatever updatePorts selected above, always with 8 data
		// bits and the restored framing and slave id. When already connected or no port exists, it
		// closes that port instead, if there is one, and leaves the controls in the disconnected
		// state.
		if (mCkxSetAutoConnect.isSelected() ||
				BaseService.get().getSettings().getBool("powercmc.common.panes.MbPaneConnection.autoConnect", false)) {
			sSerialPort = mComboSerialPort.getSelectionModel().getSelectedItem();
			if (!mMbFunctions.getObsSerialPortConnected().getValue() &&
					sSerialPort != null) {
				sSerialPort.setParams(
						mComboBaudrate.getSelectionModel().getSelectedItem(),
						DataBits.DATABITS_8,
						mComboStopBits.getSelectionModel().getSelectedItem(),
						mComboParity.getSelectionModel().getSelectedItem());
				mMbFunctions.setSlaveId(mSpinnerSlaveId.getValue());
				mMbFunctions.setSerialPort(sSerialPort);
				sSerialPort.open();
				// Called directly because the combos and buttons already exist here and must match
				// the port just opened.
				enableDisableButtons(true);
			} else {
				if (sSerialPort != null) {
					sSerialPort.close();
				}
				enableDisableButtons(false);
			}
		}
		// Retrieve additional label
		row++;
		// Only builds of the TEST_PURPOSE release type get the red warning label in the row below
		// the auto-connect checkbox.
		if (SwObjects.getReleaseType() == SwObjects.RELEASE_TYPE.TEST_PURPOSE) {
			Label additionalLabel = new Label();
			additionalLabel.setText("For test purposes only");
			additionalLabel.setStyle(
					"-fx-font-weight: bold; -fx-font-size: 2.5em; -fx-text-fill: red;");
			gridPane.add(additionalLabel, 1, row);
		}
		// Must run after initRightSide has created the three command buttons.
		applyThemeToElements();
		return gridPane;
	}

	/**
	 * Open or close serial connection
	 *
	 */
	private void connectSerial(ASerialPort serialPort) {
		// The connected state alone picks the branch. When disconnected, a null port does nothing.
		// Otherwise params, slave id and port go to MbFunctions before open(), so the port is
		// configured before traffic starts. When connected, the argument is ignored and the port
		// held by MbFunctions is closed. Either way the UI changes later, through the connected
		// observer.
		if (!mMbFunctions.getObsSerialPortConnected().getValue()) {
			if (serialPort == null) {
				return;
			}
			serialPort.setParams(
					mComboBaudrate.getSelectionModel().getSelectedItem(),
					DataBits.DATABITS_8,
					mComboStopBits.getSelectionModel().getSelectedItem(),
					mComboParity.getSelectionModel().getSelectedItem());
			mMbFunctions.setSlaveId(mSpinnerSlaveId.getValue());
			mMbFunctions.setSerialPort(serialPort);
			serialPort.open();
		} else {
			ASerialPort mbSerialPort = mMbFunctions.getSerialPort();
			if (mbSerialPort == null) {
				return;
			}
			mbSerialPort.close();
		}
	}

	/**
	 * Disable or enable when user connects.
	 *
	 */
	private void enableDisableButtons(boolean isConnected) {
		// When connected, update and clock sync become usable while every connection setting and
		// every device toggle is locked. The manual button is left alone because device selection
		// controls it.
		mBtnUpdate.setDisable(!isConnected);
		mBtnClockSync.setDisable(!isConnected);
		mComboSerialPort.setDisable(isConnected);
		mBtnLan.setDisable(isConnected);
		mComboBaudrate.setDisable(isConnected);
		mComboStopBits.setDisable(isConnected);
		mComboParity.setDisable(isConnected);
		mSpinnerSlaveId.setDisable(isConnected);
		for (ToggleButton currentButton : mDevicesList) {
			currentButton.setDisable(isConnected);
		}
	}

	/**
	 * Disable or enable when user chooses TCP.
	 *
	 * @param disabled boolean
	 */
	private void disableButtonsTcp(boolean disabled) {
		// The saved port is selected while the pane is built, before these combos exist.
		if (mComboParity == null) {
			return;
		}
		mComboBaudrate.setDisable(disabled);
		mComboStopBits.setDisable(disabled);
		mComboParity.setDisable(disabled);
	}

	/**
	 * Apply correct theme to elements.
	 */
	private void applyThemeToElements() {
		( (FontIcon) mBtnManual.getGraphic() ).iconColorProperty()
				.bind(mBtnLan.textFillProperty());
		( (FontIcon) mBtnUpdate.getGraphic() ).iconColorProperty()
				.bind(mBtnLan.textFillProperty());
		( (FontIcon) mBtnClockSync.getGraphic() ).iconColorProperty()
				.bind(mBtnLan.textFillProperty());
	}

	/**
	 * Right side of pane with the image and buttons.
	 *
	 * @return VBox.
	 */
	private VBox initRightSide() {
		VBox rightPane = new VBox();
		// Shows the brand's generic image until onDeviceSelected replaces it. The height is fixed
		// at 400 with the aspect ratio kept.
		mImageContainer.setImage(BrandOptions.getBrandGenericImage());
		mImageContainer.setFitHeight(400);
		mImageContainer.setPreserveRatio(true);
		mImageContainer.setSmooth(true);
		HBox btnPane = new HBox(20);
		// Manual
		mBtnManual = Controls.getBtn(FontIcon.of(MaterialDesignB.BOOK_OPEN_PAGE_VARIANT_OUTLINE, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
		mBtnManual.getStyleClass().add("commandButton");
		// All three command buttons start disabled: manual waits for a device toggle, and update
		// and clock sync wait for a connection.
		mBtnManual.setDisable(true);
		Tooltip mBtnManualTp =
				new Tooltip(Bundle.getString("powercmc.common.user.manual"));
		mBtnManualTp.setShowDuration(Duration.minutes(1));
		mBtnManual.setTooltip(mBtnManualTp);
		mBtnManual.setOnAction(event -> BaseFxService.get().showUrl(sDevice.getDocUrl()));
		btnPane.getChildren().add(mBtnManual);
		// Update
		mBtnUpdate = Controls.getBtn(FontIcon.of(MaterialDesignC.CACHED,ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
		mBtnUpdate.getStyleClass().add("commandButton");
		mBtnUpdate.setDisable(true);
		Tooltip mBtnUpdateTp =
				new Tooltip(Bundle.getString("powercmc.common.device.update"));
		mBtnUpdateTp.setShowDuration(Duration.minutes(1));
		mBtnUpdate.setTooltip(mBtnUpdateTp);
		// The firmware is read from sDevice at click time, and onUpdate returns at once when the
		// device has none.
		mBtnUpdate.setOnAction(event -> onUpdate(  sDevice.getFwMain() ));
		btnPane.getChildren().add(mBtnUpdate);
		// Sync clock
		mBtnClockSync = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOCK_END, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
		mBtnClockSync.getStyleClass().add("commandButton");
		mBtnClockSync.setDisable(true);
		Tooltip mBtnClockSyncTp =
				new Tooltip(Bundle.getString("powercmc.common.sync.clock"));
		mBtnClockSync.setTooltip(mBtnClockSyncTp);

		// The register field that the clock sync writes, built once and reused for every click.
		mMbFieldRtc = new MbFieldHoldReg(MbFieldType.FIELD,16, MbUserType.IEC_TIME,null,"",1,0,0,"RTC","",null,null);

		// Each click takes the current local time, converts it to registers via MbDateAndTime,
		// caches them into the field at offset 0 and writes the field to the device.
		mBtnClockSync.setOnAction(event -> {
			MbDateAndTime currentTime = new MbDateAndTime(new Date());
			mMbFieldRtc.setCacheFromRegs(currentTime.toRegs(),new Offset(0),true);
			mMbFunctions.writeField(mMbFieldRtc);
		});
		btnPane.getChildren().add(mBtnClockSync);
		btnPane.setPadding(new Insets(5, 5, 15, 5));
		btnPane.setAlignment(Pos.CENTER);
		rightPane.getChildren().addAll(mImageContainer, btnPane);
		rightPane.setAlignment(Pos.CENTER);
		return rightPane;
	}

	/**
	 * Devices pane
	 */
	private VBox initDevicesPane() {
		VBox devicePane = new VBox();
		devicePane.setSpacing(25);
		devicePane.setPadding(new Insets(15, 0, 15, 0));
		// One toggle per brand device, labelled with its toString(). onDeviceConnected and
		// onDeviceSelected later find buttons by comparing that text case-insensitively.
		for (Device currentDevice : BrandOptions.getBrandDevicesList()) {
			ToggleButton button = new ToggleButton(currentDevice.toString());
			// The shared ToggleGroup ensures that at most one device is selected at a time.
			button.setToggleGroup(mDeviceGroup);
			// Assign a CSS class only to the toggle button within this block
			button.getStyleClass().add("device_toggle_button");
			button.setMaxWidth(Double.MAX_VALUE);
			// Make sure that the button fills all of its hbox
			HBox.setHgrow(button, Priority.ALWAYS);
			// Selecting a button publishes its device and enables the manual button. Deselecting,
			// including when another button in the group takes over, publishes null and disables
			// the manual button.
			button.selectedProperty().addListener((obs, oldValue, newValue) -> {
				if (newValue != null) {
					if (newValue) {
						mObsSelectedDevice.notifyObservers(
								currentDevice);// If the button is selected, notify
						// observers with the selected device
						mBtnManual.setDisable(false);
					} else {
						mObsSelectedDevice.notifyObservers(
								null); // If the button is deselected, notify observers with
						// null device
						mBtnManual.setDisable(true);
					}
				}
			});
			// This list is what enableDisableButtons locks while connected and what the device
			// callbacks search.
			mDevicesList.add(button);
		}
		Group deviceGroup = new Group();
		for (ToggleButton currentButton : mDevicesList) {
			deviceGroup.getChildren().add(currentButton);
		}
		for (Control currentButton : mDevicesList) {
			devicePane.getChildren().add(currentButton);
		}
		return devicePane;
	}

	/**
	 * Preparing pane for information
	 *
	 * @return TitledPane for bottom pane.
	 */
	private FxTitledPane initBottomSection() {
		HBox bottomPane = new HBox();
		bottomPane.setSpacing(10);
		int row = 0;
		FxTitledPane deviceDiagnosticsPane = new FxTitledPane();
		deviceDiagnosticsPane.setText(
				Bundle.getString("powercmc.common.panes.info.comm.diagnostics"));
		deviceDiagnosticsPane.setMaxWidth(Double.MAX_VALUE);
		GridPane localPane = new GridPane();
		localPane.setHgap(20);
		localPane.setVgap(5);
		// Each counter gets a name label from the key "powercmc.common.panes.info." plus the
		// code's enum name, and a value label that shows "..." until the first reading arrives.
		for (MbDiagnosticCode item : mDiagnosticCodes) {
			String diagnosticInfoKey = "powercmc.common.panes.info." + item.name();
			Label lbl = new Label(Bundle.getString(diagnosticInfoKey) + ":");
			Tooltip lblTp = new Tooltip(Bundle.getString(diagnosticInfoKey + ".tooltip"));
			lblTp.setShowDuration(Duration.minutes(1));
			lbl.setTooltip(lblTp);
			localPane.add(lbl, 1, row);
			Label lblValue = new Label("...");
			localPane.add(lblValue, 2, row);
			mDiagnosticLabels.put(item, lblValue);
			row++;
		}
		// This background daemon poller runs for the life of the pane. Each round sleeps 10 ms
		// before each of the 8 counters, then 1000 ms, so a round lasts about 1.08 s plus request
		// time. It queries only while connected. A null value keeps the previous label text.
		// Interruption ends the loop; any other exception is swallowed and the loop continues.
		Thread diagnosticThread = new Thread(() -> {
			while (true) {
				try {
					for (MbDiagnosticCode diagnosticCode : mDiagnosticCodes) {
						Thread.sleep(10);
						if (mMbFunctions.getObsSerialPortConnected().getValue()) {
							// The callback runs on the GUI thread and waits for it, so the label
							// is updated on the FX thread and the poller does not run ahead of the
							// display.
							mMbFunctions.readDiagnosticCounter(diagnosticCode,(value, error) -> TlnFxUtils.runOnGuiThreadAndWait(
									() -> {
										if (value != null) {
											mDiagnosticLabels.get(diagnosticCode).setText(value.toString());
										}
									}));
						}
					}
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				} catch (Exception ignore) {
				}
			}
		}, "Diagnostic  refresh");
		diagnosticThread.setDaemon(true);
		diagnosticThread.start();
		deviceDiagnosticsPane.setContent(localPane);
		return deviceDiagnosticsPane;
	}

	/**
	 * Collect available serial ports
	 * @param serialPortParser ASerialPortParser
	 * @param comboSerialPort ComboBox
	 */
	private void updatePorts(ASerialPortParser serialPortParser,
							 ComboBox<ASerialPort> comboSerialPort) {
		// Get the currently selected object
		ASerialPort selected = comboSerialPort.getSelectionModel().getSelectedItem();
		// Get the list of available serial ports
		List<ASerialPort> portsList = serialPortParser.getAvailablePorts();
		// A copy is taken before the list is cleared, so the check below can tell whether the
		// stored port was already listed before this refresh.
		List<ASerialPort> previousPorts = new ArrayList<>(mListPorts);
		// Clear the combo box
		mListPorts.clear();
		// Set new items
		mListPorts.addAll(portsList);
		// Serial ports come first and TCP connections after them, so in a non-empty list index 0
		// is a serial port if any exists.
		mListPorts.addAll(mDlgMbTcpConnections.getAvailablePorts());
		// If the selected object exists in the list, select it again
		if (selected != null && comboSerialPort.getItems().contains(selected)) {
			comboSerialPort.getSelectionModel().select(selected);
		} else if (!comboSerialPort.getItems().isEmpty()) {
			// If the selected object doesn't exist and the list is not empty, select the
			// first item
			comboSerialPort.getSelectionModel().select(0);
		} else {
			comboSerialPort.setValue(null);
		}
		// For example, with "COM3" stored and "COM1" selected: if COM3 was already listed before
		// this refresh, COM1 stays selected; if COM3 has just appeared, it is selected. On the
		// first call the previous list is empty, so the stored port always wins.
		String serialPortSetting =
				BaseService.get().getSettings().getString("powercmc.common.panes.MbPaneConnection.serialport", "");
		// The stored port is restored only when the current selection is gone or the stored
		// port has just appeared.
		boolean keepSelected = selected != null && comboSerialPort.getItems().contains(selected)
				&& previousPorts.stream().anyMatch(p -> p.getName().compareTo(serialPortSetting) == 0);
		for (ASerialPort item : comboSerialPort.getItems()) {
			if (!keepSelected && item.getName().compareTo(serialPortSetting) == 0) {
				comboSerialPort.getSelectionModel().select(item);
				// Connect if auto connect checkbox is checked
				if (mCkxSetAutoConnect != null && mCkxSetAutoConnect.isSelected()
						&& !mMbFunctions.getObsSerialPortConnected().getValue()) {
					connectSerial(item);
				}
			}
		}
	}

	/**
	 * Get device.
	 * @return Observable device.
	 */
	public Observable<Device> getObsSelectedDevice() {
		return mObsSelectedDevice;
	}

	/**
	 * On device connected
	 */
	public void onDeviceConnected(Device device) {
		// The match is by button text against device.toString(), ignoring case. Each non-matching
		// button is cleared, and a match also updates BrandOptions and sDevice.
		for (ToggleButton currentButton : mDevicesList) {
			if (currentButton.getText().equalsIgnoreCase(device.toString())) {
				currentButton.setSelected(true);
				BrandOptions.setDeviceModel(device);
				sDevice = device;
			} else {
				currentButton.setSelected(false);
			}
		}
		// Asks for the product code that the update dialogs compare against, then saves the
		// settings that produced this working connection.
		updateDeviceDataFields();
		storeCurrentSettings();
		// The firmware suggestion is offered only when auto-connect is off. A missing setting
		// counts as on, so no suggestion is shown.
		if (!BaseService.get().getSettings()
				.getBool("powercmc.common.panes.MbPaneConnection.autoConnect", true)) {
			SuggestFwUpdateDialog(sDevice.getFwMain());
		}
	}

	/**
	 * The dialog appears only when both versions are known, they differ, and suggestFwUpdate is
	 * not turned off. On YES the update runs only if the firmware's product code equals
	 * mDeviceProductCode; otherwise nothing happens.
	 */
	private void SuggestFwUpdateDialog(FwEncrypted fwMain) {
		// No firmware file ships for the device (Device leaves it null): nothing to suggest.
		String embedFwVersion = fwMain != null ? fwMain.getAttribute(FwAttribute.VERSION) : null;
		// The device's firmware version comes from the infobar's static field, so this check
		// depends on the infobar having filled it in.
		String deviceFwVersion = FXInfobar.mFwFriendlyVersion;
		if (embedFwVersion != null && deviceFwVersion != null &&
				!embedFwVersion.equals(deviceFwVersion) &&
				BaseService.get().getSettings().getBool(
						"powercmc.common.panes.MbPaneConnection.suggestFwUpdate", true)) {
			String message = Bundle.getString(
					"powercmc.common.panes.info.suggested.update.confirm.message");
			// The localized message carries $deviceFwVersion$ and $embedFwVersion$ placeholders,
			// which are filled with the two version strings.
			message = message.replace("$deviceFwVersion$", deviceFwVersion);
			message = message.replace("$embedFwVersion$", embedFwVersion);
			DlgNotification.showNotification(getScene(),
					DlgNotification.Type.CONFIRM, Bundle.getString(
							"powercmc.common.panes.info.update.confirm.title"), message,
					action -> {
						if (action != DlgNotification.Action.YES) {
							return;
						}
						String productCode = fwMain.getAttribute(FwAttribute.PRODUCT_CODE);
						if (productCode.equals(mDeviceProductCode)) {
							// Hex attributes may carry a "0x" prefix, which is stripped before
							// parsing in base 16, so "0x08004000" becomes 134234112.
							long fwStartAddr = Long.parseLong(
									fwMain.getAttribute(FwAttribute.START_ADDRESS).replace("0x", ""),
									16);
							long crc32 = Long.parseLong(
									fwMain.getAttribute(FwAttribute.CRC32_HEX).replace("0x", ""),
									16);
							// The firmware image is stored as Base64 text in the firmware
							// attributes and decoded into raw bytes here.
							byte[] fwArray = Converter.fromBase64(fwMain.getAttribute(FwAttribute.FIRMWARE));
							DlgProgress dlgProgress = new DlgProgress();
							dlgProgress.show(getScene());
							mMbFunctions.updateDevice(
									new MbFunctions.MbEncryptedFirmware(productCode, fwStartAddr,
											crc32, fwArray), (status, error) -> {
										// The progress is position over total length: 512 of 2048
										// shows "25.00%" and sets the bar to 0.25. The dialog is
										// hidden once the status reports finished.
										if (status.isFinished()) {
											dlgProgress.hide();
										} else {
											dlgProgress.setText(String.format("%.2f%%",
													100.0 * status.getActualPosition() /
															status.getTotalLen()));
											dlgProgress.setProgressValue(
													(double) status.getActualPosition() /
															status.getTotalLen());
										}
									});
						}
					});
		}
	}

	/**
	 * On device selected
	 */
	public void onDeviceSelected(Device device) {
		// A null device resets everything to the generic state: image, sDevice and the
		// BrandOptions model. A non-null device selects the matching toggle, records the model and
		// shows that device's image.
		if (device != null) {
			for (ToggleButton currentButton : mDevicesList) {
				if (currentButton.getText().equalsIgnoreCase(device.toString())) {
					currentButton.setSelected(true);
					BrandOptions.setDeviceModel(device);
					sDevice = device;
					Image newImage = device.getDeviceImage();
					mImageContainer.setImage(newImage);
				} else {
					currentButton.setSelected(false);
				}
			}
		} else {
			mImageContainer.setImage(BrandOptions.getBrandGenericImage());
			sDevice = null;
			BrandOptions.setDeviceModel(null);
		}
	}

	/**
	 * Read the product code of the connected device.
	 */
	private void updateDeviceDataFields() {
		// The callback stores the product code, turning null into an empty string. The update
		// actions compare against whatever value the most recent callback left; it starts as an
		// empty string.
		mMbFunctions.readIdentification(MbIdentification.PRODUCT_CODE,
				(value, error) -> mDeviceProductCode =
				Objects.requireNonNullElse(value, ""));
	}

	/**
	 * Ask to user to confirm update and if yes, then make complete update
	 */
	private void onUpdate(FwEncrypted fwMain) {
		// No firmware file ships for the device (Device leaves it null): nothing to update with.
		if (fwMain == null) {
			return;
		}
		String message =
				Bundle.getString("powercmc.common.panes.info.update.confirm.message");
		message =
				message.replace("$version$", fwMain.getAttribute(FwAttribute.VERSION));
		message = message.replace("$builton$",
				fwMain.getAttribute(FwAttribute.DATE) + "@" +
						fwMain.getAttribute(FwAttribute.TIME));
		DlgNotification.showNotification(getScene(), DlgNotification.Type.CONFIRM,
				Bundle.getString("powercmc.common.panes.info.update.confirm.title"),
				message, action -> {
					if (action != DlgNotification.Action.YES) {
						return;
					}
					String productCode = fwMain.getAttribute(FwAttribute.PRODUCT_CODE);
					// Firmware whose product code differs from the one read from the device is
					// never sent; the action simply ends. The parsing and progress handling match
					// the suggestion dialog.
					if (productCode.equals(mDeviceProductCode)) {
						long fwStartAddr = Long.parseLong(
								fwMain.getAttribute(FwAttribute.START_ADDRESS).replace("0x", ""),
								16);
						long crc32 = Long.parseLong(
								fwMain.getAttribute(FwAttribute.CRC32_HEX).replace("0x", ""), 16);
						byte[] fwArray = Converter.fromBase64(fwMain.getAttribute(FwAttribute.FIRMWARE));
						DlgProgress dlgProgress = new DlgProgress();
						dlgProgress.show(getScene());
						mMbFunctions.updateDevice(
								new MbFunctions.MbEncryptedFirmware(productCode, fwStartAddr,
										crc32, fwArray), (status, error) -> {
									if (status.isFinished()) {
										dlgProgress.hide();
									} else {
										dlgProgress.setText(String.format("%.2f%%",
												100.0 * status.getActualPosition() /
														status.getTotalLen()));
										dlgProgress.setProgressValue(
												(double) status.getActualPosition() /
														status.getTotalLen());
									}
								});
					}
				});
	}

	/**
	 * Nothing is saved unless MbFunctions holds a port. The keys and enum names written here are
	 * the ones that initCenterPane and updatePorts read back on the next start.
	 */
	public void storeCurrentSettings() {
		ASerialPort serialPort = mMbFunctions.getSerialPort();
		if (serialPort != null) {
			BaseService.get().getSettings().putString(
					"powercmc.common.panes.MbPaneConnection.serialport",serialPort.getName());
			BaseService.get().getSettings().putString("powercmc.common.panes.MbPaneConnection.baudrate",serialPort.getBaudrate().name());
			BaseService.get().getSettings().putString("powercmc.common.panes.MbPaneConnection.stopbits",serialPort.getStopBits().name());
			BaseService.get().getSettings().putString("powercmc.common.panes.MbPaneConnection.parity",serialPort.getParity().name());
			BaseService.get().getSettings().putInt("powercmc.common.panes.MbPaneConnection.slaveid",mSpinnerSlaveId.getValue());

		}
	}
}
