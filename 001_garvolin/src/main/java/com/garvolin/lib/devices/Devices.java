/*
 * Builds a fixed set of devices from classpath resources once, at class initialization. Each
 * device goes into a list of all devices, and most also join one of two brand lists. Name lookups
 * search those lists. Two maps add a two-way name pairing between standard units and their branded
 * counterparts, and a grouping of names into series. Static blocks run in textual order, so the
 * lists are already created when each block adds to them, and every list keeps declaration order.
 */
package com.garvolin.lib.devices;

import static java.util.Map.entry;

import com.garvolin.lib.devices.firmware.FwLayout;
import com.garvolin.lib.devices.firmware.FwLayouts;
import com.garvolin.lib.devices.firmware.FwLayoutsInternal;
import com.garvolin.lib.modbus.table.MbTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;

/**
 * All the devices.
 */

public class Devices {
	
	/**
	 * This list holds every device built below, including the two that join no brand list, and
	 * ends with the two branded units.
	 */
	private static List<Device> sAllDevices = new ArrayList<Device>();

	private static List<Device> sPowerCmcTDKDevices		= new ArrayList<Device>();
	private static List<Device> sPowerCmcWielandDevices	= new ArrayList<Device>();

	/**
	 * Returns the live list, so anything a caller adds or removes changes what lookup searches.
	 */
	public static List<Device> getPowerCmcTDKDevices() {
		return sPowerCmcTDKDevices;
	}
	
	public static List<Device> getPowerCmcWielandDevices() {
		return sPowerCmcWielandDevices;
	}
	
	/*
	 * Map with Wieland devices correlation to TDK device family, in both directions.
	 */
	private static final Map<String, String> WielandCorrelations = Map.ofEntries( 
			entry("DUSH960-1248-0M", "WIPOS-UPS20-960P"),
			entry("DUSH960-1248-1M", "WIPOS-UPS20-960ECO"),
			entry("WIPOS-UPS20-960P", "DUSH960-1248-0M"),
			entry("WIPOS-UPS20-960ECO", "DUSH960-1248-1M"));
	
	/*
	 * Device names grouped by series.
	 */
	private static final Map<String, List<String>> deviceSeries = Map.ofEntries(
			entry("DUSH", Arrays.asList("DUSH960-1248-0M", "DUSH960-1248-1M")),
			entry("DDSM", Arrays.asList("DDSM120", "DDSM240")),
			entry("DFLM", Arrays.asList("DFLM-xx2")),
			entry("WIPOS-UPS20", Arrays.asList("WIPOS-UPS20-960P", "WIPOS-UPS20-960ECO")));
	
	/**
	 * Only the branded case translates. The name of DUSH960_0M gives the name of WIPOS_UPS20_960P
	 * and the reverse also works. A name with no pair gives null, and every other brand also
	 * returns null.
	 */
	public static String getBrandCorrelation(DeviceBrand dBrand, String name) {
		
		switch (dBrand) {
		case WIELAND:
			return WielandCorrelations.get(name);

		default:
			return null;
		}
	}
	
	public static List<Device> getAllDevicesList() {
		return sAllDevices;
	}

	/**
	 * Maps a device name to a series key, folding branded names into their standard series. For
	 * example, the WIPOS_UPS20_960P name gives "DUSH" here, where getDeviceSeriesBranded gives
	 * "WIPOS-UPS20". Names in no group, including D1SM and CERBERUS, give null.
	 */
	public static String getDeviceSeriesTDK(String lookupName) {
		String strReturn = null;
		
		// Each name sits in exactly one group, so the order of these checks does not change the
		// result.
		if(deviceSeries.get("DUSH").contains(lookupName)) {
			strReturn = "DUSH";
		} else 
			if(deviceSeries.get("DDSM").contains(lookupName)) {
				strReturn = "DDSM";
			} else
				if(deviceSeries.get("WIPOS-UPS20").contains(lookupName)) {			//Wieland case
					strReturn = "DUSH";
				} else
				if(deviceSeries.get("DFLM").contains(lookupName)) {
					strReturn = "DFLM";
				}
		
		return strReturn;
	}

