/*
 * Builds the JavaFX pane for one Modbus field group: a top toolbar chosen by the group's
 * attributes and a scrollable grid of field rows, built recursively from the group's children.
 * Each shown field becomes an MbFxField. That MbFxField goes into this pane's read list and into
 * static per-device address maps, and export, import, diagnostics and "write all" read those maps.
 * Toolbar read and write buttons follow the serial connection state. Auto-refresh groups poll on a
 * daemon thread, gated by tab selection from onSelectionStateChanged, by the toggle and by the
 * connection. Settings groups can save field values to a tab-separated file and load them back
 * into the controls.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.FxTitledPane;
import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.fx.gui.dlg.DlgNotification;
import com.garvolin.lib.fx.modbus.MbFxField;
import com.garvolin.lib.fx.service.BaseFxService;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbAttribute;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.service.ServicePlatform;
import com.garvolin.powercmc.data.DiagnosticsData;
import com.garvolin.powercmc.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.animation.Animation;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;

/**
 * Implements TabCustom.ISelection so the hosting tab reports its selection state, which drives the
 * visibility flag read by the refresh thread and triggers a read on selection.
 */
public class MbPaneGroup extends BorderPane implements TabCustom.ISelection {
    static final Logger LOG = Logger.getLogger(MbPaneGroup.class);
    /**
     * Formats the "#Timestamp" header line of the exported settings text.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
    /**
     * Formats the range limits with up to three decimals and no trailing zeros, e.g. 10.0 gives
     * "10" and 2.25 gives "2.25".
     */
    private static final DecimalFormat DECIMAL_FORMAT_DEFAULT = new DecimalFormat("#.###");
    private static final int ICON_SIZE = 35;
    private static final int BUTTON_SIZE = 50;

    private final MbFunctions mMbFunctions;
    private final MbField mFieldGroup;
    /**
     * When false, fields carrying IS_MANUFACTURER are skipped entirely, so they are neither shown
     * nor registered for reads, export or import.
     */
    private boolean mIsShowMfr = false;

    /**
     * Grid column indices used by addFieldToPanel: 0 label, 1 range text, 2 main control, 3 read
     * button, 4 write button. They line up with the six column constraints given to each subgroup
     * grid.
     */
    private final int COL_LABEL = 0;
    private final int COL_LIMITS = COL_LABEL + 1;
    private final int COL_MAIN_CTRL = COL_LABEL + 2;
    private final int COL_READ_CTRL = COL_LABEL + 3;
    private final int COL_WRITE_CTRL = COL_LABEL + 4;
    private final int COL_PADDING = COL_LABEL + 5;
    /**
     * Volatile because they are written from FX listeners and read by the background refresh
     * thread.
     */
    private volatile boolean mIsPaneVisible = false;
    private volatile boolean mIsAutoRefresh = false;

    /**
     * Every field added to this pane, in display order; group reads, manual or automatic, pass
     * this list to readFields.
     */
    private final List<MbField> mMbFieldsReadable = new ArrayList<>();
    /**
     * Static, one map per device (the model selected when View builds its group panes), shared by
     * the group panes of that device. It is keyed by register address, and a later field with the
     * same address replaces the earlier one. Export, import and diagnostics therefore cover the
     * fields of all groups built for the selected device.
     */
    private static final Map<Device, Map<Integer, MbFxField>> mMbFxFieldsMaps = new HashMap<>();
    /**
     * Also per device: "write all" in any settings group writes the settings fields of every
     * settings group built for the selected device.
     */
    private static final Map<Device, Map<Integer, MbFxField>> mMbFxSettingsFieldsMaps = new HashMap<>();
    /**
     * Only the read and "write all" buttons are collected here, so the file import and export
     * buttons stay usable while disconnected.
     */
    private final List<Node> mConnectionEnabledNodes = new ArrayList<>();

