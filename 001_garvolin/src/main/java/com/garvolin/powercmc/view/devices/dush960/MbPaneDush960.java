/*
 * Shows live readings of a power device read over Modbus, as a web dashboard tab and a tab of
 * labelled value tables. loadFields registers named fields with the inherited mFieldsReader.
 * getCenterPane builds both tabs and binds their labels to those fields. Each refresh event from
 * the reader calls refresh, which first pushes the cached values to the page as JSON and then
 * recolours labels and section headers by the device's alarm flags. The field, label and web
 * engine references are shared state across these methods, so loadFields and getCenterPane must
 * have run before the first refresh. The auxiliary and battery-cycle fields, the auxiliary section
 * and the next-cycle label exist only when View.sDushId equals "0M", and every later read of those
 * references repeats that same check.
 */
package com.garvolin.powercmc.view.devices.dush960;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garvolin.lib.devices.Device;
import com.garvolin.lib.file_extract.FileExtractor;
import com.garvolin.lib.fx.gui.FxTitledPane;
import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.types.MbDateAndTime;
import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.model.SwObjects;
import com.garvolin.powercmc.view.View;
import com.garvolin.powercmc.view.devices.MbLabelAndValuePane;
import com.garvolin.powercmc.view.devices.MbMessage;
import com.garvolin.powercmc.view.devices.MbPaneDevice;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import netscape.javascript.JSObject;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignE;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;
import org.kordamp.ikonli.materialdesign2.MaterialDesignV;

/**
 * Relies on members inherited from MbPaneDevice: mFieldsReader to register and read fields,
 * mDummyLabel whose text fill drives every icon colour, and COLOR_ALARM and COLOR_OK for the
 * section headers.
 */
public class MbPaneDush960 extends MbPaneDevice {

    /**
     * Section headers whose background refresh switches between COLOR_ALARM and COLOR_OK;
     * mTitledPaneAux stays null unless View.sDushId equals "0M".
     */
    private FxTitledPane mTitledPaneIn;
    private FxTitledPane mTitledPaneOut;
    private FxTitledPane mTitledPaneBat;
    private FxTitledPane mTitledPaneAux;
    private FontIcon mIconBat;

    // IN
    private MbField mFieldInU;

    /**
     * Each MbField is the handle returned by mFieldsReader.addField for one named value, and this
     * class reads it only through its cache (getCacheAsString, getCacheAsDouble, getCacheAsBool,
     * getCacheAsInteger, getRegsCache).
     */
    private MbField mFieldInI;
    private MbField mFieldInUnderU;
    private MbField mFieldInOverU;
    private MbField mFieldInOverI;
    private MbField mFieldInhPol;
    private MbField mFieldInhibitState;

    //OUTPUT
    private MbField mbFieldOutState;

    /**
     * Output voltage and current feed both the page and the power product in sendMBData, while the
     * three output flags colour the output labels in refresh.
     */
    private MbField mFieldOutU;

    private MbField mFieldOutI;
    private MbField mFieldOutUnderU;
    private MbField mFieldOutOverU;
    private MbField mFieldOutOverI;

    //BATTERY
    private MbField mFieldBatDisconnected;

    /**
     * Battery flags read in refresh: disconnection, over-discharge current and the temperature
     * limits raise the battery header alarm, while SoC < 25% only colours the capacity label.
     */
    private MbField mFieldBatDischargeOverI;

    private MbField mFieldBatSoc25;
    private MbField mFieldBatOverT;
    private MbField mFieldBatUnderT;
    private MbField mFieldBatU;

    private MbField mFieldBatI;
    private MbField mFieldBatR;
    private MbField mFieldExtT;
    private MbField mFieldBatInstDate;
    private MbField mFieldBatChargeCycles;
    private MbField mFieldBatNextAutoCycle;
    private MbField mFieldBatC;
    private MbField mFieldBatOpTime;
    /**
     * Battery-cycle and auxiliary fields are assigned only when View.sDushId equals "0M" and
     * remain null for any other id.
     */
    private MbField mFieldBatCycleHour;
    private MbField mFieldBatCycleMinute;
    private MbField mFieldBatCycleEnabled;
    private MbField mFieldBatCycleInProgress;

    private MbField mFieldBatChargePercent;
    private MbField mFieldBatSoCPersistent;
    private MbField mFieldBatCharging;
    private MbField mFieldBatFloating;
    private MbField mFieldBatDischarging;

    //AUXILIARY
    private MbField mFieldAuxState;

    private MbField mFieldAuxU;

    private MbField mFieldAuxI;
    private MbField mFieldAuxOverI;

    //RELAY
    private MbField mFieldRl1State;
    /**
     * Relay configuration fields are read as integers and only their bit 0 reaches the page; the
     * relay state fields are passed as their cached strings.
     */
    private MbField mFieldRl2State;
    private MbField mFieldRl1Cfg;
    private MbField mFieldRl2Cfg;

    //values
    private MbLabelAndValuePane mLblAndValueInU;

    /**
     * Label-and-value panes built in getTables. All but the capacity, installation date and
     * next-cycle panes are tied to a single field with bindWithField; those three get their text
     * from refresh observers instead, and the next-cycle pane exists only for "0M".
     */
    private MbLabelAndValuePane mLblAndValueInI;
    private MbLabelAndValuePane mLblAndValueOutU;
    private MbLabelAndValuePane mLblAndValueOutI;

    private MbLabelAndValuePane mLblAndValueBatU;
    private MbLabelAndValuePane mLblAndValueBatI;
    private MbLabelAndValuePane mLblAndValueBatR;
    private MbLabelAndValuePane mLblAndValueBatC;
    private MbLabelAndValuePane mLblAndValueBatT;
    private MbLabelAndValuePane mLblAndValueBatChargeCycles;
    private MbLabelAndValuePane mLblAndValueBatOpTime;
    private MbLabelAndValuePane mLblAndValueAuxU;

