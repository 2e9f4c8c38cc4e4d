/*
 * Desktop platform services with the default directories and settings, but reporting DESKTOP and
 * supplying the shared SerialPortJsscParser instance.
 */
package com.garvolin.lib.service;

import com.garvolin.lib.serial_port.ASerialPortParser;
import com.garvolin.lib.serial_port.SerialPortJsscParser;

public class DesktopBaseServiceProvider extends DefaultBaseServiceProvider
{
    @Override
    public ServicePlatform getPlatform() {return ServicePlatform.DESKTOP;}
    @Override
    public String getDataRootDir() { return System.getProperty("user.home") + "/TDK/" + getAppName();}

    @Override
    public ASerialPortParser getSerialPortParser() { return SerialPortJsscParser.getInstance(); }
    
}
