/*
 * Checks that values put into Settings and stored are read back by a Settings built again for the
 * same data folder, and that a listener gets a callback for each put. The provider points at a
 * JUnit temp folder, so each run starts from an empty folder.
 */
package com.garvolin.lib.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.service.BaseServiceProvider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

	@TempDir
	Path dataRoot;

	@Test
	void storedSettingSurvivesRestartAndListenerHearsChange() {
		BaseServiceProvider service = BaseService.get();
		service.setDataRootDir(dataRoot.toString());
		// Clearing the custom settings before the first getSettings makes the provider build them
		// for the temp folder instead of returning ones made earlier in this JVM.
		service.setCutomSettings(null);

		Settings settings = service.getSettings();
		List<String> heard = new ArrayList<>();
		settings.addListener((key, type, value) -> heard.add(key + "=" + type + ":" + value));
		settings.putBool("AppExitAlert.showPromptOnExit", false);
		settings.putInt("taskTimeout", 42);
		settings.store();
		// Each entry has the form key=type:value, so the list shows one callback for each put, in
		// put order, with the types BOOLEAN and INT.
		assertEquals(List.of("AppExitAlert.showPromptOnExit=BOOLEAN:false", "taskTimeout=INT:42"), heard);

		// A restart: the provider builds its settings again from the file.
		service.setCutomSettings(null);
		Settings restarted = service.getSettings();
		// The defaults differ from the stored values, so these checks pass only if the values were
		// read from the stored file.
		assertEquals(false, restarted.getBool("AppExitAlert.showPromptOnExit", true));
		assertEquals(42, restarted.getInt("taskTimeout", 1));
		// A default is kept once asked for, so the first caller's default wins.
		assertEquals("4ba02d", restarted.getString("themeColour", "4ba02d"));
		assertEquals("4ba02d", restarted.getString("themeColour", "0046ad"));
	}
}
