/*
 * Drives the diagnostics download end to end: a DeviceStandIn answers Modbus/TCP as a DUSH960, the
 * info bar and the events, chart and field panes are built on the JavaFX thread, the port is
 * opened, the device is marked connected, and each Data group is selected. The Options FXML is
 * then loaded, its button fired, the save dialog filled by Robot keystrokes, and the zip's entry
 * order and key lines checked. onFx and waitFor run every UI step on the FX thread and poll the
 * static state the panes fill.
 */
package com.garvolin.powercmc.fxml.maintabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.serial_port.SerialPortTcp;
import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.data.DiagnosticsData;
import com.garvolin.powercmc.fxml.infobar.FXInfobar;
import com.garvolin.powercmc.model.SwInfo;
import com.garvolin.powercmc.model.SwObjects;
import com.garvolin.powercmc.view.View;
import com.garvolin.powercmc.view.common.MbPaneChart;
import com.garvolin.powercmc.view.common.MbPaneEvents;
import com.garvolin.powercmc.view.common.MbPaneFields;
import com.garvolin.powercmc.view.common.MbPaneGroup;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import device.DeviceStandIn;

/**
 * The Options tab's "download diagnostics data bundle" button, connected over Modbus/TCP to the
 * device stand-in, with the device panes the main view opens (Data, Events, Chart, info bar).
 */
class FXOptionsControllerDiagnosticsTest {

	/**
	 * The data root for this test: the traces file the chart reads and the written zip both live
	 * here.
	 */
	@TempDir
	Path dir;

