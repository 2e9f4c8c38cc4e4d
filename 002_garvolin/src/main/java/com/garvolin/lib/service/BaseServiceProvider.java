/*
 * Contract for platform services: application naming, platform kind, default and data directories,
 * settings storage and the serial port parser.
 */
package com.garvolin.lib.service;

import com.garvolin.lib.serial_port.ASerialPortParser;
import com.garvolin.lib.settings.Settings;

public interface BaseServiceProvider 
{
    String getAppName();
    String getAppTitle();
    ServicePlatform getPlatform();

    String getDefaultDir();
    String getDataRootDir();

    void setCutomSettings(Settings settings);
    Settings getSettings();

    ASerialPortParser getSerialPortParser();
}