    private MbLabelAndValuePane mLblAndValueAuxI;
    private MbLabelAndValuePane mLblAndValueInstDate;
    private MbLabelAndValuePane mLblAndValueNextAutoCycle;

    /**
     * Created in getDashboard; sendMBData uses mWebEngine on every refresh and scripts the page
     * only after its load has succeeded.
     */
    private WebView mWebView;
    private WebEngine mWebEngine;


    /**
     * Icon size for the titled section headers; the tab icons use 50 instead.
     */
    private final static int MAIN_ICON_SIZE = 40;


    public MbPaneDush960(MbFunctions mbFunctions, Device device) {
        super(mbFunctions, device);
        // addObserverGui runs refresh on every refresh event of the reader; the observers added in
        // getTables hang on the same event.
        mFieldsReader.getEventRefresh().addObserverGui(observable -> refresh());
    }

    /**
     * Registers every field this pane reads, by the name string passed to addField. The references
     * stored here are what getTables binds and what sendMBData and refresh read. fillMessages
     * passes several of the same names to addField again for its messages.
     */
    @Override
    protected void loadFields() {

        // IN
        mFieldInU = mFieldsReader.addField("Input voltage");

        mFieldInI = mFieldsReader.addField("Input current");
        mFieldInUnderU = mFieldsReader.addField("Input under voltage");
        mFieldInOverU = mFieldsReader.addField("Input over voltage");
        mFieldInOverI = mFieldsReader.addField("Input over current");
        mFieldInhPol = mFieldsReader.addField("Inhibit polarity");
        mFieldInhibitState = mFieldsReader.addField("Inhibit");


        //OUTPUT
        mbFieldOutState = mFieldsReader.addField("Output enable");

        mFieldOutU = mFieldsReader.addField("Output voltage");

        mFieldOutI = mFieldsReader.addField("Output current");
        mFieldOutUnderU = mFieldsReader.addField("Output under voltage");
        mFieldOutOverU = mFieldsReader.addField("Output over voltage");
        mFieldOutOverI = mFieldsReader.addField("Output overload");

        //BATTERY
        mFieldBatU = mFieldsReader.addField("Battery voltage");
        mFieldBatI = mFieldsReader.addField("Battery current");
        mFieldBatR = mFieldsReader.addField("Battery internal resistance");
        mFieldBatChargePercent = mFieldsReader.addField("Battery charge percent");
        mFieldBatSoCPersistent = mFieldsReader.addField("Save SoC on sleep");
        mFieldBatC = mFieldsReader.addField("Battery charge capacity");
        mFieldExtT = mFieldsReader.addField("External temperature");
        mFieldBatInstDate = mFieldsReader.addField("Battery installation date");
        mFieldBatChargeCycles = mFieldsReader.addField("Battery charge cycles");
        mFieldBatNextAutoCycle = mFieldsReader.addField("Next battery cycle");
        mFieldBatDisconnected = mFieldsReader.addField("Battery disconnected");

        mFieldBatDischargeOverI = mFieldsReader.addField("Battery over discharge current");
        mFieldBatSoc25 = mFieldsReader.addField("Battery SoC < 25%");
        mFieldBatOverT = mFieldsReader.addField("Battery over temperature");
        mFieldBatUnderT = mFieldsReader.addField("Battery under temperature");
        mFieldBatCharging = mFieldsReader.addField("Battery charging");
        mFieldBatFloating = mFieldsReader.addField("Battery floating");
        mFieldBatDischarging = mFieldsReader.addField("Battery discharging");
        mFieldBatOpTime = mFieldsReader.addField("Battery operating time");

        // Cycle and auxiliary fields are registered only for this id; everywhere else the same
        // comparison guards their use, because the references stay null for other ids.
        if (Objects.equals(View.sDushId, "0M")) {
            mFieldBatCycleHour = mFieldsReader.addField("Battery cycle hour");
            mFieldBatCycleMinute = mFieldsReader.addField("Battery cycle minute");
            mFieldBatCycleEnabled = mFieldsReader.addField("Battery cycle");
            mFieldBatCycleInProgress = mFieldsReader.addField("Battery cycle in progress");
            //AUXILIARY
            mFieldAuxState = mFieldsReader.addField("Auxiliary output enable");
            mFieldAuxU = mFieldsReader.addField("Auxiliary voltage");
            mFieldAuxI = mFieldsReader.addField("Auxiliary current");
            mFieldAuxOverI = mFieldsReader.addField("Auxiliary output overload");
        }

        //RELAY
        mFieldRl1State = mFieldsReader.addField("Relay 1");
        // Relay fields are registered for every id, which is why sendMBData reads them without a
        // guard.
        mFieldRl2State = mFieldsReader.addField("Relay 2");
        mFieldRl1Cfg = mFieldsReader.addField("Relay 1 configuration");
        mFieldRl2Cfg = mFieldsReader.addField("Relay 2 configuration");
    }

