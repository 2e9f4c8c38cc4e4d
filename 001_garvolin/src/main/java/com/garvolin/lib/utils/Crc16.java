package com.garvolin.lib.utils;

/**
 * The Modbus RTU CRC-16 (polynomial 0xA001 reflected, start value 0xFFFF). Each update returns
 * the running CRC; fed with a frame and its two CRC bytes (low byte first) it returns 0.
 */
public class Crc16 {

	private int mCrc = 0xFFFF;

	public int update(int b) {
		mCrc ^= (b & 0xFF);
		for (int i = 0; i < 8; i++) {
			if ((mCrc & 1) != 0) {
				mCrc = (mCrc >> 1) ^ 0xA001;
			} else {
				mCrc >>= 1;
			}
		}
		return mCrc;
	}

	public int update(byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			update(data[i]);
		}
		return mCrc;
	}
}
