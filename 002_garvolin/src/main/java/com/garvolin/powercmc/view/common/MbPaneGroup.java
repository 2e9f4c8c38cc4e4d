/*
 * Shows one group of Modbus fields as a scrollable grid, one row per field with a name, a value
 * range, a value control and per-field read and write buttons, laid out inside titled subgroup
 * panes. The top bar depends on the group's attributes: IS_SETTINGS groups get read-all,
 * write-all, import-from-file and export-to-file buttons, and REFRESH_AUTO groups get read-all
 * plus an auto-refresh toggle served by a background thread that polls once a second. Every field
 * row that is built is recorded in a readable list and in an address-keyed map, which the bulk
 * read, write, import and export actions share. Tab selection marks the pane as visible and
 * triggers a read, and serial connection changes enable or disable the device buttons.
 */
package com.garvolin.powercmc.view.common;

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
import com.garvolin.powercmc.view.View;

import java.io.BufferedReader;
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

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;

public class MbPaneGroup extends BorderPane implements TabCustom.ISelection {

	static final Logger LOG = Logger.getLogger(MbPaneGroup.class);

	/**
	 * Used both to write values into export files and to parse them back on import, so both
	 * directions agree; it keeps at most three fraction digits, for example 1.23456 becomes
	 * "1.235".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.###");
	/**
	 * Used only for the export header; on import only the Device header is checked.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

	private final static int ICON_SIZE = 35, BUTTON_SIZE = 50;

	private final MbFunctions mMbFunctions;
	private final MbField mFieldGroup;

	private boolean mIsShowMfr = false;

	/**
	 * Column positions of a field row: name, range, value control, read button, write button and a
	 * filler column.
	 */
	private final int COL_LABEL = 0, COL_LIMITS = 1, COL_MAIN_CTRL = 2, COL_READ_CTRL = 3, COL_WRITE_CTRL = 4, COL_PADDING = 5;

	/**
	 * Volatile because it is written on the GUI thread and read by the refresh thread.
	 */
	private volatile boolean mIsPaneVisible = false;

	/**
	 * Written by the auto-refresh toggle and read by the refresh thread.
	 */
	private volatile boolean mIsAutoRefresh = false;

	/**
	 * Fields handed to readFields for bulk and periodic reads.
	 */
	private final List<MbField> mMbFieldsReadable = new ArrayList<>();
	/**
	 * Keyed by Modbus address; a later field with the same address replaces the earlier one in the
	 * map, while the list keeps both.
	 */
	private final Map<Integer, MbFxField> mMbFxFieldsMap = new HashMap<>();

	/**
	 * Nodes that are disabled while the serial port is disconnected.
	 */
	private final List<Node> mConnectionEnabledNodes = new ArrayList<>();

	private Label mDummyLabel;

	private final String mDeviceName;

	/**
	 * Grid that receives FIELD rows; it starts empty at cell (0,0) of the outer grid and is
	 * replaced by each SUBGROUP's own grid.
	 */
	GridPane mLocalPane = new GridPane();

	/**
	 * Starts at 1 because row 0 of the outer grid holds the initial mLocalPane.
	 */
	private int mSectionRow = 1;

	public MbPaneGroup(String deviceName, MbFunctions functions, MbField group, boolean is_show_mfr) {
		this.mDeviceName = deviceName;
		this.mMbFunctions = functions;
		this.mFieldGroup = group;
		this.mIsShowMfr = is_show_mfr;
		initComponents();
	}

	/**
	 * Leaves mIsShowMfr false, so manufacturer fields are skipped.
	 */
	public MbPaneGroup(String deviceName, MbFunctions functions, MbField group) {
		this.mDeviceName = deviceName;
		this.mMbFunctions = functions;
		this.mFieldGroup = group;
		initComponents();
	}

