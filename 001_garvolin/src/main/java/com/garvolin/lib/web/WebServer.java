/*
 * Serves files under a base path over plain HTTP and TLS listeners. Each listener runs its own
 * accept thread, and that thread starts one thread per connection. The first request line is
 * parsed into a method and a path. A missing resource normally closes the socket with no reply.
 * Otherwise a forced-HTTPS redirect is sent, or, once the path is confirmed to stay inside the
 * base, headers and, for GET, the body. The protected existence, redirect and reply checks are the
 * hooks a subclass overrides, and the socket fields are shared by start(), stop() and the accept
 * threads.
 */
package com.garvolin.lib.web;

import com.garvolin.lib.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocketFactory;

public class WebServer {

	static final Logger LOG = Logger.getLogger(WebServer.class);

	/**
	 * A port of zero or less disables that listener in start().
	 */
	private int mLocalHttpPort = 0;
	private int mLocalHttpsPort = 0;
	/**
	 * Joined to the request path by plain string concatenation, so "./data" and "/index.html" give
	 * "./data/index.html".
	 */
	private String mBasePath = "./data";
	/**
	 * Set by start() and cleared by the accept thread when it exits; volatile so that stop()'s
	 * polling loop sees the clearing.
	 */
	private volatile ServerSocket mHttpSocket;
	private volatile ServerSocket mHttpsSocket;
	
	/** Redirect all internal non-https traffic to https */
	private boolean mIsForceHttps = false;

	//Indicates to close the connection without reply if resource is not found
	private boolean mIsCloseConnectionOnNotFound = true;
	

	// Base URL for https redirect
	private String mHttpsRedirectBaseUrl = "";	

	public static interface IWebSocket {
		boolean onWebSocketConnection(WebSocket webSocket);
	}
	CopyOnWriteArrayList<IWebSocket> mListeners = new CopyOnWriteArrayList<WebServer.IWebSocket>();
	
	/**
	 * Compares by equals, so registering the same listener twice keeps one entry.
	 */
	public void addListener(IWebSocket listener) {
		if (mListeners.indexOf(listener) == -1)
			mListeners.add(listener);
	}
	
	public void removeListener(IWebSocket listener){
		mListeners.remove(listener);
	}
	
	private enum Mime {

		UNKNOWN("", "application/unknown"), 
		HTML("html", "text/html"),
		TXT ("txt", "text/plain"), 
		PNG("png", "image/png"), 
		GIF("gif", "image/gif"), 
		JPG("jpg", "image/jpeg"), 
		JAR("jar", "application/java-archive"), 
		CLASS("class", "application/java-vm"), 
		JNLP("jnlp", "application/x-java-jnlp-file"), 
		ICO("ico", "image/vnd.microsoft.icon"), 
		CSS("css", "text/css"), 
		PDF("pdf", "application/pdf"), 
		SVG("svg", "image/svg+xml"), 
		JS ("js", "application/javascript"),
		XML ("xml", "text/xml");

		private final String mExtention;
		private final String mType;

		private Mime(String extention, String type) {
			this.mExtention = extention;
			this.mType = type;
		}

		/**
		 * Compares against each constant's extension in declaration order, ignoring case. Null or
		 * an unmatched extension gives UNKNOWN, and so does an empty extension, because it matches
		 * UNKNOWN's own "" entry.
		 */
		public static Mime fromExtention(String ext) {
			if (ext != null)
				for (Mime mime : Mime.values())
					if (mime.mExtention.compareToIgnoreCase(ext) == 0)
						return mime;
			return UNKNOWN;
		}

		/**
		 * Returns the MIME type, so appending a Mime to a header writes, for example, "text/css".
		 */
		public String toString() {
			return mType;
		}
	}

	/**
	 * Canonicalising both paths removes ".." and resolves links, and the result must lie under the
	 * base: "/../x" with base "./data" lands outside and gives false. Path.startsWith compares
	 * whole name elements, so a sibling "./data2" does not count as inside "./data".
	 */
	private boolean isPathSafe(String requestedPath) throws IOException {
        File base = new File(mBasePath).getCanonicalFile();
        File file = new File(base, requestedPath).getCanonicalFile();
        return file.toPath().startsWith(base.toPath());
    }
	
