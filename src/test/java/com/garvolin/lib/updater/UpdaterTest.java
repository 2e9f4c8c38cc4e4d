/*
 * Runs Updater against a local UpdateServer that serves one release folder. suggestUpdate is
 * overridden to record the offered release and to answer yes or no without a dialog. Observer
 * events are collected in order. The first test declines and checks the parsed release and the
 * cancel reason. The second accepts and checks that an installer failing its signature check ends
 * in DOWNLOAD_FAILED and leaves no file behind.
 */
package com.garvolin.lib.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garvolin.lib.utils.Version;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import updateserver.UpdateServer;

class UpdaterTest {

	private UpdateServer mServer;

	/** An Updater on the stand-in serving the given folder, that answers the suggestion with accept. */
	private Updater updater(String folder, boolean accept, List<Release> suggested, List<UpdaterEvent> events) throws Exception {
		// mServer is kept so that stopServer can stop it after each test, and the client URL is
		// built from the port the server reports.
		mServer = new UpdateServer(0, Path.of("stubs/updateserver", folder), 0);
		// The running version is 1.6.0, so a 1.7.0 release in the served list counts as newer.
		Updater updater = new Updater("http://localhost:" + mServer.getPort(), "ReleasesPowerCMC.xml", new Version(1, 6, 0)) {
			@Override
			protected boolean suggestUpdate(Release latestRelease, List<Release> releases) {
				suggested.add(latestRelease);
				return accept;
			}
		};
		updater.getObservable().addObserver((observer, event) -> events.add(event));
		return updater;
	}

	@AfterEach
	void stopServer() {
		mServer.stop();
	}

	@Test
	void newestReleaseAboveRunningOneIsSuggested() throws Exception {
		List<Release> suggested = new ArrayList<>();
		List<UpdaterEvent> events = new ArrayList<>();
		// Declining ends the check without a download, with USER_CANCELED as the first event's
		// argument.
		updater("newest-1.7.0", false, suggested, events).checkAndSuggestUpdates();

		assertEquals("1.7.0", suggested.get(0).getVersion().toString());
		assertEquals("PowerCMC_1.7.0_setup.bin", suggested.get(0).getInstaller());
		assertEquals(List.of("Chart traces can be saved", "Modbus/TCP reconnects after a dropped link"), suggested.get(0).getChanges());
		assertEquals(UpdaterEvent.NoUpdateReason.USER_CANCELED, events.get(0).getArg());
	}

	@Test
	void installerWithBadSignatureIsRefusedAndNotStarted() throws Exception {
		List<UpdaterEvent> events = new ArrayList<>();
		updater("newest-1.7.0", true, new ArrayList<>(), events).checkAndSuggestUpdates();

		// distinct() keeps the first of each type in order, so the check holds however many times
		// a type repeats.
		List<UpdaterEvent.Type> types = events.stream().map(UpdaterEvent::getType).distinct().toList();
		assertEquals(List.of(UpdaterEvent.Type.DOWNLOAD_STARTED, UpdaterEvent.Type.DOWNLOAD_UPDATE,
				UpdaterEvent.Type.DOWNLOAD_FAILED, UpdaterEvent.Type.FINISHED), types);
		// The second-to-last event carries the exception from the signature check, and the last
		// one carries the reason the update ended.
		assertEquals("java.lang.Exception: Signature error", events.get(events.size() - 2).getArg().toString());
		assertEquals(UpdaterEvent.NoUpdateReason.DOWNLOAD_FAILED, events.get(events.size() - 1).getArg());
		// The refused installer is deleted, so nothing is left to start.
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "PowerCMC_1.7.0_setup.bin").exists());
	}
}
