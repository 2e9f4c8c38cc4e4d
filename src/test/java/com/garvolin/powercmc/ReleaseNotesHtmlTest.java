/*
 * Loads each bundled release log XML from the class path, converts it with
 * ReleaseNotesHtml.releasesXmlToHtml, and checks the page for the embedded-CSS placeholder, the
 * stylesheet link, a heading for each release version in the XML, and the First release entry.
 */
package com.garvolin.powercmc;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.powercmc.fxml.maintabs.objects.EnumLogType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The release logs the Options tab opens (paths as FXOptionsController names them) become pages. */
class ReleaseNotesHtmlTest {

	@Test
	void shippedLogsBecomePagesWithEachReleaseAndTheCssMarker() throws Exception {
		String[] logs = {"releasesTDK/data/SwReleaseLogTDK.xml", "releasesTDK/data/FwReleaseLogDUSH.xml",
				"releasesTDK/data/FwReleaseLogDDSM.xml", "releasesWieland/data/SwReleaseLogWieland.xml",
				"releasesWieland/data/FwReleaseLogWIPOS.xml"};
		for (String log : logs) {
			String xml;
			try (InputStream in = ReleaseNotesHtml.class.getResourceAsStream("/com/garvolin/powercmc/logs/" + log)) {
				// A missing resource fails here, naming the log, instead of failing later on a
				// null stream.
				assertNotNull(in, log);
				xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Paths containing /Sw are software logs, and all others are firmware logs.
			EnumLogType type = log.contains("/Sw") ? EnumLogType.SOFTWARE : EnumLogType.FIRMWARE;
			String html = ReleaseNotesHtml.releasesXmlToHtml(type, xml, "file:/log_styles.css");

			assertTrue(html.contains("<style>/*__EMBEDDED_CSS__*/</style>"), log);
			assertTrue(html.contains("href=\"file:/log_styles.css\""), log);
			// The versions are taken from the raw XML with a pattern, apart from the converter, so
			// a release the converter drops fails the test.
			Matcher release = Pattern.compile("<release version=\"([^\"]+)\"").matcher(xml);
			int count = 0;
			while (release.find()) {
				count++;
				assertTrue(html.contains("<h2>" + release.group(1) + " "), log + " " + release.group(1));
			}
			// Requiring at least two releases keeps a pattern that matches nothing from letting
			// the loop pass unchecked.
			assertTrue(count >= 2, log);
			assertTrue(html.contains("<li>First release.</li>"), log);
		}
	}
}
