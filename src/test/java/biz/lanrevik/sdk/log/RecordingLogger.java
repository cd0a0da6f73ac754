/*
 * Collects every forwarded log call in a synchronized list, so tests can compare the exact lines
 * or search them by level and text.
 */
package biz.lanrevik.sdk.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A caller's logger for the tests: keeps each line as "level message".
 */
public class RecordingLogger implements ILoggerCaller {

	/**
	 * Adds go through the synchronized wrapper, and contains locks the list while iterating, which
	 * Collections.synchronizedList requires.
	 */
	public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Creates a fresh recorder and hands it to LoggerSDK.init, replacing any earlier caller.
	 */
	public static RecordingLogger install() {
		RecordingLogger logger = new RecordingLogger();
		LoggerSDK.init(logger);
		return logger;
	}

	/**
	 * The level must be a prefix followed by a space, so one level never matches a line of
	 * another; the text may occur anywhere in the line.
	 */
	public boolean contains(String level, String part) {
		synchronized (lines) {
			for (String line : lines) {
				if (line.startsWith(level + " ") && line.contains(part)) {
					return true;
				}
			}
		}
		return false;
	}

	public void info(String msg) { lines.add("info " + msg); }

	public void debug(String msg) { lines.add("debug " + msg); }

	public void warn(String msg) { lines.add("warn " + msg); }

	public void fatal(String msg) { lines.add("fatal " + msg); }

	public void error(String msg) { lines.add("error " + msg); }
}
