/*
 * Shows a horizontal bar with the connected device's model, serial number and firmware version,
 * plus a pulsing connection icon. The constructor builds a fixed layout and registers one observer
 * on the connection state of the given MbFunctions. When the state becomes true, it starts the
 * pulse and issues six identification reads whose callbacks fill the value labels. When it becomes
 * false, it blanks the values and stops and hides the icon. The public setters write the same
 * labels, so the next connection change replaces their text.
 */
package com.garvolin.powercmc.view;

import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.spec.MbIdentification;

import javafx.animation.Animation;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

public class InfoBarView extends HBox
{
	/** Device model name */
	private Label mDeviceModelValue = new Label("...");
	/** Device Serial number */
	private Label mDeviceSerialValue = new Label("...");
	/** Device firmware version */
	private Label mDeviceFwVersionValue = new Label("...");
	/** Device optional value1 label */
	private Label mDeviceOpt1Label = new Label("");
	/** Device optional value1 */
	private Label mDeviceOpt1Value = new Label("");
	/** Device optional value2 label */
	private Label mDeviceOpt2Label = new Label("");
	/** Device optional value2 */
	private Label mDeviceOpt2Value = new Label("");
	/**
	 * Only used in the constructor, to observe the connection state and to issue identification
	 * reads.
	 */
	private final MbFunctions mMbFunctions;

