/*
 * Singleton that schedules work from registered factories. Each factory gets a
 * ThreadFactoryController that periodically produces IThreadCallable elements; these are wrapped
 * in ThreadCallableController threads and placed in a FIFO queue. A ThreadQueueController moves
 * them into the active collection and starts them while fewer than maxInExecution are active.
 * activate must run before anything is queued or destroyed, since it creates the queue, the active
 * collection and the queue controller; factories registered earlier are started there.
 */
package biz.lanrevik.sdk.threads;

import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.threads.definition.IThreadCallable;
import biz.lanrevik.sdk.threads.definition.IThreadFactory;
import biz.lanrevik.sdk.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class ThreadManager {
	
	// internal control
	private HashMap<IThreadFactory, ThreadFactoryController> factories;
	/**
	 * Pending elements in arrival order; null until activate, and guarded by the queue
	 * controller's monitor.
	 */
	private Queue<ThreadCallableController> queue;
	/**
	 * Started elements that have not yet removed themselves through ThreadQueueController.remove.
	 */
	private Collection<ThreadCallableController> activeQueue;
	private ThreadQueueController queueController;

	private int maxInExecution = 10; // default value
	
	private volatile boolean active;
	
	
	// singleton
	private ThreadManager() {
		factories = new HashMap<IThreadFactory, ThreadFactoryController>();
	}
	
	private static ThreadManager instance = new ThreadManager(); 
	public static final ThreadManager getInstance() {
		return instance; 
	}

	
	
	/** QUEUE management **/
	void queue(IThreadCallable element, ThreadFactoryController controller) {
		// Locks the same monitor as the synchronized activateElement and remove, so an offer never
		// overlaps a poll.
		synchronized (this.queueController) {
			this.queue.offer(new ThreadCallableController(element, controller));
		}
		// Tries to start an element at once; if maxInExecution elements are already active it does
		// nothing, and the element waits for a running one to finish or for the next polling
		// round.
		this.queueController.activateElement();
		controller.incrementInQueue();
	}
	
	void queue(Collection<IThreadCallable> elements, ThreadFactoryController controller) {
		// An empty batch does nothing; each element is queued separately, so the first ones may
		// start before the rest are queued.
		if (!CollectionUtil.notEmpty(elements))
			return;
	
		for (IThreadCallable element : elements)
			this.queue(element, controller);
	}
	
	
	/** FACTORIES management **/
	public void register(IThreadFactory factory, long frequency) {
		this.register(factory, frequency, false);
	}

	public void register(IThreadFactory factory, long frequency, long firstDelay) {
		this.register(factory, frequency, firstDelay, false);
	}
	
	public void register(IThreadFactory factory, long frequency, boolean registerAsSuspended) {
		// Without an explicit first delay, the first run waits one full frequency.
		this.register(factory, frequency, frequency, registerAsSuspended);
	}
	
	public void register(IThreadFactory factory, long frequency, long firstDelay, boolean registerAsSuspended) {
		// A factory registered again first stops its previous controller.
		this.unregister(factory, false);
		// Elements the old controller had already queued are kept, since unregister is told here
		// not to remove them.
		ThreadFactoryController controller = new ThreadFactoryController(this, factory, frequency, firstDelay);
		
		LoggerSDK.infoThread("Registration of factory: " + factory.getName() + " at " + frequency + " ms.");
		this.factories.put(factory, controller);
		
		// Suspending before start means the thread runs but skips creation on every wake-up until
		// resume is called.
		if (registerAsSuspended)
			this.suspend(factory);
		
		// start controller if manager is active
		if (this.active)
			controller.start();
	}
	
	public void unregister(IThreadFactory factory, boolean removeQueueElements) {
		if (!this.factories.containsKey(factory))
			return;
		
		ThreadFactoryController controller = this.factories.get(factory);
		// Both flags are cleared so a controller that is asleep neither creates one last batch on
		// waking nor loops again.
		controller.setSuspend(true);
		controller.setActive(false);
		
		LoggerSDK.infoThread("Removeing factory: " + factory.getName() + " (remove of queued elements: " + removeQueueElements + ")");
		this.factories.remove(factory);
		
		// Removes every queued element whose controller is inactive, which includes those of the
		// controller just deactivated; elements already running are not touched.
		if (removeQueueElements) {
			synchronized (this.queueController) {
				Collection<ThreadCallableController> toRemove = new ArrayList<ThreadCallableController>();
				for (ThreadCallableController element : this.queue)
					if (!element.getController().isActive())
						toRemove.add(element);
				
				this.queue.removeAll(toRemove);
			}
		}
	}
	
	
	
	/** BUSINESS methods for FACTORIES **/
	public boolean processFactoryElements(IThreadFactory factory) {
		// Returns false for an unregistered factory; otherwise creation runs on the caller's
		// thread, ignoring suspension.
		if (!this.factories.containsKey(factory))
			return false;
		
		ThreadFactoryController controller = this.factories.get(factory);
		controller.processFactoryElements();
		
		return true;
	}
	
	public boolean processFactoryElement(IThreadFactory factory, IThreadCallable element) {
		if (!this.factories.containsKey(factory))
			return false;
		
		ThreadFactoryController controller = this.factories.get(factory);
		controller.processFactoryElement(element);
		
		return true;
	}
	
	
	/** FACTORIES management (continued...) **/
	public void suspend(IThreadFactory factory) {
		if (this.factories.containsKey(factory)) {
			ThreadFactoryController controller = this.factories.get(factory);
			controller.setSuspend(true);
		
			LoggerSDK.infoThread("Suspending factory: " + factory.getName());
		}
	}

	public void resume(IThreadFactory factory) {
		if (this.factories.containsKey(factory)) {
			ThreadFactoryController controller = this.factories.get(factory);
			// Resuming a factory that is not suspended does nothing and logs nothing.
			if (controller.isSuspend()) {
				controller.setSuspend(false);
				LoggerSDK.infoThread("Resumeing factory: " + factory.getName());
			}
		}
	}
	
	
	/** ACTIVATION management **/
	public void activate() {
		LoggerSDK.infoThread("Activateing thread manager");
		// Set before the queue controller starts, because its loop ends as soon as isActive
		// returns false.
		this.active = true;
		this.queue = new LinkedList<ThreadCallableController>();
		// maxInExecution is only the initial capacity here; the limit is checked in
		// ThreadQueueController.activateElement, so later changes still apply.
		this.activeQueue = new ArrayList<ThreadCallableController>(this.maxInExecution);
		// Elements are pulled from the queue through activateElement, called from queue, from
		// remove and every 100 ms from the controller's own loop.
		this.queueController = new ThreadQueueController(this);
		this.queueController.start();
		
		LoggerSDK.infoThread("Starting factories: " + this.factories.size());
		// Each registered controller is started here, so activate must not run twice while the
		// same controllers are registered, because Thread.start throws on a second call.
		for (ThreadFactoryController controller : this.factories.values())
			controller.start();
	}
	
	public void destroy() {
		LoggerSDK.infoThread("Destroying thread manager");
		
		// Cleared first so the queue controller's loop exits and a later register does not start
		// its controller.
		this.active = false;

		LoggerSDK.infoThread("Stoping all factories");
		for (ThreadFactoryController controller : this.factories.values()) {			
			controller.setSuspend(true);
			controller.setActive(false);
		}
		this.factories.clear();
		
		LoggerSDK.infoThread("Removeing all elements from queue");
		// Only pending elements are dropped; elements already running finish, and their remove
		// calls find an empty queue, so nothing new starts.
		synchronized (this.queueController) {
			this.queue.clear();
		}
		this.queueController.setActive(false);
	}
	
	

	public boolean hasActiveElements() {
		// Stays true after destroy until every running element has finished and removed itself.
		return !this.activeQueue.isEmpty();
	}
	
	
	public void printStatus() {
		for (IThreadFactory factory : this.factories.keySet()) {
			ThreadFactoryController cont = this.factories.get(factory);
			// After the name come active, suspend, whether the thread is alive, inQueue and
			// running.
			System.out.println("Factory: " + factory.getName() + " - Controller: " + cont.isActive() + " - " + cont.isSuspend() + " - " + cont.isAlive() + " - " + cont.getInQueue() + " - " + cont.getRunning());
		}
		
		System.out.println("Queue: " + this.queue.size());
		System.out.println("Active: " + this.activeQueue.size());
	}
	
	
	/**
	 * @return the queueController
	 */
	ThreadQueueController getQueueController() {
		return this.queueController;
	}

	/**
	 * @return the activeQueue
	 */
	public Collection<ThreadCallableController> getActiveQueue() {
		return this.activeQueue;
	}
	
	/**
	 * @return the queue
	 */
	public Queue<ThreadCallableController> getQueue() {
		return this.queue;
	}

	/**
	 * @return the maxInExecution
	 */
	public int getMaxInExecution() {
		return this.maxInExecution;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * @param maxInExecution the maxInExecution to set
	 */
	public void setMaxInExecution(int maxInExecution) {
		// Zero or negative values are ignored and the previous limit stays; lowering it stops no
		// running element but holds back new starts until the active count drops below it.
		if (maxInExecution <= 0)
			return;
		
		this.maxInExecution = maxInExecution;
	}
}