	/**
	 * Runs the same checks as getDeviceSeriesTDK, except that branded names keep their own series
	 * key.
	 */
	public static String getDeviceSeriesBranded(String lookupName) {
		String strReturn = null;
		
		if(deviceSeries.get("DUSH").contains(lookupName)) {
			strReturn = "DUSH";
		} else 
			if(deviceSeries.get("DDSM").contains(lookupName)) {
				strReturn = "DDSM";
			} else
				if(deviceSeries.get("WIPOS-UPS20").contains(lookupName)) {			//Wieland case
					strReturn = "WIPOS-UPS20";
				} else
				if(deviceSeries.get("DFLM").contains(lookupName)) {
					strReturn = "DFLM";
				}
		
		return strReturn;
	}
	
	
	/* Looks for a device with a specified name within the given brand */
	public static Device lookup(DeviceBrand dBrand, String name) {
		
		// The name must be non-null because compareTo is called on it. A standard-brand request
		// searches its own list and then the branded list, so it can return a branded device. A
		// branded request searches only the branded list, and any other brand gets null.
		switch (dBrand) {
		case TDK:
			for (Device device : sPowerCmcTDKDevices) {
				// compareTo returning 0 means exact, case-sensitive equality, and the first match
				// in list order wins.
				if (name.compareTo(device.getName()) == 0) {
					return device;
				}
			}
			/* TDK falls through to the Wieland lookup */
		case WIELAND:
			// There is no break after this loop, so a miss falls into default, which only breaks
			// and reaches the final return null.
			for (Device device : sPowerCmcWielandDevices) {
				if (name.compareTo(device.getName()) == 0) {
					return device;
				}
			}
		default: /* Brand not found return null */
			break;
		}
		
		return null;
	}
	
	/*
	 * Looks for a device with a specified name.
	 * In case of Wieland, the given name is translated through the correlation map
	 * (e.g. a TDK name to the corresponding WIPOS name) before the lookup.
	 */
	public static Device lookupBranded(DeviceBrand dBrand, String name) {
		String brandName = "";
		
		switch (dBrand) {
		case WIELAND:
			// The name is translated before the search, and the map holds both directions. Passing
			// the DUSH960_0M name returns the WIPOS_UPS20_960P device, and passing that branded
			// name returns DUSH960_0M.
			brandName = WielandCorrelations.get(name);
			// The search covers the all-devices list, not a brand list, so a standard device can
			// be the result. A name with no pair leaves brandName null, equals then fails for
			// every device, and null is returned.
			for (Device device : sAllDevices) {
				if (device.getName().equals(brandName)) {
					return device;
				}
			}

		default: /* Brand not found return null */
			break;
		}
		
		return null;
	}

    /**
     * CMC - PowerCMC - Standard Devices
     */
    