	/**
	 * Runs call on the FX thread and waits up to 30 seconds, returning its result or rethrowing
	 * its failure, wrapped in an ExecutionException, on the test thread.
	 */
	private static <T> T onFx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Polls every 100 ms for about 10 seconds, each check on the FX thread, and the final
	 * assertTrue checks once more so a timeout fails as an assertion.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !onFx(condition); i++) {
			Thread.sleep(100);
		}
		assertTrue(onFx(condition));
	}

	@Test
	void bundleHoldsTheConnectedDevicesData() throws Exception {
		BaseService.get().setDataRootDir(dir + File.separator);
		// Cleared after the data root is set, so the settings are rebuilt for the temp folder.
		BaseService.get().setCutomSettings(null);
		Bundle.addBundle("com.garvolin.powercmc.locale.locale");
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// Another GUI test of this JVM started the toolkit.
		}
		Platform.setImplicitExit(false); // a test's hidden window must not end the toolkit for the next
		Device device = Devices.DUSH960_0M;
		// Its address goes into the traces file below, so the chart follows input voltage.
		MbField inputVoltage = device.getMbTable().getFieldFromName("Input voltage");
		// The chart's stored trace choice, as the Chart tab keeps it.
		Files.writeString(Path.of(dir.toString(), "traces-" + device.getMbTable().getDeviceName() + ".pmt"),
				String.format("0x%04X\tInput voltage\t0xff0000ff\n", inputVoltage.getAddress()));

		// Try-with-resources closes the DeviceStandIn even if an assertion fails, and its port is
		// read back through getPort for the connection.
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-0M", 0, null)) {
			// These values come back in the zip: 24.5 in every trace row and 120.0 in the Shutdown
			// delay line of Settings.pms.
			standIn.command("set Input voltage 24.5");
			standIn.command("set Shutdown delay 120");
			MbFunctions mb = new MbFunctions();
			// As the program's start and the main view set them up before a device connects.
			DiagnosticsData.sSwVersion = SwInfo.getVersion().toString();
			BrandOptions.setDeviceModel(device);
			// Starting from null means that setting the device after the port connects is a change
			// of value.
			View.sObsConnectedDevice.setValue(null);
			MbPaneFields fields = onFx(() -> {
				Stage stage = new Stage();
				stage.setScene(new Scene(new StackPane()));
				SwObjects.setGlobalScene(stage.getScene());
				FXMLLoader infobar = new FXMLLoader(getClass().getResource("/com/garvolin/powercmc/fxml/infobar/Bar_Info.fxml"));
				infobar.setController(new FXInfobar(mb));
				infobar.load();
				// No references to the events and chart panes are kept, and their rows are read
				// later through the static getRowsAsString methods.
				new MbPaneEvents(mb, device.getMbTable());
				new MbPaneChart(mb, device.getMbTable(), false);
				return new MbPaneFields(mb, device.getMbTable(), false);
			});

			SerialPortTcp port = new SerialPortTcp("stand-in", "127.0.0.1", standIn.getPort());
			// Slave id 1 and the port are given to mb before the port is opened.
			mb.setSlaveId(1);
			mb.setSerialPort(port);
			port.open();
			// As the main view does once it has identified the device on the open port.
			waitFor(() -> mb.getObsSerialPortConnected().getValue());
			View.sObsConnectedDevice.setValue(device);
			// The user opens each Data tab group, which reads its fields.
			onFx(() -> {
				// The center of MbPaneFields is a TabPane with one tab per group, and each tab's
				// content implements TabCustom.ISelection.
				for (var tab : ((TabPane) fields.getCenter()).getTabs()) {
					((TabCustom.ISelection) tab.getContent()).onSelectionStateChanged(true);
				}
				return null;
			});
			// Waits for every source the zip draws on: the read Shutdown delay field, more than
			// one line of events and of chart rows, and the product name from the device's ids.
			waitFor(() -> MbPaneGroup.getMbFieldsString().contains("\t120.0\tShutdown delay")
					&& MbPaneEvents.getRowsAsString().lines().count() > 1
					&& MbPaneChart.getRowsAsString().lines().count() > 1
					&& "DUSH960-1248-0M".equals(DiagnosticsData.mbIds.get("PRODUCT_NAME")));

			Button download = onFx(() -> {
				FXMLLoader options = new FXMLLoader(getClass().getResource("/com/garvolin/powercmc/fxml/maintabs/Tab_Options.fxml"));
				options.load();
				// The Options tab is loaded alone, not through the main view, and the button is
				// found in the FXML namespace by its fx:id.
				return (Button) options.getNamespace().get("mGenDiagDataFileButton");
			});
			CompletableFuture<Void> done = new CompletableFuture<>();
			// fire() runs the handler, which stays inside the modal save dialog, so it is posted
			// to the FX thread, and done completes only after the handler has returned.
			Platform.runLater(() -> {
				download.fire();
				done.complete(null);
			});
			// The save dialog is the desktop's own; the file name goes in by keyboard.
			File zip = new File(dir.toFile(), "diagnostics.zip");
			Robot robot = new Robot();
			// The path is typed every 1.5 seconds, up to ten times, until the handler returns,
			// which covers a dialog that opens late.
			for (int i = 0; i < 10 && !done.isDone(); i++) {
				Thread.sleep(1500);
				typeFileName(robot, zip.getAbsolutePath());
			}
			// Fails with a TimeoutException if the handler still has not returned.
			done.get(5, TimeUnit.SECONDS);
			port.close();

			// A LinkedHashMap keeps the zip's entry order, which the next assertion compares as a
			// whole.
			Map<String, String> entries = new LinkedHashMap<>();
			try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
				for (ZipEntry e; (e = in.getNextEntry()) != null;) {
					entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			assertEquals("[Settings.pms, DeviceInfo.txt, Traces.csv, Events.csv, TaskFailLog.txt]", entries.keySet().toString());
			assertTrue(entries.get("Settings.pms").startsWith("#Device:\tDUSH960-1248-0M\n"));
			// A field line is the address as four hex digits, then the value as a float, then the
			// name, each separated by a tab.
			assertTrue(entries.get("Settings.pms").contains(String.format("0x%04X\t120.0\tShutdown delay\n",
					device.getMbTable().getFieldFromName("Shutdown delay").getAddress())));
			// The version was placed in DiagnosticsData.sSwVersion from SwInfo.getVersion() before
			// the panes were built.
			assertTrue(entries.get("DeviceInfo.txt").startsWith("Software version: 1.6.0" + System.lineSeparator()));
			assertTrue(entries.get("DeviceInfo.txt").contains("PRODUCT_NAME | DUSH960-1248-0M"));
			assertTrue(entries.get("Traces.csv").startsWith("T,dT [ms],Input voltage [V],\r\n"));
			// Each trace row after the header ends with the 24.5 set on the device and an empty
			// last column, matching the header's trailing comma.
			assertTrue(entries.get("Traces.csv").lines().skip(1).allMatch(l -> l.endsWith(",24.5,")));
			assertTrue(entries.get("Events.csv").lines().count() > 1);
		}
	}

	/**
	 * Selects the dialog's current text with Ctrl+A, types the path one key at a time, and
	 * confirms with Enter.
	 */
	private static void typeFileName(Robot robot, String path) {
		robot.mouseMove(300, 300); // over the dialog, which takes keys from where the pointer is
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		for (char c : path.toCharArray()) {
			// Upper-case letters and _ need Shift, and _ is typed as Shift with the '-' key, the
			// pair that gives an underscore on a US keyboard layout.
			boolean shift = Character.isUpperCase(c) || c == '_';
			int key = KeyEvent.getExtendedKeyCodeForChar(c == '_' ? '-' : c);
			if (shift) {
				robot.keyPress(KeyEvent.VK_SHIFT);
			}
			robot.keyPress(key);
			robot.keyRelease(key);
			if (shift) {
				robot.keyRelease(KeyEvent.VK_SHIFT);
			}
		}
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
	}
}
