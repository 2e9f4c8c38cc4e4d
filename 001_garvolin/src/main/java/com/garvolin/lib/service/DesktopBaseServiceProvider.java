/*
 * Desktop variant of the default provider that reports the DESKTOP platform and hands out the
 * shared SerialPortJSerialCommParser instance, keeping names, directories and settings from the
 * parent.
 */
package com.garvolin.lib.service;

import com.garvolin.lib.serial_port.ASerialPortParser;
import com.garvolin.lib.serial_port.SerialPortJSerialCommParser;

public class DesktopBaseServiceProvider extends DefaultBaseServiceProvider {
	public DesktopBaseServiceProvider() {}

	@Override
	public ServicePlatform getPlatform() {
		return ServicePlatform.DESKTOP;
	}

	@Override
	public ASerialPortParser getSerialPortParser() {
		return SerialPortJSerialCommParser.getInstance();
	}
}
