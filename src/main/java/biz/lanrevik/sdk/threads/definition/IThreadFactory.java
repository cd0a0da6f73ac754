/*
 * Pairs a named source of callables with start, success and failure callbacks, each given the
 * element it concerns.
 */
package biz.lanrevik.sdk.threads.definition;

import java.util.Collection;

/**
 * Makes the elements that the ThreadManager runs, and hears how each one went.
 */
public interface IThreadFactory {

	public String getName();

	public Collection<IThreadCallable> createElements() throws Exception;

	public void elementStartExexcution(IThreadCallable element);

	public void elementEndedOk(IThreadCallable element);

	/**
	 * Receives the element together with the exception its execution threw.
	 */
	public void elementEndedException(IThreadCallable element, Exception e);

}