	/**
	 * The hidden label is created first because the top-bar buttons and the field buttons bind
	 * their icon colours to it.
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

		mMbFunctions.getObsSerialPortConnected().addObserverGui((observable, ov, nv) -> {
			// A null connection state counts as disconnected.
			if (nv != null) {
				onSerialConnectionStateChanged(nv.booleanValue());
			} else {
				onSerialConnectionStateChanged(false);
			}
		});
	}

	private Pane initTopPane() {

		HBox pane = new HBox(4);
		pane.setPadding(new Insets(8d));

		// IS_SETTINGS is checked first, so a group carrying both attributes gets only the settings
		// bar.
		if (mFieldGroup.getAttributes().contains(MbAttribute.IS_SETTINGS)) {

			Button btn = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_UP, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE,
					BUTTON_SIZE);
			((FontIcon) btn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
			btn.getStyleClass().add("commandButton");

			btn.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.fields.read.from.device")));

			// Only the device read and write buttons depend on the connection; the file buttons
			// stay usable offline.
			mConnectionEnabledNodes.add(btn);
			pane.getChildren().add(btn);
			btn.setOnAction((e) -> {
				onReadAllFields();
			});

			Button btn1 = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_DOWN, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE,
					BUTTON_SIZE);
			((FontIcon) btn1.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
			btn1.getStyleClass().add("commandButton");

			btn1.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.fields.write.to.device")));
			mConnectionEnabledNodes.add(btn1);
			// Writes every field in the map's iteration order, which HashMap does not define.
			btn1.setOnAction((e) -> {
				for (MbFxField field : mMbFxFieldsMap.values()) {
					field.onWrite();
				}
			});
			pane.getChildren().add(btn1);

			Button btn2 = Controls.getBtn(FontIcon.of(MaterialDesignF.FILE_IMPORT_OUTLINE, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE, BUTTON_SIZE);
			((FontIcon) btn2.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
			btn2.getStyleClass().add("commandButton");

			btn2.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.fields.read.from.file")));
			pane.getChildren().add(btn2);

			btn2.setOnAction((e) -> {
				// Uses the same filter as export ("Settings", "pms"), so exported files can be
				// picked here.
				BaseFxService.get().showFileChooser(getScene(), true, new String[] { "Settings" },
						new String[] { "pms" }, (file) -> {
							if (file == null) {
								return;
							}
							try {
								BufferedReader reader = new BufferedReader(new FileReader(file));
								for (;;) {
									String line = reader.readLine();
									if (line == null) {
										break;
									}
									// Header lines start with "#"; "#Device:\tX" splits into
									// ["#Device:", "X"], and a device name that differs from this
									// pane's shows an error and stops reading, while values
									// already applied stay in place.
									if (line.startsWith("#")) {
										String split[] = line.split("\t");
										if (split.length < 2) {
											continue;
										}
										if (split[0].contains("Device")) {
											String deviceName = split[1];
											if (deviceName.compareTo(mDeviceName) != 0) {
												DlgNotification.showNotification(getScene(),
														DlgNotification.Type.ERROR,
														Bundle.getString("com.garvolin.lib.fx.error"),
														Bundle.getString("com.garvolin.lib.fx.invalid.settings.file"));
												break;
											}
										}
										continue;
									}
									// A data line looks like "0x0010\t12.5\tname": substring(2)
									// drops "0x", hex "0010" gives address 16, and the value is
									// parsed with DECIMAL_FORMAT.
									String split[] = line.split("\t");
									if (split.length < 2) {
										continue;
									}
									// A malformed line is logged and skipped, and the remaining
									// lines are still read.
									try {
										int addr = Integer.parseInt(split[0].substring(2), 16);
										double value = DECIMAL_FORMAT.parse(split[1]).doubleValue();

										MbFxField fxField = mMbFxFieldsMap.get(addr);
										// Unknown addresses are ignored; values only fill the
										// controls, and the write-all button sends them to the
										// device.
										if (fxField != null) {
											fxField.getSetControlFromDouble().set(value);
										}

									} catch (Exception e1) {
										LOG.info(e1);
									}
								}
								reader.close();
							} catch (Exception e1) {
								LOG.info(e1);
							}
						});
			});

			Button btn3 = Controls.getBtn(FontIcon.of(MaterialDesignF.FILE_EXPORT_OUTLINE, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE,
					BUTTON_SIZE);
			((FontIcon) btn3.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
			btn3.getStyleClass().add("commandButton");

			btn3.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.fields.write.to.file")));
			btn3.setOnAction((e) -> {
				// The export text is built when the button is clicked, before the chooser opens,
				// so it captures the control values at that moment.
				StringBuilder str = new StringBuilder();
				str.append("#Device:\t" + mDeviceName + "\n");
				str.append("#Timestamp:\t" + DATE_FORMAT.format(new Date()) + "\n");

				for (MbFxField field : mMbFxFieldsMap.values()) {
					// Fields without a numeric getter are left out of the file.
					if (field.getGetDoubleFromControl() != null) {
						// Address printed as four hex digits, for example 16 becomes "0x0010",
						// matching what import parses.
						str.append(String.format("0x%04X", field.getMbField().getAddress()));
						str.append("\t");
						str.append(DECIMAL_FORMAT.format(field.getGetDoubleFromControl().get()));
						str.append("\t");
						str.append(field.getMbField().getName());
						str.append("\n");
					}
				}
				BaseFxService.get().showFileChooser(getScene(), false, new String[] { "Settings" },
						new String[] { "pms" }, (file) -> {
							if (file == null) {
								return;
							}
							try {
								OutputStream os = new FileOutputStream(file);
								os.write(str.toString().getBytes());
								os.close();
							} catch (Exception e1) {
								LOG.info(e1);
								// A write failure is both logged and shown to the user.
								DlgNotification.showNotification(getScene(),
										DlgNotification.Type.ERROR,
										Bundle.getString("com.garvolin.lib.fx.error"),
										String.valueOf(e1.getMessage()));
							}
						});
			});

			pane.getChildren().add(btn3);

		} else if (mFieldGroup.getAttributes().contains(MbAttribute.REFRESH_AUTO)) {

			// Read button
			Button btn = Controls.getBtn(FontIcon.of(MaterialDesignI.INBOX_ARROW_UP, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE,
					BUTTON_SIZE);
			((FontIcon) btn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
			btn.getStyleClass().add("commandButton");

			btn.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.fields.read.from.device")));

			mConnectionEnabledNodes.add(btn);
			pane.getChildren().add(btn);
			btn.setOnAction((e) -> {
				onReadAllFields();
			});

			// Auto refresh button
			ToggleButton toggleAutoRefresh = Controls.getToggleBtn(FontIcon.of(MaterialDesignC.CACHED, ICON_SIZE, View.BUTTONS_COLOR), BUTTON_SIZE,
					BUTTON_SIZE);
			((FontIcon) toggleAutoRefresh.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
			toggleAutoRefresh.getStyleClass().add("commandButton");
			// The icon keeps spinning while the toggle is selected.
			Animation animation = FxEffects.addContinousRotateAnimation(toggleAutoRefresh.getGraphic());

			pane.getChildren().add(toggleAutoRefresh);
			toggleAutoRefresh.selectedProperty().addListener((obs, ov, nv) -> {
				mIsAutoRefresh = nv;
				if (nv) {
					animation.play();
				} else {
					animation.stop();
				}

			});
			// Connecting switches auto-refresh on; disconnecting switches it off and locks the
			// toggle.
			mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) -> {
				boolean connected = Boolean.TRUE.equals(nv);
				toggleAutoRefresh.setSelected(connected);
				toggleAutoRefresh.setDisable(!connected);
			});

			// Refresh thread
			new Thread(() -> {
				// Runs for the pane's lifetime; exceptions are swallowed so the loop keeps going.
				for (;;) {
					try {

						Thread.sleep(1000);
						// Reads only while the tab is selected, the toggle is on and the port is
						// connected; readFields is called from this thread, not the GUI thread.
						if (mIsPaneVisible && mIsAutoRefresh &&
								mMbFunctions.getObsSerialPortConnected().getValue()) {
							LOG.info("Refreshing pane group " + mFieldGroup.getName());
							mMbFunctions.readFields(mMbFieldsReadable);
						}

					} catch (Exception e) {
					}
				}
			}, "Pane group " + mDeviceName + " - " + mFieldGroup.getName() + " refresh").start();
		}
		return pane;
	}

	/**
	 * The initial mLocalPane sits at row 0, and subgroup panes go below it.
	 */
	private ScrollPane initCenterPane() {

		GridPane gridPane = new GridPane();
		gridPane.setPadding(new Insets(8d));
		gridPane.setHgap(8d);
		gridPane.setVgap(5d);
		gridPane.add(mLocalPane, 0, 0);

		int row = 0;
		row = addFieldsToPanel(gridPane, mFieldGroup.getChildrens(), row);

		ScrollPane scrollPane = new ScrollPane(gridPane);
		scrollPane.setFitToWidth(true);

		return scrollPane;
	}

