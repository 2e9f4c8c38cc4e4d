/*
 * Builds the options screen's three sub-tabs: software and bundled firmware information, colour
 * themes, and advanced settings. initialize runs once the FXML fields are injected. It fills
 * labels and tooltips from the locale bundle, picks the device rows for the current brand, wires
 * the buttons to their handlers and reapplies the saved theme. Every theme choice goes through
 * changeStyle, which stores the colour in settings, rewrites a small CSS file in the data
 * directory and rebuilds the global scene's stylesheet list. The history and licence buttons open
 * a dialog that shows an XML release log turned into HTML, or a bundled HTML page, in a WebView
 * with a download button. The diagnostics action collects text from shared static diagnostics
 * fields into a ZIP file that the user names.
 */
package com.garvolin.powercmc.fxml.maintabs;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.DeviceBrand;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.devices.firmware.FwAttribute;
import com.garvolin.lib.fx.gui.TlnFxUtils;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.settings.Settings;
import com.garvolin.lib.utils.TlnDateAndTimeUtils;
import com.garvolin.powercmc.ReleaseNotesHtml;
import com.garvolin.powercmc.data.DiagnosticsData;
import com.garvolin.powercmc.fxml.maintabs.objects.EnumLogType;
import com.garvolin.powercmc.model.SwInfo;
import com.garvolin.powercmc.model.SwObjects;
import com.garvolin.powercmc.view.View;
import com.garvolin.powercmc.view.common.MbPaneChart;
import com.garvolin.powercmc.view.common.MbPaneEvents;
import com.garvolin.powercmc.view.common.MbPaneGroup;
import com.garvolin.powercmc.view.devices.WebEngineScripts;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;
import org.kordamp.ikonli.materialdesign2.MaterialDesignM;

public class FXOptionsController {

    private static final Logger LOG = Logger.getLogger(FXOptionsController.class);
    @FXML
    public BorderPane mSwOptionsBorderPane;
    @FXML
    public Label mOptionsRibbonLabel;
    @FXML
    public TabPane mOptionsTabPane;
    @FXML
    public Tab mOptionsSwInfoSubTab;
    @FXML
    public TitledPane mSwInfoTitlePane;
    @FXML
    public GridPane mBundledFwInfoGridPane;
    @FXML
    public Label mSoftwareVersionLabel;
    @FXML
    public Label mSoftwareVersionValueLabel;
    @FXML
    public Button mShowSwHistoryButton;
    @FXML
    public Label mFwVersionsLabel;
    @FXML
    public Label mDeviceLabel1;
    @FXML
    public Label mDeviceLabelValue1;
    @FXML
    public Label mDeviceLabel2;
    @FXML
    public Label mDeviceLabelValue2;
    @FXML
    public Button mShowFwHistoryDushButton;
    @FXML
    public Label mDeviceLabel3;
    @FXML
    public Label mDeviceLabelValue3;
    @FXML
    public Label mDeviceLabel4;
    @FXML
    public Label mDeviceLabelValue4;
    @FXML
    public Button mShowFwHistoryDdsmButton;
    @FXML
    public Label mThirdPartyLicensesLabel;
    @FXML
    public Button mShowLicensesButton;
    @FXML
    public Tab mOptionsThemesSubTab;
    @FXML
    public TitledPane mSwThemeTitledPane;
    @FXML
    public HBox mSwThemesHBox;
    @FXML
    public Button mBrandThemeButton;
    @FXML
    public Button mNavyThemeButton;
    @FXML
    public Button mDarkVioletThemeButton;
    @FXML
    public Button mCrimsonThemeButton;
    @FXML
    public Button mBlackThemeButton;
    @FXML
    public Tab mAdvancedOptionsSubTab;
    @FXML
    public Label mPromptOnExitLabel;
    @FXML
    public CheckBox mPromptOnExitEnableCheckBox;
    @FXML
    public Label mDownloadDiagDataLabel;
    @FXML
    public Button mGenDiagDataFileButton;
    @FXML
    public Label mSuggestFirmwareUpdateLabel;
    @FXML
    public CheckBox mFirmwareUpdateSuggestCheckBox;

    /**
     * The colour stylesheet rewritten by setBaseColor on every theme change and always added last
     * to the global scene. It sits in the service's data root directory, so it persists between
     * runs and is overwritten each time.
     */
    private final File mBaseColourCssFile = new File(BaseService.get().getDataRootDir(), "TLN_styleBaseColor.css");
    /**
     * Read once, when the class is initialised. changeStyle restyles this scene and needs it to
     * have a window by the time it runs.
     */
    private static final Scene GLOBAL_SCHEME = SwObjects.getGlobalScheme();
    /**
     * Static and set again on each initialize. createSimpleAlert passes it to the XML-to-HTML
     * converter and to the web engine, so release dialogs depend on initialize having run first.
     */
    private static String sCssUrl;


