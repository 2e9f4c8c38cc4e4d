package com.garvolin.powercmc.view.common;

import static com.garvolin.powercmc.view.common.StandInTabs.await;
import static com.garvolin.powercmc.view.common.StandInTabs.connect;
import static com.garvolin.powercmc.view.common.StandInTabs.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.fx.modbus.MbFxField;
import com.garvolin.lib.fx.service.BaseFxServiceProvider;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.table.MbTable;
import com.garvolin.powercmc.view.View;

import device.DeviceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Data tab's fields and settings group against the device stand-in (stubs/device). */
class DataTabTest {

	/**
	 * The DUSH960's register table, used to find fields by name and address.
	 */
	private static final MbTable TABLE = Devices.DUSH960_0M.getMbTable();

	@TempDir
	Path dir;

	/**
	 * Starts the toolkit once for the class, or accepts one already running.
	 */
	@BeforeAll
	static void toolkit() {
		StandInTabs.toolkit();
	}

	@Test
	void aHoldingRegisterWrittenFromItsFieldReachesTheDeviceAndReadsBack() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-0M", 0, null)) {
			MbFunctions mb = connect(standIn);
			// Controls are made on the FX thread.
			MbFxField field = onFx(() -> new MbFxField(mb, TABLE.getFieldFromName("Shutdown delay")));
			@SuppressWarnings("unchecked")
			Spinner<Double> spinner = (Spinner<Double>) field.getMainRegion();

			// Text typed and onWrite called in one FX job, so the write sees the typed 120.
			onFx(() -> {
				spinner.getEditor().setText("120");
				field.onWrite();
				return null;
			});
			await("120 s written", () -> standIn.command("get Shutdown delay").equals("Shutdown delay = 120.0"));

			// Changed on the device only, so the field shows 45 only after its read button fetched
			// it.
			standIn.command("set Shutdown delay 45");
			onFx(() -> {
				((Button) field.getReadControl()).fire();
				return null;
			});
			await("45 s read back", () -> field.getGetDoubleFromControl().get() == 45);

