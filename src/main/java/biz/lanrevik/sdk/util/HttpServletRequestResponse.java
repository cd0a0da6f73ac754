/*
 * An immutable holder that lets one object carry a servlet request and its response through code
 * that needs both.
 */
package biz.lanrevik.sdk.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request and the response of one HTTP call, handed around together.
 */
public class HttpServletRequestResponse {

	/**
	 * Both fields are set once in the constructor, and nothing here checks them for null.
	 */
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public HttpServletRequestResponse(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}
}