    /**
     * The order of steps matters here: changeStyle near the end needs every theme button
     * configured and the global scene already attached to a window.
     */
    @FXML
    public void initialize(){

        // stylesheet used by the release log HTML
        sCssUrl = getClass().getResource("/com/garvolin/powercmc/logs/log_styles.css").toExternalForm();

        // Hidden zero-size label with the "baseValues" style class. Every tab and button icon
        // below binds its colour to this label's text fill, so the icons follow whatever fill the
        // active stylesheets give that class.
        Label dummyLabel = new Label();
        dummyLabel.setTextAlignment(TextAlignment.CENTER);
        dummyLabel.setVisible(false);
        dummyLabel.setMinSize(0,0);
        dummyLabel.setMaxSize(0,0);
        dummyLabel.getStyleClass().add("baseValues");

        // CSS is only applied to nodes that are in the scene graph. Without this line the bound
        // icon colours would keep the label's default fill and would not change with the theme.
        mSwOptionsBorderPane.getChildren().add(dummyLabel);

        mOptionsSwInfoSubTab.setGraphic(FontIcon.of(MaterialDesignI.INFORMATION_OUTLINE, 50, View.BUTTONS_COLOR));
        ((FontIcon)mOptionsSwInfoSubTab.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
        Tooltip tp = new Tooltip(Bundle.getString("powercmc.software.information.tooltip"));
        tp.setShowDuration(Duration.minutes(1));
        mOptionsSwInfoSubTab.setTooltip(tp);
        mOptionsSwInfoSubTab.setClosable(false);

        mOptionsThemesSubTab.setGraphic(FontIcon.of(MaterialDesignM.MONITOR_DASHBOARD, 50, View.BUTTONS_COLOR));
        ((FontIcon)mOptionsThemesSubTab.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
        Tooltip tp1 = new Tooltip(Bundle.getString("powercmc.software.app.preferences.tooltip"));
        tp1.setShowDuration(Duration.minutes(1));
        mOptionsThemesSubTab.setTooltip(tp1);
        mOptionsThemesSubTab.setClosable(false);

        mAdvancedOptionsSubTab.setGraphic(FontIcon.of(MaterialDesignC.COG, 50, View.BUTTONS_COLOR));
        ((FontIcon)mAdvancedOptionsSubTab.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
        Tooltip tp2 = new Tooltip(Bundle.getString("powercmc.software.advanced.settings"));
        tp2.setShowDuration(Duration.minutes(1));
        mAdvancedOptionsSubTab.setTooltip(tp2);
        mAdvancedOptionsSubTab.setClosable(false);

        // Sw info elements
        mSoftwareVersionLabel.setText(Bundle.getString("powercmc.software.software.version"));
        Tooltip lblTpSoftwareVersion = new Tooltip(Bundle.getString("powercmc.software.software.version.tooltip"));
        lblTpSoftwareVersion.setShowDuration(Duration.minutes(1));
        mSoftwareVersionLabel.setTooltip(lblTpSoftwareVersion);
        mSoftwareVersionValueLabel.setText(SwInfo.getVersion().toString());

        mShowSwHistoryButton.setGraphic(FontIcon.of(MaterialDesignF.FILE_DOCUMENT, 25, View.BUTTONS_COLOR));
        ((FontIcon)mShowSwHistoryButton.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
        mShowSwHistoryButton.setTooltip(new Tooltip(Bundle.getString("powercmc.software.software.release.history")));
        mShowSwHistoryButton.getTooltip().setShowDuration(Duration.minutes(1));
        mShowSwHistoryButton.setOnAction(this::showSwHistory);

        mFwVersionsLabel.setText(Bundle.getString("powercmc.software.embedded.firmware"));
        Tooltip lblTpFirmwareVersions = new Tooltip(Bundle.getString("powercmc.software.embedded.firmware.tooltip"));
        lblTpFirmwareVersions.setShowDuration(Duration.minutes(1));
        mFwVersionsLabel.setTooltip(lblTpFirmwareVersions);
        // The brand picks only the display names of the first two rows. The firmware values on the
        // following lines are read from the same two device entries for every brand. A brand
        // outside both case lists keeps the label text from the FXML.
        switch(BrandOptions.getDeviceBrand()){
            case DEFAULT, NONE, TDK, NEXTYS:
                mDeviceLabel1.setText(Devices.DUSH960_0M.getName());
                mDeviceLabel2.setText(Devices.DUSH960_1M.getName());
                break;
            case WIELAND:
                mDeviceLabel1.setText(Devices.WIPOS_UPS20_960P.getName());
                mDeviceLabel2.setText(Devices.WIPOS_UPS20_960ECO.getName());
                break;
        }
        // For example, a bundled main firmware version "2.1.15" shows as "002.001.015". A device
        // with no main firmware shows an empty label.
        mDeviceLabelValue1.setText(bundledFwVersion(Devices.DUSH960_0M));
        mDeviceLabelValue2.setText(bundledFwVersion(Devices.DUSH960_1M));

        mShowFwHistoryDushButton.setGraphic(FontIcon.of(MaterialDesignF.FILE_DOCUMENT, 25, View.BUTTONS_COLOR));
        ((FontIcon)mShowFwHistoryDushButton.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
        mShowFwHistoryDushButton.setTooltip(new Tooltip(Bundle.getString("powercmc.software.firmware.release.history.dush")));
        mShowFwHistoryDushButton.getTooltip().setShowDuration(Duration.minutes(1));
        mShowFwHistoryDushButton.setOnAction(this::showFwHistoryDush);

        // The third and fourth rows and their history button exist for one brand only. For every
        // other brand they are removed from the grid rather than hidden, so they take no layout
        // space.
        if(BrandOptions.getDeviceBrand() == DeviceBrand.TDK) {

            mDeviceLabel3.setText(Devices.DDSM120.getName());
            mDeviceLabelValue3.setText(bundledFwVersion(Devices.DDSM120));

            mDeviceLabel4.setText(Devices.DDSM240.getName());
            mDeviceLabelValue4.setText(bundledFwVersion(Devices.DDSM240));

            mShowFwHistoryDdsmButton.setGraphic(FontIcon.of(MaterialDesignF.FILE_DOCUMENT, 25, View.BUTTONS_COLOR));
            ((FontIcon) mShowFwHistoryDdsmButton.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
            mShowFwHistoryDdsmButton.setTooltip(new Tooltip(Bundle.getString("powercmc.software.firmware.release.history.ddsm")));
            mShowFwHistoryDdsmButton.getTooltip().setShowDuration(Duration.minutes(1));
            mShowFwHistoryDdsmButton.setOnAction(this::showFwHistoryDdsm);
            mShowFwHistoryDdsmButton.setAlignment(Pos.CENTER);
        } else{
            // Removing a node that is not in the grid is harmless: the list removal simply returns
            // false.
            mBundledFwInfoGridPane.getChildren().remove(mDeviceLabel3);
            mBundledFwInfoGridPane.getChildren().remove(mDeviceLabelValue3);
            mBundledFwInfoGridPane.getChildren().remove(mDeviceLabel4);
            mBundledFwInfoGridPane.getChildren().remove(mDeviceLabelValue4);
            mBundledFwInfoGridPane.getChildren().remove(mShowFwHistoryDdsmButton);
        }

        mThirdPartyLicensesLabel.setText(Bundle.getString("powercmc.open.source.licences"));
        Tooltip lblTpThirdPartyLicenses = new Tooltip(Bundle.getString("powercmc.open.source.licences.tooltip"));
        lblTpThirdPartyLicenses.setShowDuration(Duration.minutes(1));
        mThirdPartyLicensesLabel.setTooltip(lblTpThirdPartyLicenses);

        mShowLicensesButton.setGraphic(FontIcon.of(MaterialDesignF.FILE_DOCUMENT, 25, View.BUTTONS_COLOR));
        ((FontIcon)mShowLicensesButton.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
        mShowLicensesButton.setTooltip(new Tooltip(Bundle.getString("powercmc.open.source.licences.tooltip")));
        mShowLicensesButton.getTooltip().setShowDuration(Duration.minutes(1));
        mShowLicensesButton.setOnAction(this::showThirdPartySw);

        // themes
        switch(BrandOptions.getDeviceBrand()){
            case TDK:
                mBrandThemeButton.getStyleClass().add("button_theme");
                // Each theme button sets its text fill equal to its background. No label text
                // shows, and the text fill doubles as the colour value that the button's action
                // hands to changeStyle.
                mBrandThemeButton.setStyle("-fx-background-color:#0046ad; -fx-text-fill:#0046ad;");
                Tooltip tdkTp = new Tooltip(Bundle.getString("powercmc.software.app.preferences.tdk.blue"));
                tdkTp.setShowDuration(Duration.minutes(1));
                mBrandThemeButton.setTooltip(tdkTp);
                // The fill is read at click time. For a Color, toString gives "0x" plus eight hex
                // digits, and changeStyle trims that to six.
                mBrandThemeButton.setOnAction(event -> changeStyle(mBrandThemeButton.textFillProperty().getValue()));
                break;
            case WIELAND:
                mBrandThemeButton.getStyleClass().add("button_theme");
                mBrandThemeButton.setStyle("-fx-background-color:#4ba02d; -fx-text-fill:#4ba02d;");
                Tooltip wielandTp = new Tooltip(Bundle.getString("powercmc.software.app.preferences.wieland.green"));
                wielandTp.setShowDuration(Duration.minutes(1));
                mBrandThemeButton.setTooltip(wielandTp);
                mBrandThemeButton.setOnAction(event -> changeStyle(mBrandThemeButton.textFillProperty().getValue()));
                break;
            default:
                mBrandThemeButton.getStyleClass().add("button_theme");
                mBrandThemeButton.setStyle("-fx-background-color:#0046ad; -fx-text-fill:#0046ad;");
                Tooltip defaultTp = new Tooltip(Bundle.getString("powercmc.software.app.preferences.tdk.blue"));
                defaultTp.setShowDuration(Duration.minutes(1));
                mBrandThemeButton.setTooltip(defaultTp);
                mBrandThemeButton.setOnAction(event -> changeStyle(mBrandThemeButton.textFillProperty().getValue()));
                break;
        }

        // The same pattern as the brand button, with a fixed colour for every brand. The later
        // buttons repeat it with their own colours and tooltips.
        mNavyThemeButton.getStyleClass().add("button_theme");
        mNavyThemeButton.setStyle("-fx-background-color:#334069; -fx-text-fill:#334069;");
        Tooltip tp3 = new Tooltip(Bundle.getString("powercmc.software.app.preferences.blue"));
        tp3.setShowDuration(Duration.minutes(1));
        mNavyThemeButton.setTooltip(tp3);
        mNavyThemeButton.setOnAction(event -> changeStyle(mNavyThemeButton.textFillProperty().getValue()));

        mDarkVioletThemeButton.getStyleClass().add("button_theme");
        mDarkVioletThemeButton.setStyle("-fx-background-color:#682a6c; -fx-text-fill:#682a6c;");
        Tooltip tp4 = new Tooltip(Bundle.getString("powercmc.software.app.preferences.violet"));
        tp4.setShowDuration(Duration.minutes(1));
        mDarkVioletThemeButton.setTooltip(tp4);
        mDarkVioletThemeButton.setOnAction(event -> changeStyle(mDarkVioletThemeButton.textFillProperty().getValue()));

        mCrimsonThemeButton.getStyleClass().add("button_theme");
        mCrimsonThemeButton.setStyle("-fx-background-color:#a21636; -fx-text-fill:#a21636;");
        Tooltip tp5 = new Tooltip(Bundle.getString("powercmc.software.app.preferences.red"));
        tp5.setShowDuration(Duration.minutes(1));
        mCrimsonThemeButton.setTooltip(tp5);
        mCrimsonThemeButton.setOnAction(event -> changeStyle(mCrimsonThemeButton.textFillProperty().getValue()));

        mBlackThemeButton.getStyleClass().add("button_theme");
        mBlackThemeButton.setStyle("-fx-background-color:#000000; -fx-text-fill:#000000;");
        Tooltip tp6 = new Tooltip(Bundle.getString("powercmc.software.app.preferences.black"));
        tp6.setShowDuration(Duration.minutes(1));
        mBlackThemeButton.setTooltip(tp6);
        mBlackThemeButton.setOnAction(event -> changeStyle(mBlackThemeButton.textFillProperty().getValue()));

        // A null colour tells changeStyle to reuse the stored theme colour, or its default when
        // none is stored. Start-up therefore restores the last choice and writes the colour CSS
        // file again.
        changeStyle(null);

        // advanced settings
        mPromptOnExitLabel.setText(Bundle.getString("powercmc.advanced.settings.on.exit.prompt.label"));
        Tooltip promptOnExitTp = new Tooltip(Bundle.getString("powercmc.advanced.settings.on.exit.prompt.label.tooltip"));
        promptOnExitTp.setShowDuration(Duration.minutes(1));
        mPromptOnExitLabel.setTooltip(promptOnExitTp);
        Tooltip onExitPromptEnableTp = new Tooltip(Bundle.getString("powercmc.advanced.settings.on.exit.prompt.label.tooltip"));
        onExitPromptEnableTp.setShowDuration(Duration.minutes(1));
        mPromptOnExitEnableCheckBox.setTooltip(onExitPromptEnableTp);
        // The checkbox starts from the stored setting, and is true when the key has never been
        // stored.
        mPromptOnExitEnableCheckBox.setSelected(BaseService.get().getSettings().getBool("com.garvolin.powercmc.view.alerts.AppExitAlert.showPromptOnExit", true));
        mPromptOnExitEnableCheckBox.selectedProperty().addListener((obs, ov, nv) -> BaseService.get().getSettings().putBool("com.garvolin.powercmc.view.alerts.AppExitAlert.showPromptOnExit", nv));
        // Keeps the box in step when the same key is changed elsewhere. setSelected with an
        // unchanged value fires no change event, so this listener and the one above do not loop.
        // The key is matched ignoring case, and only the BOOLEAN type is accepted, so the cast is
        // sound.
        BaseService.get().getSettings().addListener((key, type, value) -> {
            if(key.equalsIgnoreCase("com.garvolin.powercmc.view.alerts.AppExitAlert.showPromptOnExit") && type == Settings.Type.BOOLEAN){
                mPromptOnExitEnableCheckBox.setSelected((Boolean) value);
            }
        });

        mSuggestFirmwareUpdateLabel.setText(Bundle.getString("powercmc.advanced.settings.auto.suggest.firmware.update.label"));
        Tooltip suggestFirmwareUpdateTp = new Tooltip(Bundle.getString("powercmc.advanced.settings.auto.suggest.firmware.update.label.tooltip"));
        suggestFirmwareUpdateTp.setShowDuration(Duration.minutes(1));
        mSuggestFirmwareUpdateLabel.setTooltip(suggestFirmwareUpdateTp);
        Tooltip firmwareUpdateSuggestTp = new Tooltip(Bundle.getString("powercmc.advanced.settings.auto.suggest.firmware.update.label.tooltip"));
        firmwareUpdateSuggestTp.setShowDuration(Duration.minutes(1));
        mFirmwareUpdateSuggestCheckBox.setTooltip(firmwareUpdateSuggestTp);
        // The same two-way binding as the exit prompt box, for the firmware update suggestion key,
        // also defaulting to true.
        mFirmwareUpdateSuggestCheckBox.setSelected(BaseService.get().getSettings().getBool("powercmc.common.panes.MbPaneConnection.suggestFwUpdate", true));
        mFirmwareUpdateSuggestCheckBox.selectedProperty().addListener((obs, ov, nv) -> BaseService.get().getSettings().putBool("powercmc.common.panes.MbPaneConnection.suggestFwUpdate", nv));
        BaseService.get().getSettings().addListener((key, type, value) -> {
            if(key.equalsIgnoreCase("powercmc.common.panes.MbPaneConnection.suggestFwUpdate") && type == Settings.Type.BOOLEAN){
                mFirmwareUpdateSuggestCheckBox.setSelected((Boolean) value);
            }
        });

        mDownloadDiagDataLabel.setText(Bundle.getString("powercmc.download.diagnostics.data.bundle.label"));
        Tooltip tp7 = new Tooltip(Bundle.getString("powercmc.download.diagnostics.data.bundle.label.tooltip"));
        tp7.setShowDuration(Duration.minutes(1));
        mDownloadDiagDataLabel.setTooltip(tp7);

        Tooltip genDiagDataFileTp = new Tooltip(Bundle.getString("powercmc.download.diagnostics.data.bundle.button.tooltip"));
        genDiagDataFileTp.setShowDuration(Duration.minutes(1));
        mGenDiagDataFileButton.setTooltip(genDiagDataFileTp);
        // No action is set in code for this button. createDiagnosticDataBundle carries @FXML,
        // which lets the FXML markup bind it as the handler.
        mGenDiagDataFileButton.setGraphic(FontIcon.of(MaterialDesignD.DOWNLOAD, 25, View.BUTTONS_COLOR));
        ((FontIcon)mGenDiagDataFileButton.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
    }

    /**
     * Software release history
     */
    public void showSwHistory(ActionEvent actionEvent){
        // createSimpleAlert chooses the brand's own software log from the log type.
        createSimpleAlert(Bundle.getString("powercmc.software.software.release.history"), EnumLogType.SOFTWARE);
    }

    /**
     * Display the firmware history for the different devices (depending on the brand)
     */
    public void showFwHistoryDush(ActionEvent actionEvent){
        EnumLogType logType;
        String bundleKey;
        // The brand decides both the log type and the dialog title key. That way the first history
        // button shows the log that matches the names in the first two rows.
        switch(BrandOptions.getDeviceBrand()){
            case DEFAULT, NONE, TDK, NEXTYS:
                logType = EnumLogType.FW_DUSH;
                bundleKey = "powercmc.software.firmware.release.history.dush";
                break;
            case WIELAND:
                logType = EnumLogType.FW_WIPOS;
                bundleKey = "powercmc.software.firmware.release.history.wipos";
                break;
            default:
                // Any brand outside both case lists ends here, and no dialog opens.
                throw new MatchException(null, null);
        }
        createSimpleAlert(Bundle.getString(bundleKey), logType);
    }

    /**
     * Reached only through the third-row button, which stays in the grid for just one brand.
     */
    public void showFwHistoryDdsm(ActionEvent actionEvent){
        createSimpleAlert(Bundle.getString("powercmc.software.firmware.release.history.ddsm"), EnumLogType.FW_DDSM);
    }

    /**
     * The licence dialog reuses the licence tooltip text as its title.
     */
    public void showThirdPartySw(ActionEvent actionEvent){
        createSimpleAlert(Bundle.getString("powercmc.open.source.licences.tooltip"), EnumLogType.LICENSE);
    }

    /** Shows the given log type as HTML in an alert with a download button */
    private void createSimpleAlert(String title, EnumLogType logType) {
        // AlertType.NONE brings no buttons of its own, so the dialog has only the two added below.
        // CLOSE carries the cancel-close role, which also lets the window's close control dismiss
        // the dialog.
        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.initOwner(TlnFxUtils.getCurrentWindow());
        // Under a Linux window manager a fixed-size dialog keeps its first, button-high size.
        alert.setResizable(true);
        alert.setTitle(title);
        // adding download button to the alert
        ButtonType downloadButtonType = new ButtonType("Download", ButtonBar.ButtonData.LEFT);
        // ButtonData.LEFT places Download on the left side of the button bar, apart from Close.
        alert.getDialogPane().getButtonTypes().addAll(downloadButtonType, ButtonType.CLOSE);
        BorderPane borderPane = new BorderPane();
        VBox centralSection = new VBox();
        borderPane.setCenter(centralSection);

        WebView webView = new WebView();
        // Lets the WebView take all spare height as the resizable dialog grows.
        VBox.setVgrow(webView, Priority.ALWAYS);

        String resource = null;
        String fileName = null;
        EnumLogType type;
        // Each log type maps to a classpath resource, a download file name and the group type
        // passed to the converter. All three FW_ types share group FIRMWARE. The software log
        // resource depends on the brand: one brand has its own file and every other brand gets the
        // second one.
        switch(logType) {
            case SOFTWARE:
                if (BrandOptions.getDeviceBrand() == DeviceBrand.TDK) {
                    resource = "/com/garvolin/powercmc/logs/releasesTDK/data/SwReleaseLogTDK.xml";
                } else {
                    resource = "/com/garvolin/powercmc/logs/releasesWieland/data/SwReleaseLogWieland.xml";
                }
                fileName = "sw-release-log";
                type = EnumLogType.SOFTWARE;
                break;
            case FW_DUSH:
                resource = "/com/garvolin/powercmc/logs/releasesTDK/data/FwReleaseLogDUSH.xml";
                fileName = "dush-fw-release-log";
                type = EnumLogType.FIRMWARE;
                break;
            case FW_WIPOS:
                resource = "/com/garvolin/powercmc/logs/releasesWieland/data/FwReleaseLogWIPOS.xml";
                fileName = "wipos-fw-release-log";
                type = EnumLogType.FIRMWARE;
                break;
            case FW_DDSM:
                resource = "/com/garvolin/powercmc/logs/releasesTDK/data/FwReleaseLogDDSM.xml";
                fileName = "ddsm-fw-release-log";
                type = EnumLogType.FIRMWARE;
                break;
            case LICENSE:
                resource = "/com/garvolin/powercmc/logs/librariesInfo/third-party-license.html";
                fileName = "third-party-licenses";
                type = EnumLogType.LICENSE;
                break;
            default:
                type = null;
                break;
        }
        EnumLogType groupType = type;
        // Holds the HTML being shown. The link listener and the download setup read it after it is
        // filled inside the try blocks, and a plain local assigned there would not be effectively
        // final for the lambda.
        AtomicReference<String> htmlContentReference = new AtomicReference<>();
        WebEngine webEngine = webView.getEngine();
        // The stream is closed by the try-with-resources in whichever branch runs.
        InputStream inputStream = FXOptionsController.class.getResourceAsStream(resource);

        // The licence page is loaded by URL, so the engine resolves its relative references
        // against the resource location. The same bytes are also read as UTF-8 text, for the
        // download and for reloads after link clicks.
        if(logType == EnumLogType.LICENSE) {
            try (inputStream) {
                URL url = FXOptionsController.class.getResource(resource);
                webEngine.load(url.toString());
                htmlContentReference.set(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A load or read failure becomes unchecked and leaves this method before any
                // dialog is shown.
                throw new RuntimeException(e);
            }
        }
        else {
            try (inputStream) {
                // The XML log is converted to HTML using the group type and the stylesheet URL.
                // The result is kept for the download and for reloads.
                String html = ReleaseNotesHtml.releasesXmlToHtml(groupType, new String(inputStream.readAllBytes(), StandardCharsets.UTF_8), sCssUrl);
                htmlContentReference.set(html);
                // Content pages do not load the linked file:/jar: CSS, so the engine applies it.
                webEngine.setUserStyleSheetLocation(sCssUrl);
                webEngine.loadContent(html, "text/html");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Handle external link clicks
        webEngine.locationProperty().addListener((obs, oldLocation, newLocation) -> {
            if (newLocation.startsWith("https://")) {
                // Open link in system default browser
                try {
                    Desktop.getDesktop().browse(new URI(newLocation));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stay on current page
                Platform.runLater(() -> webEngine.loadContent(htmlContentReference.get()));
            }
        });

        Button downloadButton = (Button) alert.getDialogPane().lookupButton(downloadButtonType);
        // Captured here, after the synchronous reads above have filled the reference. Later link
        // clicks do not change what is downloaded.
        String finalHtmlContent = htmlContentReference.get();
        String finalFileName = fileName;
        // The file name doubles as the title argument, and saveTextToFile checks it to decide
        // whether to embed CSS.
        downloadButton.setOnAction(event -> saveTextToFile(TlnFxUtils.getCurrentWindow(), finalHtmlContent, finalFileName));

        centralSection.getChildren().add(webView);

        // adding the borderPane to the alert
        alert.getDialogPane().setContent(borderPane);

        // Blocks until the dialog is closed.
        alert.showAndWait();
    }

    @FXML
    private void createDiagnosticDataBundle(ActionEvent actionEvent){

        // These calls' return values are discarded. Only the DiagnosticsData fields read below go
        // into the archive, and these calls run before those fields are read.
        MbPaneGroup.getMbFieldsString();
        MbPaneEvents.getRowsAsString();
        MbPaneChart.getRowsAsString();
        FXSTPCSettings.getTaskLogsAsString();

        StringBuilder versions = new StringBuilder();
        versions.append("Software version: ").append(DiagnosticsData.sSwVersion).append(System.lineSeparator());
        // One line per id entry, in the form "key | value", after the software version line.
        DiagnosticsData.mbIds.forEach((key, value) -> versions.append(key).append(" | ").append(value).append(System.lineSeparator()));

        // LinkedHashMap keeps insertion order, so the ZIP entries appear in this order. Each key
        // becomes an entry name inside the archive.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("Settings.pms", DiagnosticsData.sMbFields);
        entries.put("DeviceInfo.txt", versions.toString());
        entries.put("Traces.csv", DiagnosticsData.sMChart);
        entries.put("Events.csv", DiagnosticsData.sEventLogs);
        entries.put("TaskFailLog.txt", DiagnosticsData.sTaskFailLogs);

        // The scene is used only to own the save dialog and any error alert.
        createZip(SwObjects.getGlobalScheme(), entries);
    }

    /**
     * Stores the chosen colour, rewrites the colour CSS file and rebuilds the global scene's
     * stylesheet list. A null argument keeps the stored colour. For example, clicking a button
     * whose fill is 0x334069ff stores and applies "334069".
     */
    private void changeStyle(Paint colorCode) {

        String colorHEX = BaseService.get().getSettings().getString(FXOptionsController.class.getName()+".themeColour", "0046ad");

        if(colorCode!=null) {
            // Drops the "0x" prefix and the two alpha digits. For example, "0xa21636ff" becomes
            // "a21636". This relies on Color's toString format.
            colorHEX = colorCode.toString().substring(2, 8);
        }

        // Written even when unchanged. The key is built from the class name plus ".themeColour",
        // so renaming or moving this class would lose stored themes.
        BaseService.get().getSettings().putString(FXOptionsController.class.getName()+".themeColour", colorHEX);

        // Every stylesheet is removed and re-added below, in a fixed order.
        GLOBAL_SCHEME.getStylesheets().clear();

        // The global scene must already have a window. Because initialize calls this method, the
        // options view can only be loaded once the main scene is shown.
        if(GLOBAL_SCHEME.getWindow() == null) {
            throw new IllegalStateException("Cannot show popup. The node must be attached to a scene/window.");
        }

        // The colour file is written before it is added back, so the scene reads the new colour.
        setBaseColor(colorHEX);

        // The brand picks the base stylesheet through a classpath path without a leading slash. A
        // brand outside both case lists gets no base sheet, only the colour file.
        switch(BrandOptions.getDeviceBrand()){
            case DEFAULT, NONE, TDK, NEXTYS:
                GLOBAL_SCHEME.getStylesheets().add("com/garvolin/powercmc/stylesheet/TLN_style.css");
                break;
            case WIELAND:
                // loading css file for wieland layout
                GLOBAL_SCHEME.getStylesheets().add("com/garvolin/powercmc/stylesheet/TLN_style_wieland.css");
                break;
        }
        // Added last so that its .root rule follows the base sheet and supplies the base colour
        // value for the whole scene.
        GLOBAL_SCHEME.getStylesheets().add(mBaseColourCssFile.toURI().toString());

        // The dashboard's SVG colours are updated only when its web engine exists.
        if(SwObjects.getDashboardEngine() != null) {
            LOG.info("Set SVG colour "+colorHEX);
            WebEngineScripts.setSVGStyles(colorHEX);
        }

    }

    /**
     * Writes a single .root rule to the colour file, creating missing parent directories first.
     * For example, "682a6c" produces ".root{\n-app-base-color:#682a6c;\n}". For the one colour
     * tested below, the rule also sets -message-base-color to black.
     */
    private void setBaseColor(String colorHEX){

        LOG.info("Set base colour "+colorHEX);

        try {

            if(!mBaseColourCssFile.exists()) {
                mBaseColourCssFile.getParentFile().mkdirs();
            }
            // A no-op when the file already exists; the FileWriter on the next line truncates it
            // anyway.
            mBaseColourCssFile.createNewFile();

            FileWriter writer = new FileWriter(mBaseColourCssFile);
            String css = ".root{\n" +
                    "-app-base-color:#"+colorHEX+";\n" +
                    "}";

            if(colorHEX.equalsIgnoreCase("4ba02d")) {
                css = ".root{\n" +
                        "-app-base-color:#"+colorHEX+";\n" +
                        "\n" +
                        "-message-base-color:#000000;\n" +
                        "}";
            }

            writer.write(css);
            writer.close();

        } catch(IOException e) {
            // Errors are only printed. changeStyle still adds the file's URL, so the scene uses
            // whatever the file already held.
            e.printStackTrace();
        }

    }


    /**
     * Asks the user where to save, then writes each map entry as one UTF-8 text entry whose name
     * is the key. It is public and static, so any scene can own the dialogs.
     */
    public static void createZip(Scene scene, Map<String, String> entries) {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save ZIP File");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("ZIP files", "*.zip")
        );
        // A timestamp in the default name keeps repeated exports from proposing the same file.
        fileChooser.setInitialFileName("powercmc_diagnostics_" + TlnDateAndTimeUtils.nowToYYYY_MM_DD_HH_MM_SS() + ".zip");
        File zipFile = fileChooser.showSaveDialog(scene.getWindow());

        // A cancelled dialog returns null, and nothing is written.
        if (zipFile == null) {
            System.out.println("User cancelled save.");
            return;
        }

        // Try-with-resources closes the ZIP stream before the file stream, in reverse order, which
        // completes the archive before the file is released.
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (Map.Entry<String, String> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zos.putNextEntry(zipEntry);

                // A null value becomes an empty entry, so the file is still listed in the archive.
                byte[] data = (entry.getValue() != null ? entry.getValue() : "")
                        .getBytes(StandardCharsets.UTF_8);

                zos.write(data);
                zos.closeEntry();
            }

            System.out.println("ZIP saved to: " + zipFile.getAbsolutePath());

        } catch (IOException e) {
            // On a write error the stream is closed, the partial archive is removed and the user
            // is told.
            e.printStackTrace();
            zipFile.delete();
            Alert errorAlert = new Alert(Alert.AlertType.ERROR);
            errorAlert.initOwner(scene.getWindow());
            errorAlert.setTitle("Save Error");
            errorAlert.setHeaderText("Could not save the ZIP file.");
            errorAlert.setContentText(e.getMessage());
            errorAlert.showAndWait();
        }
    }

    /**
     * Pads each dot-separated part: a single-digit part gets two leading zeros and any other part
     * gets one. So "1.12.3" becomes "001.012.003", and a three-digit part "123" becomes "0123".
     * split always yields at least one element, so the trailing dot is always present for
     * removeLast. An empty string comes out as "0".
     */
    private static String addPadding(String version){
        List<String> pBits = new ArrayList<>();
        for(String bit : List.of(version.split("\\."))) {
            if(bit.length() == 1)
                pBits.add("00"+bit);
            else
                pBits.add("0"+bit);
            pBits.add(".");
        }
        // remove last .
        pBits.removeLast();
        StringBuilder paddedVersion = new StringBuilder();
        for(String pBit : pBits)
            paddedVersion.append(pBit);

        return paddedVersion.toString();
    }

    /** The padded version of the device's bundled main firmware, or nothing when none is bundled. */
    private static String bundledFwVersion(Device device){
        return device.getFwMain() == null ? "" : addPadding(device.getFwMain().getAttribute(FwAttribute.VERSION));
    }

    /** Saves the HTML content to a file chosen by the user */
    private static void saveTextToFile(Window owner, String htmlContent, String title) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Release Log");
        // The title is the file name chosen in createSimpleAlert, so the licence check below
        // depends on that exact string.
        fileChooser.setInitialFileName(title + ".html");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("HTML Files", "*.html"));

        // A null result means the user cancelled, and nothing is written.
        File selectedFile = fileChooser.showSaveDialog(owner);
        if (selectedFile != null) {
            try {

                String finalHtml = htmlContent;

                // The licence page is saved unchanged. Other pages have the marker replaced by the
                // stylesheet text, so the saved file needs no external CSS. If the marker is
                // absent, replace leaves the HTML as it is.
                if (!Objects.equals(title, "third-party-licenses") ) {
                    // No leading slash, because ClassLoader lookups are always relative to the
                    // classpath root.
                    String css = readResourceAsString("com/garvolin/powercmc/logs/log_styles.css");
                    finalHtml = htmlContent.replace("/*__EMBEDDED_CSS__*/", css);
                }

                Files.writeString(
                        selectedFile.toPath(),
                        finalHtml,
                        StandardCharsets.UTF_8
                );

            } catch (IOException e) {
                // Handle write errors
                Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                // Write failures and a missing stylesheet resource both end up in this alert.
                errorAlert.initOwner(owner);
                errorAlert.setTitle("Save Error");
                errorAlert.setHeaderText("Could not save the HTML file.");
                errorAlert.setContentText(e.getMessage());
                errorAlert.showAndWait();
            }
        }
    }

    /**
     * Uses the thread's context class loader. A missing resource becomes an IOException instead of
     * a null stream, so the caller shows it in its error alert.
     */
    private static String readResourceAsString(String resourcePath) throws IOException {
        try (InputStream is = Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(resourcePath)) {

            if (is == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }

            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

}
