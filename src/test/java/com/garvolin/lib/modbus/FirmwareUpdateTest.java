package com.garvolin.lib.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.serial_port.SerialPortTcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

import device.Bootloader;
import device.DeviceStandIn;

/**
 * MbFunctions.updateDevice over SerialPortTcp against the device stand-in's bootloader, with a
 * firmware of the test's own: 16 bytes init vector, then the image (300 bytes: chunks of 128, 128
 * and a last one of 44).
 */
class FirmwareUpdateTest {

	private static final MbFunctions MB = new MbFunctions();
	private static final long START = 0x08004000L;

	private final byte[] mVector = new byte[16], mImage = new byte[300];
	private final List<String> mErrors = new ArrayList<>();

	/** Runs the update and returns the final status, the one without an error that ends it. */
	private MbFunctions.UpdateDeviceStatus update(DeviceStandIn standIn) throws Exception {
		Random random = new Random(7);
		random.nextBytes(mVector);
		random.nextBytes(mImage);
		byte[] array = new byte[16 + mImage.length];
		System.arraycopy(mVector, 0, array, 0, 16);
		System.arraycopy(mImage, 0, array, 16, mImage.length);
		CRC32 crc = new CRC32();
		crc.update(mImage);

		SerialPortTcp port = new SerialPortTcp("stand-in", "127.0.0.1", standIn.getPort());
		MB.setSlaveId(1);
		MB.setSerialPort(port);
		port.open();
		BlockingQueue<MbFunctions.UpdateDeviceStatus> statuses = new LinkedBlockingQueue<>();
		MB.updateDevice(new MbFunctions.MbEncryptedFirmware("A49D", START, crc.getValue(), array), (s, e) -> {
			if (e != null) {
				mErrors.add(e.getMessage());
			} else {
				statuses.add(s);
			}
		});
		try {
			while (true) {
				MbFunctions.UpdateDeviceStatus s = statuses.poll(30, TimeUnit.SECONDS);
				assertNotNull(s, "no final status");
				if (s.isFinished()) {
					assertEquals(array.length, s.getTotalLen());
					return s;
				}
			}
		} finally {
			port.close();
		}
	}

	@Test
	void updateWritesTheImageAndEndsWithSuccess() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-0M", 0, null)) {
			MbFunctions.UpdateDeviceStatus end = update(standIn);

			assertFalse(end.isFailed(), "errors: " + mErrors);
			Bootloader boot = standIn.getBootloader();
			assertArrayEquals(mImage, boot.getImage());
			assertArrayEquals(mVector, boot.getInitVector());
			assertEquals(START, boot.getStartAddress());
			CRC32 crc = new CRC32();
			crc.update(mImage);
			assertEquals(crc.getValue(), boot.getCrc32());
			assertTrue(boot.isStarted());
		}
	}

	@Test
	void refusedEraseEndsTheUpdateAsFailed() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-0M", 0, null)) {
			standIn.getBootloader().refuse(Bootloader.ERASE_FLASH);
			MbFunctions.UpdateDeviceStatus end = update(standIn);

			assertTrue(end.isFailed());
			assertEquals(List.of("No reply from erase flash"), mErrors);
			assertEquals(0, standIn.getBootloader().getImage().length);
			assertFalse(standIn.getBootloader().isStarted());
		}
	}
}
