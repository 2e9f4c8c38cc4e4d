package com.garvolin.powercmc.view.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Device;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.fx.service.BaseFxService;
import com.garvolin.lib.fx.service.BaseFxServiceProvider;
import com.garvolin.lib.fx.service.DesktopBaseFxServiceProvider;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.serial_port.SerialPortTcp;
import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.model.SwObjects;
import com.garvolin.powercmc.view.View;

import device.DeviceStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** What the Data, Events and Chart tab tests share: the toolkit, the FX thread, the stand-in link, the main view. */
final class StandInTabs {

	private StandInTabs() {
	}

	static void toolkit() {
		Bundle.addBundle("com.garvolin.powercmc.locale.locale");
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// Another GUI test of this JVM started the toolkit.
		}
		// The toolkit outlives the windows the tests open and close.
		Platform.setImplicitExit(false);
	}

	static <T> T onFx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/** Waits (up to 10 s) until the check, run on the FX thread, holds. */
	static void await(String what, Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!onFx(check)) {
			assertTrue(System.currentTimeMillis() < end, what);
			Thread.sleep(50);
		}
	}

	/** The program's Modbus layer connected to the stand-in over Modbus/TCP. */
	static MbFunctions connect(DeviceStandIn standIn) {
		return connect(new MbFunctions(), standIn);
	}

	private static MbFunctions connect(MbFunctions mb, DeviceStandIn standIn) {
		SerialPortTcp port = new SerialPortTcp("stand-in", "127.0.0.1", standIn.getPort());
		mb.setSlaveId(1);
		mb.setSerialPort(port);
		port.open();
		return mb;
	}

	/** The main view (TDK brand) on a Modbus layer of its own, in a window, as the program shows it. */
	static View view() throws Exception {
		BrandOptions.setBrandDeviceList(Devices.getPowerCmcTDKDevices());
		BrandOptions.setBrandGenericImage(new Image("/com/garvolin/lib/devices/image/GenericImgUPS.png"));
		BaseService.get().getSettings().putString("powercmc.device", ""); // no device selected at the start
		return onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new StackPane(), 1000, 700));
			SwObjects.setGlobalScene(stage.getScene()); // the Options tab styles the program's scene
			View view = new View(new MbFunctions(), false);
			((StackPane) stage.getScene().getRoot()).getChildren().add(view);
			stage.show();
			return view;
		});
	}

	/**
	 * Connects the view's Modbus layer to the stand-in, the earlier connection closed, waits until
	 * the view has identified the device and shows its tabs, and returns the device tab's content
	 * of the given type.
	 */
	static <T extends Node> T connect(View view, DeviceStandIn standIn, Device device, Class<T> type) throws Exception {
		if (View.sMbFunctions.getSerialPort() != null) {
			View.sMbFunctions.getSerialPort().close();
		}
		T before = onFx(() -> content(view, type));
		connect(View.sMbFunctions, standIn);
		await(device + " identified", () -> BrandOptions.getDeviceModel() == device && content(view, type) != before);
		return onFx(() -> content(view, type));
	}

	/** Closes the view's connection and its window. */
	static void close(View view) throws Exception {
		View.sMbFunctions.getSerialPort().close();
		onFx(() -> {
			view.getScene().getWindow().hide();
			return null;
		});
	}

	private static <T extends Node> T content(View view, Class<T> type) {
		TabPane tabs = (TabPane) ((VBox) view.getChildren().get(0)).getChildren().get(0);
		return tabs.getTabs().stream().map(Tab::getContent).filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}

	/** Every node under parent, in order, with the contents of scroll panes, titled panes and all tabs. */
	static List<Node> nodes(Parent parent, List<Node> found) {
		List<Node> children = new ArrayList<>(parent.getChildrenUnmodifiable());
		if (parent instanceof ScrollPane s) {
			children.add(s.getContent());
		} else if (parent instanceof TitledPane t) {
			children.add(t.getContent());
		} else if (parent instanceof TabPane p) {
			children.clear();
			for (Tab tab : p.getTabs()) {
				children.add(tab.getContent());
			}
		}
		for (Node node : children) {
			found.add(node);
			if (node instanceof Parent p) {
				nodes(p, found);
			}
		}
		return found;
	}

	/** Puts the provider in BaseFxService's place and returns the one it held. */
	static BaseFxServiceProvider useFxService(BaseFxServiceProvider provider) throws Exception {
		Field field = BaseFxService.class.getDeclaredField("sPlaformProvider");
		field.setAccessible(true);
		BaseFxServiceProvider before = BaseFxService.get();
		field.set(null, provider);
		return before;
	}

	/** A desktop provider whose file chooser hands over the file, as a user would pick it. */
	static BaseFxServiceProvider chooserHandingOver(File file) {
		return new DesktopBaseFxServiceProvider() {
			@Override
			public void showFileChooser(Scene scene, boolean open, String[] descs, String[] exts, ShowFileListener listener) {
				listener.onFileSelected(file);
			}
		};
	}

	/**
	 * Presses the pane's button with the tooltip, the file chooser handing over a file in a
	 * missing folder, and waits until the write error shows.
	 */
	static void awaitExportErrorShown(View view, Parent pane, String tooltip, Path dir) throws Exception {
		BaseFxServiceProvider desktop = useFxService(chooserHandingOver(dir.resolve("missing/export.csv").toFile()));
		try {
			onFx(() -> {
				nodes(pane, new ArrayList<>()).stream().filter(n -> n instanceof Button b && b.getTooltip() != null
						&& b.getTooltip().getText().equals(tooltip)).map(Button.class::cast).findFirst().orElseThrow().fire();
				return null;
			});
			await("the write error shown", () -> nodes(view.getScene().getRoot(), new ArrayList<>()).stream()
					.anyMatch(n -> n instanceof Label l && String.valueOf(l.getText()).contains("export.csv")));
		} finally {
			useFxService(desktop);
		}
	}
}
