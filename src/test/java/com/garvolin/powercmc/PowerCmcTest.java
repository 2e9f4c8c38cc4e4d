package com.garvolin.powercmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.view.View;
import com.garvolin.powercmc.view.common.MbPaneConnection;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The program's start, as main and start() run it: splash, then the main window's tabs. */
class PowerCmcTest {

	@Test
	void startShowsConnectionAndOptionsTabs() throws Exception {
		// The update check goes to a closed port on this machine, fails at once and goes on.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("updater.url", "http://127.0.0.1:" + free.getLocalPort());
		}
		// As for an Application's main, the toolkit runs before main's initialization.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// Another GUI test of this JVM started the toolkit.
		}
		Platform.setImplicitExit(false); // a test's hidden window must not end the toolkit for the next
		BaseService.get().setCutomSettings(null); // the settings of the data folder main sets
		Method init = PowerCmc.class.getDeclaredMethod("CommonAppInitialization", String[].class);
		init.setAccessible(true);
		init.invoke(null, (Object) new String[0]);

		CompletableFuture<TabPane> mainTabs = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				Stage stage = new Stage();
				new PowerCmc().start(stage);
				// The main view replaces the splash once the update check has ended.
				stage.getScene().rootProperty().addListener((obs, splash, root) -> Platform.runLater(() -> {
					root.applyCss(); // builds the skins, which hold the tabs' content
					View view = (View) ((StackPane) root).getChildren().get(0);
					mainTabs.complete((TabPane) view.lookup(".tab-pane"));
					stage.hide();
				}));
			} catch (Throwable e) {
				mainTabs.completeExceptionally(e);
			}
		});
		TabPane tabs = mainTabs.get(30, TimeUnit.SECONDS);

		List<Tab> list = tabs.getTabs();
		assertInstanceOf(MbPaneConnection.class, list.get(0).getContent());
		Tab options = list.get(list.size() - 1);
		assertEquals("mSwOptionsBorderPane", options.getContent().getId());
		assertEquals(3, ((TabPane) options.getContent().lookup("#mOptionsTabPane")).getTabs().size());
		// No firmware is bundled, so its version rows stay empty.
		assertEquals("", ((Label) options.getContent().lookup("#mDeviceLabelValue1")).getText());
	}
}
