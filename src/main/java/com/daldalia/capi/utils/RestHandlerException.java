/*
 * Checked exception for failed HTTP calls that can carry the requested URL and the posted body;
 * when those are given, toString appends them after the usual message.
 */
package com.daldalia.capi.utils;

public class RestHandlerException extends Exception {
	/**
	 * Records which constructor was used; the URL and body may themselves be null while this is
	 * true.
	 */
	private final boolean hasRequestInfo;
	private final String requestUrl;

	@SuppressWarnings("unused")
	private final String requestBody;

	public RestHandlerException(String message) {
		super(message);
		hasRequestInfo = false;
		this.requestUrl = null;
		this.requestBody = null;
	}

	public RestHandlerException(String message, Exception innerException) {
		super(message, innerException);
		hasRequestInfo = false;
		this.requestUrl = null;
		this.requestBody = null;
	}

	public RestHandlerException(String message, String requestUrl, String requestBody) {
		super(message);
		this.requestUrl = requestUrl;
		this.requestBody = requestBody;
		this.hasRequestInfo = true;
	}

	public RestHandlerException(String message, String requestUrl, String requestBody, Exception innerException) {
		super(message, innerException);
		this.requestUrl = requestUrl;
		this.requestBody = requestBody;
		this.hasRequestInfo = true;
	}

	@Override
	public String toString() {
		// With message m this yields the class name and m, a blank line, then a Requested URL line
		// and a Request body line.
		String newLine = System.getProperty("line.separator");
		if (hasRequestInfo) {
			return String.format("%s%s%sRequested URL: %s%sRequest body: %s",
					super.toString(), newLine, newLine,
					requestUrl, newLine,
					requestBody
			);
		} else {
			return super.toString();
		}
	}
}
