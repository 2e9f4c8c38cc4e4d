/*
 * Stand-in for the device's RS-485 side: Modbus RTU on a serial line, as MbFunctions speaks it
 * over SerialPortJSerialComm. A frame is unit id, PDU, CRC-16 (low byte first); a frame ends when
 * the line stays silent. Frames with a bad CRC or for another unit id get no answer, as on a bus.
 * The PDU goes to the device's handler and its reply goes back with this unit id and a CRC.
 * setCorruptCrc(true) sends replies with a wrong CRC. Here a pseudo-terminal pair made by socat
 * stands for the cable (README, "Serial line and firmware update").
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RtuLink implements Runnable {

	/** Silence that ends a frame; the pty has no baud timing, the program writes a frame at once. */
	static final int GAP_MS = 5;

	private final String mPath;
	private FileInputStream mIn;
	private FileOutputStream mOut;
	private final int mUnitId;
	private final DeviceImage.PduHandler mHandler;
	private volatile boolean mRunning, mCorruptCrc;
	private Thread mThread;

	/**
	 * @param portPath serial device already set to raw mode (socat's raw,echo=0), e.g. /tmp/ttyDEV
	 * @param unitId the slave id the device answers to
	 * @param handler request PDU (function code onwards) to reply PDU, null for no reply
	 */
	public RtuLink(String portPath, int unitId, DeviceImage.PduHandler handler) {
		mPath = portPath;
		mUnitId = unitId;
		mHandler = handler;
	}

	public void setCorruptCrc(boolean corrupt) {
		mCorruptCrc = corrupt;
	}

	public void start() {
		try {
			mIn = new FileInputStream(mPath);
			mOut = new FileOutputStream(mPath);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot open " + mPath, e);
		}
		mRunning = true;
		mThread = new Thread(this, "device RTU " + mPath);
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
		try {
			mIn.close();
			mOut.close();
		} catch (IOException ignored) {
		}
	}

	@Override
	public void run() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		long last = 0;
		while (mRunning) {
			int n;
			try {
				// Only what is there is read, so the thread never blocks and stop() ends it.
				n = mIn.available() > 0 ? mIn.read(buf, 0, Math.min(buf.length, mIn.available())) : 0;
				if (n < 0) {
					break;
				}
			} catch (IOException e) {
				break; // the line is gone
			}
			if (n > 0) {
				frame.write(buf, 0, n);
				last = System.nanoTime();
			} else if (frame.size() > 0 && System.nanoTime() - last >= GAP_MS * 1_000_000L) {
				answer(frame.toByteArray());
				frame.reset();
			} else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private void answer(byte[] frame) {
		if (frame.length < 4 || crc(frame, frame.length) != 0 || (frame[0] & 0xFF) != mUnitId) {
			return;
		}
		byte[] reply = mHandler.handle(java.util.Arrays.copyOfRange(frame, 1, frame.length - 2));
		if (reply == null) {
			return;
		}
		byte[] out = new byte[reply.length + 3];
		out[0] = (byte) mUnitId;
		System.arraycopy(reply, 0, out, 1, reply.length);
		int crc = crc(out, out.length - 2) ^ (mCorruptCrc ? 0x5A5A : 0);
		out[out.length - 2] = (byte) crc;
		out[out.length - 1] = (byte) (crc >> 8);
		try {
			mOut.write(out);
		} catch (IOException ignored) {
			// the line is gone; run() ends on its next read
		}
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