	/**
	 * Walks the field tree recursively: a SUBGROUP gets a titled pane with its own grid in column
	 * 0 of the outer grid, and FIELD rows go into the current mLocalPane; it returns the next free
	 * row.
	 */
	private int addFieldsToPanel(GridPane pane, List<MbField> fields, int row) {

		int colCounter = 0;

		for (MbField field : fields) {

			switch (field.getFieldType()) {
				case SUBGROUP:
					FxTitledPane sgroupPane = new FxTitledPane();
					sgroupPane.setText(field.getLocaleName());
					// The ".title" header node exists only once a skin is set, so the tooltip is
					// installed when the skin appears.
					sgroupPane.skinProperty().addListener((obs, oldSkin, newSkin) -> {
						if (newSkin != null) {
							Node headerRegion = sgroupPane.lookup(".title");
							if (headerRegion != null) {
								Tooltip.install(headerRegion, new Tooltip(Bundle.getString(field.getKey())));
							}
						}
					});

					mLocalPane = new GridPane();
					mLocalPane.setHgap(5d);
					mLocalPane.setVgap(5d);
					// Preferred widths are 300, 200, 275, 75 and 75 px for the five row columns,
					// and the sixth column fills the rest.
					ColumnConstraints col1 = new ColumnConstraints();
					col1.setPrefWidth(300d);
					ColumnConstraints col2 = new ColumnConstraints();
					col2.setPrefWidth(200d);
					ColumnConstraints col3 = new ColumnConstraints();
					col3.setPrefWidth(275d);
					ColumnConstraints col4 = new ColumnConstraints();
					col4.setPrefWidth(75d);
					col4.setHalignment(HPos.CENTER);
					ColumnConstraints col5 = new ColumnConstraints();
					col5.setPrefWidth(75d);
					col5.setHalignment(HPos.CENTER);
					ColumnConstraints col6 = new ColumnConstraints();
					col6.setFillWidth(true);
					mLocalPane.getColumnConstraints().addAll(col1, col2, col3, col4, col5, col6);

					sgroupPane.setContent(mLocalPane);

					pane.add(sgroupPane, colCounter, mSectionRow);
					// Tracks the outer grid's width, for example 1000 px gives 985 px.
					sgroupPane.prefWidthProperty().bind(pane.widthProperty().multiply(0.985));
					mSectionRow++;
					// Each subgroup has its own grid, so field rows restart at 0. mSectionRow
					// counts sections in the outer grid, all in column 0.
					row = 0;
					// Child fields are added through the outer grid, so nested subgroups also
					// become sections of the outer grid.
					row = addFieldsToPanel(pane, field.getChildrens(), row);
					break;

				case FIELD:
					// Manufacturer fields are shown only when mIsShowMfr is set.
					if (field.getAttributes().contains(MbAttribute.IS_MANUFACTURER) && !mIsShowMfr) {
						break;
					}
					row = addFieldToPanel(mLocalPane, field, row);
					break;
				default:
					break;
			}
		}
		return row;
	}

