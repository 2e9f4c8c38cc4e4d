package com.garvolin.powercmc.view.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.serial_port.SerialPortTcp;

import device.DeviceStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;

/** What the Data, Events and Chart tab tests share: the toolkit, the FX thread, the stand-in link. */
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
		MbFunctions mb = new MbFunctions();
		SerialPortTcp port = new SerialPortTcp("stand-in", "127.0.0.1", standIn.getPort());
		mb.setSlaveId(1);
		mb.setSerialPort(port);
		port.open();
		return mb;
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
}
