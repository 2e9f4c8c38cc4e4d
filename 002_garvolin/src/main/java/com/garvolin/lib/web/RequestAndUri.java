package com.garvolin.lib.web;

/**
 * Http Request and URI
 */
public class RequestAndUri {
	private final Request mRequest;
	private final String mUri;
	
	/**
	 * 
	 * @param request request type
	 * @param uri uri resolved
	 */
	public RequestAndUri(Request request, String uri) {
		mRequest = request;
		mUri = uri;
	}
	
	/**
	 * 
	 * @param request Request as string
	 * @param uri uri resolved
	 */
	public RequestAndUri(String request, String uri) {
		// Unrecognised or null method text becomes UNKNOWN, so getRequest never returns null for
		// this constructor.
		mRequest = Request.fromString(request);
		mUri = uri;
	}

	public Request getRequest() {
		return mRequest;
	}

	public String getUri() {
		return mUri;
	}
	
	/**
	 * Used in log lines, e.g. "Req: GET, Path: /index.html".
	 */
	@Override
	public String toString() {
		return new StringBuilder()
				.append("Req: ").append(mRequest)
				.append(", Path: ").append(mUri)
				.toString();
	}
} // RequestAndUri
