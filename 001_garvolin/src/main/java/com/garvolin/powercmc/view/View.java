/*
 * Builds the main window of a Modbus device tool as a stack pane that holds a tab pane above an
 * info bar, and swaps the device tabs whenever a device is chosen. The constructor stores the
 * shared MbFunctions in a static field, builds the fixed tabs, and then listens to the serial port
 * state. When the port connects, onConnectionStateChanged reads the product name, maps it to a
 * device and hands it to the connection pane. Separately, each selection in the connection pane
 * calls onSelectDevice, which inserts the device tabs after the connection tab, reusing panes
 * cached per device.
 */
package com.garvolin.powercmc.view;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.DeviceBrand;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.fx.gui.dlg.DlgNotification;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.spec.MbIdentification;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.observe.ComparableObservable;
import com.garvolin.lib.serial_port.ASerialPort;
import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.fxml.infobar.FXInfobar;
import com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings;
import com.garvolin.powercmc.view.common.MbPaneChart;
import com.garvolin.powercmc.view.common.MbPaneConnection;
import com.garvolin.powercmc.view.common.MbPaneDeviceInfo;
import com.garvolin.powercmc.view.common.MbPaneEvents;
import com.garvolin.powercmc.view.common.MbPaneFields;
import com.garvolin.powercmc.view.devices.FieldsReader;
import com.garvolin.powercmc.view.devices.WebEngineScripts;
import com.garvolin.powercmc.view.devices.ddsm.MbPaneDdsm;
import com.garvolin.powercmc.view.devices.dflm.MbPaneDflm;
import com.garvolin.powercmc.view.devices.dush960.MbPaneDush960;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.SwipeEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

public class View extends StackPane {
    static final Logger LOG = Logger.getLogger(View.class);
    private static final int MAIN_ICON_SIZE = 50;
    /**
     * Starting icon color passed to each FontIcon; icons whose color is then bound to the hidden
     * label's text fill show it only until the binding applies.
     */
    public final static Color BUTTONS_COLOR = Color.rgb(0, 70, 173);

    /**
     * Public and static, so it is reachable without a View reference; each constructed View
     * overwrites it, and every pane built here receives this instance.
     */
    public static MbFunctions sMbFunctions;
    private Tab mTabConnection;

    private Tab mTabDashboard;
    private Tab mTabInfo;
    private Tab mTabPcSettings;
    private Tab mTabFields;
    private Tab mTabEvents;
    private Tab mTabChart;
    private Tab mTabOptions;
    private Label mDummyLabel;


    private boolean mIsShowMfr = true;
    /**
     * Per-device pane caches: a pane is built on the first selection of its device and reused
     * afterwards, so it keeps its state across device switches.
     */
    private Map<Device, MbPaneFields> mMapPaneFields = new HashMap<>();
    private Map<Device, MbPaneEvents> mMapPaneEvents = new HashMap<>();
    private Map<Device, MbPaneChart> mMapPaneChart = new HashMap<>();
    private Map<Device, MbPaneDeviceInfo> mMapPaneInfo = new HashMap<>();
    private Map<Device, Pane> mMapPaneDashboard = new HashMap<>();
    /**
     * One listener instance shared by all event panes; onSelectDevice detaches it from every
     * cached pane and attaches it only to the selected one.
     */
    private ChangeListener<Number> mListenerEventCount;
    private MbPaneConnection mPaneConnection;
    private TabPane mTabPane;
    private Pane mInfoBar;
    private Device mDevice;
    private boolean mIsEnablePcShutdown = true;


    /**
     * Devices that get the PC settings tab in onSelectDevice while mIsEnablePcShutdown is true.
     */
    private static final List<Device> PC_SHUTDOWN_DEVICES = List.of(Devices.DUSH960_0M, Devices.DUSH960_1M, Devices.WIPOS_UPS20_960P, Devices.WIPOS_UPS20_960ECO);
	/**
	 * Set by onSelectDevice: 0M for DUSH960_0M and WIPOS_UPS20_960P, 1M for any other device that
	 * has a dashboard pane, and left unchanged when the device has no dashboard pane.
	 */
	public static String sDushId = "";
    /**
     * The device identified on the open port, null while the port is closed or the device is not
     * yet (or not) identified. The Events and Chart panes read only their own device.
     */
    public static final ComparableObservable<Device> sObsConnectedDevice = new ComparableObservable<>(null);

