/*
 * Edits a persisted list of Modbus TCP endpoints (name, host, port). The constructor reads a
 * tab-separated file under the data root into mAvailablePorts. Each time the dialog is shown, the
 * table rows are rebuilt from that list, so edits abandoned with the close button are lost. The OK
 * button turns the rows back into SerialPortTcp objects, rewrites the whole file, fires
 * mEventsPortsChanged and hides the dialog; listeners then read getAvailablePorts.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.TlnFxUtils;
import com.garvolin.lib.fx.gui.dlg.Dlg;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.observe.EventObservable;
import com.garvolin.lib.serial_port.SerialPortTcp;
import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

public class DlgMbTcpConnections extends Dlg {
    static final Logger LOG = Logger.getLogger(DlgMbTcpConnections.class);

    private TableView<Row> mTableView;
    /**
     * Backing items of the table. Each Row holds live input controls, and these rows, not
     * mAvailablePorts, are what the user edits.
     */
    private final ObservableList<Row> mTableRows = FXCollections.observableArrayList();

    private final File mFile;

    /**
     * Saved endpoints; only the OK button replaces them, and other code reads them through
     * getAvailablePorts.
     */
    private final List<SerialPortTcp> mAvailablePorts = new ArrayList<>();
    /**
     * Fired after every OK press, even when writing the file failed.
     */
    private final EventObservable mEventsPortsChanged = new EventObservable();



    public DlgMbTcpConnections() {
        mFile = new File(BaseService.get().getDataRootDir() + "/modbus-tcp-connetions.mbc");

        setPane(getContent());
        setMinWidthRatio(0.8);

        /* read the list at startup */
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mFile)))) {
            while (true) {
                final String line = br.readLine();
                if(line == null) {
                    break;
                }
                final String[] split = line.split("\t");
                if(split.length < 3) {
                    continue;
                }
                final String name = split[0].trim();
                final String host = split[1].trim();
                // A non-numeric port throws and ends the whole read at that line; endpoints parsed
                // before it stay in the list.
                final int port = Integer.parseInt(split[2].trim());
                mAvailablePorts.add(new SerialPortTcp(name, host, port));
            }
            br.close();
        }catch (Exception e) {
            LOG.warning(e);
        }

        //fill the dialog list at open
        getEventShow().addObserver((obs) -> {
            mTableRows.clear();
            for(SerialPortTcp port: mAvailablePorts) {
                mTableRows.add(new Row(port.getName(), port.getRemoteHost(), port.getRemotePort()));
            }
        });
    }



    private Pane getContent() {
        FlowPane pane = new FlowPane();
        pane.setOrientation(Orientation.VERTICAL);
        pane.setColumnHalignment(HPos.CENTER);
        pane.setRowValignment(VPos.CENTER);
        pane.setAlignment(Pos.CENTER);
        {
            BorderPane borderPane = new BorderPane();
            borderPane.setBackground(FxEffects.DEFAULT_BACKGROUND);
            borderPane.setEffect(FxEffects.DROP_SHADOW);
            borderPane.setPadding(new Insets(2));
            pane.getChildren().add(borderPane);

            //-----------------------------------------
            {
                BorderPane topPane = new BorderPane();

                final Button btnOk = Controls.getBtn(
                        FontIcon.of(MaterialDesignC.CHECK, 25, Color.GREEN));
                btnOk.getStyleClass().add("commandButton");
                btnOk.setOnAction(event -> {
                    //save it
                    mAvailablePorts.clear();
                    for(Row row: mTableRows) {
                        mAvailablePorts.add(
                                new SerialPortTcp(row.getName().getText(), row.getHost().getText(),
                                        row.getPort().getValue()));
                    }
                    try {
                        StringBuilder text = new StringBuilder();
                        for(SerialPortTcp port: mAvailablePorts) {
                            text.append(port.getName());
                            text.append("\t");
                            text.append(port.getRemoteHost());
                            text.append("\t");
                            text.append(port.getRemotePort());
                            text.append("\n");
                        }//for
                        // The file is overwritten in full. getBytes uses the platform default
                        // charset, as does the InputStreamReader that reads it back.
                        FileOutputStream fos = new FileOutputStream(mFile);
                        try {
                            fos.write(text.toString().getBytes());
                        } finally {
                            fos.close();
                        }

                    }catch (Exception e) {
                        LOG.warning(e);
                    }
                    //====================================================
                    mEventsPortsChanged.notifyObservers();
                    hide();
                });

                topPane.setLeft(btnOk);

                {
                    Button btnClose = Controls.getBtn(
                            FontIcon.of(MaterialDesignC.CLOSE, 25, Color.RED));
                    btnClose.getStyleClass().add("commandButton");
                    // Closes without copying rows back, so edits are dropped; the next show
                    // rebuilds the rows from mAvailablePorts.
                    btnClose.setOnAction(event -> hide());

                    topPane.setRight(btnClose);
                }

                Label lblTitle = new Label(
                        Bundle.getString("powercmc.common.connection.tcp.edit.connections"));
                topPane.setCenter(lblTitle);
                borderPane.setTop(topPane);
            }

            //-----------------------------------------
            {
                BorderPane bottomPane = new BorderPane();
                Button btnAdd = Controls.getBtn(
                        FontIcon.of(MaterialDesignP.PLUS_THICK, 25, View.BUTTONS_COLOR));
                btnAdd.setOnAction(event -> {
                    // New rows start with placeholder text and port 502, the standard Modbus TCP
                    // port; nothing is saved until OK.
                    mTableRows.add(new Row("name", "host", 502));
                });

                bottomPane.setLeft(btnAdd);
                borderPane.setBottom(bottomPane);
            }

            //-----------------------------------------
            {
                mTableView = new TableView<>();
                // The table itself is not editable because its cells hold ready-made TextField,
                // Spinner and Button controls that handle input themselves.
                mTableView.setEditable(false);
                mTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
                // Refits the column widths whenever the table is resized.
                mTableView.widthProperty().addListener((obs, oldValue, newValue) -> {
                    TlnFxUtils.autoFitTable(mTableView);
                });

                TableColumn<Row, TextField> colName = new TableColumn<>(
                        Bundle.getString("powercmc.common.connection.tcp.table.col.name"));
                TableColumn<Row, TextField> colHost = new TableColumn<>(
                        Bundle.getString("powercmc.common.connection.tcp.table.col.host"));
                TableColumn<Row, Spinner<Integer>> colPort = new TableColumn<>(
                        Bundle.getString("powercmc.common.connection.tcp.table.col.port"));
                TableColumn<Row, Button> colDelete = new TableColumn<>(
                        Bundle.getString("powercmc.common.connection.tcp.table.col.delete"));

                // PropertyValueFactory calls getName, getHost, getPort and getDelete on Row, so
                // each cell's value is that row's own control, which the default cell shows as its
                // graphic. Renaming those getters would leave the matching column empty.
                colName.setCellValueFactory(new PropertyValueFactory<>("name"));
                colHost.setCellValueFactory(new PropertyValueFactory<>("host"));
                colPort.setCellValueFactory(new PropertyValueFactory<>("port"));
                colDelete.setCellValueFactory(new PropertyValueFactory<>("delete"));

                mTableView.getColumns().addAll(colName, colHost, colPort, colDelete);
                mTableView.setItems(mTableRows);

                borderPane.setCenter(mTableView);
            }
        }

        return pane;
    }//



    /**
     * Returns the live list, which changes when OK is pressed.
     */
    public List<SerialPortTcp> getAvailablePorts() { return mAvailablePorts; }
    public EventObservable getEventsPortsChanged() { return mEventsPortsChanged; }


    //######################################################

    public class Row {
        /**
         * The controls themselves hold the edited values until OK reads them back.
         */
        private final TextField mTextName;
        private final TextField mTextHost;
        private final Spinner<Integer> mSpinnerPort;
        private final Button mButtonDelete;

        private Row(String name, String host, int port) {
            mTextName = new TextField(name);
            mTextName.setMaxWidth(Double.MAX_VALUE);
            mTextName.setMaxHeight(Double.MAX_VALUE);
            mTextHost = new TextField(host);
            mTextHost.setMaxWidth(Double.MAX_VALUE);
            mTextHost.setMaxHeight(Double.MAX_VALUE);
            // The spinner bounds the port to 1–65535 and is editable, so a number can be typed.
            mSpinnerPort = new Spinner<>(1, 65535, port);
            mSpinnerPort.setEditable(true);
            mSpinnerPort.setMaxWidth(Double.MAX_VALUE);
            mSpinnerPort.setMaxHeight(Double.MAX_VALUE);

            mButtonDelete = Controls.getBtn(FontIcon.of(
                    MaterialDesignT.TRASH_CAN_OUTLINE, 25, View.BUTTONS_COLOR));
            mButtonDelete.setMaxWidth(Double.MAX_VALUE);
            // Removes this row from the table only; the saved list changes on OK.
            mButtonDelete.setOnAction(event -> mTableRows.remove(this));
        }

        public TextField getName() { return mTextName; }
        public TextField getHost() { return mTextHost; }
        public Spinner<Integer> getPort() { return mSpinnerPort; }
        public Button getDelete() { return mButtonDelete; }
    }//class
}
