/*
 * Lists local serial port names through purejavacomm and hands them to the base parser, which
 * creates SerialPortPureJava instances by name. The one shared instance owns a daemon timer that
 * fires every 1000 ms after a 1000 ms delay. Each tick refreshes only while auto refresh is on.
 */
package com.garvolin.lib.serial_port;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import purejavacomm.CommPortIdentifier;

public class SerialPortPureJavaParser extends ASerialPortParser {
	private static SerialPortPureJavaParser sInstance = null;

	/**
	 * Volatile so the timer thread sees changes made by setAutoRefresh.
	 */
	private volatile boolean mIsAutoRefresh = false;
	private final Timer mTimerRefresh = new Timer(true);

	public static synchronized ASerialPortParser getInstance() {
		if (sInstance == null) {
			sInstance = new SerialPortPureJavaParser();
		}
		return sInstance;
	}

	private SerialPortPureJavaParser() {
		mTimerRefresh.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (mIsAutoRefresh) {
					refresh();
				}
			}
		}, 1000, 1000);
	}

	/**
	 * Synchronized so a timer tick and a manual call never build the name list at the same time.
	 */
	@Override
	public synchronized void refresh() {
		List<String> portNameAvailableList = new ArrayList<String>();
		Enumeration<?> portIdentifiers = CommPortIdentifier
				.getPortIdentifiers();

		while (portIdentifiers.hasMoreElements()) {
			CommPortIdentifier commPortId = (CommPortIdentifier) portIdentifiers
					.nextElement();
			String portName = commPortId.getName();
			portNameAvailableList.add(portName);
		}

		updateAvailablePortListFromNames(portNameAvailableList);
	}

	@Override
	public synchronized void setAutoRefresh(boolean isAuto) {
		mIsAutoRefresh = isAuto;

	}

	@Override
	protected ASerialPort createInstance(String name) {
		return new SerialPortPureJava(name);
	}
}
