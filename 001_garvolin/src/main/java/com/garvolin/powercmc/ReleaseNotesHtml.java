package com.garvolin.powercmc;

import com.garvolin.powercmc.fxml.maintabs.objects.EnumLogType;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Turns a release log into an HTML page. The log is
 * {@code <releases><release version="1.6.0" date="2025-05-01"><change>text</change>...</release>...</releases>},
 * newest first. The page links the CSS for display in the program and holds the marker
 * {@code /*__EMBEDDED_CSS__*}{@code /} in a style element, which a download replaces by the CSS
 * itself.
 */
public class ReleaseNotesHtml {

	public static String releasesXmlToHtml(EnumLogType groupType, String xmlText, String cssUrl) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlText)));

		String title = groupType == EnumLogType.SOFTWARE ? "Software release history" : "Firmware release history";
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>").append(title).append("</title>\n");
		html.append("<link rel=\"stylesheet\" href=\"").append(StringEscapeUtils.escapeHtml4(cssUrl)).append("\">\n");
		html.append("<style>/*__EMBEDDED_CSS__*/</style>\n</head>\n<body>\n");
		html.append("<h1>").append(title).append("</h1>\n");
		NodeList releases = document.getElementsByTagName("release");
		for (int i = 0; i < releases.getLength(); i++) {
			Element release = (Element) releases.item(i);
			html.append("<div class=\"release\">\n<h2>").append(StringEscapeUtils.escapeHtml4(release.getAttribute("version")))
					.append(" <span class=\"date\">").append(StringEscapeUtils.escapeHtml4(release.getAttribute("date")))
					.append("</span></h2>\n<ul>\n");
			NodeList changes = release.getElementsByTagName("change");
			for (int j = 0; j < changes.getLength(); j++) {
				html.append("<li>").append(StringEscapeUtils.escapeHtml4(changes.item(j).getTextContent().trim())).append("</li>\n");
			}
			html.append("</ul>\n</div>\n");
		}
		html.append("</body>\n</html>\n");
		return html.toString();
	}
}
