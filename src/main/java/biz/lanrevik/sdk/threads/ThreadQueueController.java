package biz.lanrevik.sdk.threads;

/**
 * Dispatcher thread that starts pending elements, one per call, while fewer than maxInExecution
 * are active. It is called when an element is queued or finishes, and its own loop retries every
 * frenquency ms (100 by default) until the manager or this controller is deactivated.
 */
class ThreadQueueController extends Thread {

	private ThreadManager owner;
	private long frenquency = 100;
	private volatile boolean active;

	public ThreadQueueController(ThreadManager manager) {
		this.owner = manager;
	}
	
	public ThreadQueueController(ThreadManager manager, long frequency) {
		this.owner = manager;
		this.frenquency = frequency;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		
		while (this.owner.isActive() && this.active) {
			
			this.activateElement();
			
			try {
				Thread.sleep(this.frenquency);
			}
			catch (Exception e) {
				// done
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#start()
	 */
	@Override
	public void start() {
		this.active = true;
		super.start();
	}
	
	
	public synchronized void activateElement() {
		// Example: with a limit of 10 and 10 active, the call returns at once; when one finishes,
		// remove drops the count to 9 and this starts the next queued element.
		if (this.owner.getActiveQueue().size() < this.owner.getMaxInExecution()) {
			ThreadCallableController element = this.owner.getQueue().poll();
			if (element != null) {
				// Added before start, under this lock, so the element's own remove call cannot run
				// before it is recorded as active.
				this.owner.getActiveQueue().add(element);
				element.getController().decreaseInQueue();
				element.getController().getFactory().elementStartExexcution(element.getElement());
				element.start();
			}
		}
	}
	
	
	public synchronized void remove(ThreadCallableController element) {
		this.owner.getActiveQueue().remove(element);
		this.activateElement();
	}
	

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
}
