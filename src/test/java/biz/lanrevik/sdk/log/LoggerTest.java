/*
 * Tests LoggerSDK as a static front that forwards to the ILoggerCaller given to init, with a
 * second caller for the Thread methods, and tests the LoggerStd and LoggerBuffer formatters. Lines
 * are captured through RecordingLogger as "level message", and the reset after each test with
 * init(null) keeps one test's logger from receiving another test's calls.
 */
package biz.lanrevik.sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class LoggerTest {

	@After
	public void reset() {
		LoggerSDK.init(null);
	}

	@Test
	public void logsThroughTheCallersLoggerAtEachLevel() {
		// With no caller installed, messages and exceptions are dropped without throwing.
		LoggerSDK.init(null);
		LoggerSDK.info("dropped");
		LoggerSDK.error(new IllegalStateException("dropped"));

		RecordingLogger logger = RecordingLogger.install();
		LoggerSDK.info("i");
		LoggerSDK.debug("x");
		LoggerSDK.debug("a", "b");
		// A null index part is left out, so the message carries only [a].
		LoggerSDK.debug("a", null, "m");
		LoggerSDK.warn("w");
		LoggerSDK.fatal("f");
		LoggerSDK.error("e");
		// perf logs at debug level with the elapsed value bracketed as Time.
		LoggerSDK.perf(12, "done");
		LoggerSDK.infoThread("t");

		assertEquals(Arrays.asList("info i", "debug x", "debug [a] b", "debug [a] m", "warn w", "fatal f", "error e",
				"debug [Time: 12] done", "info t"), logger.lines);

		// An exception is logged at error level as its stack trace, beginning with the class and
		// message and naming the calling frames.
		LoggerSDK.error(new IllegalStateException("broken"));
		String trace = logger.lines.get(logger.lines.size() - 1);
		assertTrue(trace, trace.startsWith("error java.lang.IllegalStateException: broken"));
		assertTrue(trace, trace.contains("at biz.lanrevik.sdk.log.LoggerTest"));
	}

	@Test
	public void createMessageFromAnIndexBracketsEachPart() {
		// Every argument except the last is an index part wrapped in brackets; null parts are
		// skipped, and a null index leaves the message unchanged.
		assertEquals("[a] [b] c", LoggerSDK.createMessage("a", "b", "c"));
		assertEquals("[a] [b] m", LoggerSDK.createMessage(new String[] { "a", null, "b" }, "m"));
		assertEquals("m", LoggerSDK.createMessage((String[]) null, "m"));
		assertEquals("m", LoggerSDK.createMessage((String) null, "m"));
	}

	@Test
	public void theThreadLoggerStandsApart() {
		RecordingLogger main = new RecordingLogger();
		RecordingLogger thread = new RecordingLogger();
		// The second caller receives only the Thread variants, so main stays empty.
		LoggerSDK.init(main, thread);
		LoggerSDK.infoThread("i");
		LoggerSDK.debugThread("d");
		LoggerSDK.warnThread("w");
		LoggerSDK.fatalThread("f");
		LoggerSDK.errorThread("e");
		LoggerSDK.perfThread(3, "p");
		assertEquals(Arrays.asList("info i", "debug d", "warn w", "fatal f", "error e", "debug [Time: 3] p"), thread.lines);
		assertTrue(main.lines.isEmpty());

		// With a null thread caller, thread calls are dropped while the main caller still works.
		LoggerSDK.init(main, null);
		LoggerSDK.errorThread(new RuntimeException("x"));
		LoggerSDK.info("main");
		assertEquals(Collections.singletonList("info main"), main.lines);
	}

	@Test
	public void logsMessagesByLevel() {
		RecordingLogger logger = RecordingLogger.install();
		// Levels map 0 to info, 1 to warn, 2 to error, 3 to debug and 4 to fatal; an unknown level
		// falls back to info, and a null message is skipped.
		LoggerSDK.log(new LoggerSDK.Message(0, "i"), new LoggerSDK.Message(1, "w"), new LoggerSDK.Message(2, "e"),
				new LoggerSDK.Message(3, "d"), new LoggerSDK.Message(4, "f"), new LoggerSDK.Message(9, "unknown"), null);
		assertEquals(Arrays.asList("info i", "warn w", "error e", "debug d", "fatal f", "info unknown"), logger.lines);
	}

	@Test
	public void loggerStdPrintsToSystemOut() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			LoggerStd.log(ILogger.LEVEL_WARNING, "careful");
			LoggerStd.log(7, "plain");
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString().split(System.lineSeparator());
		// Each line starts with a bracketed millisecond time and a level tag padded to five
		// characters; an unknown level gets an empty tag.
		assertTrue(lines[0], lines[0].matches("\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] \\[WARN \\] careful"));
		assertTrue(lines[1], lines[1].endsWith("] [] plain"));
	}

	@Test
	public void loggerBufferWritesIntoTheBuilder() throws Exception {
		StringBuilder buffer = new StringBuilder();
		LoggerBuffer.log(buffer, ILogger.LEVEL_ERROR, "bad");
		LoggerBuffer.log(buffer, ILogger.LEVEL_DEBUG, "trace");
		// A null builder makes ordinary levels a no-op, but logError throws with the formatted
		// line, ending in CRLF, as its message.
		LoggerBuffer.log(null, ILogger.LEVEL_INFO, "dropped");
		String[] lines = buffer.toString().split("\r\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].matches("\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] \\[ERROR\\] bad"));
		assertTrue(lines[1], lines[1].endsWith("] [DEBUG] trace"));

		try {
			LoggerBuffer.logError(null, "lost");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("] [ERROR] lost\r\n"));
		}
	}
}
