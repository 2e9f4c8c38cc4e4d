package com.garvolin.powercmc.view.common;

import static com.garvolin.powercmc.view.common.StandInTabs.await;
import static com.garvolin.powercmc.view.common.StandInTabs.nodes;
import static com.garvolin.powercmc.view.common.StandInTabs.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.fx.gui.chart.DoubleArrayList;
import com.garvolin.lib.fx.gui.chart.LineChart;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbTable;
import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.view.View;

import device.DeviceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Chart tab against the device stand-in (stubs/device). */
class ChartTabTest {

	/**
	 * A fresh folder for each test, used as the data root so trace files and exports of one test
	 * are not seen by the next.
	 */
	@TempDir
	Path dir;

	/**
	 * The toolkit must be running before any Stage or control is made; StandInTabs.toolkit also
	 * accepts a toolkit another test class already started.
	 */
	@BeforeAll
	static void toolkit() {
		StandInTabs.toolkit();
	}

	/**
	 * A chart pane in a tab of a window of its own, as the main view holds it (the select-traces
	 * dialog opens in the scene's StackPane; the chart draws in layout passes).
	 */
	private MbPaneChart chartPane(MbFunctions mb, MbTable table) throws Exception {
		// Set before the pane is built, so the pane looks for its saved traces in this test's
		// folder, where aSavedTraceChoiceIsRestored has written its file.
		BaseService.get().setDataRootDir(dir + File.separator);
		// Stage and pane are made on the FX thread; onFx waits up to 10 s for the pane.
		return onFx(() -> {
			MbPaneChart pane = new MbPaneChart(mb, table, false);
			Stage stage = new Stage();
			// The root must be a StackPane: chooseTraces tells whether the dialog is open by
			// counting the root's children.
			stage.setScene(new Scene(new StackPane(new VBox(new TabPane(new Tab("Chart", pane)))), 800, 500));
			stage.show();
			return pane;
		});
	}

	/** Ticks or clears fields in the select-traces dialog and closes it with its OK button. */
	private static void chooseTraces(MbPaneChart pane, Map<String, Boolean> choice) throws Exception {
		// The dialog is added to this root, so its child count is what the waits below poll.
		StackPane root = (StackPane) pane.getScene().getRoot();
		// The second button of the second row of the pane's top VBox opens the select-traces
		// dialog; a change to that layout breaks this lookup.
		onFx(() -> {
			((Button) ((HBox) ((VBox) pane.getTop()).getChildren().get(1)).getChildren().get(1)).fire();
			return null;
		});
		// Three children with the dialog open, and index 2 is then taken as the dialog itself.
		await("dialog shown", () -> root.getChildren().size() == 3);
		onFx(() -> {
			// Flattened in layout order by StandInTabs.nodes, so each field's label comes before
			// its check box.
			List<Node> nodes = nodes((Parent) root.getChildren().get(2), new ArrayList<>());
			// Holds the latest label text; a check box whose label is not a key of choice is left
			// as it was.
			String name = null;
			for (Node node : nodes) {
				// Each field's check box follows its name's label.
				if (node instanceof Label label) {
					name = label.getText();
				} else if (node instanceof CheckBox box && choice.containsKey(name)) {
					box.setSelected(choice.get(name));
				}
			}
			// The first button in the dialog's node order is taken as OK; the boxes are set before
			// it in the same FX job.
			nodes.stream().filter(Button.class::isInstance).map(Button.class::cast).findFirst().get().fire();
			return null;
		});
		// Back to the single child once the dialog is removed.
		await("dialog closed", () -> root.getChildren().size() == 1);
	}

	/** The values of one column of the chart's rows (getRowsAsString), by its header. */
	private static List<Double> column(String header) {
		// The first line is the header, each later line one sample; header and rows end with a
		// comma.
		List<String> rows = MbPaneChart.getRowsAsString().lines().toList();
		// indexOf gives -1 for a header without the column, which the assertion turns into a
		// failure showing the header.
		int col = Arrays.asList(rows.get(0).split(",")).indexOf(header);
		assertTrue(col >= 0, rows.get(0));
		// For a header "T,dT [ms],Output current [A]," and a row whose third entry is 2.5,
		// column("Output current [A]") gives [2.5].
		return rows.stream().skip(1).map(r -> Double.parseDouble(r.split(",")[col])).toList();
	}

