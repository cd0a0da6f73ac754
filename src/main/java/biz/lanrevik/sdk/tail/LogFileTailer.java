/*
 * Polls one file from its own thread, reading the bytes added since the last poll and calling
 * every listener with each complete line, then sleeping sampleInterval ms. filePointer, set in
 * start and advanced only in run, marks the first byte not yet handed out. stopTailing clears a
 * volatile flag that the loop checks once per sample.
 */
package biz.lanrevik.sdk.tail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Watches a file and hands every line added to it to the listeners, every sampleInterval ms.
 */
public class LogFileTailer extends Thread {

	private File logfile;
	private long sampleInterval;
	private boolean startAtBeginning;
	private volatile boolean tailing = true;
	private long filePointer;
	private Collection<LogFileTailerListener> listeners = new ArrayList<LogFileTailerListener>();

	/**
	 * @param startAtBeginning false starts at the end of the file, so only new lines are read
	 */
	public LogFileTailer(File file, long sampleInterval, boolean startAtBeginning) {
		this.logfile = file;
		this.sampleInterval = sampleInterval;
		this.startAtBeginning = startAtBeginning;
	}

	public void addLogFileTailerListener(LogFileTailerListener listener) {
		listeners.add(listener);
	}

	public void stopTailing() {
		tailing = false;
	}

	/**
	 * Takes the starting position now, so every line appended after start is read.
	 */
	@Override
	public synchronized void start() {
		filePointer = startAtBeginning ? 0 : logfile.length();
		super.start();
	}

	@Override
	public void run() {
		try (RandomAccessFile file = new RandomAccessFile(logfile, "r")) {
			while (tailing) {
				// A file that became shorter was rewritten, so it is read again from its start.
				if (logfile.length() < filePointer) {
					filePointer = 0;
				}
				if (logfile.length() > filePointer) {
					byte[] bytes = new byte[(int) (logfile.length() - filePointer)];
					file.seek(filePointer);
					file.readFully(bytes);
					// Only whole lines are handed out; a last piece without its line break waits
					// for the next sample.
					int lineStart = 0;
					for (int i = 0; i < bytes.length; i++) {
						if (bytes[i] == '\n') {
							// A \r right before \n is dropped, so for the bytes "ab\r\ncd" the
							// listeners get "ab", lineStart becomes 4, filePointer moves by 4 and
							// "cd" is read again on the next sample.
							int end = i > lineStart && bytes[i - 1] == '\r' ? i - 1 : i;
							String line = new String(bytes, lineStart, end - lineStart, Charset.defaultCharset());
							for (LogFileTailerListener listener : listeners) {
								listener.newLogFileLine(line);
							}
							lineStart = i + 1;
						}
					}
					filePointer += lineStart;
				}
				sleep(sampleInterval);
			}
		} catch (IOException | InterruptedException e) {
			// An I/O error or an interrupt during sleep ends the loop; try-with-resources closes
			// the file, and the exception does not reach the listeners.
			tailing = false;
		}
	}
}
