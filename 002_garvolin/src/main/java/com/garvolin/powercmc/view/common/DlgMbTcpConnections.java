/*
 * Edits a list of Modbus TCP endpoints (name, host, port) and keeps them in a tab-separated text
 * file under the service's data root directory. The constructor reads the file into
 * mAvailablePorts. Every show rebuilds the table rows from that list, so anything left when the
 * dialog was closed without OK is gone on the next show. OK rebuilds the list from the rows,
 * rewrites the file, notifies the observers of getEventsPortsChanged and hides the dialog. Rows
 * hold live editing controls, and the columns reach them through PropertyValueFactory getters.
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

/**
 * <b>Description:</b> Dialog for edit modbus tcp connections.
 * Stores it in file: [DataRootDir]/modbus-tcp-connetions.mbc
 */
public class DlgMbTcpConnections extends Dlg {

	static final Logger LOG = Logger.getLogger(DlgMbTcpConnections.class);

	// Application data
	private final ObservableList<Row> mTableRows = FXCollections.observableArrayList();
	private final File mFile = new File(BaseService.get().getDataRootDir() +"/modbus-tcp-connetions.mbc");
	/**
	 * Committed list; only the OK action replaces its contents, and getAvailablePorts returns this
	 * same object.
	 */
	private final List<SerialPortTcp> mAvailablePorts = new ArrayList<>(); 
	private final EventObservable mEventsPortsChanged = new EventObservable();

	// Graphic elements
	private TableView<Row> mTableView;

