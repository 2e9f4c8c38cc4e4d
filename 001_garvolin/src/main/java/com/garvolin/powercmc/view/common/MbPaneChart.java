/*
 * Charts Modbus field values over time for one device model. The constructor turns the table's
 * chart-flagged fields into traces and builds the toolbar, chart and legend. It then starts a
 * daemon thread that reads the fields once a second and, on the GUI thread, appends one timestamp
 * plus one value per trace. The observable list of visible fields decides which traces are drawn
 * and listed in the legend. That selection and the trace colours are saved to a per-device file
 * and restored at the end of construction. The static CSV export reads the trace group registered
 * for the currently selected device model.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Device;
import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.fx.gui.TlnFxUtils;
import com.garvolin.lib.fx.gui.chart.Axis;
import com.garvolin.lib.fx.gui.chart.LineChart;
import com.garvolin.lib.fx.gui.chart.TraceData;
import com.garvolin.lib.fx.gui.chart.TraceGroup;
import com.garvolin.lib.fx.gui.dlg.DlgNotification;
import com.garvolin.lib.fx.service.BaseFxService;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbAttribute;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.table.MbFieldGroup;
import com.garvolin.lib.modbus.table.MbTable;
import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.data.DiagnosticsData;
import com.garvolin.powercmc.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

public class MbPaneChart extends BorderPane implements TabCustom.ISelection {

	static final Logger LOG = Logger.getLogger(MbPaneChart.class);

	private static final int ICON_SIZE = 35;
	private static final int BUTTON_SIZE = 50;
	private static final Color ICON_COLOR = Color.rgb(0,70,173);

	private final MbFunctions mMbFunctions;
	private final MbTable mMbTable;
	/**
	 * Fixed at construction; it keys TRACE_GROUPS and is compared by reference with
	 * View.sObsConnectedDevice, so only the pane built for the connected model polls.
	 */
	private final Device mDevice = BrandOptions.getDeviceModel();
	private boolean mIsShowMfr;

	/**
	 * Fields the user chose to show; every change runs onVisibleFieldsChanged. Filled by the
	 * selection dialog and by loadTracesFromStorage.
	 */
	private final ObservableList<MbField> mVisibleFields = FXCollections.observableList(new ArrayList<>());
	/**
	 * Every leaf field found by populateTraces, in table order; it is the list read on each poll
	 * (hidden ones included) and the order the legend is rebuilt in.
	 */
	private final List<MbField> mReadableFields = new ArrayList<>();


	private final Map<MbField, MbChartTrace> mChartTraces = new HashMap<>();
	private final Axis mAxisY = new Axis();
	private final LineChart mChart = new LineChart();


	/**
	 * Each pane has its own trace data. The group of each device's pane (the model selected when
	 * View builds it) is entered in the static TRACE_GROUPS, so the static export reads the
	 * selected device's. Export, clear and the poll thread lock on the trace group.
	 */
	private final TraceGroup mTraceGroup = new TraceGroup("");
	private final List<TraceData> mTraceDatas = new ArrayList<>();
	/**
	 * One group per device; building a second pane for the same device replaces the earlier entry.
	 */
	private static final Map<Device, TraceGroup> TRACE_GROUPS = new HashMap<>();

	private ToggleButton mToggleEnable;
	private VBox mTracesPane;
	private Label mDummyLabel;
	private Animation animation;
	/**
	 * Set when the toggle is switched off; volatile because the GUI thread writes it and the poll
	 * thread reads it in isAnyTraceSelected.
	 */
	private volatile boolean forceStop = false;

	/**
	 * 3600 * 24 = 86400 points, one day of history at one sample per second; used as the cap for
	 * the X list and every trace.
	 */
	private int mChartMaxPoints = 3600 * 24;

	public MbPaneChart(final MbFunctions mbFunctions, final MbTable mbTable, boolean showMfr) {
		mMbFunctions = mbFunctions;
		mMbTable = mbTable;
		mIsShowMfr = showMfr;
		TRACE_GROUPS.put(mDevice, mTraceGroup);

		initChartTraces();

		initComponents();

		// Added after initComponents because the handler clears and fills mTracesPane, which is
		// created there.
		mVisibleFields.addListener((ListChangeListener.Change<? extends MbField> c) -> onVisibleFieldsChanged());


		// Poll the device once per second while connected and at least one trace is shown
		Thread refreshThread = new Thread(() -> {
			// The outer loop restarts polling after any exception but an interrupt, so one failed
			// read does not end the thread.
			while (true) {
				try {
					while (true) {
						// Sleeping first means the first read comes one second after construction;
						// an interrupt here leaves the thread through the return below.
						Thread.sleep(1000);

						// Reads only while the port is connected to this pane's own device and a
						// trace is visible. The check also starts or stops the rotation icon.
						if (mMbFunctions.getObsSerialPortConnected().getValue() && View.sObsConnectedDevice.getValue() == mDevice && isAnyTraceSelected()) {
							// On failure nothing is appended, so that second is missing from the
							// chart rather than recorded as zeros.
							mMbFunctions.readFieldsNoReadEvent(mReadableFields, (success, error) -> {
								if (success) {

									// Waiting keeps the poll thread from starting its next sleep
									// until the point is stored; all trace data is changed on the
									// GUI thread.
									TlnFxUtils.runOnGuiThreadAndWait(() -> {

										synchronized (mTraceGroup) {
											long time = Instant.now().toEpochMilli();

											// One X per poll and one Y per trace, hidden traces
											// included, so every Y list stays the same length as
											// the X list; getRowsAsString relies on this when it
											// indexes both with the same i.
											mTraceGroup.getValuesX().add(time);

											for (MbChartTrace trace : mChartTraces.values()) {

												if (trace.getMbField().isDataValid()) {
													final double val = trace.getMbField().getCacheAsDouble();

													trace.addPoint(val);
												}
												else {
													// Invalid readings are stored as 0.0 instead of
													// skipped, which keeps the index alignment described
													// above.
													trace.addPoint(0.0);
												}
											}

											mChart.update();
										}

									});
								}
							});
						}

					}
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					LOG.warning(e);
				}
			}
		},"Pane chart refresh");
		refreshThread.setDaemon(true);
		refreshThread.start();

		// Runs last, so restoring visible fields triggers the listener added above and rebuilds
		// the legend.
		loadTracesFromStorage();
	}

	/**
	 * True only when the toggle has not forced a stop and at least one trace is visible. As a side
	 * effect it starts the rotate animation when returning true and stops it otherwise, so the
	 * icon spins only while reads are made.
	 */
	private boolean isAnyTraceSelected() {
		Animation.Status cAnimationStatus = animation.getStatus();

		if (!forceStop) {
			for (MbChartTrace trace : mChartTraces.values()) {
				if (trace.getTraceData().isVisible()) {
					if (cAnimationStatus != Animation.Status.RUNNING)
						animation.play();
					return true;
				}
			}
		}
		if (cAnimationStatus != Animation.Status.STOPPED)
			animation.stop();

		return false;
	}

	private void initChartTraces() {
		for (MbField tabField : mMbTable.getGroupedFields()) {
			// Top-level fields without IS_SHOW_CHART are skipped, and so are manufacturer fields
			// when mIsShowMfr is false; of the rest only MbFieldGroup instances are descended.
			if (!tabField.getAttributes().contains(MbAttribute.IS_SHOW_CHART) || (tabField.getAttributes().contains(MbAttribute.IS_MANUFACTURER) && !mIsShowMfr))
				continue;

			if (!(tabField instanceof MbFieldGroup))
				continue;

			populateTraces(tabField.getChildren());
		}

		// The X list gets the same cap that each MbChartTrace receives, so timestamps and values
		// are limited to the same count.
		mTraceGroup.getValuesX().setMaxSize(mChartMaxPoints);
		// The group receives an array snapshot; traces created after this point would not belong
		// to the group.
		mTraceGroup.setTraceData(mTraceDatas.toArray(new TraceData[mTraceDatas.size()]));
		mChart.addTraceGroup(mTraceGroup);
	}

	/**
	 * Walks the tree recursively: GROUP and SUBGROUP descend into children, FIELD becomes a trace,
	 * and any other type is skipped.
	 */
	private void populateTraces(List<MbField> fields) {
		for (MbField tabField : fields) {
			switch (tabField.getFieldType())
			{
				case GROUP:
					populateTraces(tabField.getChildren());
					break;
				case FIELD:
					mReadableFields.add(tabField);

					final MbChartTrace chartTrace = new MbChartTrace(tabField, mAxisY, mChartMaxPoints);
					mChartTraces.put(tabField, chartTrace);
					chartTrace.getEventColorChanged();
					mTraceDatas.add(chartTrace.getTraceData());

					// Any colour change rewrites the stored selection file.
					chartTrace.getEventColorChanged().addObserver((obs,color) -> onStoreTraces());
					break;
				case SUBGROUP:
					populateTraces(tabField.getChildren());
					break;
			}
		}
	}

	private void initComponents() {
		// Hidden label that only carries the "baseValues" style; each toolbar icon binds its
		// colour to this label's text fill, so the style sheet sets the icon colours.
		mDummyLabel = new Label("");
		mDummyLabel.getStyleClass().add("baseValues");
		mDummyLabel.setVisible(false);

		final HBox dummy = new HBox();
		dummy.getChildren().add(mDummyLabel);
		setLeft(dummy);

		setTop(initTopPane());
		setCenter(initCenterPane());
		setRight(new ScrollPane(initRightPane()));
	}

	private Node initTopPane() {
		final VBox headerContainer = new VBox();

		// Title
		final HBox headerPane = new HBox();
		final Label devicesLabel = new Label("Data");
		devicesLabel.getStyleClass().add("titleLabel");
		headerPane.getStyleClass().add("titlebar");
		headerPane.getChildren().add(devicesLabel);

		headerContainer.getChildren().add(headerPane);
		headerContainer.setFillWidth(true);

		// Actions
		final HBox pane = new HBox(4);
		pane.setPadding(new Insets(8));

		// Start measurement
		mToggleEnable = Controls.getToggleBtn(FontIcon.of(MaterialDesignC.CACHED, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
		((FontIcon) mToggleEnable.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
		// The animation exists only from here on; isAnyTraceSelected and the listeners below use
		// it, so initComponents must run before the poll thread starts.
		animation = FxEffects.addContinousRotateAnimation(mToggleEnable.getGraphic());

		mToggleEnable.getStyleClass().add("commandButton");
		Tooltip tp = new Tooltip(Bundle.getString("powercmc.common.panes.chart.btn.toggle.data.gathering"));
		tp.setShowDuration(Duration.minutes(1));
		mToggleEnable.setTooltip(tp);
		pane.getChildren().add(mToggleEnable);
		// Selecting clears forceStop so polling can resume; deselecting sets it, so
		// isAnyTraceSelected returns false and no reads are made.
		mToggleEnable.selectedProperty().addListener((obs, ov, nv) -> {
			if (nv)
			{
				if (animation.getStatus() != Animation.Status.RUNNING)
					animation.play();
				forceStop = false;
			}
			else
			{
				if (animation.getStatus() != Animation.Status.STOPPED)
					animation.stop();
				forceStop = true;
			}
		}

		);


		// A new connection clears old points so each session starts empty; on disconnect the
		// toggle is disabled and the icon stops.
		mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) ->
		{
			if (nv)
			{
				onClearTraces();
				mToggleEnable.setDisable(false);
				if (mToggleEnable.isSelected())
					animation.play();
			}
			else
			{
				animation.stop();
				mToggleEnable.setDisable(true);
			}
				});

		// Select traces
		final Button btnSelectTraces = Controls.getBtn(
				FontIcon.of(MaterialDesignC.CHART_BOX_PLUS_OUTLINE, ICON_SIZE, ICON_COLOR),
				BUTTON_SIZE, BUTTON_SIZE);
        ((FontIcon) btnSelectTraces.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());

		btnSelectTraces.getStyleClass().add("commandButton");
		Tooltip tp1 = new Tooltip(Bundle.getString("powercmc.common.panes.chart.btn.select.traces"));
		tp1.setShowDuration(Duration.minutes(1));
		btnSelectTraces.setTooltip(tp1);

		pane.getChildren().add(btnSelectTraces);

		// The dialog edits mVisibleFields directly; when it hides, the resulting selection is
		// saved.
		final DlgChartSelectTraces dlgSelectTraces = new DlgChartSelectTraces(mMbTable.getGroupedFields(), mVisibleFields,mIsShowMfr);
		btnSelectTraces.setOnAction(event -> dlgSelectTraces.show(getScene()));
		dlgSelectTraces.getEventHide().addObserverGui(obs -> onStoreTraces());
		// Export to CSV
		final Button btnExportToFile = Controls.getBtn(
				FontIcon.of(MaterialDesignT.TABLE_ARROW_LEFT, ICON_SIZE, ICON_COLOR),
				BUTTON_SIZE, BUTTON_SIZE);

		((FontIcon) btnExportToFile.getGraphic())
				.iconColorProperty().bind(mDummyLabel.textFillProperty());

		btnExportToFile.getStyleClass().add("commandButton");
		Tooltip tp2 = new Tooltip(Bundle.getString("powercmc.common.panes.chart.btn.export.to.file"));
		tp2.setShowDuration(Duration.minutes(1));
		btnExportToFile.setTooltip(tp2);
		pane.getChildren().add(btnExportToFile);
		btnExportToFile.setOnAction(event -> {
			// The CSV text is built at click time, before the chooser opens, so points added while
			// choosing a file are not exported.
			final String rowsString = getRowsAsString();

			BaseFxService.get().showFileChooser(getScene(), false, new String[]{Bundle.getString("general.csv.file.description")}, new String[]{Bundle.getString("general.csv.file.ext")}, file -> {
				if (file == null)
					return;

				try (final FileOutputStream fos = new FileOutputStream(file)) {
					// Bytes use the platform default charset.
					fos.write(rowsString.getBytes());

				} catch (Exception e) {
					LOG.warning(e);
					DlgNotification.showNotification(getScene(), DlgNotification.Type.ERROR,
							Bundle.getString("com.garvolin.lib.fx.error"), e.getLocalizedMessage());
				}
			});
		});

		final Button btnClearTraces = Controls.getBtn(
				FontIcon.of(MaterialDesignT.TRASH_CAN_OUTLINE, ICON_SIZE, ICON_COLOR),
				BUTTON_SIZE, BUTTON_SIZE);

		((FontIcon) btnClearTraces.getGraphic())
				.iconColorProperty().bind(mDummyLabel.textFillProperty());

		btnClearTraces.getStyleClass().add("commandButton");
		Tooltip tp3 = new Tooltip(Bundle.getString("powercmc.common.panes.chart.btn.clear.trace.points"));
		tp3.setShowDuration(Duration.minutes(1));
		btnClearTraces.setTooltip(tp3);

		pane.getChildren().add(btnClearTraces);
		btnClearTraces.setOnAction(event -> DlgNotification.showNotification(
				getScene(),
				DlgNotification.Type.CONFIRM,
				Bundle.getString("powercmc.common.panes.chart.clear.traces.title"),
				Bundle.getString("powercmc.common.panes.chart.clear.traces.question"),
				action -> {
					// Only an explicit YES clears the points; any other answer leaves them.
					if (action == DlgNotification.Action.YES) {
						onClearTraces();
					}
				}));

		headerContainer.getChildren().add(pane);

		return headerContainer;
	}

	/**
	 * Builds a CSV with columns T, dT [ms] and one per visible trace; each row ends with a
	 * separator before CRLF. If no group is registered for the current model, a fresh empty group
	 * gives just the header. Example: X values 1000 and 2500 give dT 0.0 and 1500.0.
	 */
	public static String getRowsAsString() {

		final StringBuilder builder = new StringBuilder();
		final String separator = ",";

		final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
		final TraceGroup traceGroup = TRACE_GROUPS.getOrDefault(BrandOptions.getDeviceModel(), new TraceGroup(""));

		// Locks the same object as the poll and clear paths, so rows cannot change while being
		// written.
		synchronized (traceGroup) {
			builder.append("T");
			builder.append(separator);

			builder.append("dT [ms]");
			builder.append(separator);

			for (TraceData item : traceGroup.getTraceData()) {
				if (item.isVisible()) {
					builder.append(item.getName());

					final String unit = item.getUnit();
					// An empty unit adds no bracket, e.g. a header cell of just the name.
					if (!unit.isEmpty())
						builder.append(" [").append(unit).append("]");

					builder.append(separator);
				}
			}

			builder.append("\r\n");

			if (!traceGroup.getValuesX().isEmpty()) {
				final double startX = traceGroup.getValuesX().get(0);

				for (int i = 0; i < traceGroup.getValuesX().size(); i++) {
					builder.append(dateFormatter.format(traceGroup.getValuesX().get(i)));
					builder.append(separator);
					builder.append(traceGroup.getValuesX().get(i) - startX);
					builder.append(separator);

					for (TraceData item : traceGroup.getTraceData()) {
						if (item.isVisible()) {
							builder.append(item.getValuesY().get(i));
							builder.append(separator);
						}
					}

					builder.append("\r\n");
				}
			}
		}
		// Also keeps the text in DiagnosticsData.sMChart as a side effect of every export.
		DiagnosticsData.sMChart = builder.toString();
		return builder.toString();
	}

	/**
	 * Path is the data root plus traces-<device name>.pmt; a missing file is created empty, and if
	 * creation fails the error is logged and the File is returned anyway.
	 */
	private File getTracesFile() {
		final File tracesFile = new File(BaseService.get().getDataRootDir() + "/traces-" + mMbTable.getDeviceName() + ".pmt");

		if (!tracesFile.exists()) {
			tracesFile.getParentFile().mkdirs();
			try {
				tracesFile.createNewFile();
			} catch (IOException e) {
				LOG.warning(e);
			}
		}
		return tracesFile;
	}

	private void loadTracesFromStorage() {
		try {
			final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(getTracesFile())));

			while (true) {
				String line = br.readLine();
				if (line == null)
					break;

				// Each line is address, name and colour separated by tabs, as written by
				// onStoreTraces; lines with fewer than three parts are skipped.
				final String[] split = line.split("\t");

				if (split.length < 3)
					continue;

				try {
					// Drops the leading "0x" and parses hex, e.g. "0x001A" gives 26.
					final int address = Integer.parseInt(split[0].substring(2), 16);
					final String name = split[1].trim();

					final MbField field = mMbTable.getFieldFromAddressAndName(address, name);

					if (field != null) {
						MbChartTrace trace = mChartTraces.get(field);

						if (trace != null) {
                            trace.setColor(Color.web(split[2]));
							// Each add fires the listener, so the legend is rebuilt once per
							// restored line; a bad line is logged and skipped without stopping the
							// rest.
							mVisibleFields.add(field);
						}
					}
				} catch (Exception e) {
					LOG.warning(e);
				}
			}

			br.close();
		} catch (Exception e) {
			LOG.warning(e);
		}
	}

	private Node initCenterPane() {
		mChart.getAxisX().setLabelFormat(new SimpleDateFormat("HH:mm:ss"));
		mChart.getAxisX().setCursorFormat(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));

        mChart.setEnableCursor(true);

		return mChart;
	}

	private Node initRightPane() {
		mTracesPane = new VBox(4);
		mTracesPane.setPadding(new Insets(4));
		mTracesPane.setFillWidth(true);

		return mTracesPane;
	}

	/**
	 * Rebuilds the legend from scratch in mReadableFields order, so legend order follows the
	 * table, not the order of selection; hidden traces also get their visibility cleared.
	 */
	private void onVisibleFieldsChanged() {
		mTracesPane.getChildren().clear();
		for (MbField field : mReadableFields) {
			MbChartTrace trace = mChartTraces.get(field);

			if (trace != null) {
				if (mVisibleFields.contains(field)) {
					mTracesPane.getChildren().add(trace.getPane());
					trace.getTraceData().setVisible(true);
				}
			else
				{
					trace.getTraceData().setVisible(false);
				}
			} else
				LOG.warning("Trace not found");
		}
	}

	/**
	 * Overwrites the file with one line per visible trace; iteration is over a HashMap, so line
	 * order is unspecified.
	 */
	private void onStoreTraces() {
        final StringBuilder builder = new StringBuilder();

        for (MbChartTrace trace : mChartTraces.values()) {
            if (trace.getTraceData().isVisible()) {
                // Four-digit upper-case hex, e.g. address 26 is written as "0x001A", which
                // loadTracesFromStorage parses back.
                builder.append(String.format("0x%04X", trace.getMbField().getAddress()));
                builder.append("\t");
                builder.append(trace.getMbField().getName().trim());
                builder.append("\t");
                builder.append(trace.getTraceData().getColor().toString());
                builder.append("\n");
            }
        }

        try (final FileOutputStream fos = new FileOutputStream(getTracesFile())) {
            fos.write(builder.toString().getBytes());
        } catch (Exception e) {
            LOG.warning(e);
        }

	}

	/**
	 * Removes all points from the group under the shared lock; called on reconnect and after the
	 * clear confirmation.
	 */
	public void onClearTraces() {
		synchronized (mTraceGroup) {
			mTraceGroup.clearPoints();
		}
	}

	/**
	 * Tab selection changes are ignored; polling depends only on connection, toggle and visible
	 * traces.
	 */
	@Override
	public void onSelectionStateChanged(boolean isSelected) {

	}
}
