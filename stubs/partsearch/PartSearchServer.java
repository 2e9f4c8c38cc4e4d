/*
 * Stand-in for the SiliconExpert ProductAPI server that com.garvolin.lib.silicon_expert.SeApi calls:
 * log-in (session cookie), part search, part detail and customer part-number (CPN) search, written
 * from SeApi's requests and the reply classes it reads. It searches a small part list of its own.
 * Run: java -cp <classpath> stubs/partsearch/PartSearchServer.java [port], then start the client
 * with -Dseapi.baseUrl=http://localhost:<port>/ProductAPI (README "Part search and Kanbanize stand-ins").
 */
package partsearch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PartSearchServer {
	record Part(String comId, String partNumber, String manufacturer, String plName, String description,
			String lifecycle, String cpn, String country) {}

	/**
	 * A fixed list of five parts stands for the whole catalogue the real service searches.
	 */
	static final List<Part> PARTS = List.of(
			new Part("1001", "DRP-24/5-DIN", "Garvolin", "AC/DC Power Supplies", "DIN-rail power supply 24 V 5 A", "Active", "PS100245", "Poland"),
			new Part("1002", "DRP-24/10-DIN", "Garvolin", "AC/DC Power Supplies", "DIN-rail power supply 24 V 10 A", "Active", "PS100246", "Poland"),
			new Part("1003", "UPS-24/20", "Garvolin", "DC-UPS", "DC-UPS module 24 V 20 A", "NRND", "PS100301", "Poland"),
			new Part("2001", "X2-104K-305", "TDK", "Film Capacitors", "X2 capacitor 100 nF 305 VAC", "Active", "CA200104", "Hungary"),
			new Part("3001", "TB-2.5-GR", "Dinkle International Co. Ltd", "Terminal Blocks", "DIN-rail terminal block 2.5 mm2", "Active", "TB300025", "Taiwan"));

	private final ObjectMapper mapper = new ObjectMapper();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public PartSearchServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/ProductAPI/search/", this::handle);
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	private void handle(HttpExchange ex) throws IOException {
		String call = ex.getRequestURI().getPath().substring("/ProductAPI/search/".length());
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (call.equals("authenticateUser")) {
			// Any non-empty login and apiKey log in here, whereas the real service checks them
			// against an account.
			boolean ok = !q.getOrDefault("login", "").isEmpty() && !q.getOrDefault("apiKey", "").isEmpty();
			if (ok) {
				String id = UUID.randomUUID().toString();
				sessions.add(id);
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/ProductAPI");
			}
			reply(ex, 200, Map.of("Status", status(ok ? "0" : "40", ok ? "Successful Login" : "Login Failed", ok)));
			return;
		}
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		if (sessions.stream().noneMatch(id -> cookie.contains("JSESSIONID=" + id))) {
			reply(ex, 401, Map.of("Status", status("39", "You are not authenticated", false)));
			return;
		}
		switch (call) {
		case "partsearch" -> {
			// Part numbers that contain the searched one, ignoring case; the client scores the
			// manufacturer itself.
			String pn = q.getOrDefault("partNumber", "").toUpperCase();
			List<Map<String, Object>> hits = new ArrayList<>();
			for (Part p : PARTS)
				if (!pn.isEmpty() && p.partNumber().toUpperCase().contains(pn))
					hits.add(Map.of("ComID", p.comId(), "PartNumber", p.partNumber(), "Manufacturer", p.manufacturer(),
							"PlName", p.plName(), "Description", p.description(), "Lifecycle", p.lifecycle()));
			Map<String, Object> out = new HashMap<>(Map.of("TotalItems", String.valueOf(hits.size()),
					"Status", status("0", hits.isEmpty() ? "No Results Found" : "Successful Operation", true)));
			if (!hits.isEmpty()) out.put("Result", hits);
			reply(ex, 200, out);
		}
		case "partDetail" -> {
			Part p = PARTS.stream().filter(x -> x.comId().equals(q.get("comIds"))).findFirst().orElse(null);
			if (p == null) {
				reply(ex, 404, Map.of("Status", status("3", "No Results Found", "false")));
				return;
			}
			Map<String, Object> summary = Map.of("PartNumber", p.partNumber(), "Manufacturer", p.manufacturer(),
					"PartDescription", p.description(), "PLName", p.plName(),
					"CountriesOfOrigin", Map.of("CountryOfOrigin", List.of(Map.of("Country", p.country(), "Source", "Supplier"))));
			Map<String, Object> dto = Map.of("RequestedComID", p.comId(), "SummaryData", summary,
					"LifeCycleData", Map.of("PartStatus", p.lifecycle()), "ProductImage", Map.of());
			reply(ex, 200, Map.of("Status", status("0", "Successful Operation", "true"), "Results", Map.of("ResultDto", List.of(dto))));
		}
		case "CPNSearch" -> {
			List<Map<String, Object>> found = new ArrayList<>();
			for (Map<?, ?> asked : mapper.readValue(q.getOrDefault("cpns", "[]"), Map[].class))
				for (Part p : PARTS)
					if (p.cpn().equalsIgnoreCase(String.valueOf(asked.get("cpn"))))
						found.add(Map.of("COM_ID", p.comId(), "CPN", p.cpn(), "MPN", p.partNumber(), "Supplier", p.manufacturer()));
			reply(ex, 200, Map.of("Status", status("0", found.isEmpty() ? "No Results Found" : "Successful Operation", "true"),
					"Results", Map.of("ResultDto", found)));
		}
		// Calls other than authenticateUser and these three get 404 here, while the real
		// ProductAPI offers further calls.
		default -> reply(ex, 404, Map.of("Status", status("404", "Unknown call " + call, false)));
		}
	}

	private static Map<String, Object> status(String code, String message, Object success) {
		return Map.of("Code", code, "Message", message, "Success", success);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private void reply(HttpExchange ex, int code, Object body) throws IOException {
		byte[] b = mapper.writeValueAsBytes(body);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		PartSearchServer s = new PartSearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Part search stand-in on http://localhost:" + s.port() + "/ProductAPI");
	}
}
