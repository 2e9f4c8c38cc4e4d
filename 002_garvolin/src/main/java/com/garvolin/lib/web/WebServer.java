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

/**
 * Embedded Http Web Server
 */
public class WebServer {
	static final Logger LOG = Logger.getLogger(WebServer.class);

	private int mLocalHttpPort = 0;
	private int mLocalHttpsPort = 0;
	private String mBasePath = "./";
	/**
	 * Volatile because start() sets these on the caller's thread, the accept thread clears them on
	 * exit, and stop() polls them.
	 */
	private volatile ServerSocket mHttpSocket;
	private volatile ServerSocket mHttpsSocket;

	private boolean mIsForceHttps = false;
	/**
	 * When true, a missing resource gets no reply at all; the socket is just closed.
	 */
	private boolean mIsCloseConnectionOnNotFound = true;
	private String mHttpsRedirectBaseUrl = "";

	private static final String MSG_OK = "HTTP/1.0 200 OK\r\n" + "X-Frame-Options: DENY\r\n"
			+ "X-Content-Type-Options: nosniff\r\n" + "Content-type: ";
	/**
	 * The HSTS max-age of 10368000 seconds is 120 days. Both prefixes end at "Content-type: " so
	 * the MIME type can follow.
	 */
	private static final String MSG_OK_HTTPS = "HTTP/1.0 200 OK\r\n" + "X-Frame-Options: DENY\r\n"
			+ "Strict-Transport-Security: max-age=10368000\r\n" + "X-Content-Type-Options: nosniff\r\n"
			+ "Content-type: ";
	private static final String MSG_NOT_FOUND = "HTTP/1.0 404 Not found\r\n" + "X-Frame-Options: DENY\r\n"
			+ "X-Content-Type-Options: nosniff\r\n" + "\r\n" + "Not found.\r\n";
	private static final String MSG_REDIRECT_HTTPS_FORMAT = "HTTP/1.1 302 Found\r\n" + "X-Frame-Options: DENY\r\n"
			+ "X-Content-Type-Options: nosniff\r\n" + "Location: %1$s\r\n" + "\r\n";

	/**
	 * Supported file types/extension
	 * 
	 */
	private enum Mime {
		/**
		 * UNKNOWN is first and has the empty extension, so a path without a dot maps to
		 * application/unknown.
		 */
		UNKNOWN("", "application/unknown"), HTML("html", "text/html"), TXT("txt", "text/plain"),
		PNG("png", "image/png"), GIF("gif", "image/gif"), JPG("jpg", "image/jpeg"),
		JAR("jar", "application/java-archive"), CLASS("class", "application/java-vm"),
		JNLP("jnlp", "application/x-java-jnlp-file"), ICO("ico", "image/vnd.microsoft.icon"),
		CSS("css", "text/css"), PDF("pdf", "application/pdf"), SVG("svg", "image/svg+xml"),
		JS("js", "application/javascript"), XML("xml", "text/xml");

		private final String mExtention;
		private final String mType;

		Mime(String extention, String type) {
			mExtention = extention;
			mType = type;
		}

		public static Mime fromExtention(String ext) {
			Mime result = UNKNOWN;
			if (ext != null) {
				for (Mime mime : Mime.values()) {
					if (mime.mExtention.compareToIgnoreCase(ext) == 0) {
						result = mime;
						break;
					}
				}
			}

			return result;
		}

		@Override
		public String toString() {
			return mType;
		}
	} // Mime

	/**
	 * Listeners for websockets
	 */
	public interface IWebSocket {
		boolean onWebSocketConnection(WebSocket webSocket);
	}

	CopyOnWriteArrayList<IWebSocket> mListeners = new CopyOnWriteArrayList<>();

	public void addListener(IWebSocket listener) {
		if (mListeners.indexOf(listener) == -1) {
			mListeners.add(listener);
		}
	}

	public void removeListener(IWebSocket listener) {
		mListeners.remove(listener);
	}

