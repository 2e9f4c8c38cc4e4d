package com.garvolin.powercmc.fxml.infobar;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.DeviceBrand;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.spec.MbIdentification;
import com.garvolin.powercmc.data.DiagnosticsData;

import javafx.animation.Animation;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

public class FXInfobar {

    @FXML
    public Label lblDeviceConnection;

    @FXML
    public Label lblDeviceModel;
    
    @FXML
    public Label lblDeviceSerial;
    
    @FXML
    public Label lblDeviceFirmware;
    
    @FXML
    public Label lblCopyright;

    /**
     * Source of the connection observable and of the asynchronous identification reads used in
     * initialize().
     */
    private final MbFunctions mMbFunctions;
    private final String mLblTextDeviceName;
    private final String mLblTextSerialNumber;
    private final String mLblTextFirmwareVersion;
    /**
     * Static, so any instance that completes a firmware read overwrites it for every reader; it
     * stays null until all four version parts have arrived at least once.
     */
    public static String mFwFriendlyVersion;

    /**
     * Label prefixes are looked up from the resource bundle once here, so each callback only
     * concatenates them with the read value.
     */
    public FXInfobar(MbFunctions mbFunctions) {
        this.mMbFunctions = mbFunctions;
        this.mLblTextDeviceName = Bundle.getString("powercmc.info.device.model");
        this.mLblTextSerialNumber = Bundle.getString("powercmc.info.device.serial");
        this.mLblTextFirmwareVersion = Bundle.getString("powercmc.info.device.firmware.version");
    }
    
    // Updates the firmware label once all version parts have been read
    private void updateFirmwareLabelTxt() {
        // On connect the observer removes these keys rather than resetting them to "", so a null
        // here means the part has not yet been read on this connection. The four version callbacks
        // can finish in any order; each call checks, and only the call that finds all four present
        // sets the text. For example, "1.2", "3", a date and a time give "1.2.3 <date> <time>".
        String majorMinor = DiagnosticsData.mbIds
                .get(MbIdentification.MAJOR_MINOR_VERSION.name());
        String subRev = DiagnosticsData.mbIds
                .get(MbIdentification.EXT_SUBREVISION.name());
        String buildDate = DiagnosticsData.mbIds
                .get(MbIdentification.EXT_BUILD_DATE.name());
        String buildTime = DiagnosticsData.mbIds
                .get(MbIdentification.EXT_BUILD_TIME.name());
        if ((majorMinor != null) && (subRev != null) && (buildDate != null) && (buildTime != null)) {
            String strFwVersion = majorMinor + "." + subRev + " " + buildDate + " "
                    + buildTime;
            lblDeviceFirmware.setText(mLblTextFirmwareVersion + " " + strFwVersion);
            mFwFriendlyVersion = BuildFwFriendlyVersion(majorMinor,subRev);
        }
    }
    
    /**
     * Splits on a literal dot and round-trips each part through Integer.parseInt to drop leading
     * zeros. For example, "01.05" and "03" become "1.5.3". Parts after the second are ignored.
     * With no dot, splitInfo[1] throws ArrayIndexOutOfBoundsException, and a non-digit part throws
     * NumberFormatException inside the read callback.
     */
    private String BuildFwFriendlyVersion (String majorMinor, String subRev) {
        String[] splitInfo = majorMinor.split("\\."); 
        String major = splitInfo[0];
        String minor = splitInfo[1];
        
        int majorValue = Integer.parseInt(major);
        int minorValue = Integer.parseInt(minor);
        int subRevValue = Integer.parseInt(subRev);
        
        return majorValue + "." + minorValue + "."+ subRevValue;
    }

