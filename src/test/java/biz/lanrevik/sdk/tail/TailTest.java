/*
 * Drives Tail against a log file in a temporary folder: start it, append text, then poll
 * getCachedLines, which hands out and clears what has been gathered. The tests cover where reading
 * starts, the avoid word, lines split across writes, stopping, and a drain that races with lines
 * added directly.
 */
package biz.lanrevik.sdk.tail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TailTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void handsOutNewLinesOnceWithoutTheAvoidWord() throws Exception {
		File log = folder.newFile("app.log");
		append(log, "before start\n");
		Tail tail = new Tail(log.getAbsolutePath(), "SECRET");
		tail.start();
		// Lets the tailer reach the end of the file first, so "before start" is never handed out.
		Thread.sleep(500);

		append(log, "one\nthe SECRET line\ntwo\n");
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 50 && lines.size() < 2; i++) {
			Thread.sleep(100);
			lines.addAll(tail.getCachedLines());
		}
		assertEquals(Arrays.asList("one", "two"), lines);
		assertTrue(tail.getCachedLines().isEmpty());

		tail.stop();
		Thread.sleep(300);
		append(log, "after stop\n");
		Thread.sleep(300);
		assertTrue(tail.getCachedLines().isEmpty());
	}

	@Test
	public void handsOutWholeLinesAsWrittenFromTheStart() throws Exception {
		File log = folder.newFile("busy.log");
		append(log, "before start\n");
		Tail tail = new Tail(log.getAbsolutePath(), "SECRET");
		tail.start();
		// Written with no pause after start; "order 77 pa" has no newline yet, so it must wait.
		append(log, "at once\norder 77 pa");
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 50 && lines.isEmpty(); i++) {
			Thread.sleep(100);
			lines.addAll(tail.getCachedLines());
		}
		Thread.sleep(300);
		// "SEC" and "RET" arrive in separate writes. The avoid word is matched on the joined line,
		// which is then dropped.
		append(log, "id\nSEC");
		Thread.sleep(300);
		append(log, "RET split\nGr\u00fc\u00dfe aus K\u00f6ln\n");
		for (int i = 0; i < 50 && lines.size() < 3; i++) {
			Thread.sleep(100);
			lines.addAll(tail.getCachedLines());
		}
		tail.stop();
		// Partial lines are joined before they are handed out: "order 77 pa" plus "id" gives
		// "order 77 paid".
		assertEquals(Arrays.asList("at once", "order 77 paid", "Gr\u00fc\u00dfe aus K\u00f6ln"), lines);
	}

	@Test
	public void keepsEqualLinesAddedWhileACallerDrains() throws Exception {
		final Tail tail = new Tail(folder.newFile("race.log").getAbsolutePath(), null);
		Thread tailer = new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < 200000; i++) {
					// Feeds identical lines straight to the handler, so the cache must keep
					// duplicates and must not lose lines added during a drain.
					tail.newLogFileLine("same");
				}
			}
		};
		tailer.start();
		int drained = 0;
		while (tailer.isAlive()) {
			drained += tail.getCachedLines().size();
		}
		// The last drain after the thread ends collects the rest, and the sum must be exact.
		assertEquals(200000, drained + tail.getCachedLines().size());
	}

	private static void append(File file, String text) throws Exception {
		// Uses the platform default charset. APPEND needs the file to exist already, which newFile
		// ensures.
		Files.write(file.toPath(), text.getBytes(), StandardOpenOption.APPEND);
	}
}
