/*
 * Contract for a per-platform provider of app name and title, data directories, settings and a
 * serial-port parser, which DefaultBaseServiceProvider and its subclasses implement.
 */
package com.garvolin.lib.service;

import com.garvolin.lib.serial_port.ASerialPortParser;
import com.garvolin.lib.settings.Settings;

public interface BaseServiceProvider {
    public String getAppName();
    public String getAppTitle();
    public ServicePlatform getPlatform();

    public String getDefaultDir();
    public void setDataRootDir(String dir);
    public String getDataRootDir();

    public void setCutomSettings(Settings settings);
    public Settings getSettings();
    public ASerialPortParser getSerialPortParser();
}
