/*
 * Wraps the REST API found at a given base URL using java.net.http. Each method builds a URL from
 * the base URL and sends a request carrying the API key header with a 15-second timeout. One
 * shared Jackson mapper then turns the JSON reply into one of the Reply classes. Every call goes
 * through the same HttpClient, so cookies set by one response are sent again on later calls. The
 * methods need no set order, and each one is a single blocking round trip.
 */
package com.garvolin.lib.kanbanize.restapi;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyCreateCard;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetBoards;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetColumns;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetCustomFields;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetLanes;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetMe;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetWorkflows;
import com.garvolin.lib.kanbanize.restapi.requests.RequestCreateCard;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

public class KanbanizeRestApi {
	
	/**
	 * Lives as long as this object; its CookieManager with ACCEPT_ALL keeps every cookie a
	 * response sets and replays it on later matching requests.
	 */
	private HttpClient mHttpClient;
	/**
	 * Reads every reply and also writes the createCard body, so its settings apply in both
	 * directions.
	 */
	private ObjectMapper mMapper;
	private final String mBaseUrl;
	private final String mApiKey;
	
	/**
	 * The base URL is joined to paths by plain concatenation, so it needs no trailing slash: with
	 * "B/" getBoards would request "B//boards". Neither argument is checked here, and a malformed
	 * base URL first fails as URISyntaxException on the first call.
	 */
	public KanbanizeRestApi(String baseUrl, String apiKey) {
		mHttpClient = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
		// Property names match regardless of case, so a JSON key "Board_Id" still fills board_id.
		mMapper = JsonMapper.builder().configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true).build();
		mBaseUrl = baseUrl;
		mApiKey = apiKey;
		// Reply keys that the Reply classes have no field for are skipped instead of failing the
		// read, so those classes only need the fields that are used.
		mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	/**
	 * Calls GET base/boards; send blocks until a reply arrives or the 15-second timeout raises
	 * HttpTimeoutException, which is an IOException.
	 */
	public ReplyGetBoards getBoards() throws URISyntaxException, IOException, InterruptedException {
		String url = mBaseUrl + "/boards";
		
		HttpRequest request = HttpRequest.newBuilder()
			.header("accept", "application/json")
			.header("apikey", mApiKey)
			.timeout(Duration.ofSeconds(15))
			.GET()
			.uri(new URI(url))
			.build();
			
		// The status code is not read, so any body is parsed. A JSON object without a data key
		// gives a reply whose data is null, while a body that is not JSON makes readValue throw a
		// JsonProcessingException, also an IOException.
		HttpResponse<String> response = mHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
		
		ReplyGetBoards reply = mMapper.readValue(response.body(), ReplyGetBoards.class);
		
		return reply;
	}
	
	/**
	 * boardId goes into the path as given, so 5 yields base/boards/5/workflows; nothing checks
	 * that the board exists apart from the server's reply.
	 */
	public ReplyGetWorkflows getWorkflows(int boardId) throws URISyntaxException, IOException, InterruptedException {
		String url = mBaseUrl + "/boards/" + boardId + "/workflows";
		
		HttpRequest request = HttpRequest.newBuilder()
			.header("accept", "application/json")
			.header("apikey", mApiKey)
			.timeout(Duration.ofSeconds(15))
			.GET()
			.uri(new URI(url))
			.build();
			
		HttpResponse<String> response = mHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
		
		ReplyGetWorkflows reply = mMapper.readValue(response.body(), ReplyGetWorkflows.class);
		
		return reply;
	}
	
