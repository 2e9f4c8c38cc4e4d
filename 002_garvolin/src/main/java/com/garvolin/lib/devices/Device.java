/*
 * Holds one device model's fixed description: its Modbus register table, per-brand names,
 * identifier string, documentation link and firmware layout. The constructor also tries to load a
 * boot and a main firmware image from classpath resources named after the layout's product name.
 * It keeps each image only if it reads as valid; otherwise the matching getter returns null.
 */
package com.garvolin.lib.devices;

import com.garvolin.lib.devices.firmware.FwEncrypted;
import com.garvolin.lib.devices.firmware.FwLayout;
import com.garvolin.lib.modbus.table.MbTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class Device implements Comparable<Device> {
	private final MbTable mMbTable;
	private final Map<DeviceBrand, String> mNames;
	private final String mVidPidMi;
	private final String mDocUrl;
	private final FwLayout mFwLayout;
	/**
	 * Stays null when the resource is absent, when the image fails its validity check or when
	 * reading it throws IOException, so callers of getFwBott and getFwMain must handle null.
	 */
	private FwEncrypted mFwBott = null;
	private FwEncrypted mFwMain = null;
	private String mFirmwaresRoot = "/com/garvolin/lib/devices/firmwares";

	public Device(MbTable mbTable, Map<DeviceBrand, String> names, String vidPidMi, String docUrl,
			FwLayout fwLayout) {
		mMbTable = mbTable;
		mNames = names;
		mVidPidMi = vidPidMi;
		mDocUrl = docUrl;
		mFwLayout = fwLayout;
		try {
			// The resource path is the firmware root, then the product name with the _Boot.eff
			// suffix; a missing resource gives null and is skipped.
			InputStream is = Device.class
					.getResourceAsStream(mFirmwaresRoot + "/" + fwLayout.getProductName() + "_Boot.eff");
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
			InputStream is = Device.class
					.getResourceAsStream(mFirmwaresRoot + "/" + fwLayout.getProductName() + "_Main.eff");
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

	public MbTable getMbTable() {
		return mMbTable;
	}

	public Map<DeviceBrand, String> getNames() {
		return mNames;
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

	public FwEncrypted getFwBott() {
		return mFwBott;
	}

	public FwEncrypted getFwMain() {
		return mFwMain;
	}

	@Override
	public String toString() {
		// Returns null if the names map has no DEFAULT entry.
		return mNames.get(DeviceBrand.DEFAULT);
	}

	@Override
	public int compareTo(Device o) {
		return hashCode() - o.hashCode();
	}
}