	/**
	 * Web Server with path as base directory path of files to serve
	 * 
	 * @param localHttpPort  Http port (0 or less - http disabled)
	 * @param localHttpsPort Https port (0 or less - https disabled)
	 * @param basePath       Path for files
	 */
	public WebServer(int localHttpPort, int localHttpsPort, String basePath) {
		// basePath is joined to the URI as plain text: "www" + "/index.html" gives
		// "www/index.html".
		mLocalHttpPort = localHttpPort;
		mLocalHttpsPort = localHttpsPort;
		mBasePath = basePath;


	}

	public void setIsForceHttps(boolean isForceHttps) {
		mIsForceHttps = isForceHttps;
	}

	public void setHttpsRedirectBaseUrl(String httpsRedirectBaseUrl) {
		mHttpsRedirectBaseUrl = httpsRedirectBaseUrl;
	}

	/**
	 * Start web server
	 * 
	 * @throws IOException If already started or failed to open the socket
	 */
	public void start() throws IOException {
		// If HTTP opens and the HTTPS step then throws, the HTTP server stays running.
		if (mLocalHttpPort > 0) {
			if (mHttpSocket != null) {
				throw new IOException("HTTP Server is already started");
			} else {
				mHttpSocket = new ServerSocket(mLocalHttpPort);
				new Thread(() -> serverThread(mHttpSocket, false), "Http server").start();
			}
		}

		if( mLocalHttpsPort > 0 ) {
			if( mHttpsSocket != null ) {
				throw new IOException( "HTTPS Server is already started" );
			}else {
				SSLServerSocketFactory ssf = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
				mHttpsSocket = ssf.createServerSocket( mLocalHttpsPort );
				new Thread( () -> serverThread( mHttpsSocket, true ), "Https server" ).start();
			}
		}
	}

