/*
 * Runs SeApi against a local PartSearchServer, reached through the seapi.baseUrl system property,
 * and checks part search, part detail, customer part number search and the two HTML converters. A
 * hit's comId feeds partDetail, and the returned DTO becomes both a detail page and an index row.
 * A miss gives an empty list, a null detail and a red index row.
 */
package com.garvolin.lib.silicon_expert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvolin.lib.silicon_expert.PartSearchMapToHtmlCoverter.ComponentAndPartSearchResult;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import partsearch.PartSearchServer;

class SeApiTest {
	static PartSearchServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new PartSearchServer(0);
		// The base URL is built from server.port(), so it follows whatever port the server bound,
		// and it is set before either test constructs an SeApi.
		System.setProperty("seapi.baseUrl", "http://localhost:" + server.port() + "/ProductAPI");
	}

	@AfterAll
	static void stop() {
		server.stop();
		// Clearing the property keeps the stopped server's URL away from later tests in the same
		// JVM.
		System.clearProperty("seapi.baseUrl");
	}

	@Test
	void searchHitGivesDetailPageAndNoHitGivesRedIndexRow() throws Exception {
		SeApi api = new SeApi();
		// A '/' in the part number and spaces in the manufacturer must reach the server unchanged.
		List<SeApi.PartDetailsWithScoring> hits = api.partSearch("Garvolin Sp. z o.o.", "DRP-24/10-DIN", 80);
		assertEquals(1, hits.size());
		// The hit's comId, 1002, is the key that partDetail is given next.
		assertEquals("1002", hits.get(0).getSeDetails().getComId());
		SeApiPartDetailSeachOutput.PartSearchResultsDTO dto = api.partDetail("1002").getResultDto();
		String page = PartSearchResultsDtoToHtmlConverter.toHtml(dto);
		// The page must hold both the heading with manufacturer and part number and the country
		// cell; page is passed as the failure message.
		assertTrue(page.contains("<h1>Garvolin - DRP-24/10-DIN</h1>") && page.contains("<td>Poland</td>"), page);

		// An unknown part gives an empty list rather than null, and an unknown comId gives a null
		// detail.
		assertEquals(List.of(), api.partSearch("ACME", "NOPE-1", 80));
		assertNull(api.partDetail("9999"));

		// A LinkedHashMap hands the rows to createIndexFile in insertion order, hit first and miss
		// second.
		Map<File, ComponentAndPartSearchResult> found = new LinkedHashMap<>();
		found.put(new File("1002.html"), new ComponentAndPartSearchResult(hits.get(0).getWeightedScore(), "Garvolin", "DRP-24/10-DIN", dto));
		// A score of 0 with a null DTO is the not-found case, which the index must show as a red
		// row, while the found part links to its file.
		found.put(new File("none.html"), new ComponentAndPartSearchResult(0, "ACME", "NOPE-1", null));
		String index = PartSearchMapToHtmlCoverter.createIndexFile(found);
		assertTrue(index.contains("<a href='1002.html'") && index.contains("<tr style='background-color: red;'>"), index);
	}

	@Test
	void customerPartNumberFoundOrNot() throws Exception {
		SeApi api = new SeApi();
		// PS100246 resolves to the same DRP-24/10-DIN part, and an unknown number gives an empty
		// result list, not null.
		assertEquals("DRP-24/10-DIN", api.cpnSearch("PS100246").getResults().getResultDto().get(0).getMpn());
		assertEquals(List.of(), api.cpnSearch("XX000000").getResults().getResultDto());
	}
}