    @FXML
    public void initialize() {

        // The icon is built once and reused across reconnects; it stays hidden until the first
        // connection makes it visible.
        FontIcon connectionImage = new FontIcon(MaterialDesignC.COMPARE_HORIZONTAL);
        connectionImage.setIconColor(Color.WHITE);
        connectionImage.setIconSize(30);
        connectionImage.setTextAlignment(TextAlignment.CENTER);
        connectionImage.setVisible(false);

        // The pulse runs only after play() is called on connect; the returned Animation is
        // captured by the observer lambda for that call.
        Animation connStatus = FxEffects.addContinousPulseAnimation(connectionImage);

        // Labels start empty, so nothing from the FXML text shows before the first connection
        // event.
        lblDeviceModel.setText(null);
        lblDeviceSerial.setText(null);
        lblDeviceFirmware.setText(null);
        lblDeviceConnection.setGraphic(null);
        lblDeviceConnection.setText(null);

        DeviceBrand deviceBrand = BrandOptions.getDeviceBrand();
        switch (deviceBrand) {
            case DEFAULT:
            case NEXTYS:
            case NONE:
            case TDK: {
                lblCopyright.setText("Copyright (c) 2019-2025 Acme Devices all rights reserved");
                break;
            }
            case WIELAND: {
                lblCopyright.setText("Sample Partner Company");
                break;
            }
            default:
                break;
        }

        mMbFunctions.getObsSerialPortConnected().addObserverGui((obs, ov, nv) -> {
            // nv is the new connection state; true starts a fresh round of identification reads.
            if (nv) {
                // Clearing these keys discards values from a previously connected device, so its
                // firmware parts cannot combine with the new device's parts in
                // updateFirmwareLabelTxt.
                DiagnosticsData.mbIds.remove(MbIdentification.VENDOR_NAME.name());
                DiagnosticsData.mbIds.remove(MbIdentification.VENDOR_URL.name());
                DiagnosticsData.mbIds.remove(MbIdentification.PRODUCT_CODE.name());
                DiagnosticsData.mbIds.remove(MbIdentification.MODEL_NAME.name());
                DiagnosticsData.mbIds.remove(MbIdentification.USER_APPLICATION_NAME.name());
                DiagnosticsData.mbIds.remove(MbIdentification.PRODUCT_NAME.name());
                DiagnosticsData.mbIds.remove(MbIdentification.EXT_SERIAL_NUMBER.name());
                DiagnosticsData.mbIds.remove(MbIdentification.MAJOR_MINOR_VERSION.name());
                DiagnosticsData.mbIds.remove(MbIdentification.EXT_SUBREVISION.name());
                DiagnosticsData.mbIds.remove(MbIdentification.EXT_BUILD_DATE.name());
                DiagnosticsData.mbIds.remove(MbIdentification.EXT_BUILD_TIME.name());
                connStatus.play();
                connectionImage.setVisible(true);
                // All reads are fired without waiting for each other, and each callback ignores
                // its error argument e. A null value leaves its key absent from the map. For the
                // first five keys, a null value also leaves the label unchanged.
                mMbFunctions.readIdentification(MbIdentification.VENDOR_NAME, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.VENDOR_NAME.name(), v);
                    }
                });
                mMbFunctions.readIdentification(MbIdentification.VENDOR_URL, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.VENDOR_URL.name(), v);
                    }
                });
                mMbFunctions.readIdentification(MbIdentification.PRODUCT_CODE, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.PRODUCT_CODE.name(), v);
                    }
                });
                mMbFunctions.readIdentification(MbIdentification.MODEL_NAME, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.MODEL_NAME.name(), v);
                    }
                });
                mMbFunctions.readIdentification(MbIdentification.USER_APPLICATION_NAME, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.USER_APPLICATION_NAME.name(), v);
                    }
                });
                mMbFunctions.readIdentification(MbIdentification.PRODUCT_NAME, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.PRODUCT_NAME.name(), v);
                        
                        // For the WIELAND brand, the label shows the name mapped by
                        // Devices.getBrandCorrelation from the raw product name, appended with no
                        // separating space. Every other brand shows the raw value after a space.
                        DeviceBrand brand = BrandOptions.getDeviceBrand();
                        if (brand == DeviceBrand.WIELAND) {
                            String brandName = Devices.getBrandCorrelation(brand, v);
                            lblDeviceModel.setText(mLblTextDeviceName + brandName);
                        } else {
                            lblDeviceModel.setText(mLblTextDeviceName + " " + v);
                        }
                    } else {
                        // A failed or empty product-name read shows an ellipsis, so the user can
                        // tell a connected device apart from a disconnected one.
                        lblDeviceModel.setText(mLblTextDeviceName + " ...");
                    }
                });
                mMbFunctions.readIdentification(MbIdentification.EXT_SERIAL_NUMBER, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.EXT_SERIAL_NUMBER.name(), v);
                        lblDeviceSerial.setText(mLblTextSerialNumber + " " + v);
                    } else {
                        // As with the model, a null serial read shows an ellipsis instead of
                        // leaving the label blank.
                        lblDeviceSerial.setText(mLblTextSerialNumber + " ...");
                    }
                });
                // Each of the four version parts refreshes the firmware label when it arrives; the
                // label changes only on the last of them.
                mMbFunctions.readIdentification(MbIdentification.MAJOR_MINOR_VERSION, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.MAJOR_MINOR_VERSION.name(), v);
                        updateFirmwareLabelTxt();
                    }
                });
                mMbFunctions.readIdentification(MbIdentification.EXT_SUBREVISION, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.EXT_SUBREVISION.name(), v);
                        updateFirmwareLabelTxt();
                    }
                });
                mMbFunctions.readIdentification(MbIdentification.EXT_BUILD_DATE, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.EXT_BUILD_DATE.name(), v);
                        updateFirmwareLabelTxt();
                    }
                });
                mMbFunctions.readIdentification(MbIdentification.EXT_BUILD_TIME, (v, e) -> {
                    if (v != null) {
                        DiagnosticsData.mbIds.put(MbIdentification.EXT_BUILD_TIME.name(), v);
                        updateFirmwareLabelTxt();
                    }
                });

                // The icon is attached right after the reads are issued, before any callback has
                // completed, so the connection indicator appears at once.
                lblDeviceConnection.setGraphic(connectionImage);
                lblDeviceConnection.setText(null);
            } else {// disconnected
                // Disconnect clears only the labels. The mbIds entries and mFwFriendlyVersion keep
                // the last device's values until the next connect removes or overwrites them.
                lblDeviceModel.setText(null);
                lblDeviceSerial.setText(null);
                lblDeviceFirmware.setText(null);
                lblDeviceConnection.setGraphic(null);
                lblDeviceConnection.setText(null);
            }

        });
    }
}
