/*
 * Prints timestamped, level-tagged lines to standard output in the same "[HH:mm:ss.SSS] [TYPE]
 * message" shape as LoggerBuffer, but ends each with the platform line separator instead of CRLF.
 * log maps a level code to its label and delegates to the per-level methods, which all go through
 * print.
 */
package biz.lanrevik.sdk.log;

import biz.lanrevik.sdk.util.DateUtil;

import java.util.Date;

public final class LoggerStd implements ILogger{

	private LoggerStd(){}
	
	public static void log(int level, String message){
		switch(level){
			case LEVEL_INFO:
				logInfo(message);
				break;
			case LEVEL_WARNING:
				logWarning(message);
				break;
			case LEVEL_ERROR:
				logError(message);
				break;
			case LEVEL_DEBUG:
				logDebug(message);
				break;
			case LEVEL_FATAL:
				logFatal(message);
				break;
			default:
				// Unknown level codes print with the empty default label.
				print(MSG_LEVEL_DEFAULT, message);
		}
	}
	
	public static void logInfo(String message){
		print(MSG_LEVEL_INFO, message);
	}
	
	public static void logWarning(String message){
		print(MSG_LEVEL_WARNING, message);
	}
	
	public static void logError(String message){
		print(MSG_LEVEL_ERROR, message);
	}
	
	public static void logDebug(String message){
		print(MSG_LEVEL_DEBUG, message);
	}
	
	public static void logFatal(String message){
		print(MSG_LEVEL_FATAL, message);
	}
	
	private static void print(String type, String message){
		System.out.print("[");
		// Only the time of day, down to milliseconds, is printed; no date.
		System.out.print(DateUtil.formatDateTime(new Date(System.currentTimeMillis()), "HH':'mm':'ss'.'SSS"));
		System.out.print("] ");
		System.out.print("[");
		System.out.print(type);
		System.out.print("] ");
		System.out.print(message);
		System.out.println();
	}
	
}
