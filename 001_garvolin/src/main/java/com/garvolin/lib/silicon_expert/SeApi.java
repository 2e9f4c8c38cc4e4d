/*
 * Wraps a parts-data web service: it signs in once, then runs manufacturer/part-number searches,
 * customer-part-number searches and part-detail lookups over one shared HttpClient whose cookie
 * manager carries the session between calls. Before a part search is sent, the manufacturer name
 * is trimmed and mapped through an alias table. Each returned part is then scored by fuzzy string
 * similarity, so callers get only matches above a threshold, best first. Every public search calls
 * checkAuth first, so sign-in happens lazily on the first request. Two static helpers build
 * browser links to the service's site for a search or a single part.
 */
package com.garvolin.lib.silicon_expert;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.garvolin.lib.log.Logger;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.similarity.JaroWinklerDistance;

public class SeApi {
	final static Logger LOG = Logger.getLogger(SeApi.class);
	/**
	 * Credentials travel only as query parameters of the sign-in URL built below.
	 */
	private String username = "example_api_user";
	private String apiKey = "YOUR_API_KEY";
	// The system property seapi.baseUrl points every request at another server, e.g. a stand-in.
	private String baseUrl = System.getProperty("seapi.baseUrl", "https://api.siliconexpert.com/ProductAPI");
	/**
	 * Built once per instance from the three fields above, which Java initializes in declaration
	 * order before this line; changing baseUrl or the credentials afterwards does not change this
	 * URL.
	 */
	private String urlAuthenticate = baseUrl + "/search/authenticateUser?login=" + username + "&apiKey=" + apiKey;
	/**
	 * One client per instance; its CookieManager stores any cookies the sign-in reply sets and
	 * sends them on later requests, which is what carries the session.
	 */
	private HttpClient httpClient = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
	/**
	 * Matches JSON property names regardless of case; the constructor adds two more settings.
	 */
	private ObjectMapper mapper = JsonMapper.builder().configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true).build();
	/**
	 * Set once a sign-in reply has been parsed; checkAuth reads it so sign-in runs only once per
	 * instance.
	 */
	private boolean mIsAuthenticated = false;
	
	/**
	 * One partSearch hit with its three 0-100 scores; as an inner (non-static) class it is created
	 * through an SeApi instance.
	 */
	public class PartDetailsWithScoring {
		private double mMfrScore;
		private double mMfrNumScore;
		private double mWeightedScore;
		private SeApiKeywordSearchOutput.SeApiPartDetails mSeDetails;
		
		public PartDetailsWithScoring(double mfrScore, double mfrNumScore, double weightedScore, SeApiKeywordSearchOutput.SeApiPartDetails seDetails) {
			super();
			this.mMfrScore = mfrScore;
			this.mMfrNumScore = mfrNumScore;
			this.mWeightedScore = weightedScore;
			this.mSeDetails = seDetails;
		}

		public double getMfrScore() {
			return mMfrScore;
		}

		public double getMfrNumScore() {
			return mMfrNumScore;
		}

		public double getWeightedScore() {
			return mWeightedScore;
		}

		public SeApiKeywordSearchOutput.SeApiPartDetails getSeDetails() {
			return mSeDetails;
		}
	}
	
	/**
	 * Keys are upper-case manufacturer names as they come out of trimMfr; values are the names
	 * sent to the service instead.
	 */
	private Map<String,String> mMapAliases = new HashMap<String, String>();
	private JaroWinklerDistance mJaroWinkleratchingScore = new JaroWinklerDistance();

	public SeApi() {
		// Lets a lone JSON object fill a list field, and lets replies carry properties the output
		// classes do not declare.
		mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mMapAliases.put("EPCOS AG", "TDK");
		mMapAliases.put("ON SEMICONDUCTOR", "OnSemi");
		mMapAliases.put("DINKLE ELECTRONICS C", "Dinkle International Co. Ltd");
	}
	
	/**
	 * Sends a bodiless POST to the sign-in URL with a 15-second timeout and returns the success
	 * flag from the parsed reply; HTTP or JSON failures propagate as exceptions before the flag is
	 * set.
	 */
	private boolean authenticate() throws IOException, InterruptedException, URISyntaxException {
		HttpRequest requestAuth = HttpRequest.newBuilder(new URI(urlAuthenticate))
                .version(HttpClient.Version.HTTP_2)
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();

            HttpResponse<String> response = httpClient.send(requestAuth, HttpResponse.BodyHandlers.ofString());
            SeApiAuthenticationOutput seApiResponse = mapper.readValue(response.body(), SeApiAuthenticationOutput.class);
            mIsAuthenticated = true;
            return seApiResponse.status.success;
	}
	
	private void checkAuth() throws IOException, InterruptedException, URISyntaxException {
		if(!mIsAuthenticated) {
			authenticate();
		}
	}
	
	/**
	 * Searches by manufacturer and part number, keeps results whose weighted score reaches
	 * minimumMatchingScore (0-100), and returns them highest first; an empty list means nothing
	 * passed.
	 */
	public List<PartDetailsWithScoring> partSearch(String mfr, String mfrNum, int minimumMatchingScore) throws URISyntaxException, IOException, InterruptedException {
		checkAuth();
		String timmedMfr = trimMfr(mfr);
		String timmedMfrNum = mfrNum.trim();
		// Example: "ON Semiconductor, Inc." becomes "ON Semiconductor" in trimMfr, its upper case
		// matches an alias key, and "OnSemi" is searched instead.
		if(mMapAliases.containsKey(timmedMfr.toUpperCase()))
			timmedMfr = mMapAliases.get(timmedMfr.toUpperCase());
		SeApiPartToSearch partstoSearch = new SeApiPartToSearch(timmedMfr, timmedMfrNum);
		String urlPartsSearch = baseUrl + "/search/partsearch?" + partstoSearch.toPartSearch();
		// toPartSearch() encodes its values already, so the URL is taken as it stands.
		URI uri = URI.create(urlPartsSearch);
		HttpRequest requestParts = HttpRequest.newBuilder(uri)
                .version(HttpClient.Version.HTTP_2)
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
                
        HttpResponse<String> response = httpClient.send(requestParts, HttpResponse.BodyHandlers.ofString());
        
        SeApiKeywordSearchOutput seApiPartDetails = mapper.readValue(response.body(), SeApiKeywordSearchOutput.class);
        List<PartDetailsWithScoring> results = new ArrayList<PartDetailsWithScoring>();
        // Result is null when the reply has no such property, and the list then stays empty.
        if(seApiPartDetails.getResult() != null) 
	        for(SeApiKeywordSearchOutput.SeApiPartDetails item : seApiPartDetails.getResult()) {
	        	double scoreMfr = getNormalizedJaroWinklerDistance(timmedMfr, item.getManufacturer());
	        	// When full names match poorly, only first words are compared, so "Vishay" can
	        	// still match "Vishay Dale"; the higher of the two scores is kept.
	        	if(scoreMfr < minimumMatchingScore) {
	        		String mfrFirstWord = timmedMfr.split(" ")[0];
	        		String seMfrFirstWord = item.getManufacturer().split(" ")[0];
	        		double scoreMfrFirstWord = getNormalizedJaroWinklerDistance(mfrFirstWord, seMfrFirstWord);
	        		if(scoreMfr < scoreMfrFirstWord)
	        			scoreMfr = scoreMfrFirstWord;
	        	}
	        	double scoreMfrNum = getNormalizedJaroWinklerDistance(timmedMfrNum, item.getPartNumber());
	        	double mfrWeight = 0.3;
	        	double mfrNumWeight = 0.7;
	        	// Part number counts more than manufacturer: scores 80 and 90 give 0.3*80 + 0.7*90
	        	// = 24 + 63 = 87, which passes a minimum of 85.
	        	double weightedScore = scoreMfr * mfrWeight + scoreMfrNum * mfrNumWeight;
	        	if(weightedScore >= minimumMatchingScore) {
	        		PartDetailsWithScoring partWithScoring = new PartDetailsWithScoring(scoreMfr, scoreMfrNum, weightedScore, item);
	        		// keep results sorted by descending weighted score
	        		if(results.size() == 0) {
	        			results.add(partWithScoring);
	        		} else {
	        			// The new hit goes before the first entry with a strictly lower score,
	        			// else at the end, so equal scores keep arrival order: 87 into [90, 87,
	        			// 70] gives [90, 87, 87, 70].
	        			for(int i = 0; i < results.size(); i++) {
	        				if(weightedScore > results.get(i).getWeightedScore()) {
	        					results.add(i,partWithScoring);
	        					break;
	        				} else if(i + 1 == results.size()) {
	        					results.addLast(partWithScoring);
	        					break;
	        				}
	        			}
	        		}
	        		
	        	}
	        }
        return results;
        
	}
	
	/**
	 * Lower-cases both strings, then maps the library's value v to (1 - v) * 100, the 0-100 scale
	 * that partSearch compares against minimumMatchingScore.
	 */
	private double getNormalizedJaroWinklerDistance(String txt1, String txt2) {
		return (1 - mJaroWinkleratchingScore.apply(txt1.toLowerCase(), txt2.toLowerCase())) * 100;
	}
	
	/**
	 * Looks up a customer part number; returns null on a non-200 status or on any failure inside
	 * the try, while sign-in failures from checkAuth still propagate.
	 */
	public SeApiCpnSearchOutput cpnSearch(String cpn) throws URISyntaxException, IOException, InterruptedException {
		checkAuth();
        try {
        	// escape the value so it stays a single JSON string
        	String escapedCpn = String.valueOf(cpn).replace("\\", "\\\\").replace("\"", "\\\"");
        	// String.valueOf turns a null cpn into "null"; the whole JSON array is then
        	// percent-encoded into one query value, e.g. a"b becomes [{"cpn":"a\"b"}] before
        	// encoding.
        	String encodedCPN = URLEncoder.encode("[{\"cpn\":\"" + escapedCpn + "\"}]", StandardCharsets.UTF_8);
            String urlString = baseUrl + "/search/CPNSearch?cpns=" + encodedCPN;
        	
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(urlString))
                    .version(HttpClient.Version.HTTP_2)
                    .timeout(Duration.ofSeconds(10)).GET().build();
            HttpResponse<String> httpResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if(httpResponse.statusCode() != 200) {
            	return null;
            }
            
            SeApiCpnSearchOutput result = mapper.readValue(httpResponse.body(), SeApiCpnSearchOutput.class);
            return result;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
	}
	
	/**
	 * Fetches details for a COM_ID appended to the URL as given; returns null on a non-200 status
	 * or on any exception inside the try, including a comID that URI.create rejects.
	 */
	public SeApiPartDetailSeachOutput partDetail(String comID) throws URISyntaxException, IOException, InterruptedException {
		checkAuth();
        String response = "";
        try {
	        String urlString = baseUrl + "/search/partDetail?comIds=" + comID;
	                
	        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(urlString))
	                .version(HttpClient.Version.HTTP_2)
	                .timeout(Duration.ofSeconds(10)).GET().build();
	        HttpResponse<String> httpResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
	        if (httpResponse.statusCode() == 200) {
	            response = httpResponse.body();
	            SeApiPartDetailSeachOutput partDetailsResponse = mapper.readValue(response, SeApiPartDetailSeachOutput.class);
	            return partDetailsResponse;
	        } else {
	            response = "GET request failed. Response Code: " + httpResponse.statusCode();
	        }
        } catch (Exception e) {
            e.printStackTrace();
            response = "An error occurred: " + e.getMessage();
        }
        
        return null;
	}
	
	/**
	 * Cuts at the first comma, shortens a few known names by exact, case-sensitive replacement,
	 * then drops " CORPORATION" and outer spaces; e.g. "TOSHIBA CORPORATION, Storage" becomes
	 * "TOSHIBA". The specific replacements run before the generic removal.
	 */
	private static String trimMfr(String value) {
		int comaIndex = value.indexOf(',');
		if(comaIndex >= 0)
			value = value.substring(0, comaIndex);
		value = value.replace("TOSHIBA CORPORATION", "TOSHIBA");
		value = value.replace("DINKLE ELECTRONICS C", "DINKLE");
		value = value.replace("VISHAY INTERTECHNOLO", "VISHAY");
		value = value.replace("WURTH ELECTRONIK ", "WURTH ");
		value = value.replace("NIPPON CHEMI-CON", "CHEMI-CON");
		value = value.replace(" CORPORATION", "");
		
		value = value.trim();
		return value;
	}
	
	/**
	 * Joins manufacturer and part number with '+' into a search link. URI.create only checks that
	 * the text is a legal query, and getRawQuery returns it as written, so a character URI
	 * rejects, such as a space in partNumber, yields the site's home page instead.
	 */
	public static String getSearchUlr(String manufacturer, String partNumber) {
		try {
			manufacturer =  trimMfr(manufacturer);
			String encodedUriSearchText = URI.create("http://dummy/?" + manufacturer.replace(" ", "+") + "+" + partNumber).getRawQuery();
			return "https://my.siliconexpert.com/search?text=" + encodedUriSearchText;
		} catch (Exception e) {
			LOG.info(e);
			return "https://my.siliconexpert.com/";
		}
	}

	/**
	 * Same check as getSearchUlr: a COM_ID that URI accepts is appended unchanged to the
	 * part-detail path, otherwise the home-page link is returned.
	 */
	public static String getDetailsByComIdUlr(String comId) {
		try {
			String encodedComId = URI.create("http://dummy/?" + comId).getRawQuery();
			return "https://my.siliconexpert.com/partdetail/" + encodedComId;
		} catch (Exception e) {
			LOG.info(e);
			return "https://my.siliconexpert.com/";
		}
	}
}
