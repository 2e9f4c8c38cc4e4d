package com.garvolin.powercmc.view.common;

import static com.garvolin.powercmc.view.common.StandInTabs.await;
import static com.garvolin.powercmc.view.common.StandInTabs.connect;
import static com.garvolin.powercmc.view.common.StandInTabs.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.event.MbEventRecord;
import com.garvolin.lib.modbus.event.MbEvents;
import com.garvolin.lib.modbus.types.MbDateAndTime;
import com.garvolin.powercmc.view.View;

import device.DeviceStandIn;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Events tab and its log reader against the device stand-in's event log (stubs/device). */
class EventsTabTest {

	/**
	 * Starts the toolkit once for the class, or accepts one already running.
	 */
	@BeforeAll
	static void toolkit() {
		StandInTabs.toolkit();
	}

	@Test
	void theLogReadAtConnectionShowsTheEventsNewestFirstWithNamesAndValues(@TempDir Path dir) throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-0M", 0, null)) {
			// The stand-in starts with three records for the first State fields; one more on top.
			standIn.command("event Output overload 1 52.34");
			// A main view in its own window, with no device selected at the start.
			View view = StandInTabs.view();
			MbPaneEvents pane = StandInTabs.connect(view, standIn, Devices.DUSH960_0M, MbPaneEvents.class);
			// Five lines: the header and four records.
			await("four rows", () -> MbPaneEvents.getRowsAsString().lines().count() == 5);

			// Drops everything up to the first comma, the first column, which is not compared.
			List<String> rows = MbPaneEvents.getRowsAsString().lines().skip(1).map(r -> r.substring(r.indexOf(',') + 1)).toList();
			// The detail is built with %.1f of the float in the default locale, as the tab formats
			// it.
			assertEquals(List.of(
					"0x3006,Output overload,1," + String.format("Output current %.1f A", 52.34f),
					"0x3002,Input over current,1,",
					"0x3001,Input over voltage,1,",
					"0x3000,Input under voltage,1,"), rows);

			// A decimal comma in a value stays within its column.
			Locale locale = Locale.getDefault();
			// In German format 52.34 becomes 52,3, so the detail must be quoted to keep its comma
			// inside one column.
			Locale.setDefault(Locale.GERMANY);
			try {
				assertTrue(MbPaneEvents.getRowsAsString().contains(",0x3006,Output overload,1,\"Output current 52,3 A\"\n"));
			} finally {
				// The default locale is put back even when the assertion fails.
				Locale.setDefault(locale);
			}

			// The tooltip text here is the literal the Events pane's export button carries.
			StandInTabs.awaitExportErrorShown(view, pane, "Export to file", dir);
			StandInTabs.close(view);
		}
	}

	@Test
	void eachOfTwoDevicesConnectedInTurnShowsItsLogOnce() throws Exception {
		try (DeviceStandIn dush = new DeviceStandIn("DUSH960-1248-0M", 0, null);
				DeviceStandIn ddsm = new DeviceStandIn("DDSM240", 0, null)) {
			// Only the DUSH960 gets a fourth record, so the two logs differ in length.
			dush.command("event Output overload 1 52.34");
			View view = StandInTabs.view();
			StandInTabs.connect(view, dush, Devices.DUSH960_0M, MbPaneEvents.class);
			StandInTabs.connect(view, ddsm, Devices.DDSM240, MbPaneEvents.class);
			// The header and the DDSM240's three records.
			await("the DDSM240's log", () -> MbPaneEvents.getRowsAsString().lines().count() == 4);
			// Kept to compare with what the offline DDSM240 button shows later.
			String ddsmRows = onFx(MbPaneEvents::getRowsAsString);
			StandInTabs.connect(view, dush, Devices.DUSH960_0M, MbPaneEvents.class);
			await("the DUSH960's log", () -> MbPaneEvents.getRowsAsString().lines().count() == 5);
			Thread.sleep(1000); // every read the connection started has ended
			// Still five after the pause, so reads from the repeated connections did not add the
			// log twice.
			assertEquals(5, MbPaneEvents.getRowsAsString().lines().count(), MbPaneEvents::getRowsAsString);
			// Three Input rows, one log's worth, so no record appears twice.
			assertEquals(3, MbPaneEvents.getRowsAsString().lines().filter(r -> r.contains(",Input ")).count());

			// Offline, the DDSM240's device button shows its Events pane again, with its own log only.
			View.sMbFunctions.getSerialPort().close();
			// The DDSM240's device button, found by its text with case ignored.
			ToggleButton ddsmButton = onFx(() -> StandInTabs.nodes(view, new ArrayList<>()).stream()
					.filter(n -> n instanceof ToggleButton b && b.getText().equalsIgnoreCase(Devices.DDSM240.toString()))
					.map(ToggleButton.class::cast).findFirst().get());
			// The buttons are usable only once the view is offline, so this waits before firing.
			await("the device buttons enabled", () -> !ddsmButton.isDisabled());
			onFx(() -> {
				ddsmButton.fire();
				return null;
			});
			// Must match, character for character, the rows shown while the DDSM240 was connected.
			assertEquals(ddsmRows, onFx(MbPaneEvents::getRowsAsString));
			StandInTabs.close(view);
		}
	}

	@Test
	void theReaderStopsAtAnEmptyRecordAndAtOneItHas() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-0M", 0, null)) {
			// An empty record, with an Input voltage record on top of it.
			standIn.command("event 0");
			standIn.command("event Input voltage 20");
			MbFunctions mb = connect(standIn);
			// The reader used on its own, with no view, on the log at this address.
			MbEvents events = new MbEvents(0xE000);

			// refresh runs in the background; getRefresInProgress turns false once it is done.
			events.refresh(mb);
			await("first read", () -> !events.getRefresInProgress().getValue());
			// Only the record above the empty one is returned.
			assertEquals(List.of(0x2000), identifiers(events.getEvents()));

			// A new record on top of the one the reader already holds.
			standIn.command("event Output enable 0");
			// The second refresh stops at 0x2000, which the reader already has, and lists newest
			// first.
			events.refresh(mb);
			await("second read", () -> !events.getRefresInProgress().getValue());
			assertEquals(List.of(0x1001, 0x2000), identifiers(events.getEvents()));
			mb.getSerialPort().close();
		}
	}

	@Test
	void theTimeOfADeviceWithoutClockCountsFromItsStartInAnyZone() {
		// The default zone is saved and put back in finally, as other tests share the JVM.
		TimeZone zone = TimeZone.getDefault();
		try {
			// One zone with an offset and one without, so the text must not depend on the zone.
			for (String id : List.of("UTC", "Europe/Berlin")) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				// The reserved byte 0x38 marks a device without RTC; 02.01.2000 01h00 and 01.07.2000.
				assertEquals("1d 01h 00m 00.000s", new MbDateAndTime(new byte[] {0x38, 0, 1, 2, 1, 0, 0, 0}).toString(), id);
				assertEquals("182d 00h 00m 00.000s", new MbDateAndTime(new byte[] {0x38, 0, 7, 1, 0, 0, 0, 0}).toString(), id);
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * The records' identifiers, in the reader's order.
	 */
	private static List<Integer> identifiers(List<MbEventRecord> events) {
		return events.stream().map(MbEventRecord::getIdentifier).toList();
	}
}
