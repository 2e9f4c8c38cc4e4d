/*
 * Keeps its own registry of two extra devices and lets callers find one by exact name. Each device
 * is built once in a static block from its Modbus table resource and firmware layout, with no
 * image. The list is declared above the blocks, so it exists when they add to it.
 */
package com.garvolin.lib.devices;

import com.garvolin.lib.devices.firmware.FwLayout;
import com.garvolin.lib.devices.firmware.FwLayoutsInternal;
import com.garvolin.lib.modbus.table.MbTable;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

public class DevicesInternal {
	
	private static List<Device> sDevices = new ArrayList<Device>();

	/**
	 * Returns the live list, so caller changes alter what lookup searches.
	 */
	public static List<Device> getList() {
		return sDevices;
	}

	/* Looks for a device with a specified name */
	public static Device lookup(String name) {
		// This is a linear scan in insertion order, D1SM then CERBERUS. A null name throws
		// NullPointerException from compareTo, and an unknown name returns null.
		for (Device device : sDevices) {
			if (name.compareTo(device.getName()) == 0) {
				return device;
			}
		}
		return null;
	}
	
    /**
     * Not actually devices, but supported anyway.
     */
    
	public static final Device D1SM;
    static {
        String name = "D1SM";
        MbTable mbTable = new MbTable(name,
                DevicesInternal.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/modbus/tables/D1smModbusTable.csv"));
        String vidPidMi = "000:000:00";
        Image image = null;
        String docUrl = "http://qr.vendor.example/";
        FwLayout fwLayout = FwLayoutsInternal.D1SM; 
        // This object is distinct from Devices.D1SM even though both are built from the same table
        // resource and layout, so identity comparisons between the two registries fail.
        D1SM = new Device(mbTable, name, vidPidMi, docUrl, fwLayout, image);
        sDevices.add(D1SM);
    }

	public static final Device CERBERUS;
    static {
        String name = "CERBERUS";
        MbTable mbTable = new MbTable(name,
                DevicesInternal.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/modbus/tables/CerberusModbusTable.csv"));
        String vidPidMi = "000:000:00";
        String docUrl = "http://qr.vendor.example/";
        Image image = null;
        FwLayout fwLayout = FwLayoutsInternal.CERBERUS;
        CERBERUS = new Device(mbTable, name, vidPidMi, docUrl, fwLayout, image);
        sDevices.add(CERBERUS);
    }

}
