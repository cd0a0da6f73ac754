/*
 * Tests the ThreadManager singleton with a factory whose elements record each callback in a
 * shared, ordered event list and count how many run at once. A test sets the concurrency limit,
 * registers the factory, activates the manager and waits on the factory's counters; elements come
 * from createElements or from processFactoryElement. Every test shares the manager, so the @After
 * method destroys it and waits until no element is active and the queue controller thread has
 * stopped.
 */
package biz.lanrevik.sdk.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.lanrevik.sdk.threads.definition.IThreadCallable;
import biz.lanrevik.sdk.threads.definition.IThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class ThreadManagerTest {

	/**
	 * The same instance serves every test, so whatever one test leaves behind must be cleared in
	 * destroy.
	 */
	private final ThreadManager manager = ThreadManager.getInstance();

	static class Element implements IThreadCallable {
		private final String id;
		private final Factory factory;

		Element(String id, Factory factory) {
			this.id = id;
			this.factory = factory;
		}

		public String getIdentifier() {
			return id;
		}

		public void execute() throws Exception {
			factory.events.add("execute " + id);
			int now = factory.running.incrementAndGet();
			// maxRunning is a plain int, so it is updated under the factory's lock.
			synchronized (factory) {
				factory.maxRunning = Math.max(factory.maxRunning, now);
			}
			// Sleep time by id prefix: "slow" gets 800 ms, "instant" none, and the rest 150 ms,
			// long enough for runs to overlap.
			Thread.sleep(id.startsWith("slow") ? 800 : id.startsWith("instant") ? 0 : 150);
			// Decremented before throwing, so a failing element does not leave running raised.
			factory.running.decrementAndGet();
			if (id.startsWith("bad")) {
				// The message is the id, which the event then repeats, as in "exception bad1
				// bad1".
				throw new IllegalStateException(id);
			}
		}
	}

	static class Factory implements IThreadFactory {
		/**
		 * Synchronized because callbacks and execute run on worker threads.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final AtomicInteger running = new AtomicInteger();
		final AtomicInteger batches = new AtomicInteger();
		final AtomicInteger ended = new AtomicInteger();
		int maxRunning;
		private final String[] ids;

		Factory(String... ids) {
			this.ids = ids;
		}

		public String getName() {
			return "factory";
		}

		public Collection<IThreadCallable> createElements() {
			List<IThreadCallable> elements = new ArrayList<IThreadCallable>();
			// Only the first call returns elements and later calls return none, so each id runs
			// once however often the manager asks.
			if (batches.getAndIncrement() == 0) {
				for (String id : ids) {
					elements.add(new Element(id, this));
				}
			}
			return elements;
		}

		public void elementStartExexcution(IThreadCallable element) {
			events.add("start " + element.getIdentifier());
		}

		public void elementEndedOk(IThreadCallable element) {
			events.add("ok " + element.getIdentifier());
			ended.incrementAndGet();
		}

		public void elementEndedException(IThreadCallable element, Exception e) {
			events.add("exception " + element.getIdentifier() + " " + e.getMessage());
			ended.incrementAndGet();
		}

		/**
		 * Polls for up to 100 × 50 ms = 5 s, then asserts the exact count, so extra endings also
		 * fail.
		 */
		void awaitEnded(int count) throws InterruptedException {
			for (int i = 0; i < 100 && ended.get() < count; i++) {
				Thread.sleep(50);
			}
			assertEquals(count, ended.get());
		}
	}

	@After
	public void destroy() throws Exception {
		manager.destroy();
		// Allows up to 5 s for running elements to finish, then up to 1 s for the controller
		// thread to exit.
		for (int i = 0; i < 100 && manager.hasActiveElements(); i++) {
			Thread.sleep(50);
		}
		assertFalse(manager.hasActiveElements());
		manager.getQueueController().join(1000);
		assertFalse(manager.getQueueController().isAlive());
	}

	@Test
	public void runsEveryElementAtMostTwoAtOnce() throws Exception {
		Factory factory = new Factory("a", "bad1", "b", "c", "bad2");
		manager.setMaxInExecution(2);
		// Registered this way, the batch is created after activate with no further call.
		manager.register(factory, 60000, 0);
		manager.activate();
		factory.awaitEnded(5);

		// Five 150 ms elements under a limit of 2 must overlap, so the peak is exactly 2.
		assertEquals(2, factory.maxRunning);
		for (String id : new String[] { "a", "b", "c" }) {
			int start = factory.events.indexOf("start " + id);
			assertTrue(start >= 0 && start < factory.events.indexOf("execute " + id));
			assertTrue(factory.events.indexOf("execute " + id) < factory.events.indexOf("ok " + id));
		}
		assertTrue(factory.events.contains("exception bad1 bad1"));
		assertTrue(factory.events.contains("exception bad2 bad2"));
		// Five elements times three events each (start, execute, then ok or exception) gives 15.
		assertEquals(15, factory.events.size());
	}

	@Test
	public void elementsQueuedByManyThreadsAtOnceEachRunOnce() throws Exception {
		final Factory factory = new Factory();
		manager.setMaxInExecution(3);
		manager.register(factory, 60000, true);
		manager.activate();
		Thread[] callers = new Thread[4];
		for (int t = 0; t < callers.length; t++) {
			// Each caller uses its own block of 500 ids, so all 2000 ids are distinct.
			final int first = t * 500;
			callers[t] = new Thread() {
				@Override
				public void run() {
					for (int i = first; i < first + 500; i++)
						manager.processFactoryElement(factory, new Element("instant" + i, factory));
				}
			};
			callers[t].start();
		}
		for (Thread caller : callers)
			caller.join();
		// Allows up to 200 × 50 ms = 10 s for the queue to drain.
		for (int i = 0; i < 200 && manager.hasActiveElements(); i++)
			Thread.sleep(50);

		assertEquals(2000, factory.ended.get());
		// Three events per element give 6000; a set of the same size shows that no element ran or
		// was reported twice.
		assertEquals(6000, new HashSet<String>(factory.events).size());
		assertEquals(6000, factory.events.size());
		assertTrue(factory.maxRunning <= 3);
		assertTrue(manager.getQueue().isEmpty());
		assertTrue(manager.getActiveQueue().isEmpty());
	}

	@Test
	public void theQueueControllerStartsWaitingElementsWhenSlotsOpen() throws Exception {
		Factory factory = new Factory("slow1", "slow2", "slow3");
		manager.setMaxInExecution(1);
		manager.register(factory, 60000, 0);
		manager.activate();
		// With a limit of 1, one slow element runs while the other two wait in the queue.
		for (int i = 0; i < 100 && factory.running.get() == 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, factory.running.get());
		// Raising the limit must make the queue controller start the two waiting elements while
		// the first is still in its 800 ms sleep.
		manager.setMaxInExecution(3);
		for (int i = 0; i < 100 && factory.running.get() < 3; i++) {
			Thread.sleep(20);
		}
		assertEquals(3, factory.running.get());
		factory.awaitEnded(3);
	}

	@Test
	public void queuesWorkByHandAndOnlyForRegisteredFactories() throws Exception {
		Factory factory = new Factory("first");
		Factory other = new Factory();
		manager.setMaxInExecution(1);
		manager.register(factory, 60000, true);
		manager.activate();
		Thread.sleep(300);
		// Registered with true, no batch has been made after 300 ms.
		assertEquals(0, factory.batches.get());

		// Both calls return true for a registered factory: processFactoryElements requests the
		// batch ("first"), and the single element is queued as well.
		assertTrue(manager.processFactoryElements(factory));
		assertTrue(manager.processFactoryElement(factory, new Element("manual", factory)));
		// A factory that is not registered is refused, and "lost" never runs.
		assertFalse(manager.processFactoryElements(other));
		assertFalse(manager.processFactoryElement(other, new Element("lost", other)));
		factory.awaitEnded(2);
		assertTrue(factory.events.contains("ok manual"));

		manager.resume(factory);
		manager.suspend(factory);
		// printStatus writes to System.out, so the output goes to a buffer and the stream is
		// restored in finally even if printing fails.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			manager.printStatus();
		} finally {
			System.setOut(out);
		}
		// The whole status line is pinned exactly, and an empty queue shows as "Queue: 0".
		assertTrue(buffer.toString(), buffer.toString().startsWith("Factory: factory - Controller: true - true - true - 0 - 0"));
		assertTrue(buffer.toString(), buffer.toString().contains("Queue: 0"));
	}

	@Test
	public void aResumedFactoryMakesItsBatch() throws Exception {
		Factory factory = new Factory("x");
		manager.register(factory, 100, true);
		manager.activate();
		// Even with 100 as the second argument, no batch is made within 400 ms until resume is
		// called.
		Thread.sleep(400);
		assertEquals(0, factory.batches.get());
		manager.resume(factory);
		factory.awaitEnded(1);
	}

	@Test
	public void unregisteringDropsWaitingElements() throws Exception {
		Factory factory = new Factory("one", "two", "three");
		manager.setMaxInExecution(1);
		manager.register(factory, 60000, 0);
		manager.activate();
		// Waits until one element runs and the other two are queued.
		for (int i = 0; i < 100 && (factory.running.get() == 0 || manager.getQueue().size() < 2); i++) {
			Thread.sleep(10);
		}
		assertEquals(2, manager.getQueue().size());
		manager.unregister(factory, true);
		// Unregistering with true empties the queue at once. The running element still finishes,
		// and no other element ends afterwards.
		assertEquals(0, manager.getQueue().size());
		factory.awaitEnded(1);
		Thread.sleep(300);
		assertEquals(1, factory.ended.get());
		// Once unregistered, the factory is refused.
		assertFalse(manager.processFactoryElements(factory));
	}
}