	/**
	 * Stop web server, can close multiple times without errors
	 */
	public void stop() {
		// Closing makes accept() throw in serverThread, which then nulls the field. Each loop
		// below waits for that in 1 ms steps and ignores interrupts.
		if( mHttpSocket != null ) {
			try {
				mHttpSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Wait for thread exit
			while( mHttpSocket != null ) { try { Thread.sleep( 1 ); } catch (InterruptedException e) { } }
		}

		if( mHttpsSocket != null ) {
			try {
				mHttpsSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Wait for thread exit
			while( mHttpsSocket != null ) { try { Thread.sleep( 1 ); } catch (InterruptedException e) { } }
		}
	}

	/**
	 * Check if started
	 * @return true if started
	 */
	public boolean isHttpStarted() {
		return mHttpSocket != null;
	}

	public boolean isHttpsStarted() {
		return mHttpsSocket != null;
	}
	/**
	 * Get extension of requested file
	 * 
	 * @param filePath path of requested file
	 * @return extension without dot, empty if none
	 */
	private String getExtension(String filePath) {
		// Uses the last dot anywhere in the path: "a.tar.gz" gives "gz", and "/v1.2/readme" gives
		// "2/readme", which matches no Mime.
		final int lastIndexOf = filePath.lastIndexOf(".");
		if (lastIndexOf == -1)
			return "";
		return filePath.substring(lastIndexOf + 1);

	}

	/**
	 * Sends file HEAD to client
	 * 
	 * @param filePath     filePath
	 * @param os           stream to send to
	 * @param date         Local date-time
	 * @param fileIs       stream to read from
	 * @param isHttps      True If connection is https
	 * @throws IOException If failed write to stream
	 */
	private void sendFileHead(String filePath, DataOutputStream os, Date date, InputStream fileIs, boolean isHttps)
			throws IOException {

		// The 404 text is sent as a body even for HEAD.
		if (fileIs == null) { // Not found
			os.writeBytes(MSG_NOT_FOUND);
		} else { // OK
			String msg = isHttps ? MSG_OK_HTTPS : MSG_OK;
			// Content-length is taken from available() before any byte has been read.
			msg += Mime.fromExtention(getExtension(filePath)).toString() + "\r\n" + "Content-length: "
					+ fileIs.available();
			
			LOG.fine("SendFileHead -> isHttps: " + isHttps + ", Header -> " + msg);
			os.writeBytes(msg); // Print the header
			os.writeBytes("\r\n\r\n"); // End of header
		}
	}

	/**
	 * Sends file content to client
	 * 
	 * @param os         stream to send to
	 * @param fileIs     stream to read from
	 * @throws IOException If failed write to stream
	 */
	private void sendFileContent(DataOutputStream os, InputStream fileIs) throws IOException {
		if (fileIs == null)
			return;
		while (fileIs.available() > 0) {
			byte buffer[] = new byte[512];
			int rd = fileIs.read(buffer);
			os.write(buffer, 0, rd); // Print the content
		}
	}

	/**
	 * Client sent request - reply to it
	 * replyToHttpRequest
	 * @param requestAndUri  request+path
	 * @param os          stream to write
	 * @param isHttps     True If connection is https
	 * @return always true
	 * @throws IOException
	 */
	protected boolean replyToHttpRequest(RequestAndUri requestAndUri, DataOutputStream os, boolean isHttps)
			throws IOException {
		Date date = new Date();
		InputStream fileIs = null;
		// Paths above the base are never opened. Any lookup failure leaves fileIs null, which
		// gives the 404 reply.
		try {
			if (isWithinBasePath(requestAndUri.getUri()))
				fileIs = getFileStream(mBasePath + requestAndUri.getUri());
		} catch (Exception e) { }

		// POST and UNKNOWN write nothing; the socket is then closed without a response.
		try {
		switch (requestAndUri.getRequest()) {
		case GET: { // HEAD + CONTENT
			sendFileHead(requestAndUri.getUri(), os, date, fileIs, isHttps);
			sendFileContent(os, fileIs);
			break;
		}
		case HEAD: { // HEAD
			sendFileHead(requestAndUri.getUri(), os, date, fileIs, isHttps);
			break;
		}
		default:
			break;
		}
		} finally {
			if (fileIs != null)
				fileIs.close();
		}

		return true;
	}
	
	/**
	 * Check that a request path does not climb above the base directory
	 * @param uri request path
	 * @return true if the path stays below the base directory
	 */
	private static boolean isWithinBasePath(String uri) {
		// Segments are split on '/' or '\', and empty and "." segments are skipped. "/a/../b" goes
		// 1, 0, 1 and passes; "/a/../../x" hits -1 and fails.
		int depth = 0;
		for (String part : uri.split("[/\\\\]")) {
			if (part.isEmpty() || part.equals("."))
				continue;
			if (part.equals("..")) {
				if (--depth < 0)
					return false;
			} else {
				depth++;
			}
		}
		return true;
	}

	/**
	 * Get File stream, can read from jar or directory
	 * @param fullPath full path to file
	 * @return stream (or null if not found in jar or path is a directory)
	 * @throws IOException
	 */
	private InputStream getFileStream(String fullPath) throws IOException {
		InputStream fileIs = null;

		// Skips "jar!/" (four chars plus the slash), so ".../app.jar!/www/a.html" becomes the
		// classpath name "www/a.html". Only %20 is decoded.
		if (fullPath.contains("jar!")) {
			// In jar file
			fullPath = fullPath.substring(fullPath.lastIndexOf("jar!") + 5);
			fullPath = fullPath.replaceAll("%20", " ");
			fileIs = getClass().getClassLoader().getResourceAsStream(fullPath);
		} else {
			// Check if file exists and is not a dir
			fileIs = getClass().getClassLoader().getResourceAsStream(fullPath);
			// Looks on the classpath first, then on the file system. A directory yields null, and
			// a missing file throws FileNotFoundException.
			if( fileIs == null ) {
				File file = new File(fullPath);
				if (file.isDirectory() == false) {
					fileIs = new FileInputStream(fullPath);
				}	
			}
		}
		return fileIs;
	}

	/**
	 * Get request and Uri from string
	 * @param reader reader to read the request line from
	 * @return new RequestAndUri
	 * @throws IOException I/O problem with socket
	 */
	private RequestAndUri getRequestAndUri(BufferedReader reader) throws IOException {
		// Only the request line is read; headers stay unread. Returns null if the client closed
		// first.
		String line = reader.readLine();
		String filePath;

		if (line == null)
			return null;
		String[] requests = line.split(" ");
		if (requests == null)
			return null;
		if (requests[0] == null)
			return null;

		Request req = Request.fromString(requests[0]);
		// "GET /a.html?x=1 HTTP/1.1" gives GET and "/a.html". A bare "/" or no path gives
		// "/index.html".
		filePath = "/index.html";

		if (requests.length >= 2) { // File name included
			if (requests[1].length() > 1) { // Is not "/" only
				// cut tail after '?'
				int idxQuestion = requests[1].indexOf('?');
				if (idxQuestion > 0)
					requests[1] = requests[1].substring(0, idxQuestion);

				filePath = requests[1]; // file path
			}
		}
		return new RequestAndUri(req, filePath);
	}
	
	
	/**
	 * Check if resource (file) exists (from requestAndUri)
	 * @param requestAndUri request+path
	 * @return true if resource exists
	 */
	protected boolean isResourceExists(RequestAndUri requestAndUri) {
		// Uses the same lookup order as getFileStream. A file-system path counts only if it exists
		// and is not a directory.
		InputStream fileIs = null;
		if (!isWithinBasePath(requestAndUri.getUri()))
			return false;
		String fullPath = mBasePath + requestAndUri.getUri();

		if (fullPath.contains("jar!")) {
			// In jar file
			fullPath = fullPath.substring(fullPath.lastIndexOf("jar!") + 5);
			fullPath = fullPath.replaceAll("%20", " ");
			fileIs = getClass().getClassLoader().getResourceAsStream(fullPath);
			if (fileIs != null) {
				try { fileIs.close(); } catch (IOException e) { }
				return true;
			}
		} else {
			// Check if file exists and is not a dir
			fileIs = getClass().getClassLoader().getResourceAsStream(fullPath);
			if (fileIs != null) {
				try { fileIs.close(); } catch (IOException e) { }
				return true;
			}
			File file = new File(fullPath);
			if (file.isDirectory() == false) {
				return file.exists();
			}
		}

		return false;
	}

	/**
	 * Accept loop, each client connection is handled in its own thread
	 * 
	 * @param socket socket to listen
	 * @param isHttps True if socket is https
	 */
	public void serverThread(ServerSocket socket, boolean isHttps) {
		// Loops until accept() throws, including after stop() closes the socket. Clearing the
		// matching field then lets stop() return and start() reopen.
		try {
			while (true) {

				final Socket s = socket.accept();		

				// Handle single request
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
							RequestAndUri requestAndUri = getRequestAndUri(reader);
							if (requestAndUri == null) {
								s.close();
								return;
							}
							// This check runs before the HTTPS redirect, so with both options on,
							// plain requests for missing resources are closed, not redirected.
							boolean isResourceExists = isResourceExists(requestAndUri);
							
							// Just close socket without reply - no such resource
							if (isResourceExists == false && mIsCloseConnectionOnNotFound ) {
								LOG.info("Resource not found and mIsCloseConnectionOnNotFound enabled, closing socket without reply");
							} else {
								DataOutputStream os = new DataOutputStream(s.getOutputStream());
								if (mIsForceHttps && isHttps == false) {
									if (requestAndUri.getRequest() != Request.UNKNOWN) {
										String redirect = mHttpsRedirectBaseUrl + requestAndUri.getUri();
										String redirectHeader = String.format(MSG_REDIRECT_HTTPS_FORMAT, redirect);
										LOG.info("Redirected " + requestAndUri.getRequest() + " -> " + redirect + " | " + requestAndUri);
										LOG.fine("Redirect header: " + redirectHeader);
										os.writeBytes(redirectHeader);
									}
								} else {
									LOG.info("ProcessHttpRequest -> isHttps: " + isHttps);
									replyToHttpRequest(requestAndUri, os, isHttps);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						// The socket is closed after the single request, also when an IOException
						// occurred.
						try {
							s.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}, isHttps?"HTTPS":"HTTP Server connection " + s.getInetAddress() + ":" + s.getPort()).start();
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Mark server as stopped
			if (socket == mHttpSocket)
				mHttpSocket = null;
			else if (socket == mHttpsSocket)
				mHttpsSocket = null;
		}
	} // serverThread
	
} // WebServer
