package com.garvolin.powercmc.fxml.maintabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.serial_port.SerialPortTcp;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.settings.Settings;
import com.garvolin.powercmc.data.DiagnosticsData;
import com.garvolin.powercmc.view.View;

import device.DeviceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PC settings tab's task and automatic shutdown, with the host programs replaced by the
 * stand-ins in stubs/bin (cmd.exe runs the .bat with sh; shutdown only records its arguments to
 * $STUBS_LOG). The shutdown path ends in System.exit(0), so it runs in a child JVM.
 */
class FXSTPCSettingsTest {

	static final String KEY = "com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.";
	static final Path STUBS_BIN = Path.of("stubs", "bin").toAbsolutePath();

	/** One folder for the class: TaskFailLog.txt stays where the tab's class first loaded. */
	@TempDir
	static Path dir;

	@Test
	void raisedPcShutdownBitRunsTaskThenShutdown() throws Exception {
		Path log = dir.resolve("stubs.log");
		Path bat = Files.writeString(dir.resolve("task.bat"), "echo task >> \"$STUBS_LOG\"\n");
		String path = STUBS_BIN + File.pathSeparator + System.getenv("PATH");
		assertEquals(STUBS_BIN.resolve("shutdown"), resolve("shutdown", path), "shutdown stand-in first on PATH");

		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir,
				Child.class.getName(), dir.toString(), bat.toString());
		pb.environment().put("PATH", path);
		pb.environment().put("STUBS_LOG", log.toString());
		pb.redirectErrorStream(true).redirectOutput(dir.resolve("child.out").toFile());
		Process child = pb.start();
		try {
			assertTrue(child.waitFor(60, TimeUnit.SECONDS), "child JVM did not exit");
		} finally {
			child.destroyForcibly();
		}
		assertEquals(0, child.exitValue(), () -> read(dir.resolve("child.out")));
		// The shutdown stand-in may still be writing when the JVM has exited. The task runs on each
		// poll that sees the bit, until the first timeout ends in the shutdown.
		List<String> lines = List.of();
		for (int i = 0; i < 50 && !lines.contains("shutdown -h now"); i++) {
			Thread.sleep(100);
			lines = Files.exists(log) ? Files.readAllLines(log) : lines;
		}
		assertEquals("shutdown -h now", lines.get(lines.size() - 1), lines::toString);
		assertTrue(lines.size() > 1 && lines.subList(0, lines.size() - 1).stream().allMatch("task"::equals), lines::toString);
	}

	@Test
	void taskPastItsTimeoutIsLogged() throws Exception {
		assertEquals(STUBS_BIN.resolve("cmd.exe"), resolve("cmd.exe", System.getenv("PATH")), "stubs/bin first on PATH");
		Path bat = Files.writeString(dir.resolve("slow.bat"), "sleep 20\n");
		FXSTPCSettings tab = openTab(dir, bat, "DISABLED", null);
		int before = logged("'TIMEOUT'", -1, 0);

		tab.testBatFile(null);
		assertEquals(before + 1, logged("'TIMEOUT'", before, 15000), "TaskFailLog.txt: " + DiagnosticsData.sTaskFailLogs);
	}

	@Test
	void noStoredTaskDisablesTestAndRunsNothing() throws Exception {
		FXSTPCSettings tab = openTab(dir, Path.of(""), "DISABLED", null);
		assertTrue(tab.mTestBatButton.isDisable(), "Test enabled with no task stored");
		int before = logged("Invalid or null batch file.", -1, 0);
		int exitCodes = count(DiagnosticsData.sTaskFailLogs, "non-zero exit code");

		tab.executeTaskNowAsync(true);
		assertEquals(before + 1, logged("Invalid or null batch file.", before, 10000), "TaskFailLog.txt: " + DiagnosticsData.sTaskFailLogs);
		assertEquals(exitCodes, count(DiagnosticsData.sTaskFailLogs, "non-zero exit code"), DiagnosticsData.sTaskFailLogs);
	}

	/**
	 * Loads Tab_PCSettings.fxml as View does, after storing the task with a 1 s timeout and the
	 * automatic shutdown mode in the settings of the data folder home.
	 */
	static FXSTPCSettings openTab(Path home, Path bat, String automaticShutdown, MbFunctions mbFunctions) throws Exception {
		BaseService.get().setDataRootDir(home + File.separator);
		BaseService.get().setCutomSettings(null);
		Settings settings = BaseService.get().getSettings();
		settings.putString(KEY + "batFilePath", bat.toString());
		settings.putInt(KEY + "taskTimeout", 1);
		settings.putString(KEY + "automaticShutdown", automaticShutdown);
		Bundle.addBundle("com.garvolin.powercmc.locale.locale");
		BrandOptions.setDeviceModel(Devices.DUSH960_0M);
		// The tab reads its fields through the View's MbFunctions, as in the program.
		View.sMbFunctions = mbFunctions;
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// Another GUI test of this JVM started the toolkit.
		}
		Platform.setImplicitExit(false); // a test's hidden window must not end the toolkit for the next
		FutureTask<FXSTPCSettings> load = new FutureTask<>(() -> {
			FXMLLoader loader = new FXMLLoader(FXSTPCSettings.class.getResource("/com/garvolin/powercmc/fxml/maintabs/Tab_PCSettings.fxml"));
			loader.load();
			FXSTPCSettings controller = loader.getController();
			controller.setMbFunctions(mbFunctions);
			return controller;
		});
		Platform.runLater(load);
		return load.get(30, TimeUnit.SECONDS);
	}

	/** The child JVM: the device stand-in raises "PC shutdown" with the tab connected to it. */
	public static class Child {
		public static void main(String[] args) throws Exception {
			// Nothing runs unless the shutdown on this JVM's PATH is the stand-in.
			if (!STUBS_BIN.resolve("shutdown").equals(resolve("shutdown", System.getenv("PATH")))) {
				System.exit(3);
			}
			DeviceStandIn device = new DeviceStandIn("DUSH960-1248-0M", 0, null);
			MbFunctions mbFunctions = new MbFunctions();
			SerialPortTcp port = new SerialPortTcp("device", "127.0.0.1", device.getPort());
			mbFunctions.setSerialPort(port);
			port.open();
			openTab(Path.of(args[0]), Path.of(args[1]), "ENABLED", mbFunctions);
			System.out.println(device.command("set PC shutdown 1"));
			// The tab ends this JVM with System.exit(0) once the shutdown command has started.
			Thread.sleep(30000);
			System.exit(4);
		}
	}

	static Path resolve(String program, String path) {
		for (String d : path.split(File.pathSeparator)) {
			Path p = Path.of(d, program).toAbsolutePath();
			if (Files.isExecutable(p)) {
				return p;
			}
		}
		return null;
	}

	/** Reads TaskFailLog.txt until it holds what other than before times, for at most millis. */
	static int logged(String what, int before, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		FXSTPCSettings.getTaskLogsAsString();
		int n = count(DiagnosticsData.sTaskFailLogs, what);
		while (n == before && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			FXSTPCSettings.getTaskLogsAsString();
			n = count(DiagnosticsData.sTaskFailLogs, what);
		}
		return n;
	}

	static int count(String text, String what) {
		return text == null ? 0 : text.split(what, -1).length - 1;
	}

	static String read(Path p) {
		try {
			return Files.readString(p);
		} catch (Exception e) {
			return e.toString();
		}
	}
}
