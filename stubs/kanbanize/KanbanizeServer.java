/*
 * Stand-in for the Kanbanize REST API (v2) server that com.garvolin.lib.kanbanize.restapi.KanbanizeRestApi
 * calls: me, boards, workflows, lanes, columns, custom fields, and card creation, written from the
 * client's requests and reply classes. It holds one board of its own and keeps the cards created.
 * Run: java -cp <classpath> stubs/kanbanize/KanbanizeServer.java [port] [apikey]; the base URL is
 * http://localhost:<port>/api/v2 (README "Part search and Kanbanize stand-ins").
 */
package kanbanize;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class KanbanizeServer {
	record Me(int user_id, String email, String username, String realname, String avatar, int is_tfa_enabled,
			int is_enabled, int is_confirmed, String registration_date, String timezone, String language) {}
	record Board(int board_id, int workspace_id, int is_archived, String name, String description) {}
	record Workflow(int board_id, int workflow_id, int type, int position, int is_enabled, int is_collapsible, String name) {}
	record Lane(int lane_id, int workflow_id, int parent_lane_id, int position, String name, String description, String color) {}
	record Column(int column_id, int workflow_id, int section, int parent_column_id, int position, String name,
			String description, String color, int limit, int cards_per_row, int flow_type, int card_ordering) {}
	record CustomField(int field_id, int is_enabled, int is_archived, int is_immutable, int is_always_present,
			int availability, String name, String color, String type) {}
	public record Card(int card_id, int custom_id, int board_id, int workflow_id, int owner_user_id, int type_id, int section,
			int column_id, int lane_id, int position, String title, String description, List<Map<String, Object>> custom_fields) {}

	/**
	 * ME and the board, workflow, lane, column and field lists are fixed, so every accepted call
	 * sees the same one user and one board, where the real service answers with the account's own
	 * data.
	 */
	static final Me ME = new Me(7, "automation@board.example", "automation", "Automation User", "", 0, 1, 1,
			"2024-01-15T08:00:00+00:00", "Europe/Warsaw", "en");
	static final List<Board> BOARDS = List.of(new Board(1, 1, 0, "Device service", "Units sent back by customers"));
	static final List<Workflow> WORKFLOWS = List.of(new Workflow(1, 1, 0, 0, 1, 1, "Repairs"));
	static final List<Lane> LANES = List.of(new Lane(1, 1, 0, 0, "Standard", "", "d3e6f5"),
			new Lane(2, 1, 0, 1, "Urgent", "Customer line down", "f5b7b1"));
	static final List<Column> COLUMNS = List.of(new Column(1, 1, 1, 0, 0, "Received", "", "cccccc", 0, 1, 0, 0),
			new Column(2, 1, 2, 0, 1, "In repair", "", "f7dc6f", 5, 1, 0, 0),
			new Column(3, 1, 3, 0, 2, "Shipped", "", "82e0aa", 0, 1, 0, 0));
	static final List<CustomField> FIELDS = List.of(new CustomField(1, 1, 0, 0, 0, 1, "Serial number", "", "single_line_text"),
			new CustomField(2, 1, 0, 0, 0, 1, "Device", "", "single_line_text"));

	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Cards live only in this list and are numbered from 1 by its size, so they are gone when the
	 * process ends; the real service keeps them and gives its own ids.
	 */
	private final List<Card> cards = new CopyOnWriteArrayList<>();
	private final String apiKey;
	private final HttpServer server;

	public KanbanizeServer(int port, String apiKey) throws IOException {
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/v2/", this::handle);
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public List<Card> cards() { return cards; }

	public void stop() { server.stop(0); }

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange ex) throws IOException {
		// Only the one key given at start is accepted in the apikey header; the real service
		// checks keys against its accounts.
		if (!apiKey.equals(ex.getRequestHeaders().getFirst("apikey"))) {
			error(ex, 401, "Invalid API key");
			return;
		}
		String[] p = ex.getRequestURI().getPath().substring("/api/v2/".length()).split("/");
		boolean post = ex.getRequestMethod().equals("POST");
		if (p[0].equals("cards") && post) {
			createCard(ex, mapper.readValue(ex.getRequestBody(), Map.class));
			return;
		}
		// Any POST other than cards gets 405, and any path not handled below gets 404, while the
		// real API has further endpoints, such as listing cards.
		if (post) {
			error(ex, 405, "Method not allowed");
			return;
		}
		if (p[0].equals("me")) reply(ex, 200, ME);
		else if (p[0].equals("customFields")) reply(ex, 200, FIELDS);
		else if (p[0].equals("boards") && p.length == 1) reply(ex, 200, BOARDS);
		else if (p[0].equals("boards") && p.length == 3 && p[1].matches("\\d+")) {
			List<Integer> flows = WORKFLOWS.stream().filter(w -> w.board_id() == Integer.parseInt(p[1])).map(Workflow::workflow_id).toList();
			if (flows.isEmpty()) error(ex, 404, "No such board");
			else if (p[2].equals("workflows")) reply(ex, 200, WORKFLOWS.stream().filter(w -> flows.contains(w.workflow_id())).toList());
			else if (p[2].equals("lanes")) reply(ex, 200, LANES.stream().filter(l -> flows.contains(l.workflow_id())).toList());
			else if (p[2].equals("columns")) reply(ex, 200, COLUMNS.stream().filter(c -> flows.contains(c.workflow_id())).toList());
			else error(ex, 404, "Not found");
		}
		else error(ex, 404, "Not found");
	}

	@SuppressWarnings("unchecked")
	private synchronized void createCard(HttpExchange ex, Map<String, Object> req) throws IOException {
		Column col = COLUMNS.stream().filter(c -> c.column_id() == (int) req.getOrDefault("column_id", 0)).findFirst().orElse(null);
		Lane lane = LANES.stream().filter(l -> l.lane_id() == (int) req.getOrDefault("lane_id", 0)).findFirst().orElse(null);
		if (col == null || lane == null || col.workflow_id() != lane.workflow_id()) {
			error(ex, 400, "The column and lane must exist in one workflow");
			return;
		}
		List<Map<String, Object>> fields = req.get("custom_fields_to_add_or_update") == null ? List.of()
				: (List<Map<String, Object>>) req.get("custom_fields_to_add_or_update");
		for (Map<String, Object> f : fields)
			if (FIELDS.stream().noneMatch(d -> d.field_id() == (int) f.get("field_id"))) {
				error(ex, 400, "No such custom field " + f.get("field_id"));
				return;
			}
		int board = WORKFLOWS.stream().filter(w -> w.workflow_id() == col.workflow_id()).findFirst().get().board_id();
		int position = (int) cards.stream().filter(c -> c.column_id() == col.column_id() && c.lane_id() == lane.lane_id()).count();
		Card card = new Card(cards.size() + 1, cards.size() + 1, board, col.workflow_id(), (int) req.getOrDefault("owner_user_id", 0), 0, col.section(),
				col.column_id(), lane.lane_id(), position, (String) req.get("title"), (String) req.get("description"), fields);
		cards.add(card);
		System.out.println("Card kept: " + card);
		reply(ex, 200, List.of(card));
	}

	private void error(HttpExchange ex, int code, String message) throws IOException {
		send(ex, code, Map.of("error", Map.of("code", code, "message", message)));
	}

	private void reply(HttpExchange ex, int code, Object data) throws IOException {
		send(ex, code, Map.of("data", data));
	}

	private void send(HttpExchange ex, int code, Object body) throws IOException {
		byte[] b = mapper.writeValueAsBytes(body);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		KanbanizeServer s = new KanbanizeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : "stand-in-key");
		System.out.println("Kanbanize stand-in on http://localhost:" + s.port() + "/api/v2");
	}
}