	public InfoBarView(MbFunctions mbFunctions) 
	{
		mMbFunctions = mbFunctions;
		Label deviceModelLabel = new Label(Bundle.getString("powercmc.info.device.model"));
		Label deviceSerialLabel = new Label(Bundle.getString("powercmc.info.device.serial"));
		Label deviceFwVersionLabel = new Label(Bundle.getString("powercmc.info.device.firmware.version"));
		Label deviceConnStatus = new Label(Bundle.getString("powercmc.info.device.connection.status"));
		Label separator = new Label("|");
		Label separator2 = new Label("|");
		Label separator3 = new Label("|");
		
		FontIcon connectionImage = new FontIcon(MaterialDesignC.COMPARE_HORIZONTAL);
		// Created once and reused: each connect plays it and each disconnect stops it.
		Animation connStatus = FxEffects.addContinousPulseAnimation(connectionImage);
		connectionImage.setIconColor(Color.WHITE);
		connectionImage.setIconSize(20);
		connectionImage.setVisible(false);
		// Style
		deviceModelLabel.getStyleClass().add("labelInfoBarLabel");
		deviceSerialLabel.getStyleClass().add("labelInfoBarLabel");
		deviceFwVersionLabel.getStyleClass().add("labelInfoBarLabel");
		deviceConnStatus.getStyleClass().add("labelInfoBarLabel");
		mDeviceModelValue.getStyleClass().add("labelInfoBarData");
		mDeviceSerialValue.getStyleClass().add("labelInfoBarData");
		mDeviceFwVersionValue.getStyleClass().add("labelInfoBarData");
		separator.getStyleClass().add("labelInfoBarSeparator");
		separator2.getStyleClass().add("labelInfoBarSeparator");
		separator3.getStyleClass().add("labelInfoBarSeparator");
		
		// Child order fixes the left-to-right layout: three caption/value pairs, each followed by
		// a separator, then the status caption and the icon.
		getChildren().addAll(deviceModelLabel,mDeviceModelValue,separator
				,deviceSerialLabel,mDeviceSerialValue,separator2
				,deviceFwVersionLabel,mDeviceFwVersionValue,separator3,deviceConnStatus,connectionImage);
        setSpacing(10d);
        setPadding(new Insets(10, 10, 10, 10));
		getStyleClass().add("infobarBackground");

        // Add observers
		mMbFunctions.getObsSerialPortConnected().addObserverGui(
	    	(obs, ov,nv) -> {
	    		if(nv) {
	    			connStatus.play();
	    			connectionImage.setVisible(true);
		    		// Each callback gets a value or null; null shows the '...' placeholder, and
		    		// the error argument is ignored.
		    		mMbFunctions.readIdentification(MbIdentification.PRODUCT_NAME, (v, e) -> {
	    				if( v != null) {
	    					mDeviceModelValue.setText(v);
	    				} else {
	    					mDeviceModelValue.setText("...");
	    				}
	    			});
		    		mMbFunctions.readIdentification(MbIdentification.EXT_SERIAL_NUMBER, (v, e) -> {
	    				if( v != null) {
	    					mDeviceSerialValue.setText(v);
	    				} else {
	    					mDeviceSerialValue.setText("...");
	    				}
	    			});
		    		// The firmware text is built over four reads: this one resets it to the
		    		// version plus a dot, and the next three append to the current label text.
		    		// With version 1.2, subrevision 3, build date D and time T it ends as '1.2.3 /
		    		// D - T', which holds only if the callbacks run in the order the reads are
		    		// issued.
		    		mMbFunctions.readIdentification(MbIdentification.MAJOR_MINOR_VERSION, (v, e) -> {
	    				if( v != null) {
	    					mDeviceFwVersionValue.setText(v+".");
	    				} else {
	    					mDeviceFwVersionValue.setText("...");
	    				}
	    			});
		    		mMbFunctions.readIdentification(MbIdentification.EXT_SUBREVISION, (v, e) -> {
	    				if( v != null) {
	    					// A failed later read resets the text to '...', and the reads after it
	    					// still append, so a missing subrevision followed by date D and time T
	    					// gives '...D - T'.
	    					mDeviceFwVersionValue.setText(mDeviceFwVersionValue.getText().concat(v+" / "));
	    				} else {
	    					mDeviceFwVersionValue.setText("...");
	    				}
	    			});
		    		mMbFunctions.readIdentification(MbIdentification.EXT_BUILD_DATE, (v, e) -> {
	    				if( v != null) {
	    					mDeviceFwVersionValue.setText(mDeviceFwVersionValue.getText().concat(v+" - "));
	    				} else {
	    					mDeviceFwVersionValue.setText("...");
	    				}
	    			});
		    		mMbFunctions.readIdentification(MbIdentification.EXT_BUILD_TIME, (v, e) -> {
	    				if( v != null) {
	    					mDeviceFwVersionValue.setText(mDeviceFwVersionValue.getText().concat(v));
	    				} else {
	    					mDeviceFwVersionValue.setText("...");
	    				}
	    			});
	    			
	    		} else {
	    			// Disconnect blanks the values to empty text, not the '...' shown before the
	    			// first connection.
	    			mDeviceModelValue.setText("");
	    			mDeviceSerialValue.setText("");
	    			mDeviceFwVersionValue.setText("");
	    			connStatus.stop();
	    			connectionImage.setVisible(false);
	    		}
	    	}
    	);
	}
	
	/**
	 * The text set here stays only until the next connection change overwrites it.
	 */
	public void setDeviceModelValue(String mDeviceModelValue) {
		this.mDeviceModelValue.setText(mDeviceModelValue);
	}

	public void setDeviceSerialValue(String mDeviceSerialValue) {
		this.mDeviceSerialValue.setText(mDeviceSerialValue);
	}

	public void setDeviceFwVersionValue(String mDeviceFwVersionValue) {
		this.mDeviceFwVersionValue.setText(mDeviceFwVersionValue);
	}

	public void setDeviceOptValue1Label(String mDeviceOptValue1Label) {
		this.mDeviceOpt1Label.setText(mDeviceOptValue1Label);
	}
	
	public void setDeviceOptValue1Value(String mDeviceOptValue1Value) {
		this.mDeviceOpt1Value.setText(mDeviceOptValue1Value);
	}

	public void setDeviceOptValue2Label(String mDeviceOptValue2Label) {
		this.mDeviceOpt2Label.setText(mDeviceOptValue2Label);
	}
	
	public void setDeviceOptValue2Value(String mDeviceOptValue2Value) {
		this.mDeviceOpt2Value.setText(mDeviceOptValue2Value);
	}
}
