package com.garvolin.lib.web;

import com.garvolin.lib.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * Web Server which supports static redirects to external resources.
 * Redirect file is simple tab delimited text file.
 * It allows to move URI to external resource. 
 * Keys are matched exactly or as regular expressions.
 * Put redirects to redirectFile: <br>
 * /old_page1.html	http://www.example/new_page.html <br>
 * /old_gif.gif	http://files.example/data/icon.gif <br>
 * /old.*	http://newdomain.example/moved/ <br>
 */
public class WebServerWithRedirect extends WebServer {

	static final Logger LOG = Logger.getLogger(WebServerWithRedirect.class);

	/**
	 * %1$s is used twice, once in Location and once in the meta refresh.
	 */
	private static final String REDIRECT_FORMAT = 	"HTTP/1.1 302 Found\r\n"+
			"X-Frame-Options: DENY\r\n"+
			"X-Content-Type-Options: nosniff\r\n"+
			"Location: %1$s\r\n"+
			"\r\n"+
			"<head> \r\n"+
			"<meta http-equiv=\"Refresh\" content=\"0; URL=%1$s\">\r\n"+
			"</head>";
	
	private final File mFileRedirect;
	private long mFileRedirectLastModified = -1;
	/**
	 * Insertion order matters because regex keys are tried in file order and the first match wins.
	 * The map is synchronized because connection threads read it while a reload writes it.
	 */
	private final Map<String, String> mRedirects = Collections.synchronizedMap(new LinkedHashMap<>());
	
	//Skip the forced HTTPS redirect when a matching redirect is found
	private boolean mIsSkipForceHttpsOnFoundInRedirects = true;
	
	public WebServerWithRedirect(int localPort, int localHttpsPort, String basePath, File fileRedirect) {
		super(localPort, localHttpsPort, basePath);
		this.mFileRedirect = fileRedirect;
		reloadRedirects();
	}
	
	/**
	 * Tries an exact key first, then each key as a regex against the whole URI, so "/old.*"
	 * matches "/old_page.html". A key that is not a valid pattern matches exactly only.
	 */
	private String getRedirect(String uri) {
		synchronized (mRedirects) {
			// Reloads whenever the file's modification time differs from the one stored at the
			// last successful read. Checked on every lookup, as the existence check comes first.
			if (this.mFileRedirectLastModified != mFileRedirect.lastModified()) {
				reloadRedirects();
			}
			String redirect = mRedirects.get(uri);
		if (redirect == null) {
			for (Map.Entry<String, String> pair : mRedirects.entrySet()){
				try {
					if (uri.matches(pair.getKey())) {
						redirect = pair.getValue();
						break;
					}
				} catch (PatternSyntaxException e) {
					// A plain path such as "/a[1.html" is no pattern.
				}
			}
		}
		
			return redirect;
		}
	}

	@Override
	protected boolean isHttpsRedirectApplicable(RequestAndUri requestAndUri, boolean isHttpsRequest) {		
		// Only plain GET or HEAD requests with a matching redirect skip the HTTPS upgrade, so the
		// external redirect is answered directly over HTTP.
		if (mIsSkipForceHttpsOnFoundInRedirects && 
				(!isHttpsRequest) && 
					(requestAndUri.getRequest() == Request.GET || requestAndUri.getRequest() == Request.HEAD)) {
			String redirect = getRedirect(requestAndUri.getUri());
			if (redirect != null) {
				LOG.info("Force HTTPS skiped because matching redirect URL found: "+requestAndUri.getUri()+" -> " +redirect);
				return false;
			}			
		}		
		
		return super.isHttpsRedirectApplicable(requestAndUri, isHttpsRequest);
	}
	
	@Override
	protected boolean replyToHttpRequest(RequestAndUri requestAndUri, DataOutputStream os, boolean isHttps) throws IOException {
		if (requestAndUri.getRequest() == Request.GET || requestAndUri.getRequest() == Request.HEAD) { 
			String redirect = getRedirect(requestAndUri.getUri());
			if (redirect != null) {
				LOG.info("Redirect found for: "+requestAndUri.getUri()+" -> " +redirect);
				os.writeBytes(String.format(REDIRECT_FORMAT, redirect));
				os.writeBytes("\r\n\r\n");
				return true;
			}			
		}
		
		return super.replyToHttpRequest(requestAndUri, os, isHttps);
	}

	@Override
	protected boolean isResourceExists(RequestAndUri requestAndUri) throws IOException {
		// A URI with a redirect counts as existing, so the close-on-not-found rule does not drop
		// it.
		String redirect = getRedirect(requestAndUri.getUri());
		if (redirect != null) {			
			return true;
		}
		
		return super.isResourceExists(requestAndUri);
	}
	
	/**
	 * The new set is built first, then mRedirects is edited in place, so readers never see an
	 * empty map. A read failure keeps the old entries. Lines without a tab are skipped. For
	 * duplicate keys the last value wins but the first position stays.
	 */
	private void reloadRedirects() {
		LOG.info("Reloading redirects");
		try {
			Map<String, String> fileRedirects = new LinkedHashMap<>();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(this.mFileRedirect)))) {
			
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;

				String[] split = line.split("\t");
				if (split.length < 2)
					continue;
				
				String  name = split[0].trim();
				String destination = split[1].trim();
				fileRedirects.put(name, destination);
			}

			}
			// Recorded only after a full read, so a failed read is retried on the next request.
			mFileRedirectLastModified = mFileRedirect.lastModified();
	
			// Iterate over a copy as entries are removed from mRedirects
			for (Map.Entry<String, String> pair : new LinkedHashMap<>(mRedirects).entrySet()) {
				if (!fileRedirects.containsKey(pair.getKey())) {
					mRedirects.remove(pair.getKey());
					LOG.info("Removed redirect " + pair.getKey());				
				} else {
					String actualRedirect = fileRedirects.get(pair.getKey());
					if (actualRedirect.compareTo(pair.getValue()) != 0) {
						// Remove then put moves a changed key to the end, so its regex is tried
						// after the others, as with newly added keys.
						mRedirects.remove(pair.getKey());
						mRedirects.put(pair.getKey(), actualRedirect);
						LOG.info("Modified redirect " + pair.getKey() + " -> " + actualRedirect);
					}
				}				
			}
			
			for (Map.Entry<String, String> pair : fileRedirects.entrySet()) {
				if (!mRedirects.containsKey(pair.getKey())) {
					mRedirects.put(pair.getKey(), pair.getValue());
					LOG.info("Added redirect " + pair.getKey() + " -> " + pair.getValue());				
				}
			}
		} catch (Exception ex) {
			LOG.warning(ex);
		}
	}	
}
