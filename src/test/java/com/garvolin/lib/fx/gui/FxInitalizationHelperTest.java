package com.garvolin.lib.fx.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.settings.Settings;
import com.garvolin.lib.utils.Version;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FxInitalizationHelperTest {

	@TempDir
	Path dir;

	/** The window opens where and as large as the settings say, and a move is written back. */
	@Test
	void windowPlaceAndSizeComeFromTheSettings() throws Exception {
		BaseService.get().setDataRootDir(dir + File.separator);
		BaseService.get().setCutomSettings(null);
		Settings settings = BaseService.get().getSettings();
		String root = BaseService.get().getAppName().replace(" ", "_");
		settings.putDouble(root + ".posx", 40);
		settings.putDouble(root + ".posy", 30);
		settings.putDouble(root + ".width", 400);
		settings.putDouble(root + ".height", 300);
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// Another GUI test of this JVM started the toolkit.
		}
		Platform.setImplicitExit(false); // a test's hidden window must not end the toolkit for the next

		CompletableFuture<double[]> bounds = new CompletableFuture<>();
		Platform.runLater(() -> {
			Stage stage = new Stage();
			FxInitalizationHelper.get().commonStageInitialization(stage, new Version(1, 6, 0), null, () -> {});
			bounds.complete(new double[] {stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()});
			stage.setX(60);
			stage.hide();
		});
		assertArrayEquals(new double[] {40, 30, 400, 300}, bounds.get(30, TimeUnit.SECONDS));
		assertEquals(60, settings.getDouble(root + ".posx", 0));
	}
}
