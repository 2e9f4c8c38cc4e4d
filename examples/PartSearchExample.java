/*
 * Searches a few parts with SeApi, writes one HTML page per part found and an index page, and looks
 * up a customer part number. Run against the part-search stand-in (README "Part search and Kanbanize
 * stand-ins"): java -cp <classpath> -Dseapi.baseUrl=http://localhost:8089/ProductAPI
 * examples/PartSearchExample.java [output folder]
 */
import com.garvolin.lib.silicon_expert.PartSearchMapToHtmlCoverter;
import com.garvolin.lib.silicon_expert.PartSearchMapToHtmlCoverter.ComponentAndPartSearchResult;
import com.garvolin.lib.silicon_expert.PartSearchResultsDtoToHtmlConverter;
import com.garvolin.lib.silicon_expert.SeApi;
import com.garvolin.lib.silicon_expert.SeApiPartDetailSeachOutput;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PartSearchExample {
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "/tmp/part-search");
		dir.mkdirs();
		// Never the shipped host: without a setting the stand-in's address is used.
		System.setProperty("seapi.baseUrl", System.getProperty("seapi.baseUrl", "http://localhost:8089/ProductAPI"));
		SeApi api = new SeApi();
		String[][] wanted = { { "Garvolin", "DRP-24/10-DIN" }, { "EPCOS AG", "X2-104K-305" },
				{ "DINKLE ELECTRONICS C", "TB-2.5-GR" }, { "ACME", "NOPE-1" } };
		Map<File, ComponentAndPartSearchResult> index = new LinkedHashMap<>();
		for (String[] w : wanted) {
			List<SeApi.PartDetailsWithScoring> hits = api.partSearch(w[0], w[1], 80);
			if (hits.isEmpty()) {
				System.out.println(w[0] + " " + w[1] + ": not found");
				index.put(new File(dir, w[1] + ".html"), new ComponentAndPartSearchResult(0, w[0], w[1], null));
				continue;
			}
			SeApi.PartDetailsWithScoring best = hits.get(0);
			SeApiPartDetailSeachOutput.PartSearchResultsDTO dto = api.partDetail(best.getSeDetails().getComId()).getResultDto();
			File page = new File(dir, best.getSeDetails().getComId() + ".html");
			Files.writeString(page.toPath(), PartSearchResultsDtoToHtmlConverter.toHtml(dto));
			index.put(page, new ComponentAndPartSearchResult(best.getWeightedScore(), w[0], w[1], dto));
			System.out.printf("%s %s: %s %s (score %.1f) -> %s%n", w[0], w[1], best.getSeDetails().getManufacturer(),
					best.getSeDetails().getPartNumber(), best.getWeightedScore(), page);
		}
		File indexFile = new File(dir, "index.html");
		Files.writeString(indexFile.toPath(), PartSearchMapToHtmlCoverter.createIndexFile(index));
		System.out.println("Index: " + indexFile);
		System.out.println("CPN PS100246: " + api.cpnSearch("PS100246").getResults().getResultDto());
	}
}
