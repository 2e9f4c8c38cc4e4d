/*
 * Builds HTML markup by plain string concatenation: each method wraps its content in one opening
 * and closing tag pair, except createMetaElement, which emits a single tag with no closing tag.
 * The overloads that take a varargs attributes parameter put each attribute string after the tag
 * name, preceded by one space, before the closing angle bracket. Content and attributes are
 * inserted verbatim, so callers pass finished markup and attribute text such as class="x". Pages
 * are built by nesting, passing one method's result as another's content, e.g.
 * wrapHtml(wrapHead(...), wrapBody(...)).
 */
package com.garvolin.lib.html;

public class SimpleWrapper {

	public static String wrapHtml(String head, String body) {
		// The head and body are joined by a newline and no doctype is added, e.g.
		// wrapHtml("<head></head>", "<body></body>") gives <html lang="en"><head></head>, a line
		// break, then <body></body></html>.
		return "<html lang=\"en\">" + head + "\n" + body + "</html>";
	}

	public static String wrapBody(String content) {
		return "<body>" + content + "</body>";
	}

	public static String wrapHead(String content) {
		return "<head>" + content + "</head>";
	}
	
	/**
	 * Produces a void element with no closing tag; with no attributes the result is just <meta>.
	 * Example: createMetaElement("charset=\"utf-8\"") gives <meta charset="utf-8">.
	 */
	public static String createMetaElement(String... attributes) {
		StringBuilder strb = new StringBuilder("<meta");
		// Passing an explicit null instead of attribute strings makes this for-each loop throw a
		// NullPointerException; an empty array simply leaves the tag bare.
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		return strb.toString();
	}

	public static String wrapH1(String content) {
		return "<h1>" + content + "</h1>";
	}

	/**
	 * Example: wrapH1("Hi", "class=\"t\"", "id=\"a\"") gives <h1 class="t" id="a">Hi</h1>. A call
	 * with content alone binds to the one-argument overload, and an empty attributes array yields
	 * the same text as that overload.
	 */
	public static String wrapH1(String content, String... attributes) {
		StringBuilder strb = new StringBuilder("<h1");
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		strb.append(content);
		strb.append("</h1>");
		return strb.toString();
	}

	public static String wrapH2(String content) {
		return "<h2>" + content + "</h2>";
	}

	public static String wrapH2(String content, String... attributes) {
		StringBuilder strb = new StringBuilder("<h2");
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		strb.append(content);
		strb.append("</h2>");
		return strb.toString();
	}

	public static String wrapH3(String content) {
		return "<h3>" + content + "</h3>";
	}

	public static String wrapH3(String content, String... attributes) {
		StringBuilder strb = new StringBuilder("<h3");
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		strb.append(content);
		strb.append("</h3>");
		return strb.toString();
	}

	public static String wrapH4(String content) {
		return "<h4>" + content + "</h4>";
	}

	public static String wrapH4(String content, String... attributes) {
		StringBuilder strb = new StringBuilder("<h4");
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		strb.append(content);
		strb.append("</h4>");
		return strb.toString();
	}

	public static String wrapDiv(String content) {
		return "<div>" + content + "</div>";
	}

	/**
	 * Follows the same attribute loop as the heading overloads, so attribute order in the output
	 * is the order of the arguments.
	 */
	public static String wrapDiv(String content, String... attributes) {
		StringBuilder strb = new StringBuilder("<div");
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		strb.append(content);
		strb.append("</div>");
		return strb.toString();
	}

	public static String wrapSpan(String content) {
		return "<span>" + content + "</span>";
	}

	public static String wrapSpan(String content, String... attributes) {
		StringBuilder strb = new StringBuilder("<span");
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		strb.append(content);
		strb.append("</span>");
		return strb.toString();
	}

	public static String wrapSection(String content) {
		return "<section>" + content + "</section>";
	}

	public static String wrapSection(String content, String... attributes) {
		StringBuilder strb = new StringBuilder("<section");
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		strb.append(content);
		strb.append("</section>");
		return strb.toString();
	}

	public static String wrapUl(String content) {
		return "<ul>" + content + "</ul>";
	}

	public static String wrapUl(String content, String... attributes) {
		StringBuilder strb = new StringBuilder("<ul");
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		strb.append(content);
		strb.append("</ul>");
		return strb.toString();
	}

	public static String wrapLi(String content) {
		return "<li>" + content + "</li>";
	}

	public static String wrapLi(String content, String... attributes) {
		StringBuilder strb = new StringBuilder("<li");
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		strb.append(content);
		strb.append("</li>");
		return strb.toString();
	}

	public static String wrapB(String content) {
		return "<b>" + content + "</b>";
	}

	/**
	 * Builds the same b element as wrapB, with the given attributes placed in the opening tag.
	 */
	public static String wrapLB(String content, String... attributes) {
		StringBuilder strb = new StringBuilder("<b");
		for (String attribute : attributes) {
			strb.append(" ").append(attribute);
		}
		strb.append(">");
		strb.append(content);
		strb.append("</b>");
		return strb.toString();
	}
}
