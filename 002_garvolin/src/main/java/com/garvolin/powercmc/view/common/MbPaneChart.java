/*
 * Plots MODBUS field values over time in a JavaFX border pane. The constructor builds one chart
 * trace per data field found under groups flagged for charting, builds the toolbar, chart and
 * trace side pane, then starts a daemon thread. Once per second, while the serial port is
 * connected and the toggle is on, that thread reads the fields and appends one timestamp plus one
 * value per trace on the GUI thread. The shared mVisibleFields list decides which traces are shown
 * and listed, and the visible traces and their colours are saved to a per-device tab-separated
 * file and reloaded at the end of construction. Sampling, CSV export and clearing all lock on
 * mTraceDatas so their work on the series does not interleave.
 */
package com.garvolin.powercmc.view.common;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

public class MbPaneChart extends BorderPane implements TabCustom.ISelection {

    final static Logger LOG = Logger.getLogger(MbPaneChart.class);
    private final int ICON_SIZE = 35;
    private final int BUTTON_SIZE = 50;
    /**
     * Only a starting colour: each button icon's colour is then bound to the hidden label's text
     * fill, so the stylesheet colour wins.
     */
    private static Color ICON_COLOR = Color.rgb(0, 70, 173);

    private final MbFunctions mMbFunctions;
    private final MbTable mMbTable;
    private boolean mIsShowMfr = false;
    /**
     * Fields the user chose to display, fed by the selection dialog and by loadTracesFromStorage;
     * every change rebuilds the right pane through the listener set in the constructor.
     */
    private final ObservableList<MbField> mVisibleFields = FXCollections.observableList(new ArrayList<>());
    /**
     * Every FIELD-type leaf collected by populateTraces, hidden or not; it is the list read each
     * second and the order used when rebuilding the right pane.
     */
    private final List<MbField> mReadableFields = new ArrayList<>();
    /**
     * Lookup from field to its trace, used when loading the stored selection, applying visibility
     * and sampling.
     */
    private final Map<MbField, MbChartTrace> mChartTraces = new HashMap<>();
    private final Axis mAxisY = new Axis();
    private final LineChart mChart = new LineChart();
    private final TraceGroup mTraceGroup = new TraceGroup("");
    /**
     * Trace data in creation order, copied once into mTraceGroup, which fixes the column order of
     * the export; the list also serves as the lock shared by sampling, export and clearing.
     */
    private final List<TraceData> mTraceDatas = new ArrayList<>();


    private ToggleButton mToggleEnable;
    private VBox mTracesPane;
    private Label mDummyLabel;
    /**
     * 86400 points, which at one sample per second holds one day; it bounds the X series and is
     * passed to each trace.
     */
    private int mChartMaxPoints = 24 * 60 * 60; // 1 jour