	/** Constructor */
	public DlgMbTcpConnections() {

		setPane(getContent());
		setMinWidthRatio(0.8);

		// Restore previous connections from file
		{
			BufferedReader br = null;
			// A missing or unreadable file, or a port that is not a number, is logged as a warning
			// and stops the reading; ports parsed before that point stay in the list.
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(mFile)));
				while (true) {
					String line = br.readLine();
					if (line == null) {
						break;
					}
					String[] split = line.split("\t");
					// Lines with fewer than three tab-separated parts are skipped, and parts after
					// the third are ignored. Example: "plc1\thost1\t502" gives name plc1, host
					// host1 and port 502.
					if (split.length < 3) {
						continue;
					}
					String name = split[0].trim();
					String host = split[1].trim();
					int port = Integer.parseInt(split[2].trim());
					mAvailablePorts.add(new SerialPortTcp(name, host, port));
				}
				// Closing again in finally has no effect on an already closed BufferedReader.
				br.close();
			} catch (Exception e) {
				LOG.warning(e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
						LOG.warning(e);
					}
				}
			}
		}

		// Update table from ports list
		getEventShow().addObserver((obs) -> {
			// Runs on every show: rows are rebuilt from the committed list, which discards unsaved
			// edits, additions and deletions.
			mTableRows.clear();
			for (SerialPortTcp port : mAvailablePorts) {
				mTableRows.add(new Row(port.getName(), port.getRemoteHost(), port.getRemotePort()));
			}
		});
	}

	/**
	 * Creates dialog pane
	 */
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

			// Top row
			BorderPane topPane = new BorderPane();
			{
				Button btnOk = Controls.getBtn(FontIcon.of(MaterialDesignC.CHECK, 25, Color.GREEN));
				btnOk.getStyleClass().add("commandButton");
				btnOk.setOnAction(event -> {
					// Generate port params list from table
					mAvailablePorts.clear();
					// Rows replace the committed list in table order, including duplicates and
					// placeholder rows.
					for (Row row : mTableRows) {
						mAvailablePorts.add(new SerialPortTcp(
								row.getName().getText(),
								row.getHost().getText(),
								row.getPort().getValue()));
					}
					// Save to file
					try {
						// One line per port, with name, host and port joined by tabs and ended by
						// a newline, which is the layout the constructor reads back. getBytes and
						// the reader both use the platform default charset.
						StringBuilder str = new StringBuilder();
						for (SerialPortTcp port : mAvailablePorts) {
							str.append(port.getName());
							str.append("\t");
							str.append(port.getRemoteHost());
							str.append("\t");
							str.append(port.getRemotePort());
							str.append("\n");
						}
						FileOutputStream fos = new FileOutputStream(mFile);
						fos.write(str.toString().getBytes());
						fos.close();
					} catch (Exception e) {
						// A write failure is only logged; the list is still replaced, observers
						// are still notified and the dialog still closes.
						LOG.warning(e);
					}
					mEventsPortsChanged.notifyObservers();
					hide();
				});
				topPane.setLeft(btnOk);

				Button btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOSE, 25, Color.RED));
				btnClose.getStyleClass().add("commandButton");
				btnClose.setOnAction(event -> hide());
				topPane.setRight(btnClose);

				Label lblTitle = new Label(Bundle.getString("powercmc.common.connection.tcp.edit.connections"));
				topPane.setCenter(lblTitle);
			}
			borderPane.setTop(topPane);

			// Bottom part - plus button for add - remove button in each row
			{
				BorderPane bottomPane = new BorderPane();
				{
					Button btnAdd = Controls.getBtn(FontIcon.of(MaterialDesignP.PLUS_THICK, 25, View.BUTTONS_COLOR));
					btnAdd.setOnAction(event -> {
						// New rows start with placeholder text and port 502; nothing is stored
						// until OK.
						mTableRows.add(new Row("name", "host", 502));
					});
					bottomPane.setLeft(btnAdd);
				}
				borderPane.setBottom(bottomPane);
			}

			// Central part - table
			mTableView = new TableView<>();
			{
				// The table is not editable itself; editing happens in the TextField and Spinner
				// controls shown in the cells.
				mTableView.setEditable(false);
				mTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
				mTableView.widthProperty().addListener((obs, oldValue, newValue) -> {
					TlnFxUtils.autoFitTable(mTableView);
				});

				TableColumn<Row, TextField> colName = new TableColumn<>(Bundle.getString("powercmc.common.connection.tcp.table.col.name"));
				TableColumn<Row, TextField> colHost = new TableColumn<>(Bundle.getString("powercmc.common.connection.tcp.table.col.host"));
				TableColumn<Row, Spinner<Integer>> colPort = new TableColumn<>(Bundle.getString("powercmc.common.connection.tcp.table.col.port"));
				TableColumn<Row, Button> colDelete = new TableColumn<>(Bundle.getString("powercmc.common.connection.tcp.table.col.delete"));

				// PropertyValueFactory finds getName, getHost, getPort and getDelete on Row by
				// these names, so renaming those getters or making Row non-public empties the
				// columns.
				colName.setCellValueFactory(new PropertyValueFactory<>("name"));
				colHost.setCellValueFactory(new PropertyValueFactory<>("host"));
				colPort.setCellValueFactory(new PropertyValueFactory<>("port"));
				colDelete.setCellValueFactory(new PropertyValueFactory<>("delete"));

				mTableView.getColumns().addAll(colName, colHost, colPort, colDelete);
				mTableView.setItems(mTableRows);
			}
			borderPane.setCenter(mTableView);
		}
		return pane;
	}

	/**
	 * One table row.
	 * And Value Factories with require getters
	 */
	public class Row {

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
			// Port range 1 to 65535, typed in or stepped.
			mSpinnerPort =  new Spinner<>(1, 65535, port);
			mSpinnerPort.setEditable(true);
			mSpinnerPort.setMaxWidth(Double.MAX_VALUE);
			mSpinnerPort.setMaxHeight(Double.MAX_VALUE);
			mButtonDelete = Controls.getBtn(FontIcon.of(MaterialDesignT.TRASH_CAN_OUTLINE, 25, View.BUTTONS_COLOR));
			mButtonDelete.setMaxWidth(Double.MAX_VALUE);
			// Removes this row from the outer dialog's row list; the committed ports change only
			// on OK.
			mButtonDelete.setOnAction(event -> mTableRows.remove(this));
		}

		public TextField getName() {
			return mTextName;
		}

		public TextField getHost() {
			return mTextHost;
		}

		public Spinner<Integer> getPort() {
			return mSpinnerPort;
		}

		public Button getDelete() {
			return mButtonDelete;
		}
	}

	/**
	 * Returns the live list, not a copy; its contents change whenever OK is pressed.
	 */
	public List<SerialPortTcp> getAvailablePorts() {
		return mAvailablePorts;
	}

	/**
	 * Fired after each OK, once the list has been replaced, even if saving failed.
	 */
	public EventObservable getEventsPortsChanged() {
		return mEventsPortsChanged;
	}
}