    /**
     * The port-state observer is registered after initComponents, so the connection pane exists
     * before onConnectionStateChanged can call it.
     */
    public View(final MbFunctions mbFunctions, boolean isShowMfr) {
        sMbFunctions = mbFunctions;
        mIsShowMfr = isShowMfr;
        initComponents();
        sMbFunctions.getObsSerialPortConnected().addObserverGui(((obs, ov, nv) -> onConnectionStateChanged(nv)));
    }

    private void initComponents() {

        // Vertical column holding the tab pane on top, then the invisible color label, then the
        // info bar; the column fills this stack pane.
        VBox VPane = new VBox();
        VPane.setFillWidth(true);
        VPane.setMinSize(-1.0, -1.0);
        VPane.setPrefSize(-1.0, -1.0);
        VPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        //======== mTabPane ========

        mTabPane = new TabPane();
        mTabPane.setTabMinWidth(75);
        mTabPane.setTabMaxWidth(300);
        mTabPane.setTabMaxHeight(150);
        mTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        mTabPane.setMinSize(-1.0, -1.0);
        mTabPane.setPrefSize(-1.0, -1.0);
        mTabPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        StackPane.setAlignment(mTabPane, Pos.TOP_LEFT);
        VBox.setVgrow(mTabPane, Priority.ALWAYS); // the info bar stays at the bottom edge
        VPane.getChildren().add(mTabPane);

        //Label для определения системного ColorProperty
        mDummyLabel = new Label("");
        // Icons bind iconColor to this label's text fill, so the color the stylesheet gives the
        // baseValues class reaches every bound icon; hidden and capped at zero size, it takes no
        // visible room.
        mDummyLabel.getStyleClass().add("baseValues");
        mDummyLabel.setVisible(false);
        mDummyLabel.setMinSize(0, 0);
        mDummyLabel.setMaxSize(0, 0);
        VPane.getChildren().add(mDummyLabel);

        //----- Status
        try {
            // A failed load of the info bar is rethrown unchecked, so building the View fails
            // instead of showing a window without it.
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/garvolin/powercmc/fxml/infobar/Bar_Info.fxml"));
            fxmlLoader.setController(new FXInfobar(sMbFunctions));
            mInfoBar = fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        VPane.getChildren().add(mInfoBar);
        getChildren().add(VPane);
        // Consuming in the filter phase stops swipe gestures before they reach the tab pane or any
        // tab content.
        mTabPane.addEventFilter(SwipeEvent.ANY, event -> {
            //Ignore swipe events
            event.consume();
        });

        //======== mTabConnection ========
        mTabConnection = new TabCustom();

        // Switches the connection tab icon between connected and pending on each port-state
        // change; a new FontIcon is made each time, so the color binding is set up again on the
        // new icon.
        sMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) -> {
            if (nv) {
                mTabConnection.setGraphic(FontIcon.of(MaterialDesignL.LAN_CHECK, MAIN_ICON_SIZE, BUTTONS_COLOR));
                ((FontIcon) mTabConnection.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            } else {
                mTabConnection.setGraphic(FontIcon.of(MaterialDesignL.LAN_PENDING, MAIN_ICON_SIZE, BUTTONS_COLOR));
                ((FontIcon) mTabConnection.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            }
        });

        //======== mPaneConnection ========
        mPaneConnection = new MbPaneConnection(sMbFunctions);
        // Every selection in the connection pane, including null, goes through onSelectDevice.
        mPaneConnection.getObsSelectedDevice().addObserverGui((obs, device) -> {
            onSelectDevice(device);
        });
        mTabConnection.setContent(mPaneConnection);

        // The cast and style call need the graphic placed by the observer above; a tab without a
        // graphic at this point would fail here.
        FontIcon mTConnIcon = (FontIcon) mTabConnection.getGraphic();
        mTConnIcon.getStyleClass().add("baseValues");
        Tooltip tp = new Tooltip(Bundle.getString("powercmc.common.connection.tab.title.tooltip"));
        tp.setShowDuration(Duration.minutes(1));

        mTabConnection.setTooltip(tp);
        // The connection tab is added first, so it stays at index 0 and onSelectDevice inserts
        // device tabs from index 1.
        mTabPane.getTabs().add(mTabConnection);

        //======== mTabInfo ========
        mTabInfo = new TabCustom();
        Tooltip tp1 = new Tooltip(Bundle.getString("powercmc.common.information.tab.title.tooltip"));
        tp1.setShowDuration(Duration.minutes(1));
        mTabInfo.setTooltip(tp1);
        // This icon gets no color binding, so it keeps BUTTONS_COLOR.
        mTabInfo.setGraphic(FontIcon.of(MaterialDesignI.INFORMATION_OUTLINE, MAIN_ICON_SIZE, BUTTONS_COLOR));


        //======== mTabDashboard ========
        mTabDashboard = new TabCustom();
        Tooltip tp2 = new Tooltip(Bundle.getString("powercmc.common.dashboard.tab.title.tooltip"));
        tp2.setShowDuration(Duration.minutes(1));
        mTabDashboard.setTooltip(tp2);
        mTabDashboard.setGraphic(FontIcon.of(MaterialDesignS.SPEEDOMETER, MAIN_ICON_SIZE, BUTTONS_COLOR));
        ((FontIcon) mTabDashboard.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

        //======== mTabFields ========
        mTabFields = new TabCustom();
        Tooltip tp3 = new Tooltip(Bundle.getString("powercmc.common.data.tab.title.tooltip"));
        tp3.setShowDuration(Duration.minutes(1));
        mTabFields.setTooltip(tp3);
        mTabFields.setGraphic(FontIcon.of(MaterialDesignC.CLIPBOARD_TEXT_OUTLINE, MAIN_ICON_SIZE, BUTTONS_COLOR));
        ((FontIcon) mTabFields.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

        //======== mTabEvents ========
        mTabEvents = new TabCustom();
        Tooltip tp4 = new Tooltip(Bundle.getString("powercmc.common.event.tab.title.tooltip"));
        tp4.setShowDuration(Duration.minutes(1));
        mTabEvents.setTooltip(tp4);
        mTabEvents.setGraphic(FontIcon.of(MaterialDesignB.BELL_OUTLINE, MAIN_ICON_SIZE, BUTTONS_COLOR));
        ((FontIcon) mTabEvents.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        // Shows the event count in square brackets as the tab text; for example, a count of 3
        // gives " [3]".
        mListenerEventCount = ((obs, ov, nv) -> {
            mTabEvents.setText(" [" + nv + "]");
        });

        //======== mTabChart ========
        mTabChart = new TabCustom();

        Tooltip tp5 = new Tooltip(Bundle.getString("powercmc.common.chart.tab.tooltip"));
        tp5.setShowDuration(Duration.minutes(1));
        mTabChart.setTooltip(tp5);
        mTabChart.setGraphic(FontIcon.of(MaterialDesignC.CHART_LINE, MAIN_ICON_SIZE, BUTTONS_COLOR));
        ((FontIcon) mTabChart.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

        //======== mTabOptions
        mTabOptions = new TabCustom();
        Tooltip tp6 = new Tooltip(Bundle.getString("powercmc.common.options.tab.title.tooltip"));
        tp6.setShowDuration(Duration.minutes(1));
        mTabOptions.setTooltip(tp6);
        mTabOptions.setGraphic(FontIcon.of(MaterialDesignA.APPLICATION_COG, MAIN_ICON_SIZE, BUTTONS_COLOR));
        ((FontIcon) mTabOptions.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        try {
            // Options is added right after the connection tab; device tabs are later inserted
            // before it, so it ends up last.
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/garvolin/powercmc/fxml/maintabs/Tab_Options.fxml"));
            BorderPane optionsPane = fxmlLoader.load();
            mTabOptions.setContent(optionsPane);
            mTabPane.getTabs().add(mTabOptions);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        //=========================================================
        //Установим последнее выбранное устройство
        String setting = BaseService.get().getSettings().getString("powercmc.device", "");
        if (!setting.isEmpty()) {
            for (Device d : BrandOptions.getBrandDevicesList())
                if (d.toString().compareTo(setting) == 0) {
                    mPaneConnection.onDeviceConnected(d);
                    break;
                }

        }
    }

    /**
     * Every change clears the connected device. When the port becomes connected, it reads the
     * product name and maps it to a device for the current brand.
     */
    private void onConnectionStateChanged(final boolean nv) {
        // Cleared first, so observers never see the previous device during a reconnect or after a
        // disconnect.
        sObsConnectedDevice.setValue(null);
        if (nv) {
            // The callback receives either the product name v or an error e.
            sMbFunctions.readIdentification(MbIdentification.PRODUCT_NAME, (v, e) -> {
                if (e != null) {
                    // Reports and closes only while the port is still open, so an error caused by
                    // a disconnect in the meantime shows no dialog.
                    if (sMbFunctions.getObsSerialPortConnected().getValue()) {
                        DlgNotification.showNotification(getScene(), DlgNotification.Type.ERROR, Bundle.getString("powercmc.common.connection.error"), e.getMessage());
                        ASerialPort serialPort = sMbFunctions.getSerialPort();
                        if (serialPort == null) return;
                        serialPort.close();
                    }

                } else {
                    // WIELAND uses the branded registry lookup; every other brand uses the plain
                    // lookup.
                    DeviceBrand currentBrand = BrandOptions.getDeviceBrand();
                    //Для Wieland поиск по реестру бренда
                    if (currentBrand == DeviceBrand.WIELAND) {
                        mDevice = Devices.lookupBranded(currentBrand, v);
                    } else {
                        mDevice = Devices.lookup(currentBrand, v);
                    }


                    if (mDevice == null) {
                        // An unrecognized product name is shown in parentheses after the message,
                        // and the port is closed.
                        DlgNotification.showNotification(getScene(), DlgNotification.Type.ERROR, "", Bundle.getString("powercmc.common.unknown.device.found") + " (" + v + ")");
                        ASerialPort serialPort = sMbFunctions.getSerialPort();
                        if (serialPort != null) serialPort.close();

                    } else {
                        // The model is stored before the device is published, because the PC
                        // settings tab built in onSelectDevice reads
                        // BrandOptions.getDeviceModel().
                        BrandOptions.setDeviceModel(mDevice);
                        sObsConnectedDevice.setValue(mDevice);
                        mPaneConnection.onDeviceConnected(mDevice);
                    }
                }

            });
        }

    }

    /**
     * Rebuilds the device tabs for the chosen device, or removes them on null, and saves the name
     * under powercmc.device (empty for null). tabIndex starts at 1 and grows with each inserted
     * tab: for DUSH960_0M the order is dashboard 1, PC settings 2, fields 3, events 4 and chart 5,
     * with Options pushed to 6; for DDSM240 it is dashboard 1, fields 2, events 3 and chart 4.
     */
    public void onSelectDevice(Device device) {
        LOG.info("Selected device " + device);
        String dName = (device != null) ? device.getName() : "";
        BaseService.get().getSettings().putString("powercmc.device", dName);
        int tabIndex = 1;
        mPaneConnection.onDeviceSelected(device);

        if (device != null) {
//Dashboard
            Pane pane = mMapPaneDashboard.get(device);
            if (pane == null) {
                if (device == Devices.DUSH960_0M || device == Devices.WIPOS_UPS20_960P) {
                    sDushId = "0M";
                    pane = new MbPaneDush960(sMbFunctions, device);
                } else if (device == Devices.DUSH960_1M  || device == Devices.WIPOS_UPS20_960ECO) {
					sDushId = "1M";
                    pane = new MbPaneDush960(sMbFunctions, device);
                } else if (device == Devices.DDSM240 || device == Devices.DDSM120) {
                    pane = new MbPaneDdsm(sMbFunctions, device);
                } else if (device == Devices.DFLM_xx2) {
                    pane = new MbPaneDflm(sMbFunctions, device);
                }
                if (pane != null){
					if (device == Devices.DUSH960_0M || device == Devices.WIPOS_UPS20_960P) {
						sDushId = "0M";
					} else{
						sDushId = "1M";
					}
					mMapPaneDashboard.put(device, pane);
				}
            }
            if (pane != null) {
				if (device == Devices.DUSH960_0M || device == Devices.WIPOS_UPS20_960P) {
					sDushId = "0M";
				} else{
					sDushId = "1M";
				}
                mTabDashboard.setContent(pane);
                mTabPane.getTabs().add(tabIndex++, mTabDashboard);
            } else mTabPane.getTabs().remove(mTabDashboard);

            // The tab shell and its icon are made once and reused, but the FXML, its controller
            // and the field reader are built anew on every selection of a listed device.
            if (mIsEnablePcShutdown && PC_SHUTDOWN_DEVICES.contains(device)) {
                if (mTabPcSettings == null) {
                    mTabPcSettings = new TabCustom();
                    var mTabPcSettingsTp = new Tooltip("PC Settings");
                    mTabPcSettingsTp.setShowDuration(Duration.minutes(1));
                    mTabPcSettings.setTooltip(mTabPcSettingsTp);
                    mTabPcSettings.setGraphic(FontIcon.of(MaterialDesignP.POWER, MAIN_ICON_SIZE, BUTTONS_COLOR));
                    ((FontIcon) mTabPcSettings.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
                }
                try {
                    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/garvolin/powercmc/fxml/maintabs/Tab_PCSettings.fxml"));
                    BorderPane pcSettingsPane = fxmlLoader.load();
                    FXSTPCSettings controller = fxmlLoader.getController();
                    controller.setMbFunctions(sMbFunctions);
                    // Fields are looked up by name in the register table of the model stored in
                    // BrandOptions, not in the table of the device argument.
                    FieldsReader mFieldsReader = new FieldsReader(BrandOptions.getDeviceModel().getMbTable(), sMbFunctions);
                    MbField mMbFieldShutdownDelay = mFieldsReader.addField("Shutdown delay");
                    MbField mMbFieldOutPwrOffDelay = mFieldsReader.addField("Output power off delay");
                    mTabPcSettings.setContent(pcSettingsPane);
                    // Pushes the cached register values to the web scripts each time the tab is
                    // opened, reads the two registers, and pushes the values read.
                    mFieldsReader.getEventRefresh().addObserverGui(observable -> {
                        WebEngineScripts.setShutdownDelayValue(mMbFieldShutdownDelay.getCacheAsInteger());
                        WebEngineScripts.setShutdownTimeValue(mMbFieldOutPwrOffDelay.getCacheAsInteger());
                    });
                    mTabPcSettings.setOnSelectionChanged(event -> {
                        if (mTabPcSettings.isSelected()) {
                            WebEngineScripts.setShutdownDelayValue(mMbFieldShutdownDelay.getCacheAsInteger());
                            WebEngineScripts.setShutdownTimeValue(mMbFieldOutPwrOffDelay.getCacheAsInteger());
                            mFieldsReader.refresh();
                        }
                    });
                    mTabPane.getTabs().add(tabIndex++, mTabPcSettings);

                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

            }

            //Fields
            MbPaneFields pane1 = mMapPaneFields.get(device);

            // Fields, Events and Chart tabs are added for every non-null device, each with its
            // cached pane.
            if (pane1 == null) {
                pane1 = new MbPaneFields(sMbFunctions, device.getMbTable(), mIsShowMfr);
                mMapPaneFields.put(device, pane1);
            }
            mTabFields.setContent(pane1);
            mTabPane.getTabs().add(tabIndex++, mTabFields);

            //Events
            MbPaneEvents pane2 = mMapPaneEvents.get(device);
            if (pane2 == null) {
                pane2 = new MbPaneEvents(sMbFunctions, device.getMbTable());
                mMapPaneEvents.put(device, pane2);
            }
            // Detaching from all cached panes before attaching to the current one keeps two panes
            // from writing the tab title after a device switch.
            for (MbPaneEvents p : mMapPaneEvents.values())
                p.getEventCountProperty().removeListener(mListenerEventCount);
            pane2.getEventCountProperty().addListener(mListenerEventCount);//Нотификация о количестве событий в заголовке вкладки
            // Cleared so the title shows no count from the previous device until the new pane
            // reports a change.
            mTabEvents.setText("");
            mTabEvents.setContent(pane2);
            mTabPane.getTabs().add(tabIndex++, mTabEvents);

            //Chart
            MbPaneChart pane3 = mMapPaneChart.get(device);
            if (pane3 == null) {
                pane3 = new MbPaneChart(sMbFunctions, device.getMbTable(), mIsShowMfr);
                mMapPaneChart.put(device, pane3);
            }
            mTabChart.setContent(pane3);
            mTabPane.getTabs().add(tabIndex++, mTabChart);

        } else {
            // On null, every device tab is removed, leaving only Connection and Options.
            mTabPane.getTabs().remove(mTabDashboard);
            mTabPane.getTabs().remove(mTabPcSettings);
            mTabPane.getTabs().remove(mTabFields);
            mTabPane.getTabs().remove(mTabEvents);
            mTabPane.getTabs().remove(mTabChart);
        }
    }


}