    /**
     * Constructeur
     *
     * @param mbFunctions MODBUS
     */
    public MbPaneChart(MbFunctions mbFunctions, MbTable mbTable, boolean showMfr) {
        mMbFunctions = mbFunctions;
        mMbTable = mbTable;
        mIsShowMfr = showMfr;

        // Runs before the UI so mChartTraces and mReadableFields are filled when the dialog and
        // the storage load use them.
        initChartTraces();
        initComponents();

        // Registered after initComponents because onVisibleFieldsChanged writes into mTracesPane,
        // which initRigthPane creates.
        mVisibleFields.addListener((ListChangeListener.Change<? extends MbField> c) -> {
            onVisibleFieldsChanged();
        });

        // Thread de rafraichissement du graph
        Thread refreshThread = new Thread(() -> { // timeout 1000ms
            while (true) {
                try {
                    // Paces sampling at about one tick per second plus read time; an interrupt
                    // during the sleep ends the loop.
                    Thread.sleep(1000);

                    // Sampling needs both an open serial port and the toggle selected; otherwise
                    // the tick does nothing.
                    if (mMbFunctions.getObsSerialPortConnected().getValue() && mToggleEnable.isSelected()) {

                        // Lecture des valeurs affichés à l'écran
                        mMbFunctions.readFieldsNoReadEvent(mReadableFields, (ok, err) -> {
                            if (ok) {
                                // Mise a jour du graph sur le GUI thread
                                TlnFxUtils.runOnGuiThreadAndWait(() -> {
                                    synchronized (mTraceDatas) {

                                        // Valeurs de l'axe X
                                        long time = Instant.now().toEpochMilli();
                                        // One X value per tick, followed by exactly one Y value
                                        // per trace, keeps index i aligned across X and every Y
                                        // series, which the export relies on.
                                        mTraceGroup.getValuesX().add((double) time);

                                        for (MbChartTrace trace : mChartTraces.values()) {
                                            if (trace.getMbField().isDataValid()) {
                                                trace.addPoint(trace.getMbField().getCacheAsDouble());
                                            } else {
                                                // An invalid reading is still recorded, as 0.0, so
                                                // the trace keeps the same length as the X series.
                                                trace.addPoint(0.0);
                                            }
                                        }
                                        mChart.update();
                                    }
                                });
                            }
                        });


                    }
                } catch (InterruptedException e) {
                    // Only an interrupt stops the thread; any other exception is dropped and the
                    // next tick runs.
                    break;
                } catch (Exception e) {
                }

            }
        }, "Pane chart refresh");
        // Daemon, so this endless loop does not keep the JVM alive at exit.
        refreshThread.setDaemon(true);
        refreshThread.start();

        // Chargement de la configuration
        loadTracesFromStorage();

    }


    /**
     * Walks the top-level grouped fields, keeps those flagged IS_SHOW_CHART, drops manufacturer
     * groups unless mIsShowMfr is set, and descends only into MbFieldGroup instances.
     */
    private void initChartTraces() {

        // Cree les traces
        for (MbField groupField : mMbTable.getGrouppedFields()) {

            if (!groupField.getAttributes().contains(MbAttribute.IS_SHOW_CHART)) {
                continue;
            }

            // Ignore les groupes fabricant si non affichés
            if (groupField.getAttributes().contains(MbAttribute.IS_MANUFACTURER)) {
                if (!mIsShowMfr) {
                    continue;
                }
            }

            // Cree les traces des champs du groupe
            if (groupField instanceof MbFieldGroup) {

                populateTraces(groupField.getChildrens());

            }

        }


        // Prepare le graph avec les TracesData dans le TraceGroup
        mTraceGroup.getValuesX().setMaxSize(mChartMaxPoints);
        // Takes a snapshot of mTraceDatas, so every trace must already be created by
        // populateTraces before this line.
        mTraceGroup.setTraceData(mTraceDatas.toArray(new TraceData[mTraceDatas.size()]));
        mChart.addTraceGroup(mTraceGroup);

    }

    /**
     * Recursive descent: GROUP and SUBGROUP recurse into their children, FIELD creates a trace,
     * and any other field type is skipped.
     */
    private void populateTraces(List<MbField> fields) {
        for (MbField field : fields) {
            switch (field.getFieldType()) {

                case GROUP: { // Groupe
                    populateTraces(field.getChildrens());
                    break;
                }
                case SUBGROUP: { // SousGroupe
                    populateTraces(field.getChildrens());
                    break;
                }
                case FIELD: { // Donnée
                    mReadableFields.add(field);
                    MbChartTrace chartTrace = new MbChartTrace(field, mAxisY, mChartMaxPoints);
                    mChartTraces.put(field, chartTrace);
                    chartTrace.getEventColorChanged();
                    mTraceDatas.add(chartTrace.getTraceData());

                    // Each colour change rewrites the storage file at once, so the saved colours
                    // follow the side pane.
                    chartTrace.getEventColorChanged().addObserver((obs, color) -> {
                        onStoreTraces();
                    });

                    break;
                }
            }
        }
    }

