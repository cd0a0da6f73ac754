/*
 * Level codes and their printed labels, shared by the loggers that implement this interface; they
 * switch on the code and print the matching label.
 */
package biz.lanrevik.sdk.log;

public interface ILogger {

	/**
	 * Codes are only compared for equality, never ordered: DEBUG is 3, above ERROR.
	 */
	public static final int LEVEL_INFO 		= 0;
	public static final int LEVEL_WARNING 	= 1;
	public static final int LEVEL_ERROR 	= 2;
	public static final int LEVEL_DEBUG 	= 3;
	public static final int LEVEL_FATAL 	= 4;

	/**
	 * Labels are padded to five characters; the default label is empty.
	 */
	public static final String MSG_LEVEL_DEFAULT 	= "";
	public static final String MSG_LEVEL_INFO 		= "INFO ";
	public static final String MSG_LEVEL_ERROR 		= "ERROR";
	public static final String MSG_LEVEL_WARNING	= "WARN ";
	public static final String MSG_LEVEL_DEBUG 		= "DEBUG";
	public static final String MSG_LEVEL_FATAL 		= "FATAL";
	
}
