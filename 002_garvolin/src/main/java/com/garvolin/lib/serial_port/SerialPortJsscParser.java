/*
 * Singleton port list built on jssc. refresh collects the port names present on this OS and hands
 * them to updateAvailablePortListFromNames, which creates SerialPortJssc instances for new names.
 * A daemon timer fires every second from construction on and calls refresh only while auto refresh
 * is enabled. refresh and the update share the instance lock, so two refreshes never overlap.
 */
package com.garvolin.lib.serial_port;

import com.garvolin.lib.utils.OsInfo;
import com.garvolin.lib.utils.TlnCliUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jssc.SerialPortList;

public class SerialPortJsscParser extends ASerialPortParser {
	
	private static SerialPortJsscParser sInstance = null;
	
	/**
	 * Volatile because the timer thread reads it without taking the lock.
	 */
	private volatile boolean mIsAutoRefresh = false;
	/**
	 * new Timer(true) starts a daemon thread, which does not keep the JVM running.
	 */
	private final Timer mTimerRefresh = new Timer(true);
	
	private SerialPortJsscParser() {
		super();
		
		mTimerRefresh.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (mIsAutoRefresh)
					refresh();
			}
		}, 1000, 1000);
	}
	
	/**
	 * Created lazily on the first call; the lock keeps two callers from creating two instances and
	 * two timers.
	 */
	public static synchronized ASerialPortParser getInstance() {
		if (sInstance == null)
			sInstance = new SerialPortJsscParser();
		return sInstance;
	}

	@Override
	protected ASerialPort createInstance( String portName ) {
		return new SerialPortJssc( portName );
	}
	
	@Override
	public synchronized void refresh() {
		List<String> portNames = new ArrayList<String>();
		switch ( OsInfo.getOsName() ) {
		case ANDROID:
		case LINUX:
		case MAC:
		case SOLARIS:
			portNames.addAll( Arrays.asList( SerialPortList.getPortNames() ) );
			break;
		case WINDOWS:
			TlnCliUtils cli = new TlnCliUtils();
			// Each non-empty line of the list output is expected as key=value; for example,
			// DeviceID=COM3 adds COM3.
			TlnCliUtils.Result cliResult = cli.sendCmd("wmic", new String[] { "path", "Win32_SerialPort", "get", "DeviceID", "/format:list" });
			if ( cliResult.getReturnCode() == 0 ) {
				String output = cliResult.getStdOut();
				output = output.replace("\r", "");
				String[] lines = output.split("\n");
				for ( String line : lines ) {
					if ( line.length() <= 0 )
						continue;
					int equalIdx = line.indexOf('=');
					String paramName = line.substring(0, equalIdx);
					String paramValue = line.substring(equalIdx+1);
					if ( paramName.compareToIgnoreCase("DeviceID") == 0 )
						portNames.add( paramValue );
				}
				break;
			}
			boolean useRegEdit = true;
			if ( useRegEdit ) {
				// Runs when wmic fails. Runs of spaces are collapsed, so a line such as "name
				// REG_SZ COM3" splits into tokens whose last one, COM3, is kept.
				cliResult = cli.sendCmd( new String[] { "cmd.exe", "/c", "reg query HKLM\\HARDWARE\\DEVICEMAP\\SERIALCOMM" } );
				if ( cliResult.getReturnCode() == 0 ) {
					String output = cliResult.getStdOut().replaceAll("( )+", " ");
					output = output.replace("\r", "");
					String[] lines = output.split("\n");
					for ( String line : lines ) {
						if ( line.length() <= 0 )
							continue;
						String[] splits = line.split(" ");
						if ( splits.length >= 3 ) {
							String com = splits[splits.length-1];
							if ( com.startsWith("COM") )
								portNames.add(com);
						}
					}
				}
				break;
			}
			cliResult = cli.sendCmd( new String[] { "cmd.exe", "/c", "mode" } );
			if ( cliResult.getReturnCode() == 0 ) {
				String output = cliResult.getStdOut();
				output = output.replace("\r", "");
				String[] lines = output.split("\n");
				String prefix = "Status for device COM";
				for ( String line : lines ) {
					if ( line.length() <= 0 )
						continue;
					if ( line.startsWith(prefix) ) {
						int startIndex = line.indexOf("COM");
						int endIndex = line.indexOf(":");
						if ( startIndex >= 0  &&  endIndex >= 0 )
							portNames.add( line.substring(startIndex, endIndex) );
					}
				}
				break;
			}
			break;
		default:
			break;
		}
		// On other OSes, or when every Windows query fails, the list is empty and the update drops
		// every known port.
		updateAvailablePortListFromNames( portNames );
	}
	
	@Override
	public synchronized void setAutoRefresh( boolean state ) {
		mIsAutoRefresh = state;
	}
}