	private int addFieldToPanel(GridPane pane, MbField field, int row) {

		MbFxField mbFxField = new MbFxField(mMbFunctions, field);

		// For example, min 0, max 100 and unit "V" give " [0 ... 100V]"; discrete inputs and coils
		// get no range.
		String strRange = " [" + DECIMAL_FORMAT.format(field.getUserValueMin()) + " ... "
				+ DECIMAL_FORMAT.format(field.getUserValueMax()) + field.getLocaleUnit() + "]";

		switch (field.getModbusType()) {
			case DISC_IN:
			case COIL:
				strRange = "";
				break;
			default:
				break;
		}
		
		// On Android the name and range share one label spanning columns 0 and 1; elsewhere the
		// field's own label goes in column 0 and the range in column 1.
		if (BaseService.get().getPlatform() == ServicePlatform.ANDROID) {
			// Remove label and write it shortly before control
			Label lbl = new Label(field.getLocaleName() + strRange);
			pane.add(lbl, 0, row, 2, 1);	
		}
		else {
			if (mbFxField.getLabel() != null) {
			pane.add(mbFxField.getLabel(), 0, row);
			}
			Label lbl = new Label(strRange);
			pane.add(lbl, 1, row);
		}

		// The value control stretches to fill column 2 and is shown bold.
		if (mbFxField.getMainRegion() != null) {
			Region region = mbFxField.getMainRegion();
			region.setMaxWidth(Double.MAX_VALUE);
			region.setMaxHeight(Double.MAX_VALUE);
			GridPane.setFillWidth(region, true);
			region.setStyle("-fx-font-weight: bold;");
			pane.add(region, 2, row);
		}
		if (mbFxField.getReadControl() != null) {
			// Read and write controls are cast to Button, and their icons follow the hidden
			// label's colour.
			Button rdBtn = (Button) mbFxField.getReadControl();
			rdBtn.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.fields.read.from.device")));
			((FontIcon) rdBtn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

			pane.add((Button) mbFxField.getReadControl(), 3, row);
		}

		if (mbFxField.getWriteControl() != null) {
			Button wrBtn = (Button) mbFxField.getWriteControl();
			wrBtn.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.fields.write.to.device")));
			((FontIcon) wrBtn.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
			pane.add((Button) mbFxField.getWriteControl(), 4, row);
		}

		// Every row that is built is registered for bulk reads and file transfer, whether or not
		// it has a read control.
		mMbFieldsReadable.add(field);
		mMbFxFieldsMap.put(field.getAddress(), mbFxField);
		row++;
		return row;
	}

	private void onReadAllFields() {
		// Reads only while the port reports connected.
		if (mMbFunctions.getObsSerialPortConnected().getValue()) {
			mMbFunctions.readFields(mMbFieldsReadable);
		}
	}

	/**
	 * Enables the nodes when connected and disables them when not.
	 */
	private void onSerialConnectionStateChanged(boolean state) {
		for (Node node : mConnectionEnabledNodes) {
			node.setDisable(!state);
		}
	}

	@Override
	public void onSelectionStateChanged(boolean state) {
		mIsPaneVisible = state;
		if (state) {
			onReadAllFields();
		}
	}

	@Override
	public String toString() {
		String str = "PaneGroup: " + mFieldGroup.getName();
		return str;
	}
}
