package com.garvolin.lib.silicon_expert;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

/**
 * The PartSearchMapToHtmlCoverter class provides functionality to convert a map
 * of search results into an HTML index file, representing component information,
 * including manufacturer, part number, description, and other details.
 *
 * <p>It includes the ComponentAndPartSearchResult nested class to store individual
 * component search result information.</p>
 */
public class PartSearchMapToHtmlCoverter {
	/**
	 * Nested class that stores information about a component's search result.
	 * Holds details such as manufacturer, part number, search score, and related data.
	 */
	public static class ComponentAndPartSearchResult {
		/**
		 * The mScore field represents the score of the component, which can be
		 * used for ranking the component in search results or comparisons.
		 */
		private final double mScore;

		/**
		 * The mMfr field stores the name of the manufacturer associated with the
		 * search result. It provides information about the source or creator
		 * of the matching part.
		 */
		private final String mMfr;

		/**
		 * Represents the manufacturer part number associated with the component.
		 * This field is used to identify the unique code assigned by the manufacturer
		 * for the specific part.
		 */
		private final String mMfrPartNum;

		/**
		 * Represents the detailed search result data related to a specific part,
		 * including its manufacturing details, environmental information, and
		 * other relevant attributes.
		 */
		private final SeApiPartDetailSeachOutput.PartSearchResultsDTO mPartSearchResultDto;

		/**
		 * Constructor for ComponentAndPartSearchResult.
		 *
		 * @param score the search score for the component.
		 * @param mfr the manufacturer name.
		 * @param mfrPartNum the manufacturer part number.
		 * @param partSearchResultDto the part search result data transfer object.
		 */
		public ComponentAndPartSearchResult(double score, String mfr, String mfrPartNum, SeApiPartDetailSeachOutput.PartSearchResultsDTO partSearchResultDto)
		{
			mScore = score;
			mMfr = mfr;
			mMfrPartNum = mfrPartNum;
			mPartSearchResultDto = partSearchResultDto;
		}

		public double getScore() {return mScore;}

		public String getMfr() {return mMfr;}

		public String getMfrPartNum() {return mMfrPartNum;}

		/**
 * Retrieves the PartSearchResults data transfer object containing detailed information
 * about a specific part search result.
 *
 * @return the PartSearchResultsDTO object associated with this search result.
 */
		public SeApiPartDetailSeachOutput.PartSearchResultsDTO getPartSearchResultDto() {return mPartSearchResultDto;}
	}

	/**
	 * Creates an HTML index file from the provided map of files and their associated search results.
	 *
	 * @param foundMap a map where the key is a file object representing the link to the detailed search result
	 *                 and the value is an instance of the {@code ComponentAndPartSearchResult} class containing
	 *                 information about the component and its associated search score.
	 * @return a string containing the HTML content representing the search index.
	 */
	public static String createIndexFile(Map<File, ComponentAndPartSearchResult> foundMap) {
		StringWriter writer = new StringWriter();

		// HTML Header
		writer.write("<html><head><title>Component Index</title>");
		writer.write("<style>");
		writer.write("table { border-collapse: collapse; width: 100%; }");
		writer.write("th, td { border: 1px solid black; padding: 8px; text-align: left; }");
		writer.write("th { background-color: #f2f2f2; }");
		writer.write("</style>");
		writer.write("</head><body>");
		writer.write("<h1>Component Index</h1>");

		// Start writing table
		writer.write("<table>");
		// Eight header columns. Every row below must write exactly eight cells to keep the table
		// aligned.
		writer.write("<tr><th>Matching<br>Score</th><th>Manufacturer</th><th>Manufacturer Part Number</th><th>Description</th><th>Type</th><th>Picture</th><th>Datasheet</th><th>Link</th></tr>");

		// Iterate through each entry in the map
		for (Map.Entry<File, ComponentAndPartSearchResult> entry : foundMap.entrySet()) {
			String manufacturer = "Not found";
			String partNumber = "Not found";
			String partDescription = "Not found";
			String type = "Not found";
			String pictureUrl = "";
			String datasheetUrl = null;
			String relativePath = null;

			// A null DTO marks a part that was not found. The row is red, text cells say "Not
			// found", and the picture, datasheet and details cells stay empty.
			SeApiPartDetailSeachOutput.PartSearchResultsDTO dto = entry.getValue().mPartSearchResultDto;
			if(dto != null) {
				// Assumes summary data and product image are present whenever the DTO is.
				manufacturer = dto.getSummaryData().getManufacturer();
				partNumber = dto.getSummaryData().getPartNumber();
				partDescription = dto.getSummaryData().getPartDescription();
				type = dto.getSummaryData().getPLName(); // Assume type is product line
				pictureUrl = dto.getProductImage().getProductImageLarge(); // Assume picture
				// Falls back to the small image when the large one is null or empty.
				if((pictureUrl == null) || pictureUrl.isEmpty()) pictureUrl = dto.getProductImage().getProductImageSmall();
				datasheetUrl = dto.getSummaryData().getDatasheet(); // Assume datasheet
				// Only the file name is linked, so the index must sit in the same directory as the
				// detail files for the links to resolve.
				relativePath = entry.getKey().getName();
			}

			// Start a row
			if(dto == null) {
				writer.write("<tr style='background-color: red;'>");
			}
			else {
				writer.write("<tr>");
			}

			// One decimal, rounded half up, e.g. 87.25 gives "87.3". The decimal separator follows
			// the default locale.
			writer.write("<td>" + String.format("%.1f", entry.getValue().mScore) + "</td>");

			// The pre block keeps the newline so searched and found values stack. The padding
			// after "Found:" lines them up under "Searched: ".
			writer.write("<td><pre>Searched: " + escapeHtml(entry.getValue().mMfr)
					+ "\nFound:    " + escapeHtml(manufacturer) + "</pre></td>");
			writer.write("<td><pre>Searched: " + escapeHtml(entry.getValue().mMfrPartNum)
					+ "\nFound:    " + escapeHtml(partNumber) + "</pre></td>");
			writer.write("<td>" + escapeHtml(partDescription) + "</td>");
			writer.write("<td>" + escapeHtml(type) + "</td>");

			// Handle null or empty picture URL
			if (pictureUrl != null && !pictureUrl.isEmpty()) {
				writer.write("<td><img src='" + escapeHtml(pictureUrl) + "' alt='Picture' style='max-width:200px;'></td>");
			}
			else {
				writer.write("<td></td>");
			}

			// Handle null datasheetUrl and link
			if(datasheetUrl == null) {
				writer.write("<td></td>"); // No datasheet
			}
			else {
				writer.write("<td><a href='" + escapeHtml(datasheetUrl) + "' target=\"_blank\">Datasheet</a></td>");
			}

			if(relativePath == null) {
				writer.write("<td></td>"); // No link
			}
			else {
				writer.write("<td><a href='" + escapeHtml(relativePath) + "' target=\"_blank\">Details</a></td>");
			}

			writer.write("</tr>");
		}

		// End of table and HTML
		writer.write("</table>");
		writer.write("</body></html>");

		return writer.toString();
	}

	// Escapes text for HTML output; null is written as "null"
	private static String escapeHtml(Object value) {
		// The ampersand must be replaced first, or the entities made by later replacements would
		// be escaped again, e.g. "<" becoming "&amp;lt;". Both quote kinds are escaped because
		// attributes use single and double quotes.
		return String.valueOf(value).replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
