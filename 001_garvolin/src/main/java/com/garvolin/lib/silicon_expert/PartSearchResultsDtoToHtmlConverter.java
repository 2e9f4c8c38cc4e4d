/*
 * Builds a standalone HTML page for one part search result. toHtml pulls summary, image, packaging
 * and package values with null and empty checks, writes a header plus document-link, country and
 * distributor tables, then appendFilteredTopLevel walks the allow-listed DTO fields by reflection.
 * appendObjectAsHtml recurses into nested objects and collections, using isPrimitiveOrString and
 * appendPrimitiveOrString for leaf values and escapeHtml for text. The static identity set visited
 * is cleared at the start of each toHtml call and holds only the objects on the current recursion
 * path, so an object reached along two separate branches is rendered twice while a cycle is cut
 * off.
 */
package com.garvolin.lib.silicon_expert;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The PartSearchResultsDtoToHtmlConverter class serves as a converter
 * that transforms a {@link SeApiPartDetailSeachOutput.PartSearchResultsDTO}
 * object into an HTML representation.
 *
 * The page contains the title, description, product image, a table of document links,
 * a table of countries of origin, a table of franchised inventory and the
 * allow-listed data fields of the DTO rendered as nested sections.
 *
 * Thread-unsafe due to internal tracking of visited objects during recursive field processing.
 */
public class PartSearchResultsDtoToHtmlConverter {

	/**
	 * Matched against the exact declared field names of PartSearchResultsDTO, so renaming a DTO
	 * field removes it from the nested sections without any error.
	 */
	private static final Set<String> ALLOWED_FIELDS = new HashSet<>(Arrays.asList(
			"summaryData",
			"manufacturingData",
			"environmentalDto",
			"lifeCycleData",
			"packagingData",
			"packageData",
			"replacementData",
			"crossData",
			"chemicalData",
			"franchisedInventoryData",
			"ecadModelsData",
			"priceBreaksData",
			"qualifications"
	));