    /**
     * Hidden label with style class "baseValues". It sits in the left region so it is in the scene
     * and gets styled, and every icon's colour is bound to its text fill, so the stylesheet sets
     * the icon colour.
     */
    private Label mDummyLabel;

    /**
     * Grid that receives FIELD rows. It starts as the centre grid and is replaced by each
     * SUBGROUP's own grid, so the fields that follow land in the most recent subgroup.
     */
    GridPane mLocalPane = new GridPane();

    /**
     * Same as the two-argument constructor, but lets manufacturer fields be shown when showMfr is
     * true.
     */
    public MbPaneGroup(MbFunctions mbFunctions, MbField fieldGroup, boolean showMfr) {
        mMbFunctions = mbFunctions;
        mFieldGroup = fieldGroup;
        mIsShowMfr = showMfr;
        initComponents();
    }

    /**
     * Leaves mIsShowMfr false, so manufacturer fields are hidden.
     */
    public MbPaneGroup(MbFunctions mbFunctions, MbField fieldGroup) {
        mMbFunctions = mbFunctions;
        mFieldGroup = fieldGroup;

        initComponents();
    }

    /**
     * The dummy label must exist before the top and centre panes are built, because their icons
     * bind to its text fill.
     */
    private void initComponents() {
        mDummyLabel = new Label("");
        mDummyLabel.getStyleClass().add("baseValues");
        mDummyLabel.setVisible(false);
        HBox dummy = new HBox();
        dummy.getChildren().add(mDummyLabel);
        setLeft(dummy);

        setTop(initTopPane());
        setCenter(initCenterPane());

        // A null connection value is treated as disconnected and disables the connection-dependent
        // buttons.
        mMbFunctions.getObsSerialPortConnected().addObserverGui((observable, oldValue, newValue) -> {
            onSerialConnectionStateChanged(Objects.requireNonNullElse(newValue, false));
        });
        // Stores an export snapshot for diagnostics; it already includes the fields this pane just
        // registered for the selected device.
        DiagnosticsData.sMbFields = getMbFieldsString();
    }

