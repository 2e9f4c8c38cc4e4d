/*
 * Shows the device's event log in a table, with buttons to refresh it from the device, export it
 * to CSV and clear it. MbEvents holds the records; the pane observes its event list and mirrors it
 * into mTableRows, keeping exactly one Row per record through mMapEvents so that existing rows are
 * kept, missing ones added and vanished ones removed. Connecting the serial port resets and
 * refreshes the events, and while a refresh runs the refresh and clear buttons are disabled and
 * the refresh icon spins. Row adapts each record for the TableView by resolving its identifier to
 * a table field used for naming and formatting, and mEventCountProperty publishes the current row
 * count.
 */
package com.garvolin.powercmc.view.common;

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

import java.io.FileOutputStream;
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

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

public class MbPaneEvents extends BorderPane implements TabCustom.ISelection {
    static final Logger LOG = Logger.getLogger(MbPaneEvents.class);
    private final int ICON_SIZE = 35;
    private final int BUTTON_SIZE = 50;
    private static Color ICON_COLOR = Color.rgb(0, 70, 173);
    private final MbFunctions mMbFunctions;
    private MbTable mMbTable;
    private final MbEvents mMbEvents = new MbEvents(57344);
    private TableView<Row> mTableView;
    /**
     * Maps each shown record to its row, keyed by MbEventRecord's equals and hashCode;
     * ConcurrentHashMap lets the observer remove entries while iterating entrySet without a
     * ConcurrentModificationException.
     */
    private final Map<MbEventRecord, Row> mMapEvents = new ConcurrentHashMap<>();
    private final ObservableList<Row> mTableRows = FXCollections.observableArrayList();
    private Button mBtnRefresh;
    private Button mBtnClearTable;
    private Animation mRefrehAnimation;
    /**
     * An invisible label styled "baseValues"; all three button icons bind their color to its text
     * fill, so the stylesheet colour for that class colours the icons. It is placed on the left of
     * the pane so that it is part of the scene and CSS is applied to it.
     */
    private Label mDummyLabel;
    /**
     * Updated by the events observer to the number of table rows, 0 when the list is empty.
     */
    private SimpleIntegerProperty mEventCountProperty = new SimpleIntegerProperty(0);

    /**
     * Fallback for event identifiers with no field in the table, so each Row always has a field to
     * take a name and formatter from.
     */
    private static final MbField MB_FIELD_UNDEFINED = new MbFieldGroup(MbFieldType.GROUP, 0, MbUserType.UNDEFINED, null, "", 0.0, 0.0, 0.0, "", "", null, null);