	@Test
	void theRowsHoldSamplesOfTheChosenFieldsFromTheDevice() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn("DUSH960-1248-0M", 0, null)) {
			// Set before connecting, so the first samples already carry these values.
			standIn.command("set Output voltage 24.5");
			standIn.command("set Battery current -3");
			BaseService.get().setDataRootDir(dir + File.separator);
			View view = StandInTabs.view();
			// Returns only once the view has identified the DUSH960 and shows new tab content.
			MbPaneChart pane = StandInTabs.connect(view, standIn, Devices.DUSH960_0M, MbPaneChart.class);
			chooseTraces(pane, Map.of("Output voltage", true, "Battery current", true));
			try {
				await("samples", () -> column("Output voltage [V]").contains(24.5) && column("Battery current [A]").contains(-3.0));
				standIn.command("set Output voltage 26");
				// A value changed during the run must show up, so sampling goes on after the first
				// read.
				await("a changed value sampled", () -> column("Output voltage [V]").contains(26.0));

				// After a clear the chart starts again at the next sample, one sample spanning an
				// X range of its own.
				LineChart chart = (LineChart) pane.getCenter();
				DoubleArrayList x = chart.getTraceGroups().get(0).getValuesX();
				onFx(() -> {
					pane.onClearTraces();
					return null;
				});
				// Holds only when exactly one sample is in, the X axis starts at that sample's X
				// and its range is above zero, so a lone point still gets an axis of its own.
				await("the first sample after a clear drawn", () -> x.size() == 1
						&& chart.getAxisX().getTracesMin() == x.get(0) && chart.getAxisX().getTracesRange() > 0);

				// Exporting into a missing folder must show a write error naming export.csv.
				StandInTabs.awaitExportErrorShown(view, pane, Bundle.getString("powercmc.common.panes.chart.btn.export.to.file"), dir);
			} finally {
				// Closes the link and hides the window even when a wait above fails.
				StandInTabs.close(view);
			}
		}
	}

	@Test
	void aSavedTraceChoiceIsRestored() throws Exception {
		// The DDSM240's table with a bare MbFunctions: the pane gets no samples and shows only
		// what it read from the saved file.
		MbTable table = Devices.DDSM240.getMbTable();
		// As the dialog stores it: address, name, colour.
		Files.writeString(dir.resolve("traces-" + table.getDeviceName() + ".pmt"),
				"0x2002\tOutput current\t0xff0000ff\n0x2003\tOutput power\t0x0000ffff\n");
		MbPaneChart pane = chartPane(new MbFunctions(), table);
		try {
			// The header is there before any sample is taken.
			String header = MbPaneChart.getRowsAsString().lines().findFirst().get();
			// The saved fields appear in file order; Output voltage, not in the file, must be
			// absent.
			assertTrue(header.contains(",Output current [A],Output power [W],") && !header.contains("Output voltage"), header);
		} finally {
			onFx(() -> {
				// Hidden so the window does not stay open into the next test.
				pane.getScene().getWindow().hide();
				return null;
			});
		}
	}
	@Test
	void aSecondDeviceConnectedAfterTheFirstChartsItsOwnTracesOnly() throws Exception {
		BaseService.get().setDataRootDir(dir + File.separator);
		// Both files use address 0x2002 but name different fields, so the header shows whose
		// choice the chart uses.
		Files.writeString(dir.resolve("traces-" + Devices.DUSH960_0M.getMbTable().getDeviceName() + ".pmt"), "0x2002\tOutput voltage\t0xff0000ff\n");
		Files.writeString(dir.resolve("traces-" + Devices.DDSM240.getMbTable().getDeviceName() + ".pmt"), "0x2002\tOutput current\t0xff0000ff\n");
		try (DeviceStandIn dush = new DeviceStandIn("DUSH960-1248-0M", 0, null);
				DeviceStandIn ddsm = new DeviceStandIn("DDSM240", 0, null)) {
			// Only the DDSM240's value is set; every sample in its column must be 2.5.
			ddsm.command("set Output current 2.5");
			View view = StandInTabs.view();
			StandInTabs.connect(view, dush, Devices.DUSH960_0M, MbPaneChart.class);
			// At least one DUSH960 row, so the switch happens while the chart holds the first
			// device's samples.
			await("DUSH960 samples", () -> MbPaneChart.getRowsAsString().lines().count() > 1);
			// connect closes the DUSH960's link before opening the DDSM240's.
			StandInTabs.connect(view, ddsm, Devices.DDSM240, MbPaneChart.class);
			await("three DDSM240 samples", () -> column("Output current [A]").size() >= 3);

			List<String> rows = MbPaneChart.getRowsAsString().lines().toList();
			// Only the second device's trace is left in the header.
			assertEquals("T,dT [ms],Output current [A],", rows.get(0));
			assertTrue(column("Output current [A]").stream().allMatch(v -> v == 2.5), rows::toString);
			List<Double> dT = column("dT [ms]");
			// Only the last two dT values are compared, the spacing of the DDSM240's own samples.
			assertTrue(dT.get(dT.size() - 1) - dT.get(dT.size() - 2) > 500, rows::toString); // one sample a second
			StandInTabs.close(view);
		}
	}
}
