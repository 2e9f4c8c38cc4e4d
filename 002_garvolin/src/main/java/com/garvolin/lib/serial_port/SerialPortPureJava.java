/*
 * Drives a local serial port through the purejavacomm library behind the ASerialPort interface.
 * The constructor looks up the port identifier by name. open() claims the port and applies the
 * stored receive timeout and line parameters, and close() releases it; both update the shared
 * connected observable. Timeout and line settings are kept in fields, so values set while the port
 * is closed are applied on the next open(). A failure while purging or getting a stream closes the
 * port while mIsClosePortOnException is set.
 */
package com.garvolin.lib.serial_port;

import com.garvolin.lib.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.SerialPort;

public class SerialPortPureJava extends ASerialPort {
	/* API */
	static final Logger LOG = Logger.getLogger(SerialPortPureJava.class);

	/* Data */
	private CommPortIdentifier mCommPortIdentifier = null;
	/**
	 * Null until open() succeeds and again after close(); setParams checks it to decide whether
	 * the hardware can be written.
	 */
	private SerialPort mSerialPort;
	private int mRxTimeout = 100;
	/**
	 * When set, a failure in purgeRx or in stream access closes the port, which also marks it
	 * disconnected.
	 */
	private boolean mIsClosePortOnException = true;

	protected SerialPortPureJava(String name) {
		super(name);
		try {
			mCommPortIdentifier = CommPortIdentifier.getPortIdentifier(name);
		} catch (NoSuchPortException ex) {
			// An unknown name is only logged, and the identifier stays null.
			LOG.info(ex);
		}

	}

	@Override
	public void open() {
		try {
			// Claims the port, waiting up to 100 ms if another owner holds it.
			mSerialPort = (SerialPort) mCommPortIdentifier.open("TDK Lib", 100);

			mSerialPort.enableReceiveTimeout(mRxTimeout);
			setParams(mBaudrate, mDataBits, mStopBits, mParity);
			mObsIsConnected.setValue(true);
		} catch (Exception ex) {
			LOG.info(ex);
		}

	}

	@Override
	public void close() {
		try {
			mSerialPort.close();
		} catch (Exception ex) {
			LOG.info(ex);
		}
		mSerialPort = null;
		mObsIsConnected.setValue(false);
	}

	@Override
	public void reset() {
	}

	@Override
	public void purgeRx() {
		try {
			int len = mSerialPort.getInputStream().available();
			if(len > 0)
			{
				mSerialPort.getInputStream().readNBytes(len);
			}
		} catch (Exception ex) {
			LOG.info(ex);
			if(mIsClosePortOnException) {
				close();
			}
		}
	}

	@Override
	public void setRxTimeout(int timeout) {
		mRxTimeout = timeout;
		try {
			mSerialPort.enableReceiveTimeout(timeout);
		} catch (Exception ex) {
			LOG.info(ex);
		}
	}

	@Override
	public int getRxTimeout() {
		return mRxTimeout;
	}

	@Override
	public InputStream getInputStream() {
		InputStream ret = null;
		try {
			ret = mSerialPort.getInputStream();
		} catch (Exception ex) {
			LOG.info(ex);
			if(mIsClosePortOnException) {
				close();
			}
		}
		return ret;
	}

	@Override
	public OutputStream getOutputStream() {
		OutputStream ret = null;
		try {
			ret = mSerialPort.getOutputStream();
		} catch (Exception ex) {
			LOG.info(ex);
			if(mIsClosePortOnException) {
				close();
			}
		}

		return ret;
	}

	@Override
	public void setParams(Baudrate baudrate, DataBits dataBits,
			StopBits stopBits, Parity parity) {
		mBaudrate = baudrate;
		mDataBits = dataBits;
		mStopBits = stopBits;
		mParity = parity;
		// The fields are always updated. The hardware is written only while the port is open.
		if (mSerialPort != null) {
			try {
				mSerialPort.setSerialPortParams(	mBaudrate.getValue(),
													mDataBits.getValue(),
													mStopBits.getValue(),
													mParity.getValue());
				mSerialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			} catch (Exception ex) {
				LOG.info(ex);
			}
		}
	}
}