    public MbPaneEvents(MbFunctions mbFunctions, MbTable mbTable) {
        mMbFunctions = mbFunctions;
        mMbTable = mbTable;
        initComponents();
        // On connect the events are reset and reloaded; the refresh and clear buttons follow the
        // connection state and start disabled.
        mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) -> {
            if (nv) {
                mMbEvents.reset();
                mMbEvents.refresh(mMbFunctions);
            }
            mBtnRefresh.setDisable(!nv);
            mBtnClearTable.setDisable(!nv);
        });
    }

    private void initComponents() {
        mDummyLabel = new Label("");
        mDummyLabel.getStyleClass().add("baseValues");
        mDummyLabel.setVisible(false);

        HBox dummy = new HBox();
        dummy.getChildren().add(mDummyLabel);
        setLeft(dummy);

        setTop(initTopPane());
        setCenter(initCenterPane());
    }

    private Node initTopPane() {
        VBox headerContainer = new VBox();

        HBox headerPane = new HBox();
        Label devicesLabel = new Label("Events");
        devicesLabel.getStyleClass().add("titleLabel");
        headerPane.getStyleClass().add("titlebar");
        headerPane.getChildren().add(devicesLabel);
        headerContainer.getChildren().add(headerPane);

        HBox pane = new HBox(4.0);
        pane.setPadding(new Insets(8.0));
        mBtnRefresh = Controls.getBtn(FontIcon.of(MaterialDesignC.CACHED, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
        mBtnRefresh.getStyleClass().add("commandButton");
        ((FontIcon) mBtnRefresh.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        // Played and stopped by the refresh-in-progress observer below.
        mRefrehAnimation = FxEffects.addContinousRotateAnimation(mBtnRefresh.getGraphic());
        mBtnRefresh.setDisable(true);
        mBtnRefresh.setTooltip(new Tooltip("Refresh"));
        pane.getChildren().add(mBtnRefresh);
        mBtnRefresh.setOnAction(event -> {
            // Same reset-then-refresh sequence as on connect.
            mMbEvents.reset();
            mMbEvents.refresh(mMbFunctions);
        });

        Button btnExportToFile = Controls.getBtn(FontIcon.of(MaterialDesignT.TABLE_ARROW_LEFT, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
        ((FontIcon) btnExportToFile.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        btnExportToFile.getStyleClass().add("commandButton");
        btnExportToFile.setTooltip(new Tooltip("Export to file"));
        pane.getChildren().add(btnExportToFile);
        btnExportToFile.setOnAction(event -> {
            // Exports the rows in on-screen order, newest first, with the localized column names
            // as header. getTimestampLog is used so the file has the same timestamp format on
            // every platform. A name or value that holds a comma, a quote or a line break is
            // quoted. A null file means the chooser was cancelled, and nothing is written.
            BaseFxService.get().showFileChooser(getScene(), false, new String[]{Bundle.getString("general.csv.file.description")},
                    new String[]{Bundle.getString("general.csv.file.ext")}, file -> {

                        if (file == null) {
                            return;
                        }
                        StringBuilder str = new StringBuilder();
                        final String separator = ",";
                        str.append(Bundle.getString("powercmc.common.event.table.col.timestamp"));
                        str.append(separator);
                        str.append(Bundle.getString("powercmc.common.event.table.col.address"));
                        str.append(separator);
                        str.append(Bundle.getString("powercmc.common.event.table.col.name"));
                        str.append(separator);
                        str.append(Bundle.getString("powercmc.common.event.table.col.value1"));
                        str.append(separator);
                        str.append(Bundle.getString("powercmc.common.event.table.col.value2"));
                        str.append("\n");
                        for (Row row : mTableRows) {
                            // Timestamp and address are not passed through csvValue; the address
                            // form 0x%04X never holds a comma.
                            str.append(row.getTimestampLog());
                            str.append(separator);
                            str.append(row.getAddress());
                            str.append(separator);
                            str.append(csvValue(row.getName()));
                            str.append(separator);
                            str.append(csvValue(row.getValue1()));
                            str.append(separator);
                            str.append(csvValue(row.getValue2()));
                            str.append("\n");
                        }
                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            // getBytes() uses the platform default charset, so non-ASCII names are
                            // encoded in whatever that charset is; any write error is logged and
                            // shown in an error dialog.
                            fos.write(str.toString().getBytes());
                            fos.close();
                        } catch (Exception e) {
                            LOG.warning(e);
                            DlgNotification.showNotification(getScene(), DlgNotification.Type.ERROR,
                                    Bundle.getString("com.garvolin.lib.fx.error"), e.getLocalizedMessage());
                        }

                    });
        });

        mBtnClearTable = Controls.getBtn(FontIcon.of(MaterialDesignT.TRASH_CAN_OUTLINE, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
        ((FontIcon) mBtnClearTable.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        mBtnClearTable.getStyleClass().add("commandButton");
        mBtnClearTable.setDisable(true);
        mBtnClearTable.setTooltip(new Tooltip("Clear table"));
        pane.getChildren().add(mBtnClearTable);
        // Only mMbEvents is touched here; the table changes only through the observer on its event
        // list.
        mBtnClearTable.setOnAction(event -> mMbEvents.clear());

        // Both buttons are disabled during a refresh and enabled again when it ends, independent
        // of the connection observer.
        mMbEvents.getRefresInProgress().addObserverGui((obs, ov, nv) -> {
            mBtnRefresh.setDisable(nv);
            mBtnClearTable.setDisable(nv);
            if (nv) {
                mRefrehAnimation.play();
            } else {
                mRefrehAnimation.stop();
            }
        });

        headerContainer.getChildren().add(pane);
        return headerContainer;
    }

    private Node initCenterPane() {
        mTableView = new TableView<>();
        mTableView.setEditable(false);
        // Columns are not squeezed to the table width; autoFitTable is run again whenever the
        // table width changes.
        mTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        mTableView.widthProperty().addListener((obs, ov, nv) -> TlnFxUtils.autoFitTable(mTableView));

        TableColumn<Row, String> colNumber = new TableColumn<>("#");
        TableColumn<Row, String> colTimestamp = new TableColumn<>(Bundle.getString("powercmc.common.event.table.col.timestamp"));
        TableColumn<Row, String> colAddress = new TableColumn<>(Bundle.getString("powercmc.common.event.table.col.address"));
        TableColumn<Row, String> colName = new TableColumn<>(Bundle.getString("powercmc.common.event.table.col.name"));
        TableColumn<Row, String> colValue1 = new TableColumn<>(Bundle.getString("powercmc.common.event.table.col.value1"));
        TableColumn<Row, String> colValue2 = new TableColumn<>(Bundle.getString("powercmc.common.event.table.col.value2"));

        // PropertyValueFactory looks up the public getters of Row by reflection (for example
        // "number" reaches getNumber), so Row and these getters must stay public.
        colNumber.setCellValueFactory(new PropertyValueFactory("number"));
        colTimestamp.setCellValueFactory(new PropertyValueFactory("timestamp"));
        colAddress.setCellValueFactory(new PropertyValueFactory("address"));
        colName.setCellValueFactory(new PropertyValueFactory("name"));
        colValue1.setCellValueFactory(new PropertyValueFactory("value1"));
        colValue2.setCellValueFactory(new PropertyValueFactory("value2"));

        mTableView.getColumns().addAll(colNumber, colTimestamp, colAddress, colName, colValue1, colValue2);
        // Gives every column the same width limits before autoFitTable adjusts them.
        for (TableColumn<Row, ?> col : mTableView.getColumns()) {
            col.setMinWidth(10);
            col.setPrefWidth(75);
            col.setMaxWidth(5000);
        }
        mTableView.setItems(mTableRows);
        mMbEvents.getObservableEvents().addObserverGui((obs, value) -> {
            // Walks the list from its last index and inserts each unseen record at the top, so new
            // records keep the list's order among themselves above the rows already shown.
            // Example: rows [b, c] and list [a, b, c, d] give [a, d, b, c].
            int i = value.size() - 1;
            if (value.size() > 0) {
                for (; i >= 0; i--) {
                    final MbEventRecord event = value.get(i);
                    if (!mMapEvents.containsKey(event)) {
                        Row row = new Row(event);
                        mTableRows.add(0, row);
                        mMapEvents.put(event, row);
                    }
                }
                // Second pass removes rows whose record is no longer in the list, keeping
                // mMapEvents and mTableRows in step.
                for (Map.Entry<MbEventRecord, Row> entry : mMapEvents.entrySet()) {
                    if (!value.contains(entry.getKey())) {
                        mMapEvents.remove(entry.getKey());
                        mTableRows.remove(entry.getValue());
                    }
                }
                mEventCountProperty.setValue(mTableRows.size());
                TlnFxUtils.autoFitTable(mTableView);
            } else {
                mMapEvents.clear();
                mTableRows.clear();
                mEventCountProperty.setValue(0);
            }
        });
        return mTableView;
    }

    /**
     * Quotes a value holding a comma, quote or line break and doubles inner quotes; (?s) lets .
     * match line breaks so multi-line values are tested as a whole. Example: a"b,c becomes
     * "a""b,c"; plain text is returned unchanged.
     */
    private static String csvValue(String value) {
        return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /**
     * Inner, non-static class because it reads mMbTable; rows are created only by the events
     * observer.
     */
    public class Row {
        private final MbEventRecord mEvent;
        private final MbField mMbField;
        private final MbFormat mMbFormat;

        private Row(MbEventRecord event) {
            mEvent = event;
            MbField field = mMbTable.getFieldFromAddress(mEvent.getIdentifier());
            if (field == null) {
                field = MB_FIELD_UNDEFINED;
            }
            mMbField = field;
            mMbFormat = new MbFormat(mMbField);
        }

        public String getNumber() {
            return "" + mEvent.getIdx();
        }

        /**
         * Android gets toString2L, other platforms toString; the CSV export uses getTimestampLog,
         * which is always toString.
         */
        public String getTimestamp() {
            if (BaseService.get().getPlatform() == ServicePlatform.ANDROID) {
                return mEvent.getDateAndTime().toString2L();
            } else {
                return mEvent.getDateAndTime().toString();
            }
        }

        public String getTimestampLog() {
            return mEvent.getDateAndTime().toString();
        }

        public String getAddress() {
            // Four-digit upper-case hex, e.g. identifier 4660 gives "0x1234".
            return String.format("0x%04X", mEvent.getIdentifier());
        }

        public String getName() {
            return mMbField.getLocaleName();
        }

        /**
         * If formatting throws, the stack trace is printed and the raw first value is shown
         * instead.
         */
        public String getValue1() {
            String str;
            try {
                str = mMbFormat.format(mEvent.getValue1());
                return str;
            } catch (Exception e) {
                e.printStackTrace();
                return "" + mEvent.getValue1();
            }
        }

        public String getValue2() {
            // The second value is formatted with the first value passed in as well.
            return mMbFormat.formatLogValue2(mEvent.getValue1(), mEvent.getValue2());
        }
    }

    public SimpleIntegerProperty getEventCountProperty() {
        return mEventCountProperty;
    }

    /**
     * Selection changes are ignored here; events load on connect or through the refresh button.
     */
    @Override
    public void onSelectionStateChanged(boolean state) {

    }


}
