/*
 * Static facade that forwards log calls to two pluggable ILoggerCaller backends: a main one, and
 * one used by the *Thread methods. init must run first; until then each call is dropped, because
 * every method checks its backend for null. Message pairs a level code with text, and log
 * dispatches it to the matching main-logger method. The createMessage overloads build bracketed
 * prefixes such as "[a] [b] text", which debug and perf use.
 */
package biz.lanrevik.sdk.log;

import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.util.Collection;

public final class LoggerSDK implements ILogger{

	/**
	 * The no-argument constructor leaves level 0, which is LEVEL_INFO, and a null message.
	 */
	public static class Message implements ILogger{
		private int level;
		private String message;
		
		public Message(){
			
		}
		
		public Message(int level, String message){
			this.level 		= level;
			this.message	= message;
		}
		
		public int getLevel() {
			return level;
		}
		
		public String getMessage() {
			return message;
		}
	}
	
	/**
	 * Both backends are static, so init changes logging for every caller of this class.
	 */
	private static ILoggerCaller mainLogger;
	private static ILoggerCaller threadLogger;

	private LoggerSDK(){
		
	}
	
	public static void init(ILoggerCaller logger){
		mainLogger 			= logger;
		// The single-argument form sends thread logs to the main backend as well.
		threadLogger		= mainLogger;
	}
	
	public static void init(ILoggerCaller logger, ILoggerCaller threadLogger){
		mainLogger 			= logger;
		LoggerSDK.threadLogger = threadLogger;
	}

	/**
	 * Wraps every entry but the last as "[x] ", so ("a", "", "b") gives "[a] b". Entries rejected
	 * by StringUtil.notEmpty are skipped; if the last one is skipped, the result ends with "] ".
	 */
	public static String createMessage(String ... msgs){
		StringBuilder buffer = new StringBuilder();
		int i = 0;
		for(String msg : msgs){
			i++;
			if(!StringUtil.notEmpty(msg)) {
				continue;
			}
			if(i != msgs.length){
				buffer.append("[");
			}
			buffer.append(msg);
			if(i != msgs.length){
				buffer.append("] ");
			}
		}
		return buffer.toString();
	}
	
	public static String createMessage(String [] index, String message){
		if(index == null || index.length == 0) {
			return message;
		}
		StringBuilder buffer = new StringBuilder();
		if(index != null){
			for(int i = 0; i < index.length; i++){
				// Null entries are skipped, so {"a", null} with "m" gives "[a] m".
				if(index[i] != null){
					buffer.append("[");
					buffer.append(index[i]);
					buffer.append("] ");
				}
			}
		}
		buffer.append(message);
		return buffer.toString();
	}
	
	public static String createMessage(String index, String message){
		// A null index returns the message unchanged.
		if(index != null){
			return "[" + index + "] "  + message;
		}else{
			return message;
		}
	}
	
	public static void info(String msg){
		if(mainLogger != null) {
			mainLogger.info(msg);
		}
	}
	
	/**
	 * Unlike info and warn, debug joins its arguments through createMessage before forwarding
	 * them.
	 */
	public static void debug(String ... msg){
		if(mainLogger != null) {
			mainLogger.debug(createMessage(msg));
		}
	}
	
	public static void warn(String msg){
		if(mainLogger != null) {
			mainLogger.warn(msg);
		}
	}
	
	public static void fatal(String msg){
		if(mainLogger != null) {
			mainLogger.fatal(msg);
		}
	}
	
	public static void perf(long time, String ... messages){
		if(mainLogger != null) {
			// Both arguments are Strings, so the two-String overload is chosen: perf(12, "db",
			// "load") gives "[Time: 12] [db] load".
			mainLogger.debug(createMessage("Time: " + time, createMessage(messages)));		
		}
	}
	
	public static void error(Throwable t){
		if(mainLogger != null) {
			// The Throwable is turned into text by StringUtil.toString before it reaches the
			// backend.
			mainLogger.error(StringUtil.toString(t));
		}
	}

	public static void error(String msg){
		if(mainLogger != null) {
			mainLogger.error(msg);
		}
	}
	
	/**
	 * The thread variants mirror the main ones on threadLogger, but debugThread passes its single
	 * string through without formatting.
	 */
	public static void infoThread(String msg){
		if(threadLogger != null) {
			threadLogger.info(msg);
		}
	}
	
	public static void debugThread(String msg){
		if(threadLogger != null) {
			threadLogger.debug(msg);
		}
	}
	
	public static void warnThread(String msg){
		if(threadLogger != null) {
			threadLogger.warn(msg);
		}
	}
	
	public static void fatalThread(String msg){
		if(threadLogger != null) {
			threadLogger.fatal(msg);
		}
	}
	

	public static void perfThread(long time, String ... messages){
		if(threadLogger != null) {
			threadLogger.debug(createMessage("Time: " + time, createMessage(messages)));
		}
	}
	
	public static void errorThread(Throwable t){
		if(threadLogger != null) {
			threadLogger.error(StringUtil.toString(t));
		}
	}

	public static void errorThread(String msg){
		if(threadLogger != null) {
			threadLogger.error(msg);
		}
	}
	
	/**
	 * Returns at once when CollectionUtil.isEmpty reports no messages; null entries are then
	 * skipped by log(Message).
	 */
	public static void log(Collection<Message> messages){
		if(CollectionUtil.isEmpty(messages)){
			return;
		}
		for(Message message : messages){
			log(message);
		}
	}
	
	public static void log(Message ... messages){
		if(messages == null){
			return;
		}
		for(Message message : messages){
			log(message);
		}
	}
	
	public static void log(Message message){
		if(message == null){
			return;
		}
		switch(message.getLevel()){
			case LEVEL_INFO:
				info(message.getMessage());
				break;
			case LEVEL_WARNING:
				warn(message.getMessage());
				break;
			case LEVEL_ERROR:
				error(message.getMessage());
				break;
			case LEVEL_DEBUG:
				// A single entry goes through the varargs createMessage unchanged, but text
				// rejected by StringUtil.notEmpty becomes an empty string.
				debug(message.getMessage());
				break;
			case LEVEL_FATAL:
				fatal(message.getMessage());
				break;
			default:
				// Unknown level codes fall back to info.
				info(message.getMessage());
		}
	}
	
}
