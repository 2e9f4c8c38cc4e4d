/*
 * Builds the main window of a Modbus meter tool: a tab pane over an info bar, with tabs that are
 * rebuilt whenever a device is chosen. When the serial port connects, onConnectionStateChanged
 * reads the product name, looks it up in Devices and hands the match to the connection pane. The
 * pane's selected-device observable then drives onSelectDevice, which saves the choice in settings
 * and inserts dashboard, fields, events and chart tabs between the connection and options tabs.
 * Panes are cached per device in the maps, so returning to a device reuses its earlier panes. Tab
 * icon colours follow a hidden styled label, and getBaseColor adds a user CSS file to the scene
 * once the view is attached.
 */
package com.garvolin.powercmc.view;

import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.fx.gui.dlg.DlgNotification;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.spec.MbIdentification;
import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.view.common.MbPaneChart;
import com.garvolin.powercmc.view.common.MbPaneConnection;
import com.garvolin.powercmc.view.common.MbPaneDeviceInfo;
import com.garvolin.powercmc.view.common.MbPaneEvents;
import com.garvolin.powercmc.view.common.MbPaneFields;
import com.garvolin.powercmc.view.devices.ddsm240.MbPaneDdsm240;
import com.garvolin.powercmc.view.devices.dush960.MbPaneDush960;
import com.garvolin.powercmc.view.devices.dush960.MbPaneDush960_1M;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.SwipeEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

public class View extends StackPane {
    static final Logger LOG = Logger.getLogger(View.class);

    private final String SETTINGS_KEY_ROOT = "powercmc";


    private final int MAIN_ICON_SIZE = 50;
    /**
     * Starting colour of every tab icon; once an icon's colour is bound to the hidden label's text
     * fill, the stylesheet colour replaces it.
     */
    public static Color BUTTONS_COLOR = Color.rgb(0, 70, 173);

    private final MbFunctions mMbFunctions;

    private Tab mTabConnection;
    private Tab mTabDashboard;
    private Tab mTabInfo;
    private Tab mTabFields;
    private Tab mTabEvents;
    private Tab mTabChart;
    private Tab mTabOptions; 

    private Label mDummyLabel;

    private boolean mIsShowMfr = false;

    /**
     * Cache of panes per device, filled on first selection and never cleared, so each device keeps
     * one pane of each kind for the life of the view.
     */
    private Map<Device, MbPaneFields> mMapPaneFields = new HashMap<>();
    private Map<Device, MbPaneEvents> mMapPaneEvents = new HashMap<>();
    private Map<Device, MbPaneChart> mMapPaneChart = new HashMap<>();
    private Map<Device, MbPaneDeviceInfo> mMapPaneInfo = new HashMap<>();
    private Map<Device, Pane> mMapPaneDashboard = new HashMap<>();
    /**
     * One shared listener that mirrors the event count of the selected device's events pane into
     * the Events tab title.
     */
    private ChangeListener<Number> mListenerEventCount;

    private MbPaneConnection mPaneConnection;
    
    private TabPane mTabPane;
    private InfoBarView mInfoBar;