			// Above the table's range (0 ... 600 s): the spinner keeps the maximum.
			onFx(() -> {
				// 900 is typed but 600 must arrive: the write sends the clamped spinner value, not
				// the editor text.
				spinner.getEditor().setText("900");
				field.onWrite();
				return null;
			});
			await("600 s written", () -> standIn.command("get Shutdown delay").equals("Shutdown delay = 600.0"));
			mb.getSerialPort().close();
		}
	}

	@Test
	void aSettingsGroupExportedAndImportedBackIsWrittenToTheDevice() throws Exception {
		File pms = dir.resolve("settings.pms").toFile();
		// The chooser hands over settings.pms for both export and import; the provider held before
		// is put back in finally.
		BaseFxServiceProvider desktop = StandInTabs.useFxService(StandInTabs.chooserHandingOver(pms));
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-0M", 0, null)) {
			// The values Read all must bring into the group's controls before the export.
			standIn.command("set Shutdown delay 45");
			standIn.command("set Save SoC on sleep 1");
			MbFunctions mb = connect(standIn);
			BrandOptions.setDeviceModel(Devices.DUSH960_0M);
			// The group named Settings among the table's grouped fields.
			MbField settings = TABLE.getGroupedFields().stream().filter(g -> g.getName().equals("Settings")).findFirst().get();
			// Building the group fills MbPaneGroup's map of field controls by address, used just
			// below.
			MbPaneGroup group = onFx(() -> new MbPaneGroup(mb, settings));
			// Read all, write all, import, export.
			var buttons = ((HBox) group.getTop()).getChildren();
			MbFxField delay = MbPaneGroup.getMbFxFieldsMap().get(TABLE.getFieldFromName("Shutdown delay").getAddress());
			MbFxField saveSoc = MbPaneGroup.getMbFxFieldsMap().get(TABLE.getFieldFromName("Save SoC on sleep").getAddress());

			// Read all first, so the export holds 45 and 1 and not the controls' starting values.
			onFx(() -> {
				((Button) buttons.get(0)).fire();
				return null;
			});
			await("group read", () -> delay.getGetDoubleFromControl().get() == 45 && saveSoc.getGetDoubleFromControl().get() == 1);
			onFx(() -> {
				((Button) buttons.get(3)).fire();
				return null;
			});
			// Read without a wait: the test expects the file written by the time the FX job has
			// returned.
			String exported = Files.readString(pms.toPath());
			// A "#Device:" line first, then one line per field: address, value and name,
			// tab-separated.
			assertTrue(exported.startsWith("#Device:\tDUSH960-1248-0M\n"), exported);
			assertTrue(exported.contains("0x100D\t45.0\tShutdown delay\n"), exported);

			// Changed on the device and read in, so the controls show 500 before the import; 45
			// afterwards can only come from the file.
			standIn.command("set Shutdown delay 500");
			standIn.command("set Save SoC on sleep 0");
			onFx(() -> {
				((Button) buttons.get(0)).fire();
				return null;
			});
			await("changed values read", () -> delay.getGetDoubleFromControl().get() == 500);
			// Import only sets the controls; the device keeps 500 until Write all.
			onFx(() -> {
				((Button) buttons.get(2)).fire();
				return null;
			});
			await("file imported", () -> delay.getGetDoubleFromControl().get() == 45 && saveSoc.getGetDoubleFromControl().get() == 1);
			// Write all sends the imported values to the device.
			onFx(() -> {
				((Button) buttons.get(1)).fire();
				return null;
			});
			await("imported values written", () -> standIn.command("get Shutdown delay").equals("Shutdown delay = 45.0")
					&& standIn.command("get Save SoC on sleep").equals("Save SoC on sleep = 1"));
			mb.getSerialPort().close();
		} finally {
			// Puts the earlier file service back even when the test fails.
			StandInTabs.useFxService(desktop);
		}
	}

	@Test
	void writeAllOnEachOfTwoDevicesConnectedInTurnWritesThatDevicesSettings() throws Exception {
		try (DeviceStandIn dush = new DeviceStandIn("DUSH960-1248-0M", 0, null);
				DeviceStandIn ddsm = new DeviceStandIn("DDSM240", 0, null)) {
			ddsm.command("set 0x100D 7"); // no field of the DDSM240: the DUSH960's Shutdown delay
			// One View connected to the DUSH960, then the DDSM240, then the DUSH960 again; each
			// writeAll gets the Data pane built for that connection.
			View view = StandInTabs.view();
			StandInTabs.connect(view, dush, Devices.DUSH960_0M, MbPaneFields.class);
			writeAll(StandInTabs.connect(view, ddsm, Devices.DDSM240, MbPaneFields.class), ddsm, "Output enable");
			writeAll(StandInTabs.connect(view, dush, Devices.DUSH960_0M, MbPaneFields.class), dush, "Inhibit polarity");
			// The DUSH960's second Write all must not have reached the DDSM240: its register keeps
			// the 7.
			assertEquals("holding register 0x100D = 7", ddsm.command("get 0x100D"));
			StandInTabs.close(view);
		}
	}

	/** In the Data tab's Settings group: Read all, the field's editor turned from 0 to 1, Write all. */
	private static void writeAll(MbPaneFields data, DeviceStandIn standIn, String name) throws Exception {
		standIn.command("set " + name + " 0");
		// The Settings group is taken as the first tab of the Data pane's TabPane; its top HBox
		// holds the group's buttons.
		var buttons = onFx(() -> ((HBox) ((MbPaneGroup) ((TabPane) data.getCenter()).getTabs().get(0).getContent()).getTop()).getChildren());
		// The first control in MbPaneGroup's field map whose field has this name.
		MbFxField field = onFx(() -> MbPaneGroup.getMbFxFieldsMap().values().stream().filter(f -> f.getMbField().getName().equals(name)).findFirst().get());
		onFx(() -> {
			// Editor set to 1 before Read all, so a 0 shown afterwards proves the read replaced
			// it.
			field.getSetControlFromDouble().set(1);
			((Button) buttons.get(0)).fire();
			return null;
		});
		await(name + " read", () -> field.getGetDoubleFromControl().get() == 0);
		// An earlier queued read may have shown the 0; once this one is done, no read waits before the write.
		CountDownLatch reads = new CountDownLatch(1);
		// The callback counts down whatever the result, so only the 10 s timeout below can fail
		// here.
		View.sMbFunctions.readFields(List.of(field.getMbField()), (done, e) -> reads.countDown());
		assertTrue(reads.await(10, TimeUnit.SECONDS));
		onFx(() -> {
			// Set to 1 again after the read showed 0, then Write all sends it.
			field.getSetControlFromDouble().set(1);
			((Button) buttons.get(1)).fire();
			return null;
		});
		await(name + " written", () -> standIn.command("get " + name).equals(name + " = 1"));
	}
}
