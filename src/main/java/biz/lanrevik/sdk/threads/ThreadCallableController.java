/*
 * Runs one queued IThreadCallable on its own thread and reports the result to the factory of its
 * ThreadFactoryController. The running count is raised before execute and lowered in finally. The
 * last step hands this thread back to the queue controller, which frees its slot in the active
 * collection and starts the next queued element.
 */
package biz.lanrevik.sdk.threads;

import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.threads.definition.IThreadCallable;
import biz.lanrevik.sdk.util.StringUtil;

class ThreadCallableController extends Thread {

	private static final String TXT_DOT_ERROR = ". Error: ";
	private ThreadFactoryController controller;
	private IThreadCallable element;
	
	public ThreadCallableController(IThreadCallable element, ThreadFactoryController controller) {
		this.controller = controller;
		this.element = element;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			LoggerSDK.infoThread("Start execution of element: " + element.getIdentifier() + " from factory: " + controller.getFactory().getName());
			controller.incrementRunning();
			
			long start = System.currentTimeMillis();
			element.execute();
			long end = System.currentTimeMillis();
			LoggerSDK.perfThread(end - start, "End of execution of element: " + element.getIdentifier() + " from factory: " + controller.getFactory().getName());
			
			// Kept in its own try so that a failure while reporting success is only logged, and is
			// not reported again as elementEndedException.
			try {
				controller.getFactory().elementEndedOk(element);
			}
			catch (Exception e) {
				LoggerSDK.errorThread("Error while sending 'element ended ok' message to factory: " + controller.getFactory().getName() + " for element " + element.getIdentifier() + TXT_DOT_ERROR + StringUtil.toString(e));	
			}
		}
		catch (Exception e) {
			// Reached when execute or the logging around it throws; the execution error itself is
			// logged only if the factory's handler also fails.
			try {
				controller.getFactory().elementEndedException(element, e);
			}
			catch (Exception ee) {
				LoggerSDK.errorThread("Error while sending 'element ended exception' message to factory: " + controller.getFactory().getName() + " for element " + element.getIdentifier() + TXT_DOT_ERROR + StringUtil.toString(ee));
				LoggerSDK.errorThread("Error while execution of element: " + element.getIdentifier() + TXT_DOT_ERROR + StringUtil.toString(e));
			}
		}
		finally {
			// In finally so every element gives back its running count and its execution slot even
			// after an error; a slot that was never freed would count against maxInExecution for
			// good.
			controller.decreaseRunning();
			controller.getOwner().getQueueController().remove(this);
		}
	}

	/**
	 * @return the controller
	 */
	ThreadFactoryController getController() {
		return this.controller;
	}

	/**
	 * @return the element
	 */
	IThreadCallable getElement() {
		return this.element;
	}
}
