/*
 * Extends the web server so that GET and HEAD requests whose path matches an entry in a
 * tab-separated redirect file get a 302 reply instead of a file. The file is read into a
 * concurrent map at construction. Before each GET or HEAD it is read again if its last-modified
 * time differs from the stored one. isResourceExists reports mapped paths as present, so the base
 * class accept loop replies to them rather than closing the connection. Paths without a mapping
 * fall through to the base class file serving.
 */
package com.garvolin.lib.web;

import com.garvolin.lib.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebServerWithRedirect extends WebServer {
	static final Logger LOG = Logger.getLogger(WebServerWithRedirect.class);
	
	/**
	 * The target fills both the Location header and the meta refresh in the body, since %1$s is
	 * used twice.
	 */
	private static final String REDIRECT_FORMAT = "HTTP/1.1 302 Found\r\n"
											    + "X-Frame-Options: DENY\r\n"
											    + "X-Content-Type-Options: nosniff\r\n"
											    + "Location: %1$s\r\n"
											    + "\r\n"
											    + "<head> \r\n"
											    + "<meta http-equiv=\"Refresh\" content=\"0; URL=%1$s\">\r\n"
											    + "</head>";
	
	private final File mFileRedirect;
	/**
	 * Updated only after a successful read, so a failed load is retried on the next GET or HEAD.
	 */
	private long mFileRedirectLastModified = -1;
	
	private final Map<String, String> mRedirects = new ConcurrentHashMap<>();

	/**
	 * 
	 * @param localPort Http port
	 * @param localHttpsPort Https port
	 * @param basePath Path for files
	 * @param fileRedirect File with redirects (format: "name(absolute,with '/')\tpath")
	 */
	public WebServerWithRedirect(int localPort, int localHttpsPort, String basePath, File fileRedirect) {
		super(localPort, localHttpsPort, basePath);
		
		mFileRedirect = fileRedirect;

		reloadRedirects();
	}
	

	@Override
	protected boolean replyToHttpRequest(RequestAndUri requestAndUri, DataOutputStream os, boolean isHttps) throws IOException {
		// Client GET/HEAD request may be redirected
		if( requestAndUri.getRequest() == Request.GET || requestAndUri.getRequest() == Request.HEAD) {
			// Locks so that concurrent requests do not reload the file at the same time.
			synchronized( mRedirects ) {
				// Need to reload
				if( mFileRedirectLastModified != mFileRedirect.lastModified() ) {
					reloadRedirects();
				}
			}
			String redirect = mRedirects.get( requestAndUri.getUri() );
			if( redirect != null) {
				LOG.info( "Redirect found for: " + requestAndUri.getUri() + " -> " + redirect );
				os.writeBytes(String.format(REDIRECT_FORMAT, redirect)); // Print the header and body
				os.writeBytes("\r\n\r\n"); // End of body
				return true; 
			}
		}
		
		// Fallback
		return super.replyToHttpRequest(requestAndUri, os, isHttps);
	}
	
	@Override
	protected boolean isResourceExists(RequestAndUri requestAndUri) {
		// Mapped paths count as existing even when no such file is under the base path.
		String redirect = mRedirects.get( requestAndUri.getUri() );
		if( redirect != null) {
			// Anyway will redirect
			return true;
		}
		
		return super.isResourceExists(requestAndUri);
	}
	
	/**
	 * Reload redirect file.
	 */
	private void reloadRedirects() {		
		LOG.info("Reloading redirects");
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mFileRedirect)));
			
			Map<String, String> fileRedirects = new LinkedHashMap<>();
			for (;;) {
				String line = br.readLine();
				if (line == null)
					break;
				// A line such as "/old\t/new" maps /old to /new; lines without a tab are skipped
				// and extra columns ignored.
				String[] split = line.split( "\t" );
				if (split.length < 2) continue;
				String name = split[0].trim();
				String destination = split[1].trim();
				
				fileRedirects.put( name, destination );
			}
			br.close();
			
			// Must store last modified
			mFileRedirectLastModified = mFileRedirect.lastModified();
			
			// Remove
			for( Map.Entry<String, String> entry : mRedirects.entrySet() ) {
				// Updates the live map in place instead of swapping it, so lookups running
				// meanwhile still find unchanged entries.
				if( !fileRedirects.containsKey( entry.getKey() ) ) {
					mRedirects.remove(entry.getKey());
					LOG.info("Removed redirect " + entry.getKey());
					continue; // No value comparison - already removed
				}
				
				String newRedirect = fileRedirects.get( entry.getKey() );
				if( newRedirect.compareTo( entry.getValue() ) != 0 ) {
					mRedirects.remove(entry.getKey()); // force replace
					mRedirects.put(entry.getKey(), newRedirect);
					LOG.info("Modified redirect " + entry.getKey() + " -> " + newRedirect);
				}
			}
			
			// Add
			for( Map.Entry<String, String> entry : fileRedirects.entrySet() ) {
				if( !mRedirects.containsKey( entry.getKey() ) ) {
					mRedirects.put(entry.getKey(), entry.getValue());
					LOG.info("Added redirect " + entry.getKey() + " -> " + entry.getValue());
				}
			}
			
		}catch( Exception e ) {
			LOG.warning(e);
		}
	} // reloadRedirects
} // WebServerWithRedirect