	/**
	 * Backed by an IdentityHashMap, so distinct objects that are equal are tracked separately and
	 * membership never depends on the DTOs' equals or hashCode.
	 */
	private static final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Converts PartSearchResultsDTO to an HTML page.
	 * - Datasheet, Packaging Document and Package Outline are shown as links in one table row.
	 * - Countries of Origin placed as a table below title/description.
	 * - Buy Now Links shown in one table with a row per distributor.
	 */
	public static String toHtml(SeApiPartDetailSeachOutput.PartSearchResultsDTO dto) {
		// Reset visited set for new cycle
		visited.clear();

		// Extract fields
		String manufacturer = "";
		String partNumber = "";
		String description = "";
		String imageUrl = "";
		String faviconUrl = "";
		// Every extracted value defaults to an empty string, so all later checks test isEmpty
		// rather than null, and an empty string means no link or no text.
		String datasheetUrl = "";
		String packagingDocumentUrl = "";
		String packageOutlineUrl = "";

		// dto itself must not be null; only its sub-objects are checked.
		if (dto.getSummaryData() != null) {
			if (dto.getSummaryData().getManufacturer() != null) {
				manufacturer = dto.getSummaryData().getManufacturer();
			}
			if (dto.getSummaryData().getPartNumber() != null) {
				partNumber = dto.getSummaryData().getPartNumber();
			}
			if (dto.getSummaryData().getPartDescription() != null) {
				description = dto.getSummaryData().getPartDescription();
			}
			if (dto.getSummaryData().getDatasheet() != null && !dto.getSummaryData().getDatasheet().isEmpty()) {
				datasheetUrl = dto.getSummaryData().getDatasheet();
			}
		}

		if (dto.getProductImage() != null) {
			// Example: large empty and small set gives the small picture for both the page image
			// and the favicon; with both set the image uses large and the favicon uses small.
			String large = dto.getProductImage().getProductImageLarge();
			String small = dto.getProductImage().getProductImageSmall();

			// Preference: product image from large, then small
			if (large != null && !large.isEmpty()) {
				imageUrl = large;
			} else if (small != null && !small.isEmpty()) {
				imageUrl = small;
			}

			// Favicon: from small preferentially, fallback large
			if (small != null && !small.isEmpty()) {
				faviconUrl = small;
			} else if (large != null && !large.isEmpty()) {
				faviconUrl = large;
			}
		}

		if (dto.getPackagingData() != null) {
			if (dto.getPackagingData().getPackagingDocument() != null && !dto.getPackagingData().getPackagingDocument().isEmpty()) {
				packagingDocumentUrl = dto.getPackagingData().getPackagingDocument();
			}
		}

		if (dto.getPackageData() != null) {
			if (dto.getPackageData().getPackageOutline() != null && !dto.getPackageData().getPackageOutline().isEmpty()) {
				packageOutlineUrl = dto.getPackageData().getPackageOutline();
			}
		}

		// Title = "Manufacturer - Part Number"
		String titleText;
		// Example: manufacturer X and part 123 give the title X - 123; with only one of them that
		// one is used, and with neither the fixed fallback text appears.
		if (!manufacturer.isEmpty() && !partNumber.isEmpty()) {
			titleText = manufacturer + " - " + partNumber;
		}
		else if (!manufacturer.isEmpty()) {
			titleText = manufacturer;
		}
		else if (!partNumber.isEmpty()) {
			titleText = partNumber;
		}
		else {
			titleText = "PartSearchResultsDTO";
		}

		StringBuilder sb = new StringBuilder();
		// Each interpolated value goes through escapeHtml, including URLs inside attributes, which
		// is possible because both quote kinds are escaped.
		sb.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/>")
				.append("<title>").append(escapeHtml(titleText)).append("</title>");
		if (!faviconUrl.isEmpty()) {
			sb.append("<link rel=\"icon\" href=\"").append(escapeHtml(faviconUrl)).append("\" type=\"image/png\"/>");
		}

		// CSS
		sb.append("<style>")
				.append("body { font-family: Arial, sans-serif; margin:20px; }")
				.append("details { margin-left: 20px; margin-bottom: 5px; }")
				.append("summary { cursor: pointer; }")
				.append("div.field { margin-left: 20px; }")
				.append("img.product-image { max-width: 300px; margin-bottom:20px; }")
				.append("div.links { margin-top: 20px; }")
				.append("div.links a { margin-right: 5px; text-decoration:none; }")
				.append("table { margin-top:20px; border-collapse:collapse; }")
				.append("th, td { border:1px solid #ccc; padding:5px; text-align:center; }")
				.append("</style>")
				.append("</head><body>");

		// Title and description
		sb.append("<h1>").append(escapeHtml(titleText)).append("</h1>");
		if (!description.isEmpty()) {
			sb.append("<h2>").append(escapeHtml(description)).append("</h2>");
		}

		// Product image
		if (!imageUrl.isEmpty()) {
			sb.append("<img class='product-image' src='").append(escapeHtml(imageUrl)).append("' alt='Product Image'/>");
		}

		// Merged table for Datasheet, Packaging Document, Package Outline
		// One cell row: Datasheet link, Packaging Document link, Package Outline link
		List<String> linksHtml = new ArrayList<>();
		if (!datasheetUrl.isEmpty()) {
			linksHtml.add("<a href='" + escapeHtml(datasheetUrl) + "' target='_blank'>Datasheet</a>");
		}
		if (!packagingDocumentUrl.isEmpty()) {
			linksHtml.add("<a href='" + escapeHtml(packagingDocumentUrl) + "' target='_blank'>Packaging Document</a>");
		}
		if (!packageOutlineUrl.isEmpty()) {
			linksHtml.add("<a href='" + escapeHtml(packageOutlineUrl) + "' target='_blank'>Package Outline</a>");
		}

		// The header colspan equals the number of links present, 1 to 3, so the heading spans
		// exactly the cells of the single row.
		if (!linksHtml.isEmpty()) {
			sb.append("<table class='links-table'>")
					.append("<thead><tr><th colspan='").append(linksHtml.size()).append("'>Documents</th></tr></thead><tbody><tr>");
			for (String link : linksHtml) {
				sb.append("<td>").append(link).append("</td>");
			}
			sb.append("</tr></tbody></table>");
		}

		// Countries of Origin table: one row, multiple columns
		List<String> countryNames = new ArrayList<>();
		if (dto.getSummaryData() != null && dto.getSummaryData().getCountriesOfOrigin() != null) {
			if (dto.getSummaryData().getCountriesOfOrigin().getCountryOfOrigin() != null &&
					!dto.getSummaryData().getCountriesOfOrigin().getCountryOfOrigin().isEmpty()) {
				List<SeApiPartDetailSeachOutput.CountryOfOriginDTO> origins = dto.getSummaryData().getCountriesOfOrigin().getCountryOfOrigin();
				for (SeApiPartDetailSeachOutput.CountryOfOriginDTO origin : origins) {
					// Blank or null country names are dropped before counting, so the colspan
					// below matches the cells actually written.
					if (origin.getCountry() != null && !origin.getCountry().isEmpty()) {
						countryNames.add(origin.getCountry());
					}
				}
			}
		}
		if (!countryNames.isEmpty()) {
			sb.append("<table class='countries-table'>")
					.append("<thead><tr><th colspan='").append(countryNames.size()).append("'>Countries of Origin</th></tr></thead><tbody><tr>");
			for (String cn : countryNames) {
				sb.append("<td>").append(escapeHtml(cn)).append("</td>");
			}
			sb.append("</tr></tbody></table>");
		}

		// Buy Now Links grouped by distributor, then by link, each link with its quantities
		Map<String, Map<String, List<String>>> distributorLinkMap = new HashMap<>();

		SeApiPartDetailSeachOutput.FranchisedInventoryData fid = dto.getFranchisedInventoryData();
		if (fid != null && fid.getFranchisedInventoryDto() != null) {
			for (SeApiPartDetailSeachOutput.FranchisedInventoryDto inv : fid.getFranchisedInventoryDto()) {
				String link = inv.getBuyNowLink();
				if (link != null && !link.isEmpty()) {
					// Entries without a buy-now link are skipped entirely; missing distributor
					// names are grouped under one Unknown Distributor row and missing quantities
					// are shown as 0.
					String distName = (inv.getDistributor() == null || inv.getDistributor().isEmpty()) ? "Unknown Distributor" : inv.getDistributor();
					String q = inv.getQuantity();
					if (q == null || q.isEmpty()) q = "0";

					// One list is kept per distributor and link, so a link repeated under the same
					// distributor collects all its quantities, duplicates included.
					distributorLinkMap.computeIfAbsent(distName, k -> new HashMap<>())
							.computeIfAbsent(link, k -> new ArrayList<>())
							.add(q);
				}
			}
		}

		// Determine max quantity count across all distributors for uniform columns
		int maxQuantitiesCount = 0;
		// This first pass only counts cells. Example: distributor A with link L1 holding 2
		// quantities and L2 holding 1, and distributor B with one quantity, give
		// maxQuantitiesCount 3, so B's row later gets 2 empty padding cells.
		for (String dist : distributorLinkMap.keySet()) {
			Map<String, List<String>> linkMap = distributorLinkMap.get(dist);
			List<String> quantityCells = new ArrayList<>();
			for (String link : linkMap.keySet()) {
				quantityCells.addAll(linkMap.get(link)); // each quantity for this distributor
			}
			maxQuantitiesCount = Math.max(maxQuantitiesCount, quantityCells.size());
		}

		if (!distributorLinkMap.isEmpty()) {
			// Table header: Distributor col + Q1 col ... Qn col
			sb.append("<table class='buy-now-table'>")
					.append("<thead><tr><th colspan='").append(maxQuantitiesCount+1).append("'>Franchised Inventory</th></tr>")
					.append("<tr>")
					.append("<th>Distributor</th>");
			// Columns are labelled Q1 to Qn by position only; a given column does not refer to the
			// same link across rows.
			for (int i=1; i<=maxQuantitiesCount; i++) {
				sb.append("<th>Q").append(i).append("</th>");
			}
			sb.append("</tr></thead><tbody>");

			// For each distributor, produce a row:
			// Row: Distributor name in first cell, then each quantity link in separate cells.
			List<String> distributors = new ArrayList<>(distributorLinkMap.keySet());
			// Rows are sorted case-insensitively by distributor name, while link order inside a
			// row follows HashMap iteration and is not fixed.
			Collections.sort(distributors, String::compareToIgnoreCase);

			for (String dist : distributors) {
				Map<String, List<String>> linkMap = distributorLinkMap.get(dist);
				// Collect all quantity cells for this distributor
				List<String> quantityCells = new ArrayList<>();
				for (String link : linkMap.keySet()) {
					List<String> quantities = linkMap.get(link);
					for (String quantity : quantities) {
						// Each quantity becomes its own cell linking to the buy URL it came with.
						String cellHtml = "<a href='" + escapeHtml(link) + "' target='_blank'>" + escapeHtml(quantity) + "</a>";
						quantityCells.add(cellHtml);
					}
				}

				sb.append("<tr>")
						.append("<td>").append(escapeHtml(dist)).append("</td>");
				// Now fill up to maxQuantitiesCount columns
				int diff = maxQuantitiesCount - quantityCells.size();
				// diff cannot be negative, because maxQuantitiesCount is the largest cell count
				// over all distributors.
				for (String qc : quantityCells) {
					sb.append("<td>").append(qc).append("</td>");
				}
				// If quantityCells < maxQuantitiesCount, fill the rest with empty cells
				for (int i=0; i<diff; i++) {
					sb.append("<td></td>");
				}
				sb.append("</tr>");
			}

			sb.append("</tbody></table>");
		}

		sb.append("<br>");
		// The nested field sections follow the summary tables; visited was cleared at the top, so
		// this walk starts with an empty path.
		appendFilteredTopLevel(dto, sb);
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Reads only fields declared on the DTO's own class, not inherited ones, and renders the
	 * non-null allow-listed ones in the order getDeclaredFields returns them, which the JDK does
	 * not guarantee.
	 */
	private static void appendFilteredTopLevel(SeApiPartDetailSeachOutput.PartSearchResultsDTO dto, StringBuilder sb) {
		Field[] fields = dto.getClass().getDeclaredFields();
		for (Field f : fields) {
			// setAccessible allows reading private DTO fields; a field whose read still throws
			// IllegalAccessException is skipped.
			f.setAccessible(true);
			String fieldName = f.getName();
			if (ALLOWED_FIELDS.contains(fieldName)) {
				Object value;
				try {
					value = f.get(dto);
				} catch (IllegalAccessException e) {
					continue;
				}
				if (value != null) {
					appendObjectAsHtml(value, f.getName(), sb);
				}
			}
		}
	}

	/**
	 * Renders one value as a null marker, an Already visited marker, an inline leaf, a collapsible
	 * list, or field by field. A non-empty name wraps the content in a named details block; an
	 * empty name, which callers pass when they have already written a summary or Item heading,
	 * writes the contents without a wrapper.
	 */
	private static void appendObjectAsHtml(Object obj, String name, StringBuilder sb) {
		if (obj == null) {
			sb.append("<div class='field'><b>").append(escapeHtml(name)).append(": </b><i>null</i></div>");
			return;
		}

		// Because every branch removes obj again before returning, only ancestors on the current
		// path are in the set. Example: A.child is B and B.parent is A, so rendering A shows B,
		// and B's parent line shows Already visited instead of recursing forever.
		if (visited.contains(obj)) {
			sb.append("<div class='field'><b>").append(escapeHtml(name)).append(":</b> <i>Already visited</i></div>");
			return;
		}
		visited.add(obj);

		if (isPrimitiveOrString(obj)) {
			if (name != null && !name.isEmpty()) {
				sb.append("<div class='field'><b>").append(escapeHtml(name)).append(": </b>");
			} else {
				sb.append("<div class='field'>");
			}
			appendPrimitiveOrString(obj, sb);
			sb.append("</div>");
			// Removing the leaf right away means the same instance appearing in several fields is
			// printed at each place.
			visited.remove(obj);
			return;
		}

		if (obj instanceof Collection<?>) {
			Collection<?> col = (Collection<?>) obj;
			if (name != null && !name.isEmpty()) {
				// The named and unnamed collection branches differ only in the outer details
				// wrapper.
				sb.append("<details><summary>").append(escapeHtml(name)).append(" (List)</summary>");
				if (col.isEmpty()) {
					sb.append("<div class='field'><i>Empty List</i></div>");
				} else {
					int index = 1;
					for (Object element : col) {
						// Item numbers count only non-leaf elements, e.g. ["a", obj1, obj2] gives
						// Item 1 and Item 2; a null element is not a leaf, so it gets its own Item
						// block containing the null marker.
						if (isPrimitiveOrString(element)) {
							sb.append("<div class='field'>");
							appendPrimitiveOrString(element, sb);
							sb.append("</div>");
						} else {
							sb.append("<details><summary>Item ").append(index++).append("</summary>");
							appendObjectAsHtml(element, "", sb);
							sb.append("</details>");
						}
					}
				}
				sb.append("</details>");
			} else {
				if (col.isEmpty()) {
					sb.append("<div class='field'><i>Empty List</i></div>");
				} else {
					int index = 1;
					for (Object element : col) {
						if (isPrimitiveOrString(element)) {
							sb.append("<div class='field'>");
							appendPrimitiveOrString(element, sb);
							sb.append("</div>");
						} else {
							sb.append("<details><summary>Item ").append(index++).append("</summary>");
							appendObjectAsHtml(element, "", sb);
							sb.append("</details>");
						}
					}
				}
			}
			visited.remove(obj);
			return;
		}

		// getDeclaredFields also returns static fields, and f.get ignores the instance for them,
		// so static values are rendered like instance fields.
		Field[] fields = obj.getClass().getDeclaredFields();
		// An object whose class declares no fields of its own gets a No fields line, even if a
		// superclass holds data.
		if (fields.length == 0) {
			if (name != null && !name.isEmpty()) {
				sb.append("<div class='field'><b>").append(escapeHtml(name)).append("</b>: <i>No fields</i></div>");
			} else {
				sb.append("<div class='field'><i>No fields</i></div>");
			}
			visited.remove(obj);
			return;
		}

		if (name != null && !name.isEmpty()) {
			sb.append("<details><summary>").append(escapeHtml(name)).append("</summary>");
			for (Field f : fields) {
				f.setAccessible(true);
				Object value;
				try {
					value = f.get(obj);
				} catch (IllegalAccessException e) {
					continue;
				}
				// Null field values are omitted, so the null marker at the top of this method
				// appears only for null collection elements.
				if (value != null) {
					if (isPrimitiveOrString(value)) {
						sb.append("<div class='field'><b>").append(escapeHtml(f.getName())).append(": </b>");
						appendPrimitiveOrString(value, sb);
						sb.append("</div>");
					} else if (value instanceof Collection) {
						// This inline list rendering follows the same leaf and Item numbering
						// rules as the collection branch above.
						sb.append("<details><summary>").append(escapeHtml(f.getName())).append(" (List)</summary>");
						Collection<?> subcol = (Collection<?>) value;
						if (subcol.isEmpty()) {
							sb.append("<div class='field'><i>Empty List</i></div>");
						} else {
							int index = 1;
							for (Object element : subcol) {
								if (isPrimitiveOrString(element)) {
									sb.append("<div class='field'>");
									appendPrimitiveOrString(element, sb);
									sb.append("</div>");
								} else {
									sb.append("<details><summary>Item ").append(index++).append("</summary>");
									appendObjectAsHtml(element, "", sb);
									sb.append("</details>");
								}
							}
						}
						sb.append("</details>");
					} else {
						sb.append("<details><summary>").append(escapeHtml(f.getName())).append("</summary>");
						// The nested object gets an empty name because this summary already
						// carries the field name, which avoids a second, doubled heading.
						appendObjectAsHtml(value, "", sb);
						sb.append("</details>");
					}
				}
			}
			sb.append("</details>");
		} else {
			// Same field loop as the named branch, but without an enclosing details block, for
			// list items and nested objects whose heading the caller already wrote.
			for (Field f : fields) {
				f.setAccessible(true);
				Object value;
				try {
					value = f.get(obj);
				} catch (IllegalAccessException e) {
					continue;
				}
				if (value != null) {
					if (isPrimitiveOrString(value)) {
						sb.append("<div class='field'><b>").append(escapeHtml(f.getName())).append(": </b>");
						appendPrimitiveOrString(value, sb);
						sb.append("</div>");
					} else if (value instanceof Collection) {
						sb.append("<details><summary>").append(escapeHtml(f.getName())).append(" (List)</summary>");
						Collection<?> subcol = (Collection<?>) value;
						if (subcol.isEmpty()) {
							sb.append("<div class='field'><i>Empty List</i></div>");
						} else {
							int index = 1;
							for (Object element : subcol) {
								if (isPrimitiveOrString(element)) {
									sb.append("<div class='field'>");
									appendPrimitiveOrString(element, sb);
									sb.append("</div>");
								} else {
									sb.append("<details><summary>Item ").append(index++).append("</summary>");
									appendObjectAsHtml(element, "", sb);
									sb.append("</details>");
								}
							}
						}
						sb.append("</details>");
					} else {
						sb.append("<details><summary>").append(escapeHtml(f.getName())).append("</summary>");
						appendObjectAsHtml(value, "", sb);
						sb.append("</details>");
					}
				}
			}
		}

		// Leaving the path here lets a later sibling reference to the same object render in full
		// rather than as Already visited.
		visited.remove(obj);
	}

	/**
	 * Leaf values are any Number subclass, Boolean, Character and String; anything else, including
	 * enums and dates, is expanded by reflection.
	 */
	private static boolean isPrimitiveOrString(Object obj) {
		if (obj == null) return false;
		Class<?> c = obj.getClass();
		return c.isPrimitive() ||
				Number.class.isAssignableFrom(c) ||
				c.equals(Boolean.class) ||
				c.equals(Character.class) ||
				c.equals(String.class);
	}

	private static void appendPrimitiveOrString(Object value, StringBuilder sb) {
		if (value instanceof String) {
			String str = (String) value;
			// Any string beginning with http, https included, becomes a clickable link whose text
			// is the escaped URL itself.
			if (str.startsWith("http")) {
				sb.append("<a href=\"").append(escapeHtml(str)).append("\" target=\"_blank\">")
						.append(escapeHtml(str)).append("</a>");
			} else {
				sb.append(escapeHtml(str));
			}
		} else {
			// Non-string leaves are written with their toString form.
			sb.append(value.toString());
		}
	}

	/**
	 * Null yields an empty string rather than the text null; the ampersand replacement has to run
	 * first so the entities produced by the later replacements are not escaped a second time.
	 */
	private static String escapeHtml(String str) {
		if (str == null) return "";
		return str.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

}
