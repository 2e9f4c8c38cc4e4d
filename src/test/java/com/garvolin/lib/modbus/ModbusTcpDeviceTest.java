package com.garvolin.lib.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.DeviceBrand;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.modbus.spec.MbIdentification;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.serial_port.SerialPortTcp;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import device.DeviceStandIn;

/**
 * The program's MbFunctions over SerialPortTcp against the device stand-in (stubs/device).
 */
class ModbusTcpDeviceTest {

	private static final MbFunctions MB = new MbFunctions();

	private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
		T value = queue.poll(5, TimeUnit.SECONDS);
		assertTrue(value != null, "no reply");
		return value;
	}

	private SerialPortTcp connect(DeviceStandIn standIn) {
		// Any connection name: it is no serial device.
		SerialPortTcp port = new SerialPortTcp("stand-in", "127.0.0.1", standIn.getPort());
		MB.setSlaveId(1);
		MB.setSerialPort(port);
		port.open();
		assertTrue(port.getObsIsConnected().getValue());
		return port;
	}

	private String productName() throws InterruptedException {
		BlockingQueue<String> name = new ArrayBlockingQueue<>(1);
		MB.readIdentification(MbIdentification.PRODUCT_NAME, (v, e) -> name.offer(v != null ? v : "error " + e));
		return await(name);
	}

	@Test
	void identifiesTheDeviceAndReadsAndWritesItsFields() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-0M", 0, null)) {
			SerialPortTcp port = connect(standIn);
			Device device = Devices.lookup(DeviceBrand.TDK, productName());
			assertEquals(Devices.DUSH960_0M, device);
			assertEquals(Devices.WIPOS_UPS20_960P, Devices.lookupBranded(DeviceBrand.WIELAND, "DUSH960-1248-0M"));

			standIn.command("set Input voltage 24.5");
			MbField inputVoltage = device.getMbTable().getFieldFromName("Input voltage");
			MbField delay = device.getMbTable().getFieldFromName("Shutdown delay");
			BlockingQueue<Boolean> done = new ArrayBlockingQueue<>(4);
			MB.readField(inputVoltage, (ok, e) -> done.offer(ok && e == null));
			assertTrue(await(done));
			assertEquals("24.5V", inputVoltage.getCacheAsString());

			// A written holding register reads back, also on a new connection.
			delay.setCacheFromDouble(120);
			MB.writeField(delay, (ok, e) -> done.offer(ok && e == null));
			assertTrue(await(done));
			port.close();
			port = connect(standIn);
			delay.setCacheFromDouble(0);
			MB.readField(delay, (ok, e) -> done.offer(ok && e == null));
			assertTrue(await(done));
			assertEquals(120, delay.getCacheAsInteger());
			port.close();
		}
	}

	@Test
	void anUnknownProductNameMatchesNoDevice() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH999", 0, null)) {
			SerialPortTcp port = connect(standIn);
			assertEquals("DUSH999", productName());
			assertNull(Devices.lookup(DeviceBrand.TDK, "DUSH999"));
			assertNull(Devices.lookupBranded(DeviceBrand.WIELAND, "DUSH999"));
			// View then closes the port: the program sees it disconnected.
			port.close();
			assertFalse(MB.getObsSerialPortConnected().getValue());
		}
	}

	@Test
	void aRequestFrameIsTheMbapHeaderUnitIdAndPduOnly() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SerialPortTcp port = new SerialPortTcp("raw", "127.0.0.1", server.getLocalPort());
			MB.setSlaveId(1);
			MB.setSerialPort(port);
			port.open();
			try (Socket socket = server.accept()) {
				MB.readField(Devices.DUSH960_0M.getMbTable().getFieldFromName("Input voltage"));
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] header = in.readNBytes(6);
				// The length counts the unit id and the PDU: read input registers 0x2000, one.
				assertEquals(6, ((header[4] & 0xFF) << 8) | (header[5] & 0xFF));
				assertArrayEquals(new byte[] {1, 4, 0x20, 0, 0, 1}, in.readNBytes(6));
				socket.setSoTimeout(300);
				assertThrows(SocketTimeoutException.class, in::read);
			}
			port.close();
		}
	}
}
