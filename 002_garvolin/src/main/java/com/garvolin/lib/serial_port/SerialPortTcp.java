/*
 * Presents a TCP connection as an ASerialPort, so serial code can talk to a remote endpoint.
 * open() connects with a 2000 ms limit and close() drops the socket; both update the connected
 * observable. The line parameter setter does nothing. Reads go through a wrapper stream that
 * flushes pending output and then polls the socket until the requested count arrives or the
 * deadline passes.
 */
package com.garvolin.lib.serial_port;

import com.garvolin.lib.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SerialPortTcp extends ASerialPort{
	/*API*/
	static final Logger LOG = Logger.getLogger(SerialPortTcp.class);
	
	/*Data*/
	private int mRxTimeout = 100;
	private Socket mSocket;
	private final String mRemoteHost;
	private final int mRemotePort;
	
	public SerialPortTcp(String name, String remoteHost, int remotePort) {
		super(name);
		mRemoteHost = remoteHost;
		mRemotePort = remotePort;
	}

	/**
	 * A connection name is no serial device, so it is not looked up as one.
	 */
	@Override
	protected void getAdvancedInfo(String name) {
		mDeviceId = name;
		mFriendlyName = name;
	}

	public String getRemoteHost() {
		return mRemoteHost;
	}

	public int getRemotePort() {
		return mRemotePort;
	}

	@Override
	public void open() {
		try {
			Socket socket = new Socket();
			// The socket is stored only after the connect succeeds, so a failed attempt leaves the
			// stored socket and the connected flag unchanged.
			socket.connect(new InetSocketAddress(mRemoteHost, mRemotePort), 2000);
			mSocket = socket;
			mObsIsConnected.setValue(true);
		} catch (Exception ex) {
			LOG.warning(ex);
		}
	}

	@Override
	public void close() {
		try {
			mSocket.close();
		} catch (Exception ex) {
			LOG.warning(ex);
		}
		mSocket = null;
		mObsIsConnected.setValue(false);
	}

	@Override
	public void reset() {
	}

	@Override
	public void purgeRx() {
		try {
			// Repeats because more bytes can arrive while skipping, and stops once none are
			// reported.
			while (mSocket.getInputStream().available() > 0) {
				mSocket.getInputStream().skip(
						mSocket.getInputStream().available());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setRxTimeout(int timeout) {
		// No socket option is set; the value only widens the read deadline in mInputStream.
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
		OutputStream ret = null;
		try {
			ret = mSocket.getOutputStream();
		} catch (IOException e) {
			LOG.warning(e);
		}
		return ret;
	}

	@Override
	public void setParams(Baudrate baudrate, 
						DataBits dataBits,
						StopBits stopBits, 
						Parity parity) {
		// Serial line parameters have no effect on a socket
	}
	
	@Override
	public String toString() {
		return mName + " [" + mRemoteHost + ":" + mRemotePort +"]";  
	}

/*-----------------------------------------------------------------*/
/* Supplementary Routines */
	private final InputStream mInputStream = 
			new InputStream() {

				@Override
				public int read() throws IOException {
					byte[] b = new byte[1];
					final int count = read(b, 0, 1);
					if (count == 1) {
						// Masks the signed byte, so 0xF0 stored as -16 returns 240 and -1 stays
						// free to mean no data.
						return b[0] & 0xFF;
					}
					return -1;
				}

				@Override
				public int read(byte[] array, int offset, int length)
						throws IOException {
					// Flushes pending output so that a written request is sent before waiting for
					// its reply.
					mSocket.getOutputStream().flush();
					int left = length;
					int totalNbRead = 0;
					int read;

					// The whole read must complete within rx timeout plus a fixed margin
					long startTimeMs = System.currentTimeMillis();
					long timeoutMs = startTimeMs + mRxTimeout + 2000;
					
					try {
						while (true) {
							read = mSocket.getInputStream().available();
							// Caps each chunk at what is still wanted: for a length of 10 with 4
							// available, 4 bytes are read, then at most 6.
							if (read > left) {
								read = left;
							}
							if (read > 0) {
								byte[] readBytes = new byte[read];
								int nbRead = mSocket.getInputStream().read(readBytes);
								if (nbRead > 0)
								{	
									System.arraycopy(readBytes, 0, array, offset, nbRead);
								}
								offset += nbRead;
								left -= nbRead;
								totalNbRead += nbRead;

								if (left <= 0) {
									break;
								}
							} else {
								long curNow = System.currentTimeMillis();
								// Checked only when nothing is available; with an rx timeout of
								// 100 the read fails after about 2100 ms, even if some bytes had
								// arrived.
								if (curNow > timeoutMs) {
									throw new IOException("Read timeout");
								}
							}
							Thread.sleep(1);
						}		
					} catch (Exception ex) {
						LOG.warning(ex);
						throw new IOException(ex);
					}
					return totalNbRead;
				}
			};
}
