/*
 * Declares a named unit of work whose execute may throw any exception to whoever runs it.
 */
package biz.lanrevik.sdk.threads.definition;

/**
 * One piece of work that a factory hands to the ThreadManager; it runs on its own thread.
 */
public interface IThreadCallable {

	public String getIdentifier();

	public void execute() throws Exception;

}