    public View(MbFunctions mbFunctions) {
        mMbFunctions = mbFunctions;
        initComponents();
        // Registered after initComponents so mPaneConnection exists before any connection change
        // can reach onConnectionStateChanged.
        mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) -> onConnectionStateChanged(nv));
    }

    private void initComponents() {
        var mainPaneDecorator = new BorderPane();
        mainPaneDecorator.setMaxWidth(Double.MAX_VALUE);

        mTabPane = new TabPane();
        mTabPane.setTabMaxHeight(150);
        mTabPane.setTabMinWidth(75);
        mTabPane.setTabMaxWidth(300);
        // Users cannot close tabs, so only onSelectDevice adds or removes the device tabs.
        mTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        mainPaneDecorator.setCenter(mTabPane);

        mInfoBar = new InfoBarView(mMbFunctions);
        mainPaneDecorator.setBottom(mInfoBar);

        // Use dummy label for changing colour of icons.
        mDummyLabel = new Label("");
        // The "baseValues" style class lets a stylesheet set this label's text fill, and each tab
        // icon binds its colour to that fill. The label is hidden so it only carries the colour.
        mDummyLabel.getStyleClass().add("baseValues");
        mDummyLabel.setVisible(false);
        HBox dummy = new HBox();
        dummy.getChildren().add(mDummyLabel);
        mainPaneDecorator.setLeft(dummy);

        getChildren().addAll(mainPaneDecorator);

        // Consume swipe events so that tabs do not change on sliding.
        mTabPane.addEventFilter(SwipeEvent.ANY, event ->{
            event.consume();
        });

        // Tab 1
        mTabConnection = new TabCustom();
        // A new FontIcon is made on each connection change, so the colour binding must be set
        // again on each new graphic.
        mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) -> {
            if (nv){
                mTabConnection.setGraphic(FontIcon.of(MaterialDesignL.LAN_CHECK, MAIN_ICON_SIZE, BUTTONS_COLOR));
                ((FontIcon)mTabConnection.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            } else {
                mTabConnection.setGraphic(FontIcon.of(MaterialDesignL.LAN_PENDING, MAIN_ICON_SIZE, BUTTONS_COLOR));
                ((FontIcon)mTabConnection.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            }
        });
        mPaneConnection = new MbPaneConnection(mMbFunctions);
        // Every device chosen in the connection pane rebuilds the device tabs through
        // onSelectDevice.
        mPaneConnection.getObsSelectedDevice().addObserverGui((obs, device) -> onSelectDevice(device));
        mTabConnection.setContent(mPaneConnection);
        ((FontIcon)mTabConnection.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        mTabConnection.setTooltip(new Tooltip("Connection"));
        mTabPane.getTabs().add(mTabConnection);

        // Tab infos
        mTabInfo = new TabCustom();
        mTabInfo.setTooltip(new Tooltip("Information"));
        mTabInfo.setGraphic(FontIcon.of(MaterialDesignI.INFORMATION_OUTLINE, MAIN_ICON_SIZE, BUTTONS_COLOR));

        // Dashboard
        mTabDashboard = new TabCustom();
        mTabDashboard.setTooltip(new Tooltip("Dashboard"));
        mTabDashboard.setGraphic(FontIcon.of(MaterialDesignS.SPEEDOMETER, MAIN_ICON_SIZE, BUTTONS_COLOR));
        ((FontIcon)mTabDashboard.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
 
        // Fields
        mTabFields = new TabCustom();
        mTabFields.setTooltip(new Tooltip("Data"));
        mTabFields.setGraphic(FontIcon.of(MaterialDesignC.CLIPBOARD_TEXT_OUTLINE, MAIN_ICON_SIZE, BUTTONS_COLOR));
        ((FontIcon)mTabFields.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

        // Events
        mTabEvents = new TabCustom();
        mTabEvents.setTooltip(new Tooltip("Events"));
        mTabEvents.setGraphic(FontIcon.of(MaterialDesignB.BELL_OUTLINE, MAIN_ICON_SIZE,BUTTONS_COLOR));
        ((FontIcon)mTabEvents.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        // The title shows only the count, for example " [3]" when the events pane reports 3.
        mListenerEventCount = (obs, ov, nv) -> mTabEvents.setText(" [" + nv + "]");

        // Chart
        mTabChart = new TabCustom();
        mTabChart.setTooltip(new Tooltip("Chart"));
        mTabChart.setGraphic(FontIcon.of(MaterialDesignC.CHART_LINE, MAIN_ICON_SIZE, BUTTONS_COLOR));
        ((FontIcon)mTabChart.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

        // Options tab
		mTabOptions = new TabCustom();
		mTabOptions.setTooltip(new Tooltip("Options"));
		mTabOptions.setGraphic(FontIcon.of(MaterialDesignA.APPLICATION_COG, MAIN_ICON_SIZE, BUTTONS_COLOR));
		((FontIcon) mTabOptions.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
		
		PaneOptions pane = new PaneOptions();
		mTabOptions.setContent(pane);
        mTabPane.getTabs().add(mTabOptions);
        
        // Get last connected device if any.
        String setting = BaseService.get().getSettings().getString("powercmc.device", "");
        if (setting.length() > 0){
        	for (Device device : Devices.getPowerCmcList()){
        		// Devices are matched by their toString text, the same form that onSelectDevice
        		// stores.
        		if (device.toString().compareTo(setting) == 0){
        			mPaneConnection.onDeviceConnected(device);
        			break;
        		}
        	}
        }
    }

    // When the connection state of MbFunctions changes, identify the connected device.
    private void onConnectionStateChanged(boolean nv) {
        // A disconnect (false) does nothing here; only a new connection starts identification.
        if (nv){
            // The reply arrives in the callback as a value or an error. An error leads to a
            // notification and closing the port, an unknown name leads to closing the port, and a
            // known name marks that device as connected.
            mMbFunctions.readIdentification(MbIdentification.PRODUCT_NAME, (v, e) -> {
                if (e != null) {
                    // The error dialog is shown only if the port still reports connected, so an
                    // error caused by the port closing raises no dialog.
                    if (mMbFunctions.getObsSerialPortConnected().getValue()) {
                        DlgNotification.showNotification(getScene(),
                                                         DlgNotification.Type.ERROR,
                                                         Bundle.getString("powercmc.common.connection.error"),
                                                         e.getMessage());
                        var serialPort = mMbFunctions.getSerialPort();
                        if (serialPort == null) {
                            return;
                        }
                        serialPort.close();
                    }
                    return;
                }

                // A null lookup means the product name matches no supported device; the raw name
                // is shown in the message to help identify it.
                Device device = Devices.lookup(v);
                if (device == null) {
                    DlgNotification.showNotification(getScene(),
                                                     DlgNotification.Type.ERROR,
                                                     "",
                                                     Bundle.getString("powercmc.common.unknown.device.found") + " (" + v + ")");
                    var serialPort = mMbFunctions.getSerialPort();
                    if (serialPort != null) {
                        serialPort.close();
                    }
                    return;
                }

                mPaneConnection.onDeviceConnected(device);
            });
        }
    }

    private void onSelectDevice(Device device) {
        LOG.info("Selected device " + device);
        // Saved before the tabs are built, so the next start restores this device in
        // initComponents.
        BaseService.get().getSettings().putString("powercmc.device", device.toString());
        // Index 0 holds the connection tab, so device tabs are inserted from index 1 and the
        // options tab is pushed to the end.
        int tabIndex = 1;
        mPaneConnection.onDeviceSelected(device);
        // All device tabs are removed first so they can be re-added in a fixed order without
        // duplicates.
        mTabPane.getTabs().removeAll(mTabDashboard, mTabFields, mTabEvents, mTabChart);
        
        {
        	Pane pane = mMapPaneDashboard.get(device);
        	if (pane == null) {
        	    // Only these three device constants have a dashboard. Any other device gets a null
        	    // pane, no dashboard tab and no cache entry, so the lookup runs again on each
        	    // selection.
        	    if (device == Devices.DUSH960_0M) {
        		pane = new MbPaneDush960(mMbFunctions, device);
        	    } else if (device == Devices.DUSH960_1M) {
        		pane = new MbPaneDush960_1M(mMbFunctions, device);
            	}
				else if (device == Devices.DDSM240) {
					pane = new MbPaneDdsm240(mMbFunctions, device);
				}
        	    
            if(pane != null)
        	    mMapPaneDashboard.put(device, pane);
            }
        	
        	if(pane != null) {
        	    mTabDashboard.setContent(pane);
        	    // With a dashboard, the tabs end up as connection 0, dashboard 1, fields 2, events
        	    // 3, chart 4, options 5. Without one, fields starts at 1.
        	    mTabPane.getTabs().add(tabIndex++, mTabDashboard);
        	    
        	} else {
        	    mTabPane.getTabs().remove(mTabDashboard);
        	}
        }
        
        // Fields pane
        {
            MbPaneFields paneFields = mMapPaneFields.get(device);
            if (paneFields == null) {
                // The manufacturer flag is taken when the pane is built, so a cached pane keeps
                // the value it was created with.
                paneFields = new MbPaneFields(mMbFunctions, device.getMbTable(), mIsShowMfr);
                mMapPaneFields.put(device, paneFields);
            }
            mTabFields.setContent(paneFields);
            mTabPane.getTabs().add(tabIndex++, mTabFields);
        }

        // Events pane.
        {
            MbPaneEvents paneEvents = mMapPaneEvents.get(device);
            if (paneEvents == null) {
                paneEvents = new MbPaneEvents(mMbFunctions, device.getMbTable());
                mMapPaneEvents.put(device, paneEvents);
            }
            // The listener is detached from every cached pane, not only the last one, so only the
            // selected device's count changes the tab title.
            for (MbPaneEvents p : mMapPaneEvents.values()) {
                p.getEventCountProperty().removeListener(mListenerEventCount);
            }
            paneEvents.getEventCountProperty().addListener(mListenerEventCount);
            // The title is cleared because the listener reacts only to later count changes, not to
            // the current value.
            mTabEvents.setText("");
            mTabEvents.setContent(paneEvents);
            mTabPane.getTabs().add(tabIndex++, mTabEvents);
        }

        // Chart pane
        {
            MbPaneChart paneChart = mMapPaneChart.get(device);
            if (paneChart == null) {
                // Like the fields pane, the chart pane gets the device's Modbus table and the
                // manufacturer flag at creation.
                paneChart = new MbPaneChart(mMbFunctions, device.getMbTable(), mIsShowMfr);
                mMapPaneChart.put(device, paneChart);
            }
            mTabChart.setContent(paneChart);
            mTabPane.getTabs().add(tabIndex++, mTabChart);
        }
    }

    // Set base color of the dashboards:
    // 1- creates a directory in the user folder with the base color file "TLN/PowerCMC/TLN_styleBaseColor.css"
    // 2- write the base color to the file (".root{APP_BASE_COLOR:#334069;}")
    // 3- add file to the scene's style sheets list
    public String getBaseColor() {
	// Relative to the user's home folder; the file name is added below.
	String BASE_FOLDER = "TLN/PowerCMC/";

	// check if css class file base color exists, creates otherwise
	String filePath = new String(System.getProperty("user.home") + "/" + BASE_FOLDER);
	File css_file = new File(filePath + "TLN_styleBaseColor.css");
	// The file is written only if it is missing, so an existing file and any colour edited in it
	// are kept.
	if (!css_file.exists()) {

	    try {
		// check if folder hierarchy exists
		Path folderPath = Paths.get(filePath);
		if (Files.exists(folderPath) == false) {
		    // mkdirs also creates any missing parent folders of the path.
		    new File(filePath).mkdirs();
		}

		// creates the css class with default color
		FileWriter writer = new FileWriter(css_file);
		String css = new String(".root{" + "APP_BASE_COLOR:#334069;" + "}");
		writer.write(css);
		writer.close();

	    } catch (IOException e) {
		// A write failure is only printed, and the stylesheet URL is still added below even though
		// the file may not exist.
		e.printStackTrace();
	    }
	}

	// add stylesheet to the scene
	filePath = "file:///" + css_file.getAbsolutePath().replace("\\", "/");
	// getScene is null until the view is attached to a scene, so this method needs an attached
	// view. Each call adds the URL to the scene's stylesheets once more.
	this.getScene().getStylesheets().add(filePath);

	return filePath;

    }
}
