/*
 * Holds diagnostic text shared across the whole program in static fields that any class can read
 * or overwrite. The static block gives the identification map an empty-string entry for every
 * MbIdentification constant when the class loads.
 */
package com.garvolin.powercmc.data;

import com.garvolin.lib.modbus.spec.MbIdentification;

import java.util.HashMap;
import java.util.Map;

public class DiagnosticsData {
    public static String sMbFields = "";
    
    public static String sSwVersion = "";
    
    public static String sMChart = "";
    
    public static String sEventLogs = "";
    
    public static String sTaskFailLogs = "";

    // Modbus identification values keyed by MbIdentification name
    public static Map<String, String> mbIds =
            new HashMap<String, String>();
    static {
        for (MbIdentification id : MbIdentification.values()) {
            mbIds.put(id.name(), "");
        }
    }
}