	/**
	 * Same request shape as getWorkflows, aimed at base/boards/{boardId}/lanes.
	 */
	public ReplyGetLanes getLanes(int boardId) throws URISyntaxException, IOException, InterruptedException {
		String url = mBaseUrl + "/boards/" + boardId + "/lanes";
		
		HttpRequest request = HttpRequest.newBuilder()
			.header("accept", "application/json")
			.header("apikey", mApiKey)
			.timeout(Duration.ofSeconds(15))
			.GET()
			.uri(new URI(url))
			.build();
			
		HttpResponse<String> response = mHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
		
		ReplyGetLanes reply = mMapper.readValue(response.body(), ReplyGetLanes.class);
		
		return reply;
	}
	
	/**
	 * Same request shape as getWorkflows, aimed at base/boards/{boardId}/columns.
	 */
	public ReplyGetColumns getColumns(int boardId) throws URISyntaxException, IOException, InterruptedException {
		String url = mBaseUrl + "/boards/" + boardId + "/columns";
		
		HttpRequest request = HttpRequest.newBuilder()
			.header("accept", "application/json")
			.header("apikey", mApiKey)
			.timeout(Duration.ofSeconds(15))
			.GET()
			.uri(new URI(url))
			.build();
			
		HttpResponse<String> response = mHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
		
		ReplyGetColumns reply = mMapper.readValue(response.body(), ReplyGetColumns.class);
		
		return reply;
	}

	/**
	 * Unlike the other calls, this path ends in a slash and takes no board id, so the request does
	 * not narrow the list to one board.
	 */
	public ReplyGetCustomFields getCustomFields() throws URISyntaxException, IOException, InterruptedException {
		String url = mBaseUrl + "/customFields/";
		
		HttpRequest request = HttpRequest.newBuilder()
			.header("accept", "application/json")
			.header("apikey", mApiKey)
			.timeout(Duration.ofSeconds(15))
			.GET()
			.uri(new URI(url))
			.build();
			
		HttpResponse<String> response = mHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
		
		ReplyGetCustomFields reply = mMapper.readValue(response.body(), ReplyGetCustomFields.class);
		
		return reply;
	}
	
	/**
	 * Reads base/me, whose data is a single user object rather than a list.
	 */
	public ReplyGetMe getMe() throws URISyntaxException, IOException, InterruptedException {
		String url = mBaseUrl + "/me";
		
		HttpRequest request = HttpRequest.newBuilder()
			.header("accept", "application/json")
			.header("apikey", mApiKey)
			.timeout(Duration.ofSeconds(15))
			.GET()
			.uri(new URI(url))
			.build();
			
		HttpResponse<String> response = mHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
		
		ReplyGetMe reply = mMapper.readValue(response.body(), ReplyGetMe.class);
		
		return reply;
	}
	
	/**
	 * laneId and columnId correspond to the lane_id and column_id fields of ReplyGetLanes and
	 * ReplyGetColumns entries, and userId is stored as owner_user_id.
	 */
	public ReplyCreateCard createCard(int userId, int laneId, int columnId, String title, String description, List<RequestCreateCard.CustomField> customFields) throws URISyntaxException, IOException, InterruptedException {
		// The parameter order (userId, laneId, columnId) differs from the order in which the
		// fields are set, so callers must pass ids in parameter order.
		RequestCreateCard body = new RequestCreateCard();
		body.column_id = columnId;
		body.lane_id = laneId;
		body.owner_user_id = userId;
		body.title = title;
		body.description = description;
		body.custom_fields_to_add_or_update = customFields;
		
		String url = mBaseUrl + "/cards";
		
		HttpRequest request = HttpRequest.newBuilder()
			.header("accept", "application/json")
			.header("apikey", mApiKey)
			.header("Content-Type", "application/json")
			.timeout(Duration.ofSeconds(15))
			.POST(HttpRequest.BodyPublishers.ofString(mMapper.writeValueAsString(body)))
			.uri(new URI(url))
			.build();
			
		HttpResponse<String> response = mHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
		
		// Parsed the same way as the GET replies, with data read as a list of cards.
		ReplyCreateCard reply = mMapper.readValue(response.body(), ReplyCreateCard.class);
		
		return reply;
	}
}
