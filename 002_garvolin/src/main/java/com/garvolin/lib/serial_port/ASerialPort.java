/*
 * Base for serial ports that keeps the port name, the connection state as an observable Boolean
 * starting false, and the line settings, which default to 38400 baud, 8 data bits, 1 stop bit and
 * no parity. Subclasses supply open, close and the two streams. The byte helpers here read and
 * write only through getInputStream and getOutputStream. At construction the display name and
 * device id are looked up for the current OS.
 */
package com.garvolin.lib.serial_port;

import com.garvolin.lib.observe.ComparableObservable;
import com.garvolin.lib.utils.OsInfo;
import com.garvolin.lib.utils.TlnCliUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ASerialPort {
	protected final String mName;

	protected final ComparableObservable<Boolean> mObsIsConnected = new ComparableObservable<Boolean>( Boolean.FALSE );
	
	protected String mFriendlyName = "";
	protected String mDeviceId = "";
	
	protected Baudrate mBaudrate = Baudrate.BAUDRATE_38400;
	protected DataBits mDataBits = DataBits.DATABITS_8;
	protected StopBits mStopBits = StopBits.STOPBITS_1;
	protected Parity mParity = Parity.PARITY_NONE;

	protected ASerialPort( String name ) {
		mName = name;
		
		// Runs from the constructor, before subclass fields are initialized.
		getAdvancedInfo(name);
	}

	public abstract void open();
	public abstract void close();
	public abstract void reset();
	public abstract void purgeRx();
	public abstract void setParams( Baudrate baudrate, DataBits dataBits,  StopBits stopBits, Parity parity );
	public abstract void setRxTimeout( int timeout );
	public abstract int getRxTimeout();
	
	public abstract InputStream getInputStream();
	public abstract OutputStream getOutputStream();
	
	public String getName() {
		return mName;
	}
	
	public String getFriendlyName() {
		return mFriendlyName;
	}
	
	public ComparableObservable<Boolean> getObsIsConnected() {
		return mObsIsConnected;
	}
	
	@Override	
	public String toString() {
		return mFriendlyName;
	}

	/**
	 * The friendly name stays empty on platforms other than Android and Windows, and on Windows
	 * when no listed port matches the name, so toString then returns an empty string.
	 */
	protected void getAdvancedInfo( String name ) {
		switch ( OsInfo.getOsName() ) {
		case ANDROID:
			mFriendlyName = name;
			mDeviceId = name;
			break;
		case WINDOWS:
			TlnCliUtils cli = new TlnCliUtils();
			TlnCliUtils.Result cliResult = cli.sendCmd("wmic", new String[] { "path", "Win32_SerialPort", "get", "DeviceID,Caption,PNPDeviceID", "/format:list" });
			if ( cliResult.getReturnCode() != 0 ) {
				mDeviceId = name;
				mFriendlyName = name;
				break;
			}
			String output = cliResult.getStdOut();
			output = output.replace("\r", "");
			String[] lines = output.split("\n");
			int i = 0;
			while ( i < lines.length ){
				String line = lines[i++];
				if ( line.length() <= 0 )
					continue;
				String deviceId = "";
				String caption = "";
				String pnpDeviceID = "";
				// Each record is read as three key=value lines, with keys matched
				// case-insensitively in any order, and every parsed line must contain '='. The
				// line fetched after the third is never parsed, so records must be separated by
				// one line.
				for (int j=0 ; j<3 ; ++j) {
					int equalIdx = line.indexOf('=');
					String paramName = line.substring(0, equalIdx);
					String paramValue = line.substring(equalIdx+1);
					if ( paramName.compareToIgnoreCase("DeviceID") == 0 )
						deviceId = paramValue;
					else if ( paramName.compareToIgnoreCase("Caption") == 0 )
						caption = paramValue;
					else if ( paramName.compareToIgnoreCase("PNPDeviceID") == 0 )
						pnpDeviceID = paramValue;
					if ( i >= lines.length )
						break;
					line = lines[i++];
				}
				// Example: name COM3 matches a record with DeviceID=COM3, which takes its Caption
				// as the friendly name and its PNPDeviceID as the device id.
				if ( deviceId.compareTo(name) == 0 ) {
					mFriendlyName = caption;
					mDeviceId = pnpDeviceID;
					break;
				}
			}
			break;
		default:
			break;
		}
	}
	
	public byte[] readBytes( int count ) throws IOException {
		byte[] bytes = new byte[count];
		// Reads repeatedly until all bytes arrive. It throws if a read returns no data (end of
		// stream or timeout) first.
		int read = 0;
		// Example: for count 4, if the first read returns 3 and the second returns 1, the array is
		// returned. If the second returns -1 instead, the exception reports recv= 3. A count of 0
		// returns an empty array without reading.
		while ( read < count ) {
			int n = getInputStream().read( bytes, read, count - read );
			if ( n <= 0 )
				break;
			read += n;
		}
		if ( read != count )
			throw new IOException("ASerialPort readBytes could not read all bytes: requested= " + count + ", recv= " + read);
		return bytes;
	}
	
	public byte readByte() throws IOException {
		byte[] b = readBytes(1);
		return b[0];
	}
	
	public void writeBytes( byte[] bytes ) throws IOException {
		getOutputStream().write(bytes);
	}
	
	public void writeByte( byte b ) throws IOException {
		getOutputStream().write(b);
	}
	
	public Baudrate getBaudrate() {
		return mBaudrate;
	}
	
	public DataBits getDataBits() {
		return mDataBits;
	}
	
	public StopBits getStopBits() {
		return mStopBits;
	}
	
	public Parity getParity() {
		return mParity;
	}
}