    /**
     * Puts the dashboard and data views into two tabs with icons on the left edge. Because
     * getDashboard runs here, the page starts loading as soon as this method is called.
     */
    @Override
    protected Region getCenterPane() {

        TabPane tPane = new TabPane();
        // Tabs cannot be closed, so both views stay reachable for the life of the pane.
        tPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        TabCustom tabUI = new TabCustom("Dashboard", getDashboard());
        TabCustom tabData = new TabCustom("Data", getTables());
        //set tabs properties
        //dashboard tab

        Tooltip tp = new Tooltip(Bundle.getString("dush960.dashboard.common.dashboardTab.tooltip"));
        // Keeps the tab tooltip visible for a minute instead of the JavaFX default duration.
        tp.setShowDuration(Duration.minutes(1));
        tabUI.setTooltip(tp);
        // The icon is created in View.BUTTONS_COLOR, but the binding that follows makes its colour
        // track mDummyLabel's text fill from then on.
        tabUI.setGraphic(FontIcon.of(MaterialDesignV.VIEW_DASHBOARD_OUTLINE, 50, View.BUTTONS_COLOR));
        ((FontIcon) tabUI.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        //data tab
        Tooltip tpData = new Tooltip(Bundle.getString("dush960.dashboard.common.rawDataTab.tooltip"));
        tpData.setShowDuration(Duration.minutes(1));
        tabData.setTooltip(tpData);
        tabData.setGraphic(FontIcon.of(MaterialDesignF.FORMAT_LIST_BULLETED, 50, View.BUTTONS_COLOR));
        ((FontIcon) tabData.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

        tPane.getTabs().add(tabUI);
        tPane.getTabs().add(tabData);
        // Tabs sit on the left and are limited to 50 wide, matching the 50-pixel icons.
        tPane.setSide(Side.LEFT);
        tPane.setTabMaxWidth(50);
        tPane.setTabMaxWidth((50));
        // Sizes come from the content but may grow without bound, so the tab pane fills whatever
        // space its parent offers.
        tPane.setMinSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        tPane.setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        tPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        return (tPane);

    }


    /**
     * Creates the WebView that holds the HTML dashboard, routes the page's alert calls, and loads
     * the page from resources copied to a temporary directory. Once loading succeeds it hands the
     * page a bridge object and its start-up values. Returns a BorderPane wrapping the view.
     */
    private BorderPane getDashboard() {

        // Initialize the WebView and WebEngine
        mWebView = new WebView();
        mWebView.setVisible(true);
        mWebView.requestFocus();

        // A fully transparent page fill lets whatever lies behind the view show through areas the
        // page leaves unpainted.
        mWebView.setPageFill(Color.rgb(0, 0, 0, 0.0));
        mWebEngine = mWebView.getEngine();
        // JavaScript must stay enabled because every later exchange with the page goes through
        // executeScript; the style sheet below is a data: URL, so no file is needed, and hiding
        // body overflow removes the page's scroll bars.
        mWebEngine.setJavaScriptEnabled(true);

        // Disable both horizontal and vertical scrollbars on the WebView
        mWebEngine.setUserStyleSheetLocation("data:,body { overflow: hidden; }");


        // Alerts starting with "CSL" are console logs from the page, coloured by their suffix
        mWebEngine.setOnAlert(event -> {
            // JavaScript alert() calls from the page arrive here. Text starting with "CSL" is
            // treated as a log line and printed to stdout with an ANSI colour chosen by its
            // ending: "CSL ... ERR" in red, WRN yellow, SCS green, MSG uncoloured, and any other
            // ending magenta. All other text opens a dialog.
            String command = event.getData();
            if (command.startsWith("CSL")) {
                if (command.endsWith("MSG")) {
                    System.out.println(event.getData());
                } else if (command.endsWith("ERR")) {
                    // "\033[0;31m" switches the terminal to red and "\033[0m" resets it
                    // afterwards, so only this one line is coloured.
                    System.out.println("\033[0;31m" + event.getData() + "\033[0m");
                } else if (command.endsWith("WRN")) {
                    System.out.println("\033[0;33m" + event.getData() + "\033[0m");
                } else if (command.endsWith("SCS")) {
                    System.out.println("\033[0;32m" + event.getData() + "\033[0m");
                } else {
                    System.out.println("\033[0;35m" + event.getData() + "\033[0m");
                }
            } else {
                // Anything not prefixed "CSL" is shown to the user in a blocking dialog.
                onAlertMessage(event.getData());
            }

        });

        // Adding the view here and later making it the wrapper's centre moves it, since a JavaFX
        // node has only one parent; setCenter takes it out of this pane's children again.
        getChildren().add(mWebView);
        StackPane.setAlignment(mWebView, Pos.CENTER_RIGHT);

        URL htmlUrl = null;
        URL tempDirUrl = null;

        try {
            // A fresh temporary directory is made on every call. The files under the classpath
            // path com/garvolin/powercmc/dashboard are copied into it, so the page and its assets
            // load from file: URLs.
            File tempDir = Files.createTempDirectory("DUSH960_Dashboard").toFile();
            tempDir.deleteOnExit();
            FileExtractor.extractFiles(getClass(), "com/garvolin/powercmc/dashboard", tempDir);

            //load the XM dashboard resources
            htmlUrl = new File(tempDir, "dashboard_xm.html").toURI().toURL();
            // The page loaded is dashboard_xm.html, and the directory URL is kept as the base
            // passed to setSVGURL.
            tempDirUrl = tempDir.toURI().toURL();


        } catch (IOException e) {
            // On an IOException both URLs stay null. The messages below then go to stderr, the
            // asserts fire only when assertions are enabled, and otherwise
            // htmlUrl.toExternalForm() throws a NullPointerException.
            e.printStackTrace();
        }


        // Load the HTML file from the specified path
        if (htmlUrl == null) {
            System.err.println("HTML file not found at specified path.");
        }
        assert htmlUrl != null : "html URL is null";
        if (tempDirUrl == null) {
            System.err.println("Temp directory not found at specified path.");
        }
        assert tempDirUrl != null : "html URL is null";

        String htmlPath = htmlUrl.toExternalForm();
        System.out.println("HTML Path: " + htmlPath);

        // load returns at once; the page loads in the background and the state listener below
        // reacts when it finishes.
        mWebEngine.load(htmlPath);

        String finalTempDir = tempDirUrl.toExternalForm();

        System.out.println("TEMP Path: " + finalTempDir);

        // Runs on each change of the load state but acts only on SUCCEEDED, when the page's
        // functions exist. It first sets window.JSBridge to this pane so page script can call its
        // public methods, then calls setPortStatus, setDeviceModel, setSVGURL and initScript in
        // that order.
        mWebEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                JSObject window = (JSObject) mWebEngine.executeScript("window");
                window.setMember("JSBridge", this);

                // Theme colour comes from the stored settings, falling back to "0046ad" when no
                // value is stored under that key.
                String themeColour = BaseService.get().getSettings().getString("com.garvolin.powercmc.fxml.maintabs.FXOptionsController.themeColour", "0046ad");
                mWebEngine.executeScript("setPortStatus(\"active\")");
                mWebEngine.executeScript("setDeviceModel(\"" + View.sDushId + "\")");
                // Both values are escaped because they sit inside single-quoted script literals; a
                // path containing a quote or backslash would otherwise break the script.
                mWebEngine.executeScript("setSVGURL('" + escapeJsSingleQuoted(finalTempDir) + "')");
                mWebEngine.executeScript("initScript('" + escapeJsSingleQuoted(themeColour) + "')");
            }
        });

