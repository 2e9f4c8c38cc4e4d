/*
 * ASerialPort built on the jssc library. An inner InputStream and OutputStream turn the stream
 * calls used by ASerialPort's byte helpers into jssc readBytes and writeBytes, and turn driver
 * exceptions into IOException. Line settings are always stored but reach the driver only while the
 * port is open, so open applies any settings made before it.
 */
package com.garvolin.lib.serial_port;

import com.garvolin.lib.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jssc.SerialPort;
import jssc.SerialPortTimeoutException;

public class SerialPortJssc extends ASerialPort {
	static final Logger LOG = Logger.getLogger( SerialPortJssc.class );
	
	private final SerialPort mSerialPort;
	/**
	 * Timeout passed to jssc readBytes on each stream read; a change takes effect on the next
	 * read.
	 */
	private int mRxTimeout = 100;

	private InputStream mInputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			int count = read(b, 0, 1);
			// Masking with 0xff makes byte 0xFF return 255 rather than -1, which would mean end of
			// stream.
			if (count == 1)
				return b[0] & 0xff;
			return -1;
		}
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			try {
				// Waits for len bytes. On timeout the bytes already received are returned as a
				// short count; a timeout with no bytes surfaces as an IOException.
				byte[] buffer;
				try {
					buffer = mSerialPort.readBytes( len, mRxTimeout );
				}
				catch (SerialPortTimeoutException e) {
					// Example: a read of len 10 times out while the driver reports 4 bytes
					// buffered, so 4 bytes are read and 4 is returned. Because the no-data case
					// throws, ASerialPort.readBytes surfaces such a timeout as this wrapped
					// exception, not its own count message.
					int available = mSerialPort.getInputBufferBytesCount();
					if (available <= 0)
						throw e;
					buffer = mSerialPort.readBytes( Math.min( available, len ) );
				}
				if (len > buffer.length)
					len = buffer.length;
				System.arraycopy(buffer, 0, b, off, len);
				return len;
			}
			catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
	};

	private OutputStream mOutputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write( new byte[] { (byte) (b & 0xFF) }, 0, 1 );
		}
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				// writeBytes is called only with whole arrays, so a slice is copied out first.
				if (off == 0 && len == b.length)
					mSerialPort.writeBytes( b );
				else {
					byte[] buffer = new byte[len];
					System.arraycopy(b, off, buffer, 0, len);
					mSerialPort.writeBytes( buffer );
				}
			}
			catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
	};
	
	protected SerialPortJssc( String name ) {
		super( name );
		mSerialPort = new SerialPort( mName );
	}

	@Override
	public void open() {
		try {
			mSerialPort.openPort();
			setParams(mBaudrate, mDataBits, mStopBits, mParity);
			mSerialPort.purgePort( SerialPort.PURGE_RXCLEAR | SerialPort.PURGE_TXCLEAR );
			try {
				mSerialPort.readBytes( 1000, 10 );
			}
			catch (SerialPortTimeoutException e) {
			} // flush bytes in input buffer
			// Connected becomes true only if every step above succeeded; on any exception the
			// value stays unchanged and the error is logged.
			mObsIsConnected.setValue(true);
		} catch (Exception e) {
			LOG.info(e);
		}
	}

	@Override
	public void close() {
		try {
			mSerialPort.closePort();
		} catch (Exception e) {
			LOG.info(e);
		}
		// The port is reported as disconnected even when closePort fails.
		mObsIsConnected.setValue(false);
	}

	@Override
	public void reset() {
	}

	@Override
	public void purgeRx() {
		try {
			mSerialPort.purgePort( SerialPort.PURGE_RXCLEAR );
		} catch (Exception e) {
			LOG.info(e);
		}
	}

	@Override
	public void setRxTimeout( int timeout ) {
		mRxTimeout = timeout;
	}

	@Override
	public int getRxTimeout() {
		return mRxTimeout;
	}

	@Override
	public InputStream getInputStream() {
		return mInputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	@Override
	public void setParams(Baudrate baudrate, DataBits dataBits, StopBits stopBits, Parity parity) {
		mBaudrate = baudrate;
		mDataBits = dataBits;
		mStopBits = stopBits;
		mParity = parity;
		// The new values are kept even if the driver rejects them; the error is only logged.
		if ( mSerialPort.isOpened() )
			try {
				mSerialPort.setParams( mBaudrate.getValue(), mDataBits.getValue(), mStopBits.getValue(), mParity.getValue() );
			} catch (Exception e) {
				LOG.info(e);
			}
	}
}