    public static final Device DUSH960_0M;
    static {
        // Each block builds one device from its Modbus table and image resources and registers it.
        // new Image throws NullPointerException on a null stream, so a missing image resource
        // makes class initialization fail.
        String name = "DUSH960-1248-0M";
        MbTable mbTable = new MbTable(name,
                Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/modbus/tables/Dush960ModbusTable.csv"));
        String vidPidMi = "351C:3000:00";
        Image image = new Image(Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/image/DUSH960-1248-0M.png"));
        String docUrl = "http://qr.vendor.example/CMC_UM_DUSH960-1248-0M";
        FwLayout fwLayout = FwLayouts.DUSH960_0M;
        DUSH960_0M = new Device(mbTable, name, vidPidMi, docUrl, fwLayout, image);
        sAllDevices.add(DUSH960_0M);
        sPowerCmcTDKDevices.add(DUSH960_0M);
    }

    public static final Device DUSH960_1M;
    static {
        String name = "DUSH960-1248-1M";
        MbTable mbTable = new MbTable(name,
                Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/modbus/tables/Dush960LightModbusTable.csv"));
        String vidPidMi = "351C:3001:00";
        Image image = new Image(Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/image/DUSH960-1248-1M.png"));
        String docUrl = "http://qr.vendor.example/CMC_UM_DUSH960-1248-1M";
        FwLayout fwLayout = FwLayouts.DUSH960_1M; 
        DUSH960_1M = new Device(mbTable, name, vidPidMi, docUrl, fwLayout, image);
        sAllDevices.add(DUSH960_1M);
        sPowerCmcTDKDevices.add(DUSH960_1M);
    }

    public static final Device DDSM240;
    static {
        String name = "DDSM240";
        MbTable mbTable = new MbTable(name,
                Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/modbus/tables/Ddsm240ModbusTable.csv"));
        String vidPidMi = "351C:3002:00";
        Image image = new Image(Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/image/DDSM240.png"));
        String docUrl = "http://qr.vendor.example/CMC_UM_DDSM240";
        FwLayout fwLayout = FwLayouts.DDSM240; 
        DDSM240 = new Device(mbTable, name, vidPidMi, docUrl, fwLayout, image);
        sAllDevices.add(DDSM240);
        sPowerCmcTDKDevices.add(DDSM240);
    }

    public static final Device DDSM120;
    static {
        String name = "DDSM120";
        MbTable mbTable = new MbTable(name,
                Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/modbus/tables/Ddsm120ModbusTable.csv"));
        String vidPidMi = "351C:3003:00";
        Image image = new Image(Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/image/DDSM120.png"));
        String docUrl = "http://qr.vendor.example/CMC_UM_DDSM120";
        FwLayout fwLayout = FwLayouts.DDSM120; 
        DDSM120 = new Device(mbTable, name, vidPidMi, docUrl, fwLayout, image);
        sAllDevices.add(DDSM120);
        sPowerCmcTDKDevices.add(DDSM120);
    }

    public static final Device DFLM_xx2;
    static {
        String name = "DFLM-xx2";
        MbTable mbTable = new MbTable(name,
                Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/modbus/tables/DflmModbusTable.csv"));
        String vidPidMi = "000:000:00";
        Image image = new Image(Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/image/DFLM-xx2.png"));
        String docUrl = "http://qr.vendor.example/CMC_UM_DFLM-xx2";
        // With no layout, the Device skips firmware loading and both firmware getters return null.
        // The identifier string is shared with D1SM and CERBERUS, so it does not single out one
        // device.
        FwLayout fwLayout = null;
        DFLM_xx2 = new Device(mbTable, name, vidPidMi, docUrl, fwLayout, image);
        sAllDevices.add(DFLM_xx2);
        sPowerCmcTDKDevices.add(DFLM_xx2);
    }

    public static final Device D1SM;
    static {
        String name = "D1SM";
        MbTable mbTable = new MbTable(name,
                DevicesInternal.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/modbus/tables/D1smModbusTable.csv"));
        String vidPidMi = "000:000:00";
        String docUrl = "http://qr.vendor.example/";
        Image image = null;
        FwLayout fwLayout = FwLayoutsInternal.D1SM;
        D1SM = new Device(mbTable, name, vidPidMi, docUrl, fwLayout, image);
        // D1SM and CERBERUS get no image and join only the all-devices list, so lookup never
        // returns them. They are separate objects from the same-named devices in DevicesInternal.
        sAllDevices.add(D1SM);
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
        sAllDevices.add(CERBERUS);
    }
    
    
    /**
     * CMC - PowerCMC - Branded
     */
    
    public static final Device WIPOS_UPS20_960P;
    static {
        String name = "WIPOS-UPS20-960P";
        MbTable mbTable = new MbTable(name,
                Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/modbus/tables/wieland/WIPOS960PTable.csv"));
        // Each branded unit reuses the identifier string and firmware layout of its paired
        // standard device, so a match on vidPidMi alone cannot tell the two apart. Only the name,
        // table, image, link and brand list differ.
        String vidPidMi = "351C:3000:00";
        Image image = new Image(Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/image/wieland/WIPOS_UPS20-960P.png"));
        String docUrl = "http://eshop.partner.example/product/81.000.6230.1";
        FwLayout fwLayout = FwLayouts.DUSH960_0M;
        WIPOS_UPS20_960P = new Device(mbTable, name, vidPidMi, docUrl, fwLayout, image);
        sAllDevices.add(WIPOS_UPS20_960P);
        sPowerCmcWielandDevices.add(WIPOS_UPS20_960P);
    }

    public static final Device WIPOS_UPS20_960ECO;
    static {
        String name = "WIPOS-UPS20-960ECO";
        MbTable mbTable = new MbTable(name,
                Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/modbus/tables/wieland/WIPOS960ECOTable.csv"));
        String vidPidMi = "351C:3001:00";
        Image image = new Image(Devices.class.getClassLoader().getResourceAsStream("com/garvolin/lib/devices/image/wieland/WIPOS_UPS20-960ECO.png"));
        String docUrl = "http://eshop.partner.example/product/81.000.6240.1";
        FwLayout fwLayout = FwLayouts.DUSH960_1M; 
        WIPOS_UPS20_960ECO = new Device(mbTable, name, vidPidMi, docUrl, fwLayout, image);
        sAllDevices.add(WIPOS_UPS20_960ECO);
        sPowerCmcWielandDevices.add(WIPOS_UPS20_960ECO);
    }
    
}
