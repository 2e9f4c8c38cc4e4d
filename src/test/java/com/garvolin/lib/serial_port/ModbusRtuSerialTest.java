package com.garvolin.lib.serial_port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.DeviceBrand;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.spec.MbIdentification;
import com.garvolin.lib.modbus.table.MbField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import device.DeviceStandIn;
import device.RtuLink;

/**
 * The program's MbFunctions over SerialPortJSerialComm (Modbus RTU) against the device stand-in on
 * the other end of a socat pseudo-terminal pair. jSerialComm does not list a pty outside /dev, so
 * the port is opened by its path.
 */
class ModbusRtuSerialTest {

	private static final MbFunctions MB = new MbFunctions();

	@TempDir
	Path mDir;
	private Process mSocat;
	private DeviceStandIn mStandIn;
	private RtuLink mLink;
	private SerialPortJSerialComm mPort;

	@BeforeEach
	void cable() throws Exception {
		Path dev = mDir.resolve("ttyDEV"), app = mDir.resolve("ttyAPP");
		mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dev, "pty,raw,echo=0,link=" + app)
				.redirectErrorStream(true).redirectOutput(mDir.resolve("socat.log").toFile()).start();
		for (int i = 0; i < 100 && !(Files.exists(dev) && Files.exists(app)); i++) {
			Thread.sleep(20);
		}
		mStandIn = new DeviceStandIn("DUSH960-1248-0M", 0, null);
		mLink = mStandIn.serveSerial(dev.toString());

		mPort = new SerialPortJSerialComm(app.toString());
		mPort.setParams(Baudrate.BAUDRATE_19200, DataBits.DATABITS_8, StopBits.STOPBITS_1, Parity.PARITY_NONE);
		MB.setSlaveId(1);
		MB.setSerialPort(mPort);
		mPort.open();
		assertTrue(mPort.getObsIsConnected().getValue());
	}

	@AfterEach
	void unplug() throws Exception {
		mPort.close();
		mLink.stop();
		mStandIn.close();
		mSocat.destroy();
		mSocat.waitFor(5, TimeUnit.SECONDS);
	}

	private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
		T value = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull(value, "no reply");
		return value;
	}

	@Test
	void identifiesTheDeviceAndReadsAField() throws Exception {
		BlockingQueue<String> name = new ArrayBlockingQueue<>(1);
		MB.readIdentification(MbIdentification.PRODUCT_NAME, (v, e) -> name.offer(v != null ? v : "error " + e));
		Device device = Devices.lookup(DeviceBrand.TDK, await(name));
		assertEquals(Devices.DUSH960_0M, device);

		mStandIn.command("set Input voltage 24.5");
		MbField inputVoltage = device.getMbTable().getFieldFromName("Input voltage");
		BlockingQueue<String> done = new ArrayBlockingQueue<>(1);
		MB.readField(inputVoltage, (ok, e) -> done.offer(ok + " " + e));
		assertEquals("true null", await(done));
		assertEquals("24.5V", inputVoltage.getCacheAsString());
	}

	@Test
	void lineSettingsReachThePort() throws Exception {
		mPort.setParams(Baudrate.BAUDRATE_9600, DataBits.DATABITS_8, StopBits.STOPBITS_2, Parity.PARITY_NONE);
		Process stty = new ProcessBuilder("stty", "-a", "-F", mDir.resolve("ttyAPP").toString()).start();
		String line = new String(stty.getInputStream().readAllBytes());
		assertTrue(line.contains("speed 9600 baud") && line.contains(" cstopb"), line);
	}

	@Test
	void aReplyWithABadCrcIsRejected() throws Exception {
		MbField inputVoltage = Devices.DUSH960_0M.getMbTable().getFieldFromName("Input voltage");
		inputVoltage.setCacheFromDouble(0);
		mStandIn.command("set Input voltage 24.5");
		mLink.setCorruptCrc(true);
		BlockingQueue<Exception> error = new ArrayBlockingQueue<>(1);
		MB.readField(inputVoltage, (ok, e) -> error.offer(e != null ? e : new Exception("accepted")));

		String message = await(error).getMessage();
		assertTrue(message.startsWith("Reply checksum error"), message);
		assertEquals("0V", inputVoltage.getCacheAsString());
	}
}
