/*
 * Backend to which LoggerSDK forwards finished messages, one method per level.
 */
package biz.lanrevik.sdk.log;

public interface ILoggerCaller {

	void info(String msg);
	
	void debug(String msg);

	void warn(String msg);
	
	void fatal(String msg);
	
	void error(String msg);
	
}
