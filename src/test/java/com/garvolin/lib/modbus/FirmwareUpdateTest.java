package com.garvolin.lib.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.com.ComFieldByteArray;
import com.garvolin.lib.com.ComFieldU8;
import com.garvolin.lib.com.ComMsg;
import com.garvolin.lib.devices.firmware.FwUtils;
import com.garvolin.lib.serial_port.SerialPortTcp;
import com.garvolin.lib.utils.Offset;

import java.io.ByteArrayInputStream;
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

	@Test
	void anS19FileWithABadRecordGivesNoSegments() {
		String first = "S3090800400001020304A4\n";
		List<FwUtils.MemorySegment> whole = FwUtils.parseS19(new ByteArrayInputStream((first + "S309080040040506070890\n").getBytes()));
		assertEquals(1, whole.size());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, whole.get(0).getMemoryByteArray());
		// The second record's checksum is wrong.
		assertEquals(List.of(), FwUtils.parseS19(new ByteArrayInputStream((first + "S309080040040506070800\n").getBytes())));
	}

	@Test
	void aFieldAfterAByteArrayKeepsItsOwnBytes() {
		ComFieldByteArray bytes = new ComFieldByteArray(2);
		ComFieldU8 after = new ComFieldU8(0);
		ComMsg msg = new ComMsg() {
			{
				addFields(bytes, after);
			}
		};
		bytes.setValue(new byte[] {1, 2});
		after.setValue(3);
		assertArrayEquals(new byte[] {1, 2, 3}, msg.toByteArray());

		msg.deserialize(new byte[] {4, 5, 6}, new Offset());
		assertArrayEquals(new byte[] {4, 5}, bytes.getValue());
		assertEquals(6, after.getValue());
	}
}
