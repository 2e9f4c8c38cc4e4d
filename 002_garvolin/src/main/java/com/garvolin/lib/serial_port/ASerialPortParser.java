/*
 * Keeps the current set of serial ports and fires mEventsPortsChanged when an update adds or
 * removes one. Subclasses gather the present ports and pass them to one of two synchronized update
 * methods. Each method drops vanished ports, closing any that are connected, then adds new ones.
 * The names variant builds missing ports through createInstance.
 */
package com.garvolin.lib.serial_port;

import com.garvolin.lib.observe.EventObservable;
import com.garvolin.lib.utils.OsInfo;
import com.garvolin.lib.utils.TlnCliUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ASerialPortParser {

    private final List<ASerialPort> mAvailablePorts = new CopyOnWriteArrayList<ASerialPort>();
	
    private final EventObservable mEventsPortsChanged = new EventObservable();
    
    protected ASerialPortParser() {
	}

	public abstract void refresh();
	public abstract void setAutoRefresh( boolean state );
	protected abstract ASerialPort createInstance( String portName );
	
	public EventObservable getEventsPortsChanged() {
		return mEventsPortsChanged;
	}
	
	/**
	 * Returns the live list, not a copy; because it is a CopyOnWriteArrayList, iterating it while
	 * an update changes it does not fail.
	 */
	public List<ASerialPort> getAvailablePorts() {
		return mAvailablePorts;
	}
	
	public List<String> getAvailablePortNames() {
		List<String> names = new ArrayList<String>();
		for ( ASerialPort port : mAvailablePorts )
			names.add( port.getName() );
		return names;
	}
	
	protected synchronized void updateAvailablePortList( final List<ASerialPort> ports ) {
		boolean changed = false;
		// Removing inside this loop is allowed because the CopyOnWriteArrayList iterator walks a
		// snapshot; ports are matched with equals.
		for ( ASerialPort port : mAvailablePorts )
			if ( false == ports.contains( port ) ) {
				if ( port.getObsIsConnected().getValue() == true )
					port.close();
				mAvailablePorts.remove( port );
				changed = true;
			}
		for ( ASerialPort port : ports )
			if ( false == mAvailablePorts.contains( port ) ) {
				mAvailablePorts.add( port );
				changed = true;
			}
		if ( changed )
			mEventsPortsChanged.notifyObservers();
	}
	
	protected synchronized void updateAvailablePortListFromNames( final List<String> portNames ) {
		boolean changed = false;
		for ( ASerialPort port : mAvailablePorts )
			if ( false == portNames.contains( port.getName() ) ) {
				if ( port.getObsIsConnected().getValue() == true )
					port.close();
				mAvailablePorts.remove( port );
				changed = true;
			}
		// The names are taken once, after the removals, so a name given twice in portNames creates
		// two instances.
		List<String> availablePortNames = getAvailablePortNames();
		for ( String portName : portNames )
			if ( false == availablePortNames.contains( portName ) ) {
				mAvailablePorts.add( createInstance(portName) );
				changed = true;
			}
		if ( changed )
			mEventsPortsChanged.notifyObservers();
	}

	/**
	 * Returns null when wmic fails and on every OS but Windows, and an empty list on Windows with
	 * no ports, so callers must check for null.
	 */
	protected synchronized List<String> getPortNames() {
		List<String> names = null;
		switch ( OsInfo.getOsName() ) {
		case WINDOWS:
			names = new ArrayList<String>();
			TlnCliUtils cli = new TlnCliUtils();
			TlnCliUtils.Result cliResult = cli.sendCmd("wmic", new String[] { "path", "Win32_SerialPort", "get", "DeviceID,Caption,PNPDeviceID", "/format:list" });
			if ( cliResult.getReturnCode() != 0 )
				return null;
			String output = cliResult.getStdOut();
			output = output.replace("\r", "");
			String[] lines = output.split("\n");
			int i = 0;
			while ( i < lines.length ){
				String line = lines[i++];
				if ( line.length() <= 0 )
					continue;
				String deviceId = null;
				// Parses up to three lines per record and stops at the end of the output; the line
				// fetched after the last parse is not examined.
				for (int j=0 ; j<3 && i < lines.length ; ++j) {
					int equalIdx = line.indexOf('=');
					String paramName = line.substring(0, equalIdx);
					String paramValue = line.substring(equalIdx+1);
					if ( paramName.compareToIgnoreCase("DeviceID") == 0 )
						deviceId = paramValue;
					line = lines[i++];
				}
				if ( deviceId != null )
					names.add( deviceId );
			}
			break;
		default:
			break;
		}
		return names;
	}
}
