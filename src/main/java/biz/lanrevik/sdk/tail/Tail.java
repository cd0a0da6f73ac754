package biz.lanrevik.sdk.tail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Buffers tailed lines until a caller drains them with getCachedLines.
 */
public class Tail implements LogFileTailerListener {
	
	private static final long TAIL_SAMPLE_INTERVAL = 100;
	
	private LogFileTailer tailer;
	private Collection<String> cachedLines = new ArrayList<String>();
	
	private String avoid;
	
	/***
	 * @param filename
	 * @param avoid skips lines containing those words (or null to catch all lines)
	 */
	public Tail(String filename, String avoid) {
		this.tailer = new LogFileTailer(new File(filename), TAIL_SAMPLE_INTERVAL, false);
		this.avoid = avoid;
		this.tailer.addLogFileTailerListener(this);
	}
	
	/**
	 * Lines containing the string 'avoid' are bypassed
	 */
	@Override
	public synchronized void newLogFileLine(String line) {
		// A null avoid keeps every line; otherwise any line containing avoid as a substring is
		// dropped.
		if (avoid == null || !line.contains(avoid))
			cachedLines.add(line);
	}

	public void stop() {
		tailer.stopTailing();
	}

	public void start() {
		tailer.start();
	}
	
	/**
	 * Returns the lines buffered so far and removes them from the buffer.
	 */
	public synchronized Collection<String> getCachedLines() {
		Collection<String> result = new ArrayList<String>();
	
		// return safe copy
		result.addAll(cachedLines);
		
		cachedLines.removeAll(result);  // remove what was sent to caller
		
		return result;
	}
}