	public WebServer(int localHttpPort, int localHttpsPort, String basePath) {
		this.mLocalHttpPort = localHttpPort;
		this.mLocalHttpsPort = localHttpsPort;
		this.mBasePath = basePath;
	}

	public void setIsForceHttps(boolean isForceHttps) {
		mIsForceHttps = isForceHttps;
	}

	public boolean isForceHttps() {
		return mIsForceHttps;
	}	
	
	public void setHttpsRedirectBaseUrl(String httpsRedirectBaseUrl) {
		mHttpsRedirectBaseUrl = httpsRedirectBaseUrl;
	}	
	
	/** Starts http server if the http port > 0 and https server if the https port > 0 
	 * 
	 * @throws IOException
	 */
	public void start() throws IOException {
		// Starting a listener whose socket field is still set throws, so a second start() without
		// stop() fails.
		if (mLocalHttpPort > 0) {
			if (this.mHttpSocket != null) {
				throw new IOException("HTTP Server is already started");
			}
			this.mHttpSocket = new ServerSocket(this.mLocalHttpPort);
			new Thread(()-> serverThread(this.mHttpSocket, false), "Http server").start();
		}
		
		if (mLocalHttpsPort > 0) {
			if (this.mHttpsSocket != null) {
				throw new IOException("HTTPS Server is already started");
			}

            // Uses the JVM's default TLS factory, so certificates come from the default SSL
            // context configuration.
            SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
            this.mHttpsSocket = ssf.createServerSocket(this.mLocalHttpsPort);

			new Thread(()-> serverThread(this.mHttpsSocket, true), "Https server").start();
		}

	}