    /**
     * Init sous-composants
     */
    private void initComponents() {

        // Hidden label styled with "baseValues"; its text fill drives every toolbar icon colour,
        // and being invisible it only takes up space on the left.
        mDummyLabel = new Label("");
        mDummyLabel.getStyleClass().add("baseValues"); // pour la couleur du texte
        mDummyLabel.setVisible(false); // rendu "white space"

        HBox dummy = new HBox();
        dummy.getChildren().add(mDummyLabel);

        setLeft(dummy);
        setTop(initTopPane());
        setCenter(initCenterPane());
        setRight(new ScrollPane(initRigthPane()));
    }

    /**
     * Init barre du haut
     *
     * @return barre du haut
     */
    private Node initTopPane() {

        // Header
        VBox headerContainer = new VBox();
        HBox headerPane = new HBox();
        Label devicesLabel = new Label("Data");
        devicesLabel.getStyleClass().add("titleLabel");
        headerPane.getStyleClass().add("titlebar");
        headerPane.getChildren().add(devicesLabel);
        headerContainer.getChildren().add(headerPane);
        headerContainer.setFillWidth(true);


        HBox pane = new HBox(4);
        pane.setPadding(new Insets(8));

        // Toggle enable
        mToggleEnable = Controls.getToggleBtn(FontIcon.of(MaterialDesignC.CACHED, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
        ((FontIcon) mToggleEnable.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        // The refresh icon spins while gathering is on; the listeners below start and stop it.
        Animation animation = FxEffects.addContinousRotateAnimation(mToggleEnable.getGraphic()); // Animation
        mToggleEnable.getStyleClass().add("commandButton");
        mToggleEnable.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.chart.btn.toggle.data.gathering")));
        pane.getChildren().add(mToggleEnable);

        mToggleEnable.selectedProperty().addListener((obs, ov, nv) -> {
            if (nv) {
                animation.play();
            } else {
                animation.stop();
            }
        });

        // On connect all points are cleared so a new session starts empty and the toggle is
        // enabled; on disconnect the animation stops and the toggle is disabled.
        mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) -> {

            if (nv) {
                onClearTraces();
                mToggleEnable.setDisable(false);
                if (mToggleEnable.isSelected()) {
                    animation.play();
                }
            } else {
                animation.stop();
                mToggleEnable.setDisable(true);
            }

        });

        // Boutton selection des traces visibles
        Button btnSelectTraces = Controls.getBtn(FontIcon.of(MaterialDesignC.CHART_BOX_PLUS_OUTLINE, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
        ((FontIcon) btnSelectTraces.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        btnSelectTraces.getStyleClass().add("commandButton");
        btnSelectTraces.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.chart.btn.select.traces")));
        pane.getChildren().add(btnSelectTraces);

        // The dialog edits mVisibleFields itself, so each change reaches onVisibleFieldsChanged
        // directly; the selection is saved when the dialog closes.
        DlgChartSelectTraces dlgSelectTraces = new DlgChartSelectTraces(mMbTable.getGrouppedFields(), mVisibleFields, mIsShowMfr);
        btnSelectTraces.setOnAction(event -> {
            dlgSelectTraces.show(getScene());
        });
        dlgSelectTraces.getEventHide().addObserverGui(obs -> {
            onStoreTraces();
        });

        // Boutton export fichier
        Button btnExportToFile = Controls.getBtn(FontIcon.of(MaterialDesignT.TABLE_ARROW_LEFT, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
        ((FontIcon) btnExportToFile.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        btnExportToFile.getStyleClass().add("commandButton");
        btnExportToFile.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.chart.btn.export.to.file")));
        pane.getChildren().add(btnExportToFile);

        btnExportToFile.setOnAction(event -> {

            BaseFxService.get().showFileChooser(getScene(), false, new String[]{Bundle.getString("general.csv.file.description")}, new String[]{Bundle.getString("general.csv.file.ext")}, (File file) -> {
                // A null file means the chooser was cancelled; nothing is written.
                if (file == null) {
                    return;
                }

                // Enregistrement de la matrice dans un fichier
                StringBuilder str = new StringBuilder();
                String separator = ",";
                // DateFormat accepts a Number as epoch milliseconds, so the Double X values format
                // directly.
                SimpleDateFormat dateFromatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

                // Holds the lock so the sampling thread cannot append a point mid-export.
                synchronized (mTraceDatas) {


                    // Creation de l'en-tete
                    str.append("T"); // X
                    str.append(separator); // Separator
                    str.append("dT [ms]"); // X
                    str.append(separator); // Separator

                    for (TraceData item : mTraceGroup.getTraceData()) {
                        if (item.isVisible()) {
                            str.append(item.getName());
                            String unit = item.getUnit();
                            if (unit.length() > 0) {
                                str.append(" [" + unit + "]");
                            }
                            str.append(separator); // Separator
                        }
                    }
                    str.append("\r\n");

                    if (mTraceGroup.getValuesX().size() > 0) {

                        // dT is measured from the first kept sample: a first X of 1000 and a row
                        // at 3000 gives 2000.0.
                        double startX = mTraceGroup.getValuesX().get(0);

                        // Valeurs du tableau
                        for (int i = 0; i < mTraceGroup.getValuesX().size(); i++) {

                            str.append(dateFromatter.format(mTraceGroup.getValuesX().get(i))); // X
                            str.append(separator); // Separator

                            str.append(mTraceGroup.getValuesX().get(i) - startX); // dT
                            str.append(separator); // Separator

                            // boucle sur les différentes séries
                            for (TraceData item : mTraceGroup.getTraceData()) {
                                if (item.isVisible()) {
                                    // Uses the X index for each Y series, relying on the aligned
                                    // lengths kept by the sampling loop.
                                    str.append(item.getValuesY().get(i)); // valeur
                                    str.append(separator); // Separator

                                }
                            }
                            str.append("\r\n");


                        }

                    }
                }


                try {
                    // Bytes use the platform default charset; a write failure is only logged.
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(str.toString().getBytes());
                    fos.close();
                } catch (Exception e) {
                    LOG.warning(e);
                }


            });

        });

        // Boutton Clear Trace
        Button btnClearTraces = Controls.getBtn(FontIcon.of(MaterialDesignT.TRASH_CAN_OUTLINE, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
        ((FontIcon) btnClearTraces.getGraphic()).iconColorProperty().bind(mDummyLabel.textFillProperty());
        btnClearTraces.getStyleClass().add("commandButton");
        btnClearTraces.setTooltip(new Tooltip(Bundle.getString("powercmc.common.panes.chart.btn.clear.trace.points")));
        pane.getChildren().add(btnClearTraces);
        btnClearTraces.setOnAction(event -> {
            // Confirmation
            DlgNotification.showNotification(getScene(), DlgNotification.Type.CONFIRM, Bundle.getString("powercmc.common.panes.chart.clear.traces.title"), Bundle.getString("powercmc.common.panes.chart.clear.traces.question"), (DlgNotification.Action action) -> {
                // Points are cleared only after the user confirms with YES.
                if (action == DlgNotification.Action.YES) {
                    onClearTraces();
                }
            });
        });

        headerContainer.getChildren().add(pane);
        return headerContainer;
    }


    /**
     * Reads dataRoot/traces-<device>.pmt, one trace per line as address, name and colour separated
     * by tabs; a missing file is logged and leaves every trace hidden.
     */
    private void loadTracesFromStorage() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(BaseService.get().getDataRootDir() + "/traces-" + mMbTable.getDeviceName() + ".pmt")));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] split = line.split("\t");

                // Lines with fewer than three fields are skipped without a log.
                if (split.length < 3) {
                    continue;
                }

                try {
                    // Drops the two-character prefix written by onStoreTraces and parses hex:
                    // "0x0010" gives 16.
                    int address = Integer.parseInt(split[0].substring(2), 16);
                    String name = split[1].trim();
                    MbField field = mMbTable.getFieldFromAddressAndName(address, name);
                    if (field != null) {
                        MbChartTrace trace = mChartTraces.get(field);
                        // Stored fields with no trace, for example not in a chart group, are
                        // ignored.
                        if (trace != null) {
                            trace.setColor(Color.web(split[2]));
                            // Each add fires the listener, so the side pane is rebuilt once per
                            // stored line.
                            mVisibleFields.add(field);
                        }
                    }

                } catch (Exception e) {
                    LOG.warning(e);
                }
            }
            reader.close();
        } catch (Exception e) {
            LOG.warning(e);
        }
    }


    /**
     * Cree un pane pour le graph de données
     *
     * @return charts pane
     */
    private Node initCenterPane() {
        // Axis labels show only the time of day, while the cursor read-out adds the date.
        mChart.getAxisX().setLabelFormat(new SimpleDateFormat("HH:mm:ss"));
        mChart.getAxisX().setCursorFormat(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));
        mChart.setEnableCursor(true);

        return mChart;
    }

    /**
     * Cree un panneau de droite pour la configuration des traces
     *
     * @return pane
     */
    private Node initRigthPane() {
        mTracesPane = new VBox(4);
        mTracesPane.setPadding(new Insets(4));
        mTracesPane.setFillWidth(true);

        return mTracesPane;
    }

    /**
     * Notification de changement de selection des traces a représenter sur le graphique
     */
    private void onVisibleFieldsChanged() {
        // Ajoute/supprime la trace du graph en fonction de la sélection de groupe
        mTracesPane.getChildren().clear();

        // Sets visibility on every trace, not only the changed ones, so hidden traces are excluded
        // from export and storage, and panes are re-added in mReadableFields order.
        for (MbField field : mReadableFields) {
            MbChartTrace trace = mChartTraces.get(field);

            if (trace != null) {
                if (mVisibleFields.contains(field)) {
                    mTracesPane.getChildren().add(trace.getPane());
                    trace.getTraceData().setVisible(true);
                } else {
                    trace.getTraceData().setVisible(false);
                }

            } else {
                LOG.warning("Trace not found");
            }

        }
    }

    /**
     * Enregistre les traces visibles et leur couleur
     */

    private void onStoreTraces() {
        // Rewrites the whole storage file with only the visible traces, in the format
        // loadTracesFromStorage parses back.
        StringBuilder builder = new StringBuilder();
        for (MbChartTrace trace : mChartTraces.values()) {
            if (trace.getTraceData().isVisible()) {
                // Address as four hex digits with prefix, e.g. 16 becomes "0x0010".
                builder.append(String.format("0x%04X", trace.getMbField().getAddress()));
                builder.append("\t");
                builder.append(trace.getMbField().getName().trim());
                builder.append("\t");
                // Color.toString gives a hex form that Color.web accepts when the file is loaded.
                builder.append(trace.getTraceData().getColor().toString());
                builder.append("\n");
            }
        }

        try {
            FileOutputStream fos = new FileOutputStream(BaseService.get().getDataRootDir() + "/traces-" + mMbTable.getDeviceName() + ".pmt");
            fos.write(builder.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            LOG.warning(e);
        }


    }



    /**
     * Efface toutes les traces
     */
    public void onClearTraces() {
        // Locked so clearing cannot interleave with a sampling tick or an export.
        synchronized (mTraceDatas) {
            mTraceGroup.clearPoints();
        }
    }

    /**
     * Notification de sélection de l'une une autre page
     *
     * @param state etat de sélection de la page
     */
    @Override
    public void onSelectionStateChanged(boolean state) {
    }
}