    private Pane initTopPane() {
        // Top settings pane
        HBox pane = new HBox(4);
        pane.setPadding(new Insets(8));
        // Settings groups get read, write all, import and export buttons; auto-refresh groups get
        // read and an auto-refresh toggle; any other group gets an empty bar.
        if (mFieldGroup.getAttributes().contains(MbAttribute.IS_SETTINGS)) {   // for Settings Group

            // Read all fields
            Button btn = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_UP, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
            ((FontIcon) btn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            btn.getStyleClass().add("commandButton");
            Tooltip tp = new Tooltip(Bundle.getString("powercmc.common.panes.fields.read.from.device"));
            tp.setShowDuration(Duration.minutes(1));
            btn.setTooltip(tp);
            mConnectionEnabledNodes.add(btn);
            pane.getChildren().add(btn);
            btn.setOnAction(event -> {
                onReadAllFields();
            });

            // Write all fields
            Button btn1 = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
            ((FontIcon) btn1.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            btn1.getStyleClass().add("commandButton");
            Tooltip tp1 = new Tooltip(Bundle.getString("powercmc.common.panes.fields.write.to.device"));
            tp1.setShowDuration(Duration.minutes(1));
            btn1.setTooltip(tp1);
            mConnectionEnabledNodes.add(btn1);
            btn1.setOnAction(event -> {
                // Writes the settings fields of every settings pane of the selected device, not
                // only this pane's, in the map's iteration order.
                for (MbFxField field : ofSelectedDevice(mMbFxSettingsFieldsMaps).values()) {
                    field.onWrite();
                }
            });
            pane.getChildren().add(btn1);

            // Read all fields from file
            Button btn2 = Controls.getBtn(FontIcon.of(MaterialDesignF.FILE_IMPORT_OUTLINE, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
            ((FontIcon) btn2.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            btn2.getStyleClass().add("commandButton");
            Tooltip tp2 = new Tooltip(Bundle.getString("powercmc.common.panes.fields.read.from.file"));
            tp2.setShowDuration(Duration.minutes(1));
            btn2.setTooltip(tp2);
            pane.getChildren().add(btn2);
            btn2.setOnAction(event -> {
                // Offers .pms and .set files; a cancelled choice arrives as null and changes
                // nothing.
                BaseFxService.get().showFileChooser(getScene(), true, new String[]{"Settings", "Settings"}, new String[]{"pms", "set"}, file -> {
                    if (file == null) {
                        return;
                    }
                    parseSettingsFile(file);
                });
            });

            // Write all fields to file
            Button btn3 = Controls.getBtn(FontIcon.of(MaterialDesignF.FILE_EXPORT_OUTLINE, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
            ((FontIcon) btn3.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            btn3.getStyleClass().add("commandButton");
            Tooltip tp3 = new Tooltip(Bundle.getString("powercmc.common.panes.fields.write.to.file"));
            tp3.setShowDuration(Duration.minutes(1));
            btn3.setTooltip(tp3);
            btn3.setOnAction(event -> {
                saveFieldsToFile();
            });
            pane.getChildren().add(btn3);

        } else if (mFieldGroup.getAttributes().contains(MbAttribute.REFRESH_AUTO)) {   // for auto-refresh group

            // Read all fields
            Button btn = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_UP, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
            ((FontIcon) btn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            btn.getStyleClass().add("commandButton");
            Tooltip tp = new Tooltip(Bundle.getString("powercmc.common.panes.fields.read.from.device"));
            tp.setShowDuration(Duration.minutes(1));
            btn.setTooltip(tp);
            mConnectionEnabledNodes.add(btn);
            pane.getChildren().add(btn);
            btn.setOnAction(event -> {
                onReadAllFields();
            });

            // Auto refresh
            ToggleButton toggleAutoRefresh = Controls.getToggleBtn(FontIcon.of(MaterialDesignC.CACHED, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
            ((FontIcon) toggleAutoRefresh.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            toggleAutoRefresh.getStyleClass().add("commandButton");
            // The rotation plays only while the toggle is on, as a visual cue that polling is
            // active.
            Animation animation = FxEffects.addContinousRotateAnimation(toggleAutoRefresh.getGraphic());
            pane.getChildren().add(toggleAutoRefresh);
            toggleAutoRefresh.selectedProperty().addListener((observable, oldValue, newValue) -> {
                mIsAutoRefresh = newValue;
                if (newValue) {
                    animation.play();
                } else {
                    animation.stop();
                }
            });
            // Connecting turns auto-refresh on automatically; disconnecting turns it off and
            // disables the toggle so it cannot be re-enabled without a port.
            mMbFunctions.getObsSerialPortConnected().addObserverGui((observable, oldValue, newValue) -> {
                boolean connected = Objects.requireNonNullElse(newValue, false);
                toggleAutoRefresh.setSelected(connected);
                toggleAutoRefresh.setDisable(!connected);
            });
            // Polls every 1000 ms. It reads only while this tab is selected, the toggle is on and
            // the port is connected. An interrupt ends the thread. Any other exception is
            // swallowed and the loop continues.
            Thread refreshThread = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(1000);
                        // readFields runs on this background thread, not on the FX thread.
                        if (mIsPaneVisible && mIsAutoRefresh && mMbFunctions.getObsSerialPortConnected().getValue()) {
                            LOG.info("Refreshing pane group " + mFieldGroup.getName());
                            mMbFunctions.readFields(mMbFieldsReadable);
                        }
                    } catch (InterruptedException ex) {
                        return;
                    } catch (Exception ex) {
                        //ignore
                    }
                }
            }, "Pane group " + BrandOptions.getDeviceModel() + " - " + mFieldGroup.getName() + " refresh");
            // Daemon, so a thread left looping does not keep the JVM alive at exit.
            refreshThread.setDaemon(true);
            refreshThread.start();
        }
        return pane;
    }

    /**
     * The text is built before the chooser opens, so the file holds the control values from the
     * moment of the click. Any write failure is logged and shown as an error notification.
     */
    public void saveFieldsToFile() {
        String fieldsAsString = getMbFieldsString();
        BaseFxService.get().showFileChooser(getScene(), false, new String[]{"Settings"}, new String[]{"pms"}, file -> {
            if (file == null) {
                return;
            }
            try (OutputStream os = new FileOutputStream(file)) {
                // getBytes() encodes with the platform default charset.
                os.write(fieldsAsString.getBytes());
            } catch (Exception e) {
                LOG.info(e);
                DlgNotification.showNotification(getScene(), DlgNotification.Type.ERROR, //
                        Bundle.getString("com.garvolin.lib.fx.error"), //
                        Bundle.getString("powercmc.common.panes.fields.write.to.file") + ": " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Output is two header lines ("#Device:" and "#Timestamp:") and then one line per field of the
     * selected device's map, as address, value and name separated by tabs. For example, address 26
     * with value 12.5 gives "0x001A\t12.5\t<name>". The lines follow HashMap order, not address
     * order. The result is also stored in DiagnosticsData.
     */
    public static String getMbFieldsString() {
        StringBuilder builder = new StringBuilder();
        builder.append("#Device:\t").append(BrandOptions.getDeviceModel().getName()).append("\n");
        builder.append("#Timestamp:\t").append(DATE_FORMAT.format(new Date())).append("\n");
        for (MbFxField field : getMbFxFieldsMap().values()) {
            if(field.getGetDoubleFromControl() != null) {
                //skip fields without a value getter
                builder.append(String.format("0x%04X", field.getMbField().getAddress()));
                builder.append("\t");
                double d = field.getGetDoubleFromControl().get();
                builder.append(Double.toString(d).replace(',', '.'));
                builder.append("\t");
                builder.append(field.getMbField().getName());
                builder.append("\n");
            }
        }
        DiagnosticsData.sMbFields = builder.toString();
        return builder.toString();
    }

    /**
     * Lines starting with "#" are headers. For .pms, a "Device" header is checked against the
     * current model's series when connected; a mismatch shows an error and stops reading. When
     * disconnected, that header switches the selected model. For .set, any header whose first
     * column lacks "DCW20" stops the import. Other lines with at least two tab-separated columns
     * set a control from address and value; nothing is written to the device here.
     */
    private void parseSettingsFile(File file) {
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] split = line.split("\t");
                    String fileExtension = getExtension(file);
                    // Header handling runs before data parsing, so a rejected header stops the
                    // import before later data lines are applied, although data lines above it
                    // have already been set.
                    if (line.startsWith("#")) {
                        if (fileExtension.equalsIgnoreCase("pms")) {
                            if (split.length >= 2 && split[0].contains("Device")) {
                                String settingsDeviceSeries = Devices.getDeviceSeriesTDK(split[1]);
                                String currentDeviceSeries = Devices.getDeviceSeriesTDK(BrandOptions.getDeviceModel().getName());
                                if (mMbFunctions.getObsSerialPortConnected().getValue()) {
                                    if (!settingsDeviceSeries.equals(currentDeviceSeries)) {
                                        DlgNotification.showNotification(getScene(), DlgNotification.Type.ERROR, //
                                                Bundle.getString("com.garvolin.lib.fx.error"), //
                                                Bundle.getString("com.garvolin.lib.fx.invalid.settings.file"));
                                        break;
                                    }
                                } else {
                                    BrandOptions.getDeviceBrand();
                                    Device pmsDevice = Devices.lookup(BrandOptions.getDeviceBrand(), split[1]);
                                    // After the switch, getMbFxFieldsMap() resolves against the
                                    // newly selected model, so the data lines that follow are
                                    // matched in that model's address map.
                                    BrandOptions.setDeviceModel(pmsDevice);
                                    // Observers of the connection pane's selected device are told
                                    // of the model taken from the file.
                                    MbPaneConnection.getInstance().getObsSelectedDevice().notifyObservers(pmsDevice);
                                }
                            }
                        } else if (fileExtension.equalsIgnoreCase("set") && !split[0].contains("DCW20")) {
                            DlgNotification.showNotification(getScene(), DlgNotification.Type.ERROR, //
                                    Bundle.getString("com.garvolin.lib.fx.error"), //
                                    Bundle.getString("com.garvolin.lib.fx.invalid.settings.file"));
                            break;
                        }
                    } else if (split.length >= 2) {
                        if (fileExtension.equalsIgnoreCase("pms")) {
                            try {
                                // Skips a two-character prefix and reads hex, e.g. "0x001A" gives
                                // 26. Addresses not in the device's map are ignored. A malformed
                                // line is logged and skipped without stopping the import.
                                int addr = Integer.parseInt(split[0].substring(2), 16);
                                double value = getValueNormalized(split);
                                MbFxField fxField = getMbFxFieldsMap().get(addr);
                                if (fxField != null) {
                                    // Only the on-screen control changes; the device gets the
                                    // value when the user writes it.
                                    fxField.getSetControlFromDouble().set(value);
                                }
                            } catch (Exception e) {
                                LOG.info(e);
                            }
                        } else if (fileExtension.equalsIgnoreCase("set")) {
                            try {
                                // Parsed exactly like the .pms data lines: hex address after a
                                // two-character prefix, then a normalized value.
                                int addr = Integer.parseInt(split[0].substring(2), 16);
                                double value = getValueNormalized(split);
                                MbFxField fxField = getMbFxFieldsMap().get(addr);
                                if (fxField != null) {
                                    fxField.getSetControlFromDouble().set(value);
                                }
                            } catch (Exception e) {
                                LOG.info(e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.info(e);
        }
    }

    /**
     * Tries a plain parse first and falls back to a comma decimal separator, e.g. "12,5" gives
     * 12.5. If both fail, NumberFormatException reaches the caller's catch, which logs and skips
     * the line.
     */
    private static double getValueNormalized(String[] split) {
        double value;
        try {
            value = Double.parseDouble(split[1]);
        } catch (NumberFormatException e) {
            value = Double.parseDouble(split[1].replace(',', '.'));
        }
        return value;
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.pms" gives "pms". A name without a dot gives
     * "", which matches neither import branch, so such a file changes nothing.
     */
    private static String getExtension(File file) {
        String name = file.getName();
        int lastDot = name.lastIndexOf('.');
        return lastDot == -1 ? "" : name.substring(lastDot + 1);
    }

    /**
     * mLocalPane is pointed at the top grid first so that fields listed before any subgroup are
     * placed directly in it.
     */
    private ScrollPane initCenterPane() {
        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(8));
        gridPane.setHgap(8);
        gridPane.setVgap(5);

        int row = 0;
        mLocalPane = gridPane;
        row = addFieldsToPanel(gridPane, mFieldGroup.getChildren(), row);

        ScrollPane scrollPane = new ScrollPane(gridPane);
        scrollPane.setFitToWidth(true);

        return scrollPane;
    }

    /**
     * Walks the children recursively. A SUBGROUP gets a titled pane with its own grid, appended at
     * the next free row of the given grid, and its children are added starting at row 0 of that
     * new grid. A FIELD is added to whichever grid mLocalPane currently holds. Returns the next
     * free row of that grid.
     */
    private int addFieldsToPanel(GridPane pane, List<MbField> fields, int row) {
        int colCounter = 0;
        for (MbField field : fields) {
            switch (field.getFieldType()) {
                case SUBGROUP:
                    FxTitledPane subGroupPane = new FxTitledPane();
                    subGroupPane.setText(field.getLocaleName());

                    // The ".title" header node exists only once the skin is created, so the
                    // tooltip is installed when the skin appears rather than right after
                    // construction.
                    subGroupPane.skinProperty().addListener((obs, oldSkin, newSkin) -> {
                        if (newSkin != null) {
                            Node headerRegion = subGroupPane.lookup(".title");
                            if (headerRegion != null) {
                                Tooltip tp = new Tooltip(Bundle.getString(field.getKey()));
                                tp.setShowDuration(Duration.minutes(1));
                                Tooltip.install(headerRegion, tp);
                            }
                        }
                    });

                    mLocalPane = new GridPane();
                    mLocalPane.setHgap(5);
                    mLocalPane.setVgap(5);

                    // Widths for label, range, main control, read button and write button; the
                    // last column fills the remaining width.
                    ColumnConstraints col1 = new ColumnConstraints();
                    col1.setPrefWidth(400);
                    ColumnConstraints col2 = new ColumnConstraints();
                    col2.setPrefWidth(200);
                    ColumnConstraints col3 = new ColumnConstraints();
                    col3.setPrefWidth(275);
                    ColumnConstraints col4 = new ColumnConstraints();
                    col4.setPrefWidth(75);
                    col4.setHalignment(HPos.CENTER);
                    ColumnConstraints col5 = new ColumnConstraints();
                    col5.setPrefWidth(75);
                    col5.setHalignment(HPos.CENTER);
                    ColumnConstraints col6 = new ColumnConstraints();
                    col6.setFillWidth(true);
                    mLocalPane.getColumnConstraints().addAll(col1, col2, col3, col4, col5, col6);

                    subGroupPane.setContent(mLocalPane);
                    pane.add(subGroupPane, colCounter, pane.getRowCount());
                    // Keeps the subgroup slightly narrower than the grid, e.g. 985 px inside a
                    // 1000 px grid, with the rest left as margin.
                    subGroupPane.prefWidthProperty().bind(pane.widthProperty().multiply(0.985));
                    row = 0;
                    // Nested subgroups are also added to the top-level grid passed in here, one
                    // below another, rather than inside their parent subgroup.
                    row = addFieldsToPanel(pane, field.getChildren(), row);
                    break;
                case FIELD:
                    // Skipping here also keeps the field out of mMbFieldsReadable and the address
                    // maps.
                    if (field.getAttributes().contains(MbAttribute.IS_MANUFACTURER) && !mIsShowMfr) {
                        continue;
                    }
                    if (field.getAttributes().contains(MbAttribute.IS_MANUFACTURER)){
                        LOG.info("Mfr group");
                    }
                    row = addFieldToPanel(mLocalPane, field, row);
                    break;
                default:
                    break;
            }
        }
        return row;
    }

    /**
     * Creates the field's controls, places them in the given row, registers the field and returns
     * row + 1. Example range text: min 0, max 60 and unit "V" give " [0 ... 60V]". The read and
     * write controls are assumed to be Buttons with FontIcon graphics; anything else fails the
     * casts.
     */
    private int addFieldToPanel(GridPane pane, MbField field, int row) {
        MbFxField mbFxField = new MbFxField(mMbFunctions, field);

        String strRange = " [" + DECIMAL_FORMAT_DEFAULT.format(field.getUserValueMin())
                + " ... " + DECIMAL_FORMAT_DEFAULT.format(field.getUserValueMax()) + field.getLocaleUnit() + "]";
        // Discrete inputs and coils have no numeric range, so no range text is shown.
        switch (field.getModbusType()) {
            case DISC_IN:
            case COIL:
                strRange = "";
                break;
        }
        // On Android the name and range share one label spanning the label and range columns; on
        // other platforms they sit in separate columns.
        if (BaseService.get().getPlatform() == ServicePlatform.ANDROID) {
            Label lbl = new Label(field.getLocaleName() + strRange);
            pane.add(lbl, COL_LABEL, row, 2, 1);
        } else {
            if (mbFxField.getLabel() != null) {
                pane.add(mbFxField.getLabel(), COL_LABEL, row);
            }
            Label lbl = new Label(strRange);
            pane.add(lbl, COL_LIMITS, row);
        }
        // The main control is stretched to fill its cell and drawn bold.
        if (mbFxField.getMainRegion() != null) {
            Region region = mbFxField.getMainRegion();
            region.setMaxWidth(Double.MAX_VALUE);
            region.setMaxHeight(Double.MAX_VALUE);
            GridPane.setFillWidth(region, true);
            region.setStyle("-fx-font-weight: bold;");
            pane.add(region, COL_MAIN_CTRL, row);
        }

        if (mbFxField.getReadControl() != null) {
            Button rdBtn = (Button) mbFxField.getReadControl();
            Tooltip rdBtnTp = new Tooltip(Bundle.getString("powercmc.common.panes.fields.read.from.device"));
            rdBtnTp.setShowDuration(Duration.minutes(1));
            rdBtn.setTooltip(rdBtnTp);
            ((FontIcon) rdBtn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            pane.add(rdBtn, COL_READ_CTRL, row);
        }

        if (mbFxField.getWriteControl() != null) {
            Button wrBtn = (Button) mbFxField.getWriteControl();
            Tooltip wrBtnTp = new Tooltip(Bundle.getString("powercmc.common.panes.fields.write.to.device"));
            wrBtnTp.setShowDuration(Duration.minutes(1));
            wrBtn.setTooltip(wrBtnTp);
            ((FontIcon) wrBtn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
            pane.add(wrBtn, COL_WRITE_CTRL, row);
        }

        // Every field shown is registered for group reads and in its device's address map. Hidden
        // manufacturer fields never reach here.
        mMbFieldsReadable.add(field);
        getMbFxFieldsMap().put(field.getAddress(), mbFxField);
        // Settings-group fields are also registered for "write all" under the same address key.
        if (mFieldGroup.getAttributes().contains(MbAttribute.IS_SETTINGS)) {
            ofSelectedDevice(mMbFxSettingsFieldsMaps).put(field.getAddress(), mbFxField);
        }
        row++;

        return row;
    }

    /**
     * Does nothing while disconnected; otherwise reads only this pane's fields.
     */
    private void onReadAllFields() {
        if (mMbFunctions.getObsSerialPortConnected().getValue()) {
            mMbFunctions.readFields(mMbFieldsReadable);
        }
    }

    /**
     * Enables the collected nodes when connected and disables them otherwise.
     */
    private void onSerialConnectionStateChanged(boolean state) {
        for (Node node : mConnectionEnabledNodes) {
            node.setDisable(!state);
        }
    }

    /**
     * Address map of the currently selected model; it is created empty on first access.
     */
    public static Map<Integer, MbFxField> getMbFxFieldsMap() {
        return ofSelectedDevice(mMbFxFieldsMaps);
    }

    /**
     * The result depends on the model selected at the time of the call, so switching models
     * switches which map all callers see.
     */
    private static Map<Integer, MbFxField> ofSelectedDevice(Map<Device, Map<Integer, MbFxField>> maps) {
        return maps.computeIfAbsent(BrandOptions.getDeviceModel(), device -> new HashMap<>());
    }

    /**
     * True means this pane's tab became selected. That opens the refresh gate and also triggers
     * one immediate read when the port is connected.
     */
    @Override
    public void onSelectionStateChanged(boolean state) {
        mIsPaneVisible = state;
        if (state) {
            onReadAllFields();
        }
    }

    @Override
    public String toString() {
        return "PaneGroup: " + mFieldGroup.getName();
    }
}