	public void stop() {
		// Closing the socket makes the blocked accept() throw; the accept thread then clears the
		// field. This loop waits for that in 1 ms steps and swallows interrupts.
		if (this.mHttpSocket != null) {
			try {
				this.mHttpSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			while (this.mHttpSocket != null) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
		
		if (this.mHttpsSocket != null) {
			try {
				this.mHttpsSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			while (this.mHttpsSocket != null) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}		
	}

	public boolean isHttpStarted() {
		return this.mHttpSocket != null;
	}

	public boolean isHttpsStarted() {
		return this.mHttpsSocket != null;
	}
	
	/**
	 * Takes the text after the last dot anywhere in the path, so "/a.b/file" gives "b/file", which
	 * maps to UNKNOWN; a path with no dot gives "".
	 */
	private String getExtension(String filePath) {
		int lastIndexOf = filePath.lastIndexOf(".");
		if (lastIndexOf == -1) {
			return "";
		}
		return filePath.substring(lastIndexOf + 1);
	}

	/**
	 * Ends with "Content-type: " so that the caller appends the MIME type; the HTTPS variant adds
	 * Strict-Transport-Security.
	 */
	private static final String MSG_OK = "HTTP/1.0 200 OK\r\n"+
			"X-Frame-Options: DENY\r\n"+	
			"X-Content-Type-Options: nosniff\r\n"+
			"Content-type: ";
	
	private static final String MSG_OK_HTTPS = "HTTP/1.0 200 OK\r\n"+
			"X-Frame-Options: DENY\r\n"+
			"Strict-Transport-Security: max-age=10368000\r\n"+
			"X-Content-Type-Options: nosniff\r\n"+
			"Content-type: ";		
	private static final String MSG_NOT_FOUND = "HTTP/1.0 404 Not found\r\n"+
			"X-Frame-Options: DENY\r\n"+
			"X-Content-Type-Options: nosniff\r\n"+
			"\r\n"+
			"Not found.\r\n";
	/**
	 * Formatted with the target URL as its only argument, which fills Location.
	 */
	private static final String MSG_REDIRECT_HTTPS_FORMAT = "HTTP/1.1 302 Found\r\n"+
			"X-Frame-Options: DENY\r\n"+
			"X-Content-Type-Options: nosniff\r\n"+
			"Location: %1$s\r\n\r\n";
	private static final String MSG_FORBIDDEN = "HTTP/1.0 403 Forbidden\r\n"+
			"\r\n"+
			"Forbidden.\r\n";
	/**
	 * A null stream gets the complete 404 response. Otherwise Content-length is read from
	 * available() before any byte of the stream is consumed.
	 */
	private void sendFileHead(String filePath, DataOutputStream os, Date date, InputStream fileIs, boolean isHttps) throws IOException  {
		if (fileIs == null) {
			os.writeBytes(MSG_NOT_FOUND);
		} else {
			String header = (isHttps? MSG_OK_HTTPS : MSG_OK) +
			Mime.fromExtention(getExtension(filePath)) + "\r\n"+
			"Content-length: " + fileIs.available();
			
			LOG.fine("SendFileHead -> isHttps: "+isHttps+", Header -> " + header);
			os.writeBytes(header);
			os.writeBytes("\r\n\r\n");
		}
	}

	/**
	 * Copies in 512-byte chunks while available() reports more. A null stream writes nothing,
	 * matching the 404 that sendFileHead already sent.
	 */
	private void sendFileContent(DataOutputStream os, InputStream fileIs) throws IOException {
		if (fileIs == null) {
			return;
		} else {
			byte[] buf = new byte[512];
			while (fileIs.available() > 0) {
				int length = fileIs.read(buf);
				os.write(buf, 0, length);
			}
		}
	}

	/**
	 * A path outside the base gets 403 and false. Lookup errors are swallowed, so a missing file
	 * becomes a null stream and thus a 404 for GET or HEAD. Other methods write nothing, and the
	 * stream is closed in finally even when writing fails.
	 */
	protected boolean replyToHttpRequest(RequestAndUri requestAndUri, DataOutputStream os, boolean isHttps) throws IOException {
		if (!isPathSafe(requestAndUri.getUri())) {
			os.writeBytes(MSG_FORBIDDEN);
			return false;
		}
		
		Date date = new Date();
		InputStream fileIs = null;
		try {
			fileIs = getFileStream(this.mBasePath + requestAndUri.getUri());
		} catch (Exception e) {
		}

		try {
			switch (requestAndUri.getRequest()) {
			case GET:
				sendFileHead(requestAndUri.getUri(), os, date, fileIs, isHttps);
				sendFileContent(os, fileIs);
				break;
			case HEAD:
				sendFileHead(requestAndUri.getUri(), os, date, fileIs, isHttps);
				break;
			default:
				break;
			}
		} finally {
			if (fileIs != null) {
				fileIs.close();
			}
		}
		
		return true;
	}
	
	/**
	 * For a path containing "jar!", everything after "jar!" and the next character is used, so
	 * "x.jar!/web/a.png" gives "web/a.png", which is loaded from the class path with "%20" turned
	 * into spaces. Otherwise the class path is tried first, then the file system. A directory
	 * yields null, while a missing file makes FileInputStream throw.
	 */
	private InputStream getFileStream(String fullPath) throws IOException {
    	InputStream fileIs = null;
    	
		if (fullPath.contains("jar!")) {
			// We are running within JAR
			fullPath = fullPath.substring(fullPath.lastIndexOf("jar!") + 5);
			fullPath = fullPath.replaceAll("%20", " ");
			fileIs = getClass().getClassLoader().getResourceAsStream(fullPath);
		} else {		
			// We are running locally
			fileIs = getClass().getClassLoader().getResourceAsStream(fullPath);
			if (fileIs == null) {					
				File file = new File(fullPath);
				if (!file.isDirectory()) {
					fileIs = new FileInputStream(fullPath);
				}
			}
		}
		
		return fileIs;
	}
	
	/**
	 * Splits on single spaces: "GET /a.css?v=2 HTTP/1.1" gives GET and "/a.css". The query is cut
	 * only when '?' is past the first character. A path of "/" or a line with no path maps to
	 * "/index.html". Null is returned at end of stream.
	 */
	private RequestAndUri getRequestAndUri(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		if (line == null) {
			return null;
		}
		
		String requests[] = line.split(" ");
        if (requests == null) {
        	return null;
        }
        
        if (requests[0] == null) {
        	return null;
        }
        
        Request req = Request.fromString(requests[0]);
        String filePath = "/index.html";

        if (requests.length >= 2) {
	        int idxQuestion = requests[1].indexOf('?');
	        if (idxQuestion > 0) {
	        	requests[1] = requests[1].substring(0, idxQuestion);
	        }
        	
	        if (requests[1].length() > 1) {
	        	filePath = requests[1];
	        }
        }
        
        return new RequestAndUri(req, filePath);    	
	}

    /**
     * Follows getFileStream's lookup but only tests presence, closing any stream it opens; a path
     * escaping the base and a directory both count as absent.
     */
    protected boolean isResourceExists(RequestAndUri requestAndUri) throws IOException {
		if (!isPathSafe(requestAndUri.getUri())) {			
			return false;
		}	
		
		String fullPath = this.mBasePath + requestAndUri.getUri();
    	
		if (fullPath.contains("jar!")) {
			// We are running within JAR
			InputStream fileIs = null;
			fullPath = fullPath.substring(fullPath.lastIndexOf("jar!") + 5);
			fullPath = fullPath.replaceAll("%20", " ");
			fileIs = getClass().getClassLoader().getResourceAsStream(fullPath);
			if (fileIs != null) {
				fileIs.close();
			}
			return (fileIs != null);
		} else {
			// We are running locally
			InputStream fileIs = getClass().getClassLoader().getResourceAsStream(fullPath);
			if (fileIs != null) {
				fileIs.close();
				return true;
			}
		
			File file = new File(fullPath);
			if (!file.isDirectory()) {
				return file.exists();
			}			
		}
		
		return false;
	}

    /**
     * Here the request is ignored: it redirects only when forcing is on and the connection is
     * plain.
     */
    protected boolean isHttpsRedirectApplicable(RequestAndUri requestAndUri, boolean isHttpsRequest) {
    	return (mIsForceHttps && !isHttpsRequest);
	}
    
    /**
     * Loops until accept() throws, for example after stop() closes the socket. It then closes the
     * socket and clears its field, which lets stop() return and start() reopen.
     */
    public void serverThread(ServerSocket socket, boolean isHttps) {
        while (true) {
            try {
                // Each connection gets its own thread, so a slow client does not hold up accept().
                Socket s = socket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
							RequestAndUri requestAndUri = getRequestAndUri(reader);
							LOG.info("Received request -> isHttps: "+isHttps+", " +requestAndUri);

							// An empty request is closed without reply
							boolean isResourceExists = requestAndUri != null && isResourceExists(requestAndUri); 
							// A null request always closes here. With closing on not-found turned
							// off, a missing resource goes on to replyToHttpRequest, which answers
							// 404.
							if ((!isResourceExists) && (mIsCloseConnectionOnNotFound || requestAndUri == null)) { 
								LOG.info("Resource not found and mIsCloseConnectionOnNotFound enabled, closing socket without reply");
							} else {
								DataOutputStream outputStream = new DataOutputStream(s.getOutputStream());

								if (isHttpsRedirectApplicable(requestAndUri, isHttps)) {
									if (requestAndUri.getRequest() != Request.UNKNOWN) {									
										String redirect = mHttpsRedirectBaseUrl + requestAndUri.getUri();								
										String redirectHeader = String.format(MSG_REDIRECT_HTTPS_FORMAT, redirect);
										LOG.info("Redirected "+requestAndUri.getRequest() + " -> " + redirect + " | " + requestAndUri);
										LOG.fine("Redirect header: "+redirectHeader);
										outputStream.writeBytes(redirectHeader);
									}
									
								} else {
									LOG.info("ProcessHttpRequest -> isHttps: "+isHttps+", " +requestAndUri);
									replyToHttpRequest(requestAndUri, outputStream, isHttps);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						try {
							// Runs after every request, so each connection serves exactly one
							// request.
							s.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
                    }
                }, isHttps ? "HTTPS" : "HTTP Server connection " + s.getInetAddress() + ":" + s.getPort()).start();
            } catch (Exception e) {
                // Any failure of accept(), including the one caused by stop() closing the socket,
                // ends the loop.
                e.printStackTrace();
                try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
                // Clearing the field releases stop()'s wait and lets start() open this listener
                // again.
                if (isHttps) mHttpsSocket = null; else mHttpSocket = null;
                return;
            }
        }
    }		

}
