/*
 * Abstract base for configuration containers that the loader fills by reflection. It holds a fixed
 * critical flag, a one-way "required values loaded" flag, a saved flag, and a buffer of log
 * messages. The loader and subclasses append to the buffer through the add methods, and callers
 * drain it with getMessages.
 */
package biz.lanrevik.sdk.configuration;

import biz.lanrevik.sdk.log.ILogger;
import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.util.ClassUtil;
import biz.lanrevik.sdk.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public abstract class BaseConfiguration implements IConfiguration {
	
	/**
	 * Fixed at construction; no setter exists, so it can only be read through isCritical.
	 */
	private boolean critical;
	/**
	 * Starts true and can only move to false through setRequierdLoaded.
	 */
	private boolean requiredLoaded;
	/**
	 * Starts true; save in the loader only ever sets it to false, so a successful save leaves it
	 * unchanged.
	 */
	private boolean saved;
	/**
	 * Stays null until the first addLog or addMessages call, and is replaced with a fresh empty
	 * list by getMessages.
	 */
	private Collection<LoggerSDK.Message> messages;
	
	protected BaseConfiguration(boolean critical) {
		this.critical = critical;
		this.requiredLoaded = true;
		this.saved = true;
	}
	
	abstract public String getWorkinPath();

	public void clearLogs(){
		if (CollectionUtil.notEmpty(messages)) {
			messages.clear();
		}
	}
	
	/**
	 * Copies the buffered messages and then swaps in a new empty list, so each message is returned
	 * only once; a second call right after the first returns an empty collection.
	 */
	public final Collection<LoggerSDK.Message> getMessages() {
		Collection<LoggerSDK.Message> result = new ArrayList<>();
		CollectionUtil.addAll(result, messages);
				
		messages = new ArrayList<>();
		
		return result;
	}

	public final boolean isCritical() {
		return critical;
	}
	
	public final boolean requiredLoaded() {
		return requiredLoaded;
	}
	
	public void test(HashMap<String, Object> parameters) throws ConfigurationException {}
	public void verify() throws ConfigurationException {}
	
	public boolean isSaved() {
		return saved;
	}
	public void setSaved(boolean saved) {
		this.saved = saved;
	}
	/**
	 * With printClassName set, the text gets a "[ClassName] " prefix, so a message "bad port"
	 * becomes "[MyConfig] bad port".
	 */
	private void addLog(int logLevel, String message, boolean printClassName) {
		if (printClassName) {
			String classIdentfyer = "[" + ClassUtil.getClassName(this.getClass()) + "] ";
			message = classIdentfyer + message;
		}
		
		if (messages == null) {
			messages = new ArrayList<>();
		}
		messages.add(new LoggerSDK.Message(logLevel, message));
	}

	// Once a required value failed to load, the flag stays false
	public final void setRequierdLoaded(boolean requierdLoaded) {
		// Only the true-to-false transition takes effect: calling with false and then true still
		// leaves the flag false.
		if (this.requiredLoaded) {
			this.requiredLoaded = requierdLoaded;
		}
	}
	
	public boolean isLogConfiguration() {
		return false;
	}
	
	public void addInfo(String message){
		addInfo(message, true);
	}
	public void addWarning(String message){
		addWarning(message, true);
	}
	public void addError(String message){
		addError(message, true);
	}
	public void addFatal(String message){
		addFatal(message, true);
	}
	
	public void addInfo(String message, boolean printClassName){
		addLog(ILogger.LEVEL_INFO, message, printClassName);
	}
	public void addWarning(String message, boolean printClassName){
		addLog(ILogger.LEVEL_WARNING, message, printClassName);
	}
	public void addError(String message, boolean printClassName){
		addLog(ILogger.LEVEL_ERROR, message, printClassName);
	}
	public void addFatal(String message, boolean printClassName){
		addLog(ILogger.LEVEL_FATAL, message, printClassName);
	}
	
	/**
	 * Appends to this container's buffer, creating it on first use, so messages collected
	 * elsewhere merge with its own.
	 */
	public void addMessages(Collection<LoggerSDK.Message> messages) {
		if (this.messages == null) {
			this.messages = new ArrayList<>();
		}
		CollectionUtil.addAll(this.messages, messages);
	}
}
