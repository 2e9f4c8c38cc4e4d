/*
 * Stand-in for the device's bootloader, as MbFunctions.updateDevice drives it with Modbus
 * function 0x44 (com.garvolin.lib.modbus.bootloader): enter, get info, erase, init vector, write
 * flash, write CRC32, start main. It checks what the program sends (keys, session key, offsets,
 * chunk lengths with the +1000 on the last one, the CRC32) and keeps the written image. It holds
 * no decryption key: the image is kept as written and the CRC32 is checked over those bytes.
 * A step can be told to answer "refused" (result false), e.g. refuse(ERASE_FLASH).
 *
 * Frame after the function code: cmd, protocol version (0), payload length, payload; numbers are
 * little-endian. The Modbus framing (TCP or RTU) is the caller's.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;

public class Bootloader {

	public static final int FUNCTION = 0x44;
	public static final int ENTER_BOOTLOADER = 0x10, GET_INFO = 0x20, ERASE_FLASH = 0x30, INIT_VECTOR = 0x40,
			WRITE_FLASH = 0x50, WRITE_CRC32 = 0x60, START_MAIN = 0x70;
	static final long ENTER_KEY = 0x162AFE0CL, COMMON_KEY = 0x18081977L;
	static final int MAX_CHUNK = 128, LAST_CHUNK_MARK = 1000;

	private final String mProductCode, mProductName;
	private final Set<Integer> mRefused = new HashSet<>();
	private final SecureRandom mRandom = new SecureRandom();

	private boolean mActive, mErased, mLastWritten, mCrcOk, mStarted;
	private long mSessionKey = -1, mStartAddr = -1, mCrc32 = -1;
	private byte[] mVector;
	private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();

	public Bootloader(String productCode, String productName) {
		mProductCode = productCode;
		mProductName = productName;
	}

	/** The step's reply gets result false from now on. */
	public synchronized void refuse(int cmd) {
		mRefused.add(cmd);
	}

	/** True between an accepted enter and start main. */
	public synchronized boolean isActive() {
		return mActive;
	}

	public synchronized byte[] getImage() {
		return mImage.toByteArray();
	}

	public synchronized long getStartAddress() {
		return mStartAddr;
	}

	public synchronized byte[] getInitVector() {
		return mVector;
	}

	/** The CRC32 the program sent, -1 before. */
	public synchronized long getCrc32() {
		return mCrc32;
	}

	/** True once start main followed a matching CRC32. */
	public synchronized boolean isStarted() {
		return mStarted;
	}

	/**
	 * @param pdu function code 0x44 and what follows it
	 * @return the reply PDU, or an exception reply (0xC4, code) for a frame it can't take
	 */
	public synchronized byte[] handle(byte[] pdu) {
		if (pdu.length < 4 || pdu.length < 4 + (pdu[3] & 0xFF)) {
			return new byte[] {(byte) (FUNCTION | 0x80), 3}; // illegal data value
		}
		int cmd = pdu[1] & 0xFF;
		if (!mActive && cmd != ENTER_BOOTLOADER) {
			return new byte[] {(byte) (FUNCTION | 0x80), 1}; // illegal function: the main firmware runs
		}
		int p = 4;
		boolean ok;
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		switch (cmd) {
			case ENTER_BOOTLOADER:
				ok = u32(pdu, p) == ENTER_KEY;
				if (ok && !mRefused.contains(cmd)) {
					mActive = true;
					mStarted = false;
				}
				break;
			case GET_INFO:
				mSessionKey = mRandom.nextInt() & 0xFFFFFFFFL;
				ok = true;
				putU32(payload, mSessionKey);
				putString(payload, "1.0", 16);
				putString(payload, "2024-01-01", 16);
				putString(payload, "00:00:00", 16);
				putString(payload, mProductCode, 16);
				putString(payload, mProductName, 32);
				break;
			case ERASE_FLASH:
				ok = u32(pdu, p) == COMMON_KEY && sessionKeyOk(u32(pdu, p + 4));
				if (ok && !mRefused.contains(cmd)) {
					mImage.reset();
					mErased = true;
					mVector = null;
					mLastWritten = mCrcOk = false;
					mStartAddr = mCrc32 = -1;
				}
				break;
			case INIT_VECTOR:
				ok = mErased && pdu.length >= p + 16;
				if (ok) {
					mVector = java.util.Arrays.copyOfRange(pdu, p, p + 16);
				}
				break;
			case WRITE_FLASH: {
				long offset = u32(pdu, p), len = u32(pdu, p + 4);
				boolean last = len > LAST_CHUNK_MARK;
				int dataLen = (int) (last ? len - LAST_CHUNK_MARK : len);
				long start = mStartAddr < 0 ? offset : mStartAddr; // the first chunk sets where the image starts
				ok = mErased && mVector != null && !mLastWritten && sessionKeyOk(u32(pdu, p + 8))
						&& dataLen > 0 && dataLen <= MAX_CHUNK && (last || dataLen == MAX_CHUNK)
						&& offset == start + mImage.size() && pdu.length >= p + 12 + MAX_CHUNK;
				if (ok && !mRefused.contains(cmd)) {
					mStartAddr = start;
					mImage.write(pdu, p + 12, dataLen);
					mLastWritten = last;
				}
				putU32(payload, offset);
				putU32(payload, len);
				break;
			}
			case WRITE_CRC32: {
				CRC32 crc = new CRC32();
				crc.update(mImage.toByteArray());
				mCrc32 = u32(pdu, p);
				ok = mLastWritten && sessionKeyOk(u32(pdu, p + 4)) && mCrc32 == crc.getValue();
				mCrcOk = ok && !mRefused.contains(cmd);
				break;
			}
			case START_MAIN:
				ok = mCrcOk;
				if (ok && !mRefused.contains(cmd)) {
					mActive = false;
					mStarted = true;
				}
				break;
			default:
				return new byte[] {(byte) (FUNCTION | 0x80), 1};
		}
		if (cmd != GET_INFO) {
			payload.write(ok && !mRefused.contains(cmd) ? 1 : 0);
		}
		byte[] data = payload.toByteArray();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(FUNCTION);
		reply.write(cmd);
		reply.write(0);
		reply.write(data.length);
		reply.writeBytes(data);
		return reply.toByteArray();
	}

	private boolean sessionKeyOk(long key) {
		return mSessionKey >= 0 && key == (mSessionKey ^ COMMON_KEY);
	}

	static long u32(byte[] b, int off) {
		if (b.length < off + 4) {
			return -1;
		}
		return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
	}

	private static void putU32(ByteArrayOutputStream out, long v) {
		for (int i = 0; i < 4; i++) {
			out.write((int) (v >> (8 * i)));
		}
	}

	private static void putString(ByteArrayOutputStream out, String s, int width) {
		byte[] b = java.util.Arrays.copyOf(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII), width);
		out.writeBytes(b);
	}
}
