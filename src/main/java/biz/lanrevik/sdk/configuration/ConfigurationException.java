/*
 * Checked exception for configuration failures that can carry an optional numeric error code
 * alongside a message and/or cause.
 */
package biz.lanrevik.sdk.configuration;

public class ConfigurationException extends Exception {
	
	private static final long serialVersionUID = -1322045033125353253L;
	/**
	 * Zero stands for "no code" and is the value kept by the constructors that take no code.
	 */
	private int errorCode = 0;

	public ConfigurationException() {
		super();
	}
	
	public ConfigurationException(String message) {
		super(message);
	}
	
	public ConfigurationException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}	
	
	public ConfigurationException(int errorCode, Exception exception) {
		super(exception);
		this.errorCode = errorCode;
	}
	
	public ConfigurationException(int errorCode, String message, Exception exception) {
		super(message, exception);
		this.errorCode = errorCode;
	}
	
	@Override
	public String toString() {
		// The code suffix is added only when nonzero; for example, code 7 yields the base text
		// followed by " [code: 7]".
		if (errorCode == 0) {
			return super.toString();
		}
		
		return super.toString() + " [code: " + errorCode + "]";
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
}
