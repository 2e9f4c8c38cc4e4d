package com.garvolin.powercmc.view.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.settings.Settings;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppExitAlertTest {

	static final String KEY = AppExitAlert.class.getName() + ".";

	@TempDir
	Path dir;

	/** The choice made in the prompt is what a later close does once "ask every time" is off. */
	@Test
	void promptChoiceIsKeptForClosesWithoutPrompt() throws Exception {
		BaseService.get().setDataRootDir(dir + File.separator);
		BaseService.get().setCutomSettings(null);
		Settings settings = BaseService.get().getSettings();
		Bundle.addBundle("com.garvolin.powercmc.locale.locale");
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// Another GUI test of this JVM started the toolkit.
		}
		Platform.setImplicitExit(false); // a test's hidden window must not end the toolkit for the next

		// In the prompt: untick "ask every time", then choose "Minimize to tray".
		CompletableFuture<AppExitAlert.USER_ACTION> answer = new CompletableFuture<>();
		Platform.runLater(() -> answer.complete(new AppExitAlert().showAlertPrompt()));
		Platform.runLater(() -> {
			DialogPane pane = Window.getWindows().stream().map(w -> w.getScene().getRoot())
					.filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElseThrow();
			((CheckBox) pane.lookup(".check-box")).setSelected(false);
			ButtonType minimize = pane.getButtonTypes().stream()
					.filter(t -> t.getText().equals(Bundle.getString("powercmc.app.exit.alert.min.to.tray.btn"))).findFirst().orElseThrow();
			((Button) pane.lookupButton(minimize)).fire();
		});
		assertEquals(AppExitAlert.USER_ACTION.MINIMIZE, answer.get(30, TimeUnit.SECONDS));
		assertEquals("false", settings.getString(KEY + "showPromptOnExit", null));

		// No prompt now: the stored choice decides, and any value but "minimize" exits.
		assertEquals(AppExitAlert.USER_ACTION.MINIMIZE, new AppExitAlert().showAlertPrompt());
		settings.putString(KEY + "appExitMethod", "close");
		assertEquals(AppExitAlert.USER_ACTION.EXIT, new AppExitAlert().showAlertPrompt());
	}
}
