/*
 * Periodic producer thread for one IThreadFactory. It sleeps, then, unless suspended, asks the
 * factory for new elements and hands them to its ThreadManager's queue, repeating while active is
 * true. The first sleep lasts firstWait and later ones frequency. It also holds two counters,
 * inQueue and running, which the manager, the queue controller and each ThreadCallableController
 * raise and lower, and which printStatus reports.
 */
package biz.lanrevik.sdk.threads;

import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.threads.definition.IThreadCallable;
import biz.lanrevik.sdk.threads.definition.IThreadFactory;
import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.util.Collection;

class ThreadFactoryController extends Thread {

	// params
	private ThreadManager owner;
	private IThreadFactory factory;
	private long frequency;
	/**
	 * Constructors without a firstWait leave it at 0, so their first creation runs without
	 * waiting.
	 */
	private long firstWait;
	/**
	 * Volatile because setActive and setSuspend are called from other threads; clearing active
	 * ends run after the current sleep and processing round.
	 */
	private volatile boolean active;
	private boolean sleeping;
	private volatile boolean suspend;
	
	private boolean firstExecution = true;
	
	private int inQueue;
	private int running;
	
	public ThreadFactoryController(ThreadManager owner, IThreadFactory factory, long frenquency) {
		this.owner = owner;
		this.factory = factory;
		this.frequency = frenquency;
		this.active = false;
	}
	
	public ThreadFactoryController(ThreadManager owner, IThreadFactory factory, long frenquency, long firstWait) {
		this.owner = owner;
		this.factory = factory;
		this.frequency = frenquency;
		this.firstWait = firstWait;
		this.active = false;
	}
	
	public ThreadFactoryController(ThreadManager owner, IThreadFactory factory, long frenquency, boolean active) {
		this.owner = owner;
		this.factory = factory;
		this.frequency = frenquency;
		this.active = active;
	}
	
	public ThreadFactoryController(ThreadManager owner, IThreadFactory factory, long frenquency, long firstWait, boolean active) {
		this.owner = owner;
		this.factory = factory;
		this.frequency = frenquency;
		this.firstWait = firstWait;
		this.active = active;
	}

	
	//
	// THREAD: interface implementation
	//
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		
		while (this.active) {
			
			this.doWait();
			
			// Suspension does not stop the thread: it keeps waking every frequency ms but skips
			// element creation until resumed.
			if (!this.suspend)
				this.processFactoryElements();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#start()
	 */
	@Override
	public synchronized void start() {
		LoggerSDK.infoThread("Starting factory: " + this.factory.getName());
		// Set before super.start so the loop in run sees true on its first check; Thread.start
		// throws if called twice, so a controller can be started only once.
		this.active = true;
		super.start();
	}
	
	
	//
	// WAIT: method for executing wait for next execution
	//
	private void doWait() {
		try {
			this.sleeping = true;
			// If the sleep is interrupted, the exception is swallowed before firstExecution is
			// cleared, so the next round waits firstWait again.
			sleep((this.firstExecution ? this.firstWait : this.frequency));
			this.firstExecution = false;
		}
		catch (Exception e) {
			// done
		}
		finally {
			this.sleeping = false;
		}
	}
	
	
	
	/**
	 * Synchronized because inQueue is raised through ThreadManager.queue on the producing thread
	 * and lowered on the queue controller's thread when an element starts.
	 */
	public synchronized void incrementInQueue() {
		this.inQueue++;
	}
	
	public synchronized void decreaseInQueue() {
		this.inQueue--;
	}
	
	/**
	 * Called from each element's own thread, so several can run at the same time.
	 */
	public synchronized void incrementRunning() {
		this.running++;
	}
	
	public synchronized void decreaseRunning() {
		this.running--;
	}
	
	//
	// BUSINESS METHODS:
	//
	public void processFactoryElements() {
		// Also called directly through ThreadManager.processFactoryElements on the caller's
		// thread, where suspension is not checked; any exception from createElements or queuing is
		// logged so the periodic loop keeps going.
		try {
			Collection<IThreadCallable> elements = this.factory.createElements();
			LoggerSDK.infoThread("Sending " + CollectionUtil.size(elements) + " to queue from factory: " + this.factory.getName());
			this.owner.queue(elements, this);
		}
		catch (Exception e) {
			LoggerSDK.errorThread("Error while createing elements from factory: " + this.factory.getName() + ". Error: " + StringUtil.toString(e));
		}
	}
	
	/**
	 * A null element is ignored; otherwise it is queued on the caller's thread, even while the
	 * controller is suspended.
	 */
	public void processFactoryElement(IThreadCallable element) {
		if (element == null)
			return;
		
		LoggerSDK.infoThread("Sending (manual) 1 to queue from factory: " + this.factory.getName());
		this.owner.queue(element, this);
	}
	


	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		// Setting false lets the thread finish its current round and exit; since a Thread cannot
		// be started again, the controller is then finished for good.
		this.active = active;
	}

	/**
	 * @return the sleeping
	 */
	public boolean isSleeping() {
		return sleeping;
	}
	
	/**
	 * @return the factory
	 */
	public IThreadFactory getFactory() {
		return this.factory;
	}

	/**
	 * @return the owner
	 */
	public ThreadManager getOwner() {
		return this.owner;
	}

	/**
	 * @return the suspend
	 */
	public boolean isSuspend() {
		return this.suspend;
	}

	/**
	 * @param suspend the suspend to set
	 */
	public void setSuspend(boolean suspend) {
		this.suspend = suspend;
	}

	/**
	 * @return the inQueue
	 */
	public int getInQueue() {
		return this.inQueue;
	}

	/**
	 * @return the running
	 */
	public int getRunning() {
		return this.running;
	}
}
