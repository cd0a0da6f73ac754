/*
 * Checked upload error, built from a message or by wrapping another exception.
 */
package biz.lanrevik.sdk.http.upload;

public class HttpServletRequestFileException extends Exception {

	private static final long serialVersionUID = -7081398076442618295L;

	public HttpServletRequestFileException(Exception e) {
		super(e);
	}
	
	public HttpServletRequestFileException(String msg) {
		super(msg);
	}
	
}
