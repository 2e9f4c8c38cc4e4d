/*
 * Builds a JavaFX pane that shows a Modbus device's identification strings and a fixed set of
 * diagnostic counters, with one button that opens the device manual and one that writes the
 * device's main firmware to it. Identification labels start as "..." and are filled by
 * asynchronous readIdentification callbacks each time the serial port reports connected, and again
 * on tab selection for labels still showing "...". A daemon thread started from the constructor
 * reads the counters in a loop, but only issues reads while mIsPaneVisible, set by
 * onSelectionStateChanged, is true and the port is connected. The firmware update is sent only
 * when its product code equals the identification label's text.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.firmware.FwAttribute;
import com.garvolin.lib.devices.firmware.FwEncrypted;
import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.fx.gui.TlnFxUtils;
import com.garvolin.lib.fx.gui.dlg.DlgNotification;
import com.garvolin.lib.fx.gui.dlg.DlgProgress;
import com.garvolin.lib.fx.service.BaseFxService;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.spec.MbDiagnosticCode;
import com.garvolin.lib.modbus.spec.MbIdentification;
import com.garvolin.lib.utils.Converter;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

public class MbPaneDeviceInfo extends BorderPane implements TabCustom.ISelection {
    private final static Logger LOG = Logger.getLogger(MbPaneDeviceInfo.class);
    /**
     * ICON_SIZE is passed to FontIcon.of for each button icon, and BUTTON_SIZE is passed twice to
     * Controls.getBtn for each command button.
     */
    private final int ICON_SIZE = 35;
    private final int BUTTON_SIZE = 50;
    private static Color ICON_COLOR = Color.rgb(0, 70, 173);
    private final MbFunctions mMbFunctions;
    private final Device mDevice;
    /**
     * Written by onSelectionStateChanged and read by the polling thread before each counter read;
     * it starts false, so no counters are read until the tab is first selected.
     */
    private boolean mIsPaneVisible = false;

    /**
     * Filled in initCenterPane with one label for every MbIdentification value, so the lookups in
     * the callbacks and in onUpdate always find a label; the text "..." marks an item that has not
     * been read yet.
     */
    private final Map<MbIdentification, Label> mIdentificationLabels = new HashMap<>();

    /**
     * Fixed list and order of counters read in each polling cycle; each entry gets one value label
     * in mDiagnosticLabels.
     */
    private final MbDiagnosticCode[] mDiagnosticCodes = new MbDiagnosticCode[]{
            MbDiagnosticCode.RETURN_BUS_MESSAGE_COUNT,
            MbDiagnosticCode.RETURN_BUS_COMMUNICATION_ERROR_COUNT,
            MbDiagnosticCode.RETURN_BUS_EXCEPTION_ERROR_COUNT,
            MbDiagnosticCode.RETURN_SERVER_MESSAGE_COUNT,
            MbDiagnosticCode.RETURN_SERVER_NO_RESPONSE_COUNT,
            MbDiagnosticCode.RETURN_SERVER_NAK_COUNT,
            MbDiagnosticCode.RETURN_SERVER_BUSY_COUNT,
            MbDiagnosticCode.RETURN_BUS_CHARACTER_OVERRUN_COUNT
    };
    private final Map<MbDiagnosticCode, Label> mDiagnosticLabels = new HashMap<>();

    private Button mBtnManual;
    private Button mBtnUpdate;

    /**
     * Builds the whole UI here, including starting the polling thread, so each instance owns one
     * running thread.
     */
    public MbPaneDeviceInfo(MbFunctions mbFunctions, Device device) {
        mMbFunctions = mbFunctions;
        mDevice = device;
        initComponents();
    }

    private void initComponents() {
        setTop(initTopPane());
        setCenter(initCenterPane());
    }

    private HBox initTopPane() {
        HBox topPane = new HBox();
        Label devicesLabel = new Label("Device Info");
        devicesLabel.getStyleClass().add("titleLabel");
        topPane.getStyleClass().add("titlebar");
        topPane.getChildren().add(devicesLabel);
        return topPane;
    }

    private ScrollPane initCenterPane() {
        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(8.0));
        gridPane.setHgap(8.0);

        int row = 0;
        HBox btnPane = new HBox(10.0);
        mBtnManual = Controls.getBtn(FontIcon.of(MaterialDesignB.BOOK_OPEN_PAGE_VARIANT_OUTLINE, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
        mBtnManual.getStyleClass().add("commandButton");
        mBtnManual.setOnAction(event -> {
            BaseFxService.get().showUrl(mDevice.getDocUrl());
        });
        btnPane.getChildren().add(mBtnManual);

        mBtnUpdate = Controls.getBtn(FontIcon.of(MaterialDesignC.CACHED, ICON_SIZE, ICON_COLOR), BUTTON_SIZE, BUTTON_SIZE);
        mBtnUpdate.getStyleClass().add("commandButton");
        mBtnUpdate.setOnAction(event -> {
            // The update always sends the device's main firmware image, after a confirmation in
            // onUpdate.
            onUpdate(mDevice.getFwMain());
        });
        btnPane.getChildren().add(mBtnUpdate);

        btnPane.setPadding(new Insets(15.0, 5.0, 15.0, 5.0));
        // row is incremented after each placed row; content sits in grid column 1, and section
        // titles span columns 1 and 2.
        gridPane.add(btnPane, 1, row++, 2, 1);

        Label lbl = new Label(Bundle.getString("powercmc.common.panes.info.identification"));
        lbl.setTextFill(Color.BLUE);
        lbl.setStyle("-fx-font-weight: bold; -fx-font-size: 120%;");
        gridPane.add(lbl, 1, row++, 2, 1);
        for (MbIdentification item : MbIdentification.values()) {
            Label lbl1 = new Label(Bundle.getString("powercmc.common.panes.info." + item.name()) + ":");
            gridPane.add(lbl1, 1, row);
            Label lblValue = new Label("...");
            gridPane.add(lblValue, 2, row);
            mIdentificationLabels.put(item, lblValue);
            row++;
        }
        // On every connection change the update button follows the state; on connect all labels
        // are reset to "..." before every item is requested again, so values from a previously
        // connected device are not left shown. A null value means the read failed, and e holds the
        // cause.
        mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) -> {
            mBtnUpdate.setDisable(!nv);
            if (nv) {
                for (Label item : mIdentificationLabels.values()) {
                    item.setText("...");
                }
                for (MbIdentification item : MbIdentification.values()) {
                    mMbFunctions.readIdentification(item, (v, e) -> {
                        if (v != null) {
                            mIdentificationLabels.get(item).setText(v);
                        } else {
                            LOG.info("Could not read " + item + " - " + e.getMessage());
                        }
                    });
                }
            }
        });

        lbl = new Label(Bundle.getString("powercmc.common.panes.info.diagnostic"));
        lbl.setTextFill(Color.BLUE);
        lbl.setStyle("-fx-font-weight: bold;");
        gridPane.add(lbl, 1, row++, 2, 1);
        for (MbDiagnosticCode item : mDiagnosticCodes) {
            Label lbl1 = new Label(Bundle.getString("powercmc.common.panes.info." + item.name()) + ":");
            gridPane.add(lbl1, 1, row);
            Label lblValue = new Label("...");
            gridPane.add(lblValue, 2, row);
            mDiagnosticLabels.put(item, lblValue);
            row++;
        }

        // Polls the diagnostic counters while the pane is shown and the port is connected
        Thread diagnosticThread = new Thread(() -> {
            while (true) {
                try {
                    for (MbDiagnosticCode item : mDiagnosticCodes) {
                        Thread.sleep(10);
                        // The 10 ms sleep runs even when the read is skipped, so a hidden or
                        // disconnected pane still wakes about every 10 ms while walking the list.
                        if (mIsPaneVisible && mMbFunctions.getObsSerialPortConnected().getValue()) {
                            // Label updates are run on the GUI thread through
                            // runOnGuiThreadAndWait, since this callback is reached from the
                            // polling thread's reads.
                            mMbFunctions.readDiagnosticCounter(item, (v, e) -> TlnFxUtils.runOnGuiThreadAndWait(() -> {
                                if (v != null) {
                                    mDiagnosticLabels.get(item).setText(v.toString());
                                } else {
                                    LOG.info(e);
                                }
                            }));
                        }
                    }
                    // With eight counters, one cycle takes at least 8 × 10 ms + 1000 ms, about
                    // 1.08 s.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    LOG.info("Diagnostic refresh failed - " + e.getMessage());
                }
            }
        }, "Diagnostic " + mDevice.getMbTable().getDeviceName() + " refresh");
        // As a daemon the thread does not keep the JVM alive after the windows close.
        diagnosticThread.setDaemon(true);
        diagnosticThread.start();
        gridPane.getStyleClass().add("paneBase");
        return new ScrollPane(gridPane);
    }

    /**
     * Fills the $version$ and $builton$ placeholders (date@time) of the confirmation text from the
     * firmware attributes, then asks the user; only a YES answer continues.
     */
    private void onUpdate(final FwEncrypted fwMain) {
        String message = Bundle.getString("powercmc.common.panes.info.update.confirm.message");
        message = message.replace("$version$", fwMain.getAttribute(FwAttribute.VERSION));
        message = message.replace("$builton$", fwMain.getAttribute(FwAttribute.DATE) + "@" + fwMain.getAttribute(FwAttribute.TIME));
        DlgNotification.showNotification(getScene(), DlgNotification.Type.CONFIRM, Bundle.getString("powercmc.common.panes.info.update.confirm.title"),
                message, action -> {
                    if (action != DlgNotification.Action.YES) {
                        return;
                    }
                    final String productCode = fwMain.getAttribute(FwAttribute.PRODUCT_CODE);
                    // Compares with the label text as shown, so if the product code was never read
                    // ("...") or differs, the update is skipped without any message.
                    if (productCode.equals(mIdentificationLabels.get(MbIdentification.PRODUCT_CODE).getText())) {
                        // Both values are hex strings with an optional "0x" prefix, e.g.
                        // "0x08004000" becomes 134234112.
                        final long fwStartAddr = Long.parseLong(fwMain.getAttribute(FwAttribute.START_ADDRESS).replace("0x", ""), 16);
                        final long crc32 = Long.parseLong(fwMain.getAttribute(FwAttribute.CRC32_HEX).replace("0x", ""), 16);
                        // The firmware image is stored Base64-encoded in the FIRMWARE attribute
                        // and decoded to raw bytes here.
                        final byte[] fwArray = Converter.fromBase64(fwMain.getAttribute(FwAttribute.FIRMWARE));
                        DlgProgress dlgProgress = new DlgProgress();
                        dlgProgress.show(getScene());
                        mMbFunctions.updateDevice(new MbFunctions.MbEncryptedFirmware(productCode, fwStartAddr, crc32, fwArray),
                                (status, e) -> {
                                    // The dialog is hidden once the status reports finished; the
                                    // error argument e is not examined.
                                    if (status.isFinished()) {
                                        dlgProgress.hide();
                                    } else {
                                        // Example: position 512 of 2048 gives the text "25.00%"
                                        // and a bar value of 0.25.
                                        dlgProgress.setText(String.format("%.2f%%", 100.0 * status.getActualPosition() / status.getTotalLen()));
                                        dlgProgress.setProgressValue((double) status.getActualPosition() / (double) status.getTotalLen());

                                    }
                                });
                    }
                });
    }

    @Override
    public void onSelectionStateChanged(boolean state) {
        // Stored for the polling thread. On selection only items whose label still shows "..." are
        // requested again, whatever the connection state.
        mIsPaneVisible = state;
        if (state) {
            for (MbIdentification item : MbIdentification.values()) {
                Label lbl = mIdentificationLabels.get(item);
                if (lbl.getText().compareTo("...") == 0) {
                    mMbFunctions.readIdentification(item, (value, e) -> {
                        if (value != null) {
                            mIdentificationLabels.get(item).setText(value);
                        } else {
                            LOG.info("Could not read " + item + " - " + e.getMessage());
                        }
                    });
                }
            }
        }
    }
}
