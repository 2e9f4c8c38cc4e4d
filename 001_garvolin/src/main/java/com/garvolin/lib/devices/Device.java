/*
 * Bundles one device's name, identifier string, documentation link, image, Modbus table and
 * firmware layout, and loads its two encrypted firmware images during construction. The images
 * come from classpath resources named after the layout's product name. Only the two firmware
 * fields can be left unset. Each stays null when there is no layout, the resource is absent,
 * reading fails or the image fails its validity check.
 */
package com.garvolin.lib.devices;

import com.garvolin.lib.devices.firmware.FwEncrypted;
import com.garvolin.lib.devices.firmware.FwLayout;
import com.garvolin.lib.modbus.table.MbTable;

import java.io.IOException;
import java.io.InputStream;

import javafx.scene.image.Image;

/**
 * Summary all the enumerable information (hardware, firmware and Modbus)
 * related to a particular device.
 */
public class Device implements Comparable<Device> {

	private final MbTable mMbTable;
	private final String mName;
	private final String mVidPidMi;
	private final String mDocUrl;

	private final FwLayout mFwLayout;

	private final Image mDeviceImage;
	
	private FwEncrypted mFwBott = null;
	private FwEncrypted mFwMain = null;

	/**
	 * Field initializers run before the constructor body, so this path is already set when the
	 * firmware loading below reads it.
	 */
	private String mFirmwaresRoot = "/com/garvolin/lib/devices/firmwares";

	public Device (
		MbTable mbTable,
		String name,
		String vidPidMi,
		String docUrl,
		FwLayout fwLayout,
		Image deviceImage)
	{
		mMbTable = mbTable;
		mName = name;
		mVidPidMi = vidPidMi;
		mDocUrl = docUrl;
		mFwLayout = fwLayout;
		mDeviceImage = deviceImage;
		
		// A device built without a layout never looks for firmware, so both firmware getters
		// return null for it.
		if (fwLayout != null) {
			try {
				// A leading slash makes Class.getResourceAsStream resolve from the classpath root,
				// e.g. product name X gives /com/garvolin/lib/devices/firmwares/X_Boot.eff.
				InputStream is = Device.class.getResourceAsStream(mFirmwaresRoot + "/" + fwLayout.getProductName() + "_Boot.eff");
				if (is != null) {
					FwEncrypted fw = new FwEncrypted(is);
					if (fw.isValid()) {
						mFwBott = fw;
					}
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// The main image uses the same lookup with the _Main suffix, and it runs even when
				// the boot image was missing or invalid.
				InputStream is = Device.class.getResourceAsStream(mFirmwaresRoot + "/" + fwLayout.getProductName() + "_Main.eff");
				if (is != null) {
					FwEncrypted fw = new FwEncrypted(is);
					if (fw.isValid()) {
						mFwMain = fw;
					}
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public MbTable getMbTable() {
		return mMbTable;
	}

	public String getName() {
		return mName;
	}
	
	public String getVidPidMi() {
		return mVidPidMi;
	}

	public String getDocUrl() {
		return mDocUrl;
	}

	public FwLayout getFwLayout() {
		return mFwLayout;
	}

	/**
	 * Returns null unless the boot resource was found and passed isValid, so callers must check
	 * before use.
	 */
	public FwEncrypted getFwBott() {
		return mFwBott;
	}

	public FwEncrypted getFwMain() {
		return mFwMain;
	}
	
	/**
	 * The text form is just the name, so anything that prints a Device shows only that.
	 */
	@Override
	public String toString() {
		return mName;
	}
	
	public Image getDeviceImage() {
		return mDeviceImage;
	}

	@Override
	public int compareTo(Device o) {
		return hashCode() - o.hashCode();
	}
}
