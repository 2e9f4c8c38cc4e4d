package com.garvolin.powercmc.view.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.DeviceBrand;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.serial_port.SerialPortTcp;
import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.model.SwObjects;
import com.garvolin.powercmc.view.View;
import com.garvolin.powercmc.view.devices.ddsm.MbPaneDdsm;
import com.garvolin.powercmc.view.devices.dflm.MbPaneDflm;
import com.garvolin.powercmc.view.devices.dush960.MbPaneDush960;
import com.garvolin.powercmc.view.devices.dush960.MbPaneDush960_1M;

import device.DeviceStandIn;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The device dashboards (View's Dashboard tab panes) built on the program's MbFunctions over
 * SerialPortTcp, against the device stand-in (stubs/device), refreshing while selected.
 */
class DevicePanesTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void toolkit() {
		// The separator is appended because the data root is given as a directory prefix.
		BaseService.get().setDataRootDir(home + File.separator);
		Bundle.addBundle("com.garvolin.powercmc.locale.locale");
		try {
			// Platform.startup throws IllegalStateException when the toolkit already runs, which
			// the catch below accepts.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// Another GUI test of this JVM started the toolkit.
		}
		Platform.setImplicitExit(false); // a test's hidden window must not end the toolkit for the next
	}

	/**
	 * Blocks the calling test thread until the job has run on the FX application thread. A failure
	 * inside the job surfaces as ExecutionException, and a stall longer than 10 s as
	 * TimeoutException.
	 */
	static <T> T onFx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/** Waits (up to 10 s, well over the 200 ms refresh) until the check, run on the FX thread, holds. */
	static void await(String what, Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Each poll runs the check on the FX thread, so node and page state are read between
		// refreshes rather than during one.
		while (!onFx(check)) {
			assertTrue(System.currentTimeMillis() < end, what);
			Thread.sleep(50);
		}
	}

	/** Connects the program's Modbus layer to the stand-in and opens the device's pane, selected. */
	static <P extends MbPaneDevice> P open(DeviceStandIn standIn, Device device, BiFunction<MbFunctions, Device, P> pane) throws Exception {
		MbFunctions mb = new MbFunctions();
		SerialPortTcp port = new SerialPortTcp("stand-in", "127.0.0.1", standIn.getPort());
		mb.setSlaveId(1);
		mb.setSerialPort(port);
		port.open();
		// The device model is static, so it must be set before the pane is constructed.
		BrandOptions.setDeviceModel(device);
		// The pane is built on the FX thread. Selection is then switched on, and that is what
		// starts its refreshing.
		P p = onFx(() -> pane.apply(mb, device));
		p.onSelectionStateChanged(true);
		return p;
	}

	static void close(MbPaneDevice pane) {
		// Deselecting first stops the refreshing before the serial port is closed underneath it.
		pane.onSelectionStateChanged(false);
		pane.mMbFunctions.getSerialPort().close();
	}

	/**
	 * Walks the tree depth-first and appends matches in child order to found, which it also
	 * returns.
	 */
	static <T extends Node> List<T> find(Parent parent, Class<T> type, List<T> found) {
		for (Node node : parent.getChildrenUnmodifiable()) {
			if (type.isInstance(node)) {
				found.add(type.cast(node));
			}
			// Scroll and titled panes hold their content in their skin; none is built off screen.
			Node inner = node instanceof ScrollPane s ? s.getContent() : node instanceof TitledPane t ? t.getContent() : node;
			if (inner instanceof Parent p) {
				find(p, type, found);
			}
		}
		return found;
	}

	@Test
	void dushDashboardPageShowsTheQuickInfoReadFromTheDevice() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-0M", 0, null)) {
			standIn.command("set Input voltage 24.5");
			standIn.command("set Relay 1 configuration 1");
			// Static, read when the pane is built, so it is set before open().
			View.sDushId = "0M";
			MbPaneDush960 pane = open(standIn, Devices.DUSH960_0M, MbPaneDush960::new);
			var page = SwObjects.getDashboardEngine();
			// Reads the text of an element of the dashboard web page. A raw 24.5 is expected there
			// as "24.5V".
			await("input voltage on the page", () -> "24.5V".equals(page.executeScript("document.getElementById('in_voltage').textContent")));
			assertEquals("Normally open", onFx(() -> page.executeScript("document.getElementById('rl1_nos').textContent")));

			standIn.command("set Input voltage 26");
			await("changed input voltage on the page", () -> "26V".equals(page.executeScript("document.getElementById('in_voltage').textContent")));
			close(pane);
		}
	}

	@Test
	void dush1MPaneShowsTheNextBatteryCycleDate() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-1M", 0, null)) {
			standIn.command("set Next battery cycle 2027-03-01");
			MbPaneDush960_1M pane = open(standIn, Devices.DUSH960_1M, MbPaneDush960_1M::new);
			// The row is picked by a localized label prefix, so the bundle added in toolkit() must
			// be loaded.
			MbLabelAndValuePane next = onFx(() -> find(pane, MbLabelAndValuePane.class, new ArrayList<>()).stream()
					.filter(l -> l.getLabel().getText().startsWith(Bundle.getString("dush960.common.bat.next.bat.cycle"))).findFirst().orElseThrow());
			await("next battery cycle date", () -> "01.03.2027".equals(next.getValue().getText()));
			close(pane);
		}
	}

	@Test
	void messageShowsWhileItsFieldIsSetAndHidesWhenCleared() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DDSM240", 0, null)) {
			standIn.command("set USB powered 1");
			MbPaneDdsm pane = open(standIn, Devices.DDSM240, MbPaneDdsm::new);
			MbMessage usb = onFx(() -> find(pane, MbMessage.class, new ArrayList<>()).stream()
					.filter(m -> m.getField().getName().equals("USB powered")).findFirst().orElseThrow());
			await("message shown", usb::isVisible);
			// Managed follows visibility, so a hidden message also takes no layout space.
			assertTrue(onFx(usb::isManaged));

			standIn.command("set USB powered 0");
			await("message hidden", () -> !usb.isVisible());
			assertFalse(onFx(usb::isManaged));
			close(pane);
		}
	}

	@Test
	void dflmInputCurrentIsTheSumOfTheChannelCurrents() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DFLM-xx2", 0, null)) {
			// Looking up the brand and name must give the same constant that the pane is opened
			// with.
			assertEquals(Devices.DFLM_xx2, Devices.lookup(DeviceBrand.TDK, "DFLM-xx2"));
			standIn.command("set Output current CH A 1.5");
			standIn.command("set Output current CH B 2.25");
			MbPaneDflm pane = open(standIn, Devices.DFLM_xx2, MbPaneDflm::new);
			MbLabelAndValuePane input = onFx(() -> find(pane, MbLabelAndValuePane.class, new ArrayList<>()).stream()
					.filter(l -> l.getLabel().getText().startsWith(Bundle.getString("powercmc.dflm.input.current"))).findFirst().orElseThrow());
			// Channel A 1.5 plus channel B 2.25 gives 3.75, shown with an A suffix.
			await("input current 3.75A", () -> "3.75A".equals(input.getValue().getText()));
			close(pane);
		}
	}
}
