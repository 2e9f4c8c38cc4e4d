/*
 * Stand-in for the device's RS-485 side: Modbus RTU on a serial line, as MbFunctions speaks it
 * over SerialPortJSerialComm. A frame is unit id, PDU, CRC-16 (low byte first); a frame ends when
 * the line stays silent. Frames with a bad CRC or for another unit id get no answer, as on a bus.
 * The PDU goes to the device's handler and its reply goes back with this unit id and a CRC.
 * setCorruptCrc(true) sends replies with a wrong CRC. Here a pseudo-terminal pair made by socat
 * stands for the cable (README, "Serial line and firmware update").
 */
package device;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.util.function.UnaryOperator;

public class RtuLink implements Runnable {

	/** Silence that ends a frame; the pty has no baud timing, the program writes a frame at once. */
	static final int GAP_MS = 20;

	private final SerialPort mPort;
	private final int mUnitId;
	private final UnaryOperator<byte[]> mHandler;
	private volatile boolean mRunning, mCorruptCrc;
	private Thread mThread;

	/**
	 * @param portPath serial device, e.g. /tmp/ttyDEV
	 * @param unitId the slave id the device answers to
	 * @param handler request PDU (function code onwards) to reply PDU, null for no reply
	 */
	public RtuLink(String portPath, int unitId, UnaryOperator<byte[]> handler) {
		mPort = SerialPort.getCommPort(portPath);
		mUnitId = unitId;
		mHandler = handler;
	}

	public void setCorruptCrc(boolean corrupt) {
		mCorruptCrc = corrupt;
	}

	public void start() {
		mPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, GAP_MS, 0);
		if (!mPort.openPort()) {
			throw new IllegalStateException("Cannot open " + mPort.getSystemPortPath());
		}
		mRunning = true;
		mThread = new Thread(this, "device RTU " + mPort.getSystemPortPath());
		mThread.setDaemon(true);
		mThread.start();
	}

	public void stop() {
		mRunning = false;
		try {
			mThread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mPort.closePort();
	}

	@Override
	public void run() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		while (mRunning) {
			int n = mPort.readBytes(buf, buf.length);
			if (n > 0) {
				frame.write(buf, 0, n);
			} else if (n < 0) {
				break; // the line is gone
			} else if (frame.size() > 0) {
				answer(frame.toByteArray());
				frame.reset();
			}
		}
	}

	private void answer(byte[] frame) {
		if (frame.length < 4 || crc(frame, frame.length) != 0 || (frame[0] & 0xFF) != mUnitId) {
			return;
		}
		byte[] reply = mHandler.apply(java.util.Arrays.copyOfRange(frame, 1, frame.length - 2));
		if (reply == null) {
			return;
		}
		byte[] out = new byte[reply.length + 3];
		out[0] = (byte) mUnitId;
		System.arraycopy(reply, 0, out, 1, reply.length);
		int crc = crc(out, out.length - 2) ^ (mCorruptCrc ? 0x5A5A : 0);
		out[out.length - 2] = (byte) crc;
		out[out.length - 1] = (byte) (crc >> 8);
		mPort.writeBytes(out, out.length);
	}

	/** Modbus CRC-16: start 0xFFFF, reflected polynomial 0xA001; over a frame and its CRC it is 0. */
	static int crc(byte[] b, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}
}
