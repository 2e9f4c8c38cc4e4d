/*
 * Builds a fixed registry of four device models when the class is first loaded, and offers lookups
 * over it. Each static block fills a names map, loads a Modbus table from a CSV classpath resource
 * and pairs it with an identifier, documentation link and firmware layout. It then creates the
 * Device and appends it to the list of all devices; only the two DUSH960 variants also join the
 * power list. List order follows the static block and decides which device lookup returns first.
 */
package com.garvolin.lib.devices;

import com.garvolin.lib.devices.firmware.FwLayout;
import com.garvolin.lib.devices.firmware.FwLayouts;
import com.garvolin.lib.modbus.table.MbTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Devices {
	/**
	 * Field initializers run before the static block below, so both lists exist by the time
	 * devices are added to them.
	 */
	private static List<Device> sAllDevices = new ArrayList<Device>();
	private static List<Device> sPowerCmcDevices = new ArrayList<Device>();

	/**
	 * Each constant is assigned exactly once in the static block, and each Device constructor
	 * reads its firmware resources at that time.
	 */
	public final static Device DUSH960_0M, DUSH960_1M, DDSM240, DDSM120;

	static {
		// DUSH960-1248-0M
		{
			Map<DeviceBrand, String> names = new HashMap<DeviceBrand, String>();
			names.put(DeviceBrand.DEFAULT, "DUSH960-1248-0M");
			names.put(DeviceBrand.TDK, "DUSH960-1248-0M");
			MbTable mbTable = new MbTable("DUSH960-1248-0M", Devices.class.getClassLoader()
					.getResourceAsStream("com/garvolin/lib/devices/modbus/tables/Dush960ModbusTable.csv"));
			String vidPidMi = "351C:3000:00";
			String docUrl = "http://qr.vendor.example/CMC_UM_DUSH960-1248-0M";
			FwLayout fwLayout = FwLayouts.DUSH960_0M;
			DUSH960_0M = new Device(mbTable, names, vidPidMi, docUrl, fwLayout);
			sAllDevices.add(DUSH960_0M);
			sPowerCmcDevices.add(DUSH960_0M);
		}
		// DUSH960-1248-1M
		{
			Map<DeviceBrand, String> names = new HashMap<DeviceBrand, String>();
			names.put(DeviceBrand.DEFAULT, "DUSH960-1248-1M");
			names.put(DeviceBrand.TDK, "DUSH960-1248-1M");
			MbTable mbTable = new MbTable("DUSH960-1248-1M", Devices.class.getClassLoader()
					.getResourceAsStream("com/garvolin/lib/devices/modbus/tables/Dush960LightModbusTable.csv"));
			String vidPidMi = "351C:3001:00";
			String docUrl = "http://qr.vendor.example/CMC_UM_DUSH960-1248-1M";
			FwLayout fwLayout = FwLayouts.DUSH960_1M;
			DUSH960_1M = new Device(mbTable, names, vidPidMi, docUrl, fwLayout);
			sAllDevices.add(DUSH960_1M);
			sPowerCmcDevices.add(DUSH960_1M);
		}
		// DDSM240
		{
			Map<DeviceBrand, String> names = new HashMap<DeviceBrand, String>();
			names.put(DeviceBrand.DEFAULT, "DDSM240");
			names.put(DeviceBrand.TDK, "DDSM240");
			MbTable mbTable = new MbTable("DDSM240", Devices.class.getClassLoader()
					.getResourceAsStream("com/garvolin/lib/devices/modbus/tables/Ddsm240ModbusTable.csv"));
			String vidPidMi = "351C:3002:00";
			String docUrl = "http://qr.vendor.example/CMC_UM_DDSM240";
			FwLayout fwLayout = FwLayouts.DDSM240;
			DDSM240 = new Device(mbTable, names, vidPidMi, docUrl, fwLayout);
			sAllDevices.add(DDSM240);
		}
		// DDSM120
		{
			Map<DeviceBrand, String> names = new HashMap<DeviceBrand, String>();
			names.put(DeviceBrand.DEFAULT, "DDSM120");
			names.put(DeviceBrand.TDK, "DDSM120");
			MbTable mbTable = new MbTable("DDSM120", Devices.class.getClassLoader()
					.getResourceAsStream("com/garvolin/lib/devices/modbus/tables/Ddsm120ModbusTable.csv"));
			String vidPidMi = "351C:3003:00";
			String docUrl = "http://qr.vendor.example/CMC_UM_DDSM120";
			FwLayout fwLayout = FwLayouts.DDSM120;
			DDSM120 = new Device(mbTable, names, vidPidMi, docUrl, fwLayout);
			sAllDevices.add(DDSM120);
		}
	}

	/**
	 * Returns the registry list itself, so a caller that modifies it changes what lookup searches.
	 */
	public static List<Device> getAllList() {
		return sAllDevices;
	}

	public static List<Device> getPowerCmcList() {
		return sPowerCmcDevices;
	}

	/**
	 * Compares the name exactly against every brand name of each device, in registration order,
	 * and returns the first match. For example, "DDSM240" returns the third registered device;
	 * null comes back when nothing matches.
	 */
	public static Device lookup(String name) {
		for (Device device : sAllDevices) {
			for (String item : device.getNames().values()) {
				if (name.compareTo(item) == 0) {
					return device;
				}
			}
		}
		return null;
	}

}
