/*
 * Formats timestamped, level-tagged log lines into a caller-supplied StringBuilder instead of the
 * console. log picks a label from the level code, and each per-level method goes through print,
 * which does nothing when the buffer is null, then createMessage, which appends the line. Error
 * logging is the exception: logError treats a null buffer as a failure and throws the formatted
 * line as the message of an Exception.
 */
package biz.lanrevik.sdk.log;

import biz.lanrevik.sdk.util.DateUtil;

import java.util.Date;

/**
 * Imprimer les données non pas dans la console mais dans un StringBuilder 
 */
public final class LoggerBuffer implements ILogger{

	private LoggerBuffer(){
		
	}
	
	public static void log(StringBuilder buffer, int level, String message) throws Exception{
		switch(level){
			case LEVEL_INFO:
				logInfo(buffer, message);
				break;
			case LEVEL_WARNING:
				logWarning(buffer, message);
				break;
			case LEVEL_ERROR:
				logError(buffer, message);
				break;
			case LEVEL_DEBUG:
				logDebug(buffer, message);
				break;
			case LEVEL_FATAL:
				logFatal(buffer, message);
				break;
			// Unknown codes are written with the empty default label, giving "[12:00:00.000] []
			// text".
			default:
				print(buffer, MSG_LEVEL_DEFAULT, message);
		}
	}
	
	public static void logInfo(StringBuilder buffer, String message){
		print(buffer, MSG_LEVEL_INFO, message);
	}
	
	public static void logWarning(StringBuilder buffer, String message){
		print(buffer, MSG_LEVEL_WARNING, message);
	}
	
	public static void logDebug(StringBuilder buffer, String message){
		print(buffer, MSG_LEVEL_DEBUG, message);
	}
	
	public static void logFatal(StringBuilder buffer, String message){
		print(buffer, MSG_LEVEL_FATAL, message);
	}
	
	public static void logError(StringBuilder buffer, String message) throws Exception{
		// With no buffer the line is built in a fresh StringBuilder and thrown, so the error is
		// not silently dropped.
		if(buffer == null){
			throw new Exception(createMessage(null, MSG_LEVEL_ERROR, message));
		}else{
			print(buffer, MSG_LEVEL_ERROR, message);
		}
	}
	
	/**
	 * Like logError, but a null buffer silently drops the message instead of throwing.
	 */
	public static void logError2(StringBuilder buffer, String message){
		print(buffer, MSG_LEVEL_ERROR, message);
	}
	
	private static void print(StringBuilder buffer, String type, String message){
		if(buffer != null){
			createMessage(buffer, type, message);
		}
	}
	
	/**
	 * Appends "[HH:mm:ss.SSS] [TYPE] message" plus CRLF and returns the whole buffer content, not
	 * just the new line; for a null buffer that content is the single line.
	 */
	private static String createMessage(StringBuilder buffer, String type, String message){
		if(buffer == null){
			buffer = new StringBuilder();
		}
		buffer.append("[");
		buffer.append(DateUtil.formatDateTime(new Date(System.currentTimeMillis()), "HH':'mm':'ss'.'SSS"));
		buffer.append("] ");
		buffer.append("[");
		buffer.append(type);
		buffer.append("] ");
		buffer.append(message);
		buffer.append("\r\n");
		return buffer.toString();
	}

}