        // Stores the engine in SwObjects, which makes it reachable outside this pane.
        SwObjects.setDashboardEngine(mWebEngine);
        setFillWidth(true);
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        BorderPane bpWrapper = new BorderPane();
        bpWrapper.setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        bpWrapper.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        bpWrapper.setCenter(mWebView);

        // Let mouse events pass through the web view
        mWebView.setMouseTransparent(true);

        mWebView.setMinSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        mWebView.setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        mWebView.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // Maximum size follows the wrapper's size, so the view never grows past its container.
        mWebView.maxWidthProperty().bind(bpWrapper.widthProperty());
        mWebView.maxHeightProperty().bind(bpWrapper.heightProperty());

        return (bpWrapper);

    }

    /**
     * Builds the data tab: a vertical stack of titled sections holding label-and-value panes.
     * These are input, output, battery and, for "0M", auxiliary. Input uses a FlowPane that wraps
     * its items, the other sections TilePanes with uniform cells; in each constructor 10 and 2 are
     * the horizontal and vertical gaps.
     */
    private VBox getTables() {
        VBox vWrapper = MbPaneDush960.getVBox();


        // ------------
        //   INPUT
        // ------------
        FlowPane inputPane = new FlowPane(10, 2);

        mTitledPaneIn = new FxTitledPane();
        mTitledPaneIn.setText(Bundle.getString("dush960.common.input"));
        mTitledPaneIn.setContent(inputPane);
        mTitledPaneIn.setGraphic(FontIcon.of(MaterialDesignI.IMPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
        ((FontIcon) mTitledPaneIn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

        vWrapper.getChildren().add(mTitledPaneIn);

        // The ".title" header node exists only once the skin is created, so the lookup waits for
        // the skin property. The tooltip goes on the header alone, so hovering the section content
        // does not show it.
        mTitledPaneIn.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                // Locate the header region and assign the Tooltip
                Node headerRegion = mTitledPaneIn.lookup(".title");
                if (headerRegion != null) {
                    Tooltip tp = new Tooltip(Bundle.getString("dush960.common.input.tooltip"));
                    tp.setShowDuration(Duration.minutes(1));
                    Tooltip.install(headerRegion, tp);
                }
            }
        });

        // "..." is the text shown before the first value arrives; bindWithField ties the value
        // text to the field from then on.
        mLblAndValueInU = new MbLabelAndValuePane(Bundle.getString("dush960.common.input.voltage"), "...", Bundle.getString("dush960.common.input.voltage.tooltip"));
        mLblAndValueInU.bindWithField(mFieldInU);
        inputPane.getChildren().add(mLblAndValueInU);

        mLblAndValueInI = new MbLabelAndValuePane(Bundle.getString("dush960.common.input.current"), "...", Bundle.getString("dush960.common.input.current.tooltip"));
        mLblAndValueInI.bindWithField(mFieldInI);
        inputPane.getChildren().add(mLblAndValueInI);

        // ------------
        //   OUTPUT
        // ------------
        TilePane outputPane = new TilePane(10, 2);

        mTitledPaneOut = new FxTitledPane();
        mTitledPaneOut.setText(Bundle.getString("dush960.common.output"));
        mTitledPaneOut.setContent(outputPane);
        mTitledPaneOut.setGraphic(FontIcon.of(MaterialDesignE.EXPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
        ((FontIcon) mTitledPaneOut.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

        vWrapper.getChildren().add(mTitledPaneOut);

        mTitledPaneOut.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                // Locate the header region and assign the Tooltip
                Node headerRegion = mTitledPaneOut.lookup(".title");
                if (headerRegion != null) {
                    Tooltip tp = new Tooltip(Bundle.getString("dush960.common.output.tooltip"));
                    tp.setShowDuration(Duration.minutes(1));
                    Tooltip.install(headerRegion, tp);
                }
            }
        });

        mLblAndValueOutU = new MbLabelAndValuePane(Bundle.getString("dush960.common.output.voltage"), "...", Bundle.getString("dush960.common.output.voltage.tooltip"));
        mLblAndValueOutU.bindWithField(mFieldOutU);

        outputPane.getChildren().add(mLblAndValueOutU);


        mLblAndValueOutI = new MbLabelAndValuePane(Bundle.getString("dush960.common.output.current"), "...", Bundle.getString("dush960.common.output.current.tooltip"));
        mLblAndValueOutI.bindWithField(mFieldOutI);
        outputPane.getChildren().add(mLblAndValueOutI);

        // ------------------------
        // BATTERY AREA
        //-------------------------

        TilePane batteryPane = new TilePane(10, 2);

        mTitledPaneBat = new FxTitledPane();
        mTitledPaneBat.setText(Bundle.getString("dush960.common.bat"));
        mTitledPaneBat.setContent(batteryPane);
        mTitledPaneBat.setGraphic(FontIcon.of(MaterialDesignB.BATTERY_HIGH, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
        ((FontIcon) mTitledPaneBat.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

        vWrapper.getChildren().add(mTitledPaneBat);

        mTitledPaneBat.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                // Locate the header region and assign the Tooltip
                Node headerRegion = mTitledPaneBat.lookup(".title");
                if (headerRegion != null) {
                    Tooltip tp = new Tooltip(Bundle.getString("dush960.common.bat.tooltip"));
                    tp.setShowDuration(Duration.minutes(1));
                    Tooltip.install(headerRegion, tp);
                }
            }
        });

        mLblAndValueBatU = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.voltage"), "...", Bundle.getString("dush960.common.bat.voltage.tooltip"));

        mLblAndValueBatU.bindWithField(mFieldBatU);

        batteryPane.getChildren().add(mLblAndValueBatU);

        mLblAndValueBatI = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.current"), "...", Bundle.getString("dush960.common.bat.current.tooltip"));
        mLblAndValueBatI.bindWithField(mFieldBatI);
        batteryPane.getChildren().add(mLblAndValueBatI);


        mLblAndValueBatR = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.ri"), "...", Bundle.getString("dush960.common.bat.ri.tooltip"));
        mLblAndValueBatR.bindWithField(mFieldBatR);
        batteryPane.getChildren().add(mLblAndValueBatR);

        // Not bound to one field: the observer below builds the text from two, capacity then
        // percent in brackets, so cached strings "12" and "80" show as "12 [80]".
        mLblAndValueBatC = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.soc"), "...", Bundle.getString("dush960.common.bat.soc.tooltip"));
        batteryPane.getChildren().add(mLblAndValueBatC);

        // Capacity shown together with the charge percentage
        mFieldsReader.getEventRefresh().addObserverGui(
                obs -> mLblAndValueBatC.getValue().setText(mFieldBatC.getCacheAsString() + " [" + mFieldBatChargePercent.getCacheAsString() + "]")
        );

        mLblAndValueBatT = new MbLabelAndValuePane(Bundle.getString("dush960.common.ext.temperature"), "...", Bundle.getString("dush960.common.ext.temperature.tooltip"));
        mLblAndValueBatT.bindWithField(mFieldExtT);
        batteryPane.getChildren().add(mLblAndValueBatT);

        mLblAndValueInstDate = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.bat.inst.date"), "...", Bundle.getString("dush960.common.bat.bat.inst.date.tooltip"));
        // The date is decoded from the raw register cache by MbDateAndTime, and only its date part
        // is shown.
        batteryPane.getChildren().add(mLblAndValueInstDate);

        // Observers added here run on each refresh event, alongside the refresh method registered
        // in the constructor.
        mFieldsReader.getEventRefresh().addObserverGui(
                obs -> mLblAndValueInstDate.getValue().setText((new MbDateAndTime(mFieldBatInstDate.getRegsCache())).toStringDateOnly())
        );

        mLblAndValueBatChargeCycles = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.bat.charge.cycles"), "...", Bundle.getString("dush960.common.bat.bat.charge.cycles.tooltip"));
        mLblAndValueBatChargeCycles.bindWithField(mFieldBatChargeCycles);
        batteryPane.getChildren().add(mLblAndValueBatChargeCycles);

        mLblAndValueBatOpTime = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.bat.operating.hours"), "...", Bundle.getString("dush960.common.bat.bat.operating.hours.tooltip"));
        mLblAndValueBatOpTime.bindWithField(mFieldBatOpTime);
        batteryPane.getChildren().add(mLblAndValueBatOpTime);

        // Two consecutive checks of the same id: the first adds the next-cycle label to the
        // battery section, the second builds the whole auxiliary section.
        if (Objects.equals(View.sDushId, "0M")) {
            mLblAndValueNextAutoCycle = new MbLabelAndValuePane(Bundle.getString("dush960.common.bat.next.bat.cycle"), "...", Bundle.getString("dush960.common.bat.next.bat.cycle.tooltip"));
            batteryPane.getChildren().add(mLblAndValueNextAutoCycle);

            mFieldsReader.getEventRefresh().addObserverGui(
                    obs -> mLblAndValueNextAutoCycle.getValue().setText((new MbDateAndTime(mFieldBatNextAutoCycle.getRegsCache())).toStringDateOnly())
            );
        }
        if (Objects.equals(View.sDushId, "0M")) {
            // ------------------------
            // AUX AREA
            //-------------------------
            TilePane auxPane = new TilePane(10, 2);

            mTitledPaneAux = new FxTitledPane();
            mTitledPaneAux.setText(Bundle.getString("dush960.common.aux"));
            mTitledPaneAux.setContent(auxPane);
            mTitledPaneAux.setGraphic(FontIcon.of(MaterialDesignE.EXPORT, MAIN_ICON_SIZE, View.BUTTONS_COLOR));
            ((FontIcon) mTitledPaneAux.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

            vWrapper.getChildren().add(mTitledPaneAux);

            mTitledPaneAux.skinProperty().addListener((obs, oldSkin, newSkin) -> {
                if (newSkin != null) {
                    // Locate the header region and assign the Tooltip
                    Node headerRegion = mTitledPaneAux.lookup(".title");
                    if (headerRegion != null) {
                        Tooltip tp = new Tooltip(Bundle.getString("dush960.common.aux.tooltip"));
                        tp.setShowDuration(Duration.minutes(1));
                        Tooltip.install(headerRegion, tp);
                    }
                }
            });

            mLblAndValueAuxU = new MbLabelAndValuePane(Bundle.getString("dush960.common.aux.voltage"), "...", Bundle.getString("dush960.common.aux.voltage.tooltip"));
            mLblAndValueAuxU.bindWithField(mFieldAuxU);
            auxPane.getChildren().add(mLblAndValueAuxU);


            mLblAndValueAuxI = new MbLabelAndValuePane(Bundle.getString("dush960.common.aux.current"), "...", Bundle.getString("dush960.common.aux.current.tooltip"));
            mLblAndValueAuxI.bindWithField(mFieldAuxI);
            auxPane.getChildren().add(mLblAndValueAuxI);

        }

        vWrapper.setFillWidth(true);

        return (vWrapper);
    }

    /**
     * Shared helper for a vertical container that sizes to its content and may stretch without
     * limit.
     */
    private static VBox getVBox() {
        VBox vWrapper = new VBox();
        vWrapper.setMinSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        vWrapper.setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
        vWrapper.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        return vWrapper;
    }


    /**
     * Sends one snapshot of cached values to the dashboard. Each entry maps a key the page reads
     * to a string, and Jackson turns the map into a JSON object literal that is pasted directly as
     * the argument of updateQuickInfo. When the page has not finished loading the snapshot is
     * dropped, and the next refresh sends a new one.
     */
    private void sendMBData() {
        Map<String, String> jsonMap = new HashMap<>();

        // Add values to the map
        Double inputVoltage = mFieldInU.getCacheAsDouble();
        Double inputCurrent = mFieldInI.getCacheAsDouble();
        // Power is voltage times current with "W" appended and no rounding, so 24.0 and 2.5 give
        // "60.0W".
        Double inputPower = inputVoltage * inputCurrent;
        jsonMap.put("in_voltage", mFieldInU.getCacheAsString());
        jsonMap.put("in_current", mFieldInI.getCacheAsString());
        jsonMap.put("in_power", inputPower + "W");
        jsonMap.put("in_uvp", mFieldInUnderU.getCacheAsString());
        jsonMap.put("in_ovp", mFieldInOverU.getCacheAsString());
        jsonMap.put("in_ocp", mFieldInOverI.getCacheAsString());
        jsonMap.put("inh_state", mFieldInhibitState.getCacheAsString());

        Double batteryVoltage = mFieldBatU.getCacheAsDouble();
        Double batteryCurrent = mFieldBatI.getCacheAsDouble();
        Double batteryPower = batteryVoltage * batteryCurrent;
        jsonMap.put("bat_voltage", mFieldBatU.getCacheAsString());
        jsonMap.put("bat_current", mFieldBatI.getCacheAsString());
        jsonMap.put("bat_power", batteryPower + "W");
        jsonMap.put("bat_res", mFieldBatR.getCacheAsString());
        jsonMap.put("bat_charge", mFieldBatChargePercent.getCacheAsString());
        jsonMap.put("bat_persistent", mFieldBatSoCPersistent.getCacheAsString());
        jsonMap.put("bat_charging", mFieldBatCharging.getCacheAsString());
        jsonMap.put("bat_discharging", mFieldBatDischarging.getCacheAsString());
        jsonMap.put("bat_floating", mFieldBatFloating.getCacheAsString());
        jsonMap.put("bat_disconnected", mFieldBatDisconnected.getCacheAsString());
        jsonMap.put("bat_temp", mFieldExtT.getCacheAsString());
        jsonMap.put("bat_ocp", mFieldBatDischargeOverI.getCacheAsString());
        jsonMap.put("bat_otp", mFieldBatOverT.getCacheAsString());
        jsonMap.put("bat_utp", mFieldBatUnderT.getCacheAsString());


        Double outputVoltage = mFieldOutU.getCacheAsDouble();
        Double outputCurrent = mFieldOutI.getCacheAsDouble();
        Double outputPower = outputVoltage * outputCurrent;
        // Booleans become "1" or "0" for the page.
        String outEnable = mbFieldOutState.getCacheAsBool() ? "1" : "0";
        jsonMap.put("out_state", outEnable);
        jsonMap.put("out_voltage", mFieldOutU.getCacheAsString());
        jsonMap.put("out_current", mFieldOutI.getCacheAsString());
        jsonMap.put("out_power", outputPower + "W");
        jsonMap.put("out_uvp", mFieldOutUnderU.getCacheAsString());
        jsonMap.put("out_ovp", mFieldOutOverU.getCacheAsString());
        jsonMap.put("out_ocp", mFieldOutOverI.getCacheAsString());

        // Auxiliary keys are sent only for "0M", so for other ids the page receives no aux_
        // entries at all.
        if (Objects.equals(View.sDushId, "0M")) {
            Double auxVoltage = mFieldAuxU.getCacheAsDouble();
            Double auxCurrent = mFieldAuxI.getCacheAsDouble();
            Double auxPower = auxVoltage * auxCurrent;
            String auxEnable = mFieldAuxState.getCacheAsBool() ? "1" : "0";
            jsonMap.put("aux_state", auxEnable);

            jsonMap.put("aux_voltage", mFieldAuxU.getCacheAsString());
            jsonMap.put("aux_current", mFieldAuxI.getCacheAsString());
            jsonMap.put("aux_power", auxPower + "W");
            jsonMap.put("aux_ocp", mFieldAuxOverI.getCacheAsString());
        }

        int rl1Value = mFieldRl1Cfg.getCacheAsInteger();
        // Only bit 0 of the configuration is sent: 3 (0b11) gives 3 & 1 = 1, so "1", while 2
        // (0b10) gives 0, so "0".
        String rl1NOSetting = ((rl1Value & 0b01) == 1) ? "1" : "0";
        jsonMap.put("rl1_nos", rl1NOSetting);
        jsonMap.put("rl1_state", mFieldRl1State.getCacheAsString());

        int rl2Value = mFieldRl2Cfg.getCacheAsInteger();
        String rl2NOSetting = ((rl2Value & 0b01) == 1) ? "1" : "0";
        jsonMap.put("rl2_nos", rl2NOSetting);
        jsonMap.put("rl2_state", mFieldRl2State.getCacheAsString());


        ObjectMapper objectMapper = new ObjectMapper();
        String jsonString;
        try {
            jsonString = objectMapper.writeValueAsString(jsonMap);
            // executeScript needs a loaded page, so before SUCCEEDED the call is skipped, not
            // queued.
            if (mWebEngine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                mWebEngine.executeScript("updateQuickInfo(" + jsonString + ")");
            }
        } catch (JsonProcessingException e) {
            // On a serialisation failure the trace is printed and nothing is sent for this
            // refresh.
            e.printStackTrace();
        }
    }

    /**
     * Shows text from a page alert in an information dialog with a fixed title and no header;
     * showAndWait returns only after the user closes it.
     */
    private void onAlertMessage(String data) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Infocheck:");
        alert.setHeaderText(null);
        alert.setContentText(data);
        alert.showAndWait();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsSingleQuoted(String value) {
        // A null input gives back null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first and quotes escaped second, so the backslashes added for
        // quotes are not doubled again: C:\a'b becomes C:\\a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Appends one MbMessage per status or error flag, pairing the field returned by addField with
     * a localised title and text. Their keys share a suffix under the two roots, for example
     * titleLocaleRoot + ".backup" and textLocaleRoot + ".backup". Status entries come first and
     * errors after, in the order written.
     */
    @Override
    protected void fillMessages(List<MbMessage> messages) {
        String titleLocaleRoot = "dush960.common.msg.title";
        String textLocaleRoot = "dush960.common.msg.text";
        // Status
        messages.add(new MbMessage(
                mFieldsReader.addField("USB powered"),
                Bundle.getString(titleLocaleRoot + ".usb.powered"),
                Bundle.getString(textLocaleRoot + ".usb.powered")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Cold start"),
                Bundle.getString(titleLocaleRoot + ".cold.start"),
                Bundle.getString(textLocaleRoot + ".cold.start")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Output disabled"),
                Bundle.getString(titleLocaleRoot + ".out.disabled"),
                Bundle.getString(textLocaleRoot + ".out.disabled")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Auxiliary output disabled"),
                Bundle.getString(titleLocaleRoot + ".aux.disabled"),
                Bundle.getString(textLocaleRoot + ".aux.disabled")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Backup"),
                Bundle.getString(titleLocaleRoot + ".backup"),
                Bundle.getString(textLocaleRoot + ".backup")));


        // Errors
        messages.add(new MbMessage(
                mFieldsReader.addField("Input under voltage"),
                Bundle.getString(titleLocaleRoot + ".input.under.voltage"),
                Bundle.getString(textLocaleRoot + ".input.under.voltage")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Input over voltage"),
                Bundle.getString(titleLocaleRoot + ".input.over.voltage"),
                Bundle.getString(textLocaleRoot + ".input.over.voltage")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Output under voltage"),
                Bundle.getString(titleLocaleRoot + ".output.under.voltage"),
                Bundle.getString(textLocaleRoot + ".output.under.voltage")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Output over voltage"),
                Bundle.getString(titleLocaleRoot + ".output.over.voltage"),
                Bundle.getString(textLocaleRoot + ".output.over.voltage")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Output overload"),
                Bundle.getString(titleLocaleRoot + ".output.overload"),
                Bundle.getString(textLocaleRoot + ".output.overload")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Input over current"),
                Bundle.getString(titleLocaleRoot + ".input.over.current"),
                Bundle.getString(textLocaleRoot + ".input.over.current")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Auxiliary output overload"),
                Bundle.getString(titleLocaleRoot + ".aux.out.overload"),
                Bundle.getString(textLocaleRoot + ".aux.out.overload")));
        messages.add(new MbMessage(
                mFieldsReader.addField("External temp. sensor error"),
                Bundle.getString(titleLocaleRoot + ".ext.tsense.error"),
                Bundle.getString(textLocaleRoot + ".ext.tsense.error")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Backup time left < 25%"),
                Bundle.getString(titleLocaleRoot + ".backup.left.25"),
                Bundle.getString(textLocaleRoot + ".backup.left.25")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Warning over temperature"),
                Bundle.getString(titleLocaleRoot + ".warning.over.temperature"),
                Bundle.getString(textLocaleRoot + ".warning.over.temperature")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Error over temperature"),
                Bundle.getString(titleLocaleRoot + ".error.over.temperature"),
                Bundle.getString(textLocaleRoot + ".error.over.temperature")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Output short circuit"),
                Bundle.getString(titleLocaleRoot + ".out.short.circuit"),
                Bundle.getString(textLocaleRoot + ".out.short.circuit")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Battery disconnected"),
                Bundle.getString(titleLocaleRoot + ".bat.disconnected"),
                Bundle.getString(textLocaleRoot + ".bat.disconnected")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Battery Ri too high"),
                Bundle.getString(titleLocaleRoot + ".bat.ri.too.high"),
                Bundle.getString(textLocaleRoot + ".bat.ri.too.high")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Battery under temperature"),
                Bundle.getString(titleLocaleRoot + ".bat.under.temperature"),
                Bundle.getString(textLocaleRoot + ".bat.under.temperature")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Battery over temperature"),
                Bundle.getString(titleLocaleRoot + ".bat.over.temperature"),
                Bundle.getString(textLocaleRoot + ".bat.over.temperature")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Battery lifetime elapsed"),
                Bundle.getString(titleLocaleRoot + ".bat.lifetime.elapsed"),
                Bundle.getString(textLocaleRoot + ".bat.lifetime.elapsed")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Battery charge failure"),
                Bundle.getString(titleLocaleRoot + ".bat.charge.failure"),
                Bundle.getString(textLocaleRoot + ".bat.charge.failure")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Battery SoC < 25%"),
                Bundle.getString(titleLocaleRoot + ".bat.soc.25"),
                Bundle.getString(textLocaleRoot + ".bat.soc.25")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Battery over discharge current"),
                Bundle.getString(titleLocaleRoot + ".bat.over.discharge"),
                Bundle.getString(textLocaleRoot + ".bat.over.discharge")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Battery low"),
                Bundle.getString(titleLocaleRoot + ".bat.low"),
                Bundle.getString(textLocaleRoot + ".bat.low")));
        messages.add(new MbMessage(
                mFieldsReader.addField("Battery deep discharged"),
                Bundle.getString(titleLocaleRoot + ".bat.deep.discharge"),
                Bundle.getString(textLocaleRoot + ".bat.deep.discharge")));
    }

    /**
     * Called on every refresh event. It sends the snapshot to the page first, then for each
     * section colours a value red when its flags are set and black otherwise. Each header becomes
     * COLOR_ALARM if any flag in its section was set, else COLOR_OK. For example, input under
     * voltage set and input over current clear give a red voltage, a black current and an alarm
     * header.
     */
    public void refresh() {

        sendMBData();

        // --------
        // INPUT
        // --------
        boolean isAlarm = false;

        if (mFieldInUnderU.getCacheAsBool() || mFieldInOverU.getCacheAsBool()) {
            mLblAndValueInU.setValueColor(Color.RED);
            isAlarm = true;
        } else {
            mLblAndValueInU.setValueColor(Color.BLACK);
        }
        if (mFieldInOverI.getCacheAsBool()) {
            mLblAndValueInI.setValueColor(Color.RED);
            isAlarm = true;
        } else {
            mLblAndValueInI.setValueColor(Color.BLACK);
        }
        // The input header reflects only the two input checks above, since isAlarm is reset at the
        // start of each call.
        mTitledPaneIn.setTitleBackground(isAlarm ? COLOR_ALARM : COLOR_OK);


        boolean isOutAlarm = false;

        if (mFieldOutUnderU.getCacheAsBool() || mFieldOutOverU.getCacheAsBool()) {
            mLblAndValueOutU.setValueColor(Color.RED);
            isOutAlarm = true;
        } else {
            mLblAndValueOutU.setValueColor(Color.BLACK);
        }
        if (mFieldOutOverI.getCacheAsBool()) {
            mLblAndValueOutI.setValueColor(Color.RED);
            isOutAlarm = true;
        } else {
            mLblAndValueOutI.setValueColor(Color.BLACK);
        }
        mTitledPaneOut.setTitleBackground(isOutAlarm ? COLOR_ALARM : COLOR_OK);


        // ----------
        //  BATTERY
        // ----------
        boolean isBatAlarm = false;

        // When the external temperature reading is not valid the label is hidden and unmanaged, so
        // it also gives up its place in the layout instead of leaving a gap.
        if (mFieldExtT.isDataValid()) {
            mLblAndValueBatT.setVisible(true);
            mLblAndValueBatT.setManaged(true);
        } else {
            mLblAndValueBatT.setVisible(false);
            mLblAndValueBatT.setManaged(false);
        }

        // Battery disconnection is shown on the voltage label and raises the battery header alarm.
        if (mFieldBatDisconnected.getCacheAsBool()) {
            isBatAlarm = true;
            mLblAndValueBatU.setValueColor(Color.RED);
        } else {
            mLblAndValueBatU.setValueColor(Color.BLACK);
        }
        if (mFieldBatDischargeOverI.getCacheAsBool()) {
            isBatAlarm = true;
            mLblAndValueBatI.setValueColor(Color.RED);
        } else {
            mLblAndValueBatI.setValueColor(Color.BLACK);
        }
        // SoC < 25% colours the capacity label but does not set isBatAlarm, so on its own it
        // leaves the battery header at COLOR_OK.
        if (mFieldBatSoc25.getCacheAsBool()) {
            mLblAndValueBatC.setValueColor(Color.RED);

        } else {
            mLblAndValueBatC.setValueColor(Color.BLACK);
        }
        if (mFieldBatOverT.getCacheAsBool() || mFieldBatUnderT.getCacheAsBool()) {
            isBatAlarm = true;
            mLblAndValueBatT.setValueColor(Color.RED);
        } else {
            mLblAndValueBatT.setValueColor(Color.BLACK);
        }
        mTitledPaneBat.setTitleBackground(isBatAlarm ? COLOR_ALARM : COLOR_OK);


        // --------
        //  AUX
        // --------
        if (Objects.equals(View.sDushId, "0M")) {
            // Guarded because the auxiliary fields, label and section are null for other ids.
            boolean isAuxAlarm = false;
            if (mFieldAuxOverI.getCacheAsBool()) {
                mLblAndValueAuxI.setValueColor(Color.RED);
                isAuxAlarm = true;
            } else {
                mLblAndValueAuxI.setValueColor(Color.BLACK);
            }
            mTitledPaneAux.setTitleBackground(isAuxAlarm ? COLOR_ALARM : COLOR_OK);


        }
    }
}
